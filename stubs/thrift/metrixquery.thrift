// Stand-in for the platform's metrics query time range.
namespace java com.vi.api.metrixquery

struct TimeRange {
  1: i64 startTime,
  2: i64 endTime
}
