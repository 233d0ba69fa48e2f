// Stand-in for the platform's case management interface.
include "commons.thrift"
namespace java com.vi.casemanagement

struct NotificationObj {
  1: i64 time,
  2: commons.NotificationType type,
  3: commons.NotificationMessage message,
  4: optional list<commons.NotificationChannel> notificationChannels,
  5: optional string link
}

struct AffectedVWEntity {
  1: string hostType,
  2: string typeKeyName,
  3: string typeKeyValue,
  4: string entityUID
}

struct InputEventObj {
  1: i64 eventId,
  2: string name,
  3: string description,
  4: i64 startTime,
  5: i64 endTime,
  6: string status,
  7: string severity,
  8: string deepUrl,
  9: set<AffectedVWEntity> affectedEntities,
  10: string sourceId,
  11: string sourceType
}

service CaseManagement {
  void sendHealthNotification(1: NotificationObj notification),
  void saveEntityEvent(1: list<InputEventObj> events)
}
