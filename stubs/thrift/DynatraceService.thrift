// Stand-in for the platform's DynatraceService interface.
include "commons.thrift"
include "application.thrift"
namespace java com.vi.api.application

const string API_VERSION = "1.0.0"

service DynatraceService {
  commons.Version getVersion(),
  void ping(),
  void discoverNow(1: string configId) throws (1: commons.VIException e),
  void scheduleDiscovery(1: string configId) throws (1: commons.VIException e),
  void unscheduleDiscovery(1: string configId) throws (1: commons.VIException e),
  void pauseDiscovery(1: string configId) throws (1: commons.VIException e),
  bool isDiscoveryRunning(1: string configId) throws (1: commons.VIException e),
  application.DTConnectionResult testConnection(1: application.DynatraceConnectionDetails connDetails)
}
