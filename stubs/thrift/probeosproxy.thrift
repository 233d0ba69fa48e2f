// Stand-in for the platform's OS-probe proxy interface.
include "application.thrift"
namespace java com.vi.api.probeosproxyservice

service ThriftProbeOSProxyService {
  void refreshHostDetails(1: list<application.HostDetails> hostDetails)
}
