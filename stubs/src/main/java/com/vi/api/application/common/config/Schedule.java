// Stand-in for the platform's discovery schedule: a frequency, a start hour and a run duration, turned into a Quartz cron expression.
package com.vi.api.application.common.config;

/**
 * frequency is EVERY_HOUR (at minute 0 of every hour), EVERY_DAY (daily at startHour:00) or EVERY_WEEK
 * (Sundays at startHour:00). durationHours bounds one run.
 */
public class Schedule {
    private boolean enabled;
    private int startHour;
    private int durationHours;
    private String frequency;

    public Schedule() {
    }

    public Schedule(boolean enabled, int startHour, int durationHours, String frequency) {
        this.enabled = enabled;
        this.startHour = startHour;
        this.durationHours = durationHours;
        this.frequency = frequency;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Quartz cron expression (seconds minutes hours day-of-month month day-of-week). */
    public String getCronExpression() {
        String f = frequency == null ? "" : frequency.trim().toUpperCase();
        switch (f) {
            case "EVERY_HOUR":
                return "0 0 * * * ?";
            case "EVERY_DAY":
                return "0 0 " + startHour + " * * ?";
            case "EVERY_WEEK":
                return "0 0 " + startHour + " ? * SUN";
            default:
                throw new IllegalArgumentException("Unknown schedule frequency " + frequency);
        }
    }

    /** Run duration in milliseconds. */
    public long getDuration() {
        return durationHours * 3600000L;
    }

    @Override
    public String toString() {
        return "Schedule{enabled=" + enabled + ", startHour=" + startHour + ", durationHours=" + durationHours
                + ", frequency=" + frequency + "}";
    }
}
