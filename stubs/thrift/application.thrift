// Stand-in for the platform's application-discovery API structs.
namespace java com.vi.api.application

struct HostDetails {
  1: string uuid,
  2: string ipAddress,
  3: string hostname,
  4: bool subscribed,
  5: bool subscribedForMetrics,
  6: string type,
  7: string credentialId,
  8: string status,
  9: i64 lastdiscovery,
  10: string username,
  11: string password,
  12: string domain,
  13: i32 port,
  14: string sshhostkey
}

struct SSHWMICredential {
  1: string username,
  2: string password,
  3: string domain,
  4: string privateKey,
  5: string passphrase,
  6: i32 port
}

struct TestConnectionResult {
  1: bool success,
  2: string message,
  3: string hostname,
  4: string ipAddress
}

struct AppDConnectionDetails {
  1: string controllerFQDN,
  2: string port,
  3: bool useSSL,
  4: string username,
  5: string password,
  6: string account
}

struct DynatraceConnectionDetails {
  1: string controllerFQDN,
  2: string apiToken
}

struct DTConnectionResult {
  1: bool success,
  2: string code
}
