// Stand-in for the platform's AgentlessService interface.
include "commons.thrift"
include "application.thrift"
namespace java com.vi.api.application

const string API_VERSION = "1.0.0"

service AgentlessService {
  commons.Version getVersion(),
  void ping(),
  void discoverNow(1: string configId) throws (1: commons.VIException e),
  void scheduleDiscovery(1: string configId) throws (1: commons.VIException e),
  void unscheduleDiscovery(1: string configId) throws (1: commons.VIException e),
  void pauseDiscovery(1: string configId) throws (1: commons.VIException e),
  bool isDiscoveryRunning(1: string configId) throws (1: commons.VIException e),
  list<application.TestConnectionResult> testConnection(1: list<application.HostDetails> hostDetails),
  list<application.TestConnectionResult> testConnectionWithCredentials(1: list<application.HostDetails> hostDetails, 2: map<string, application.SSHWMICredential> credentials) throws (1: commons.VIException e),
  void invokeAppCreation(),
  bool ignoreSuggestedApplication(1: string suggestedAppKey, 2: bool remove),
  string getRolePriorityOrder()
}
