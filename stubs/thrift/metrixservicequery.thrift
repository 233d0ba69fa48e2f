// Stand-in for the platform's metrics query service.
include "metrixquery.thrift"
namespace java com.vi.api.metrixservicequery

struct CommonRequestDTO {
  1: string customer,
  2: metrixquery.TimeRange timeRange
}

struct EntityIdentifierDTO {
  1: list<string> entityIds
}

struct DataRequestDTO {
  1: i32 desiredPoints,
  2: list<string> metrics
}

struct AlarmOperatorFilter {
  1: string operator,
  2: i64 value
}

struct FilterDTO {
}

struct EntityMetricsData {
  1: string entityID,
  2: map<string, double> values
}

service MetrixQueryService {
  list<EntityMetricsData> getEntitiesForTimeRangeV3(1: CommonRequestDTO request, 2: EntityIdentifierDTO entities, 3: DataRequestDTO data, 4: FilterDTO filter, 5: AlarmOperatorFilter alarmFilter)
}
