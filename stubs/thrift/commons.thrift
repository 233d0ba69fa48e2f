// Stand-in for the platform's common Thrift types (exception, version, notifications).
namespace java com.vi.commons.thrift

exception VIException {
  1: string message
}

struct Version {
  1: string serviceName,
  2: string apiVersion
}

struct NotificationType {
  1: string type
}

struct NotificationMessage {
  1: string message
}

enum NotificationChannel {
  ALARM = 1
}
