// Stand-in for the platform's application-discovery config document: type, name, schedule and last discovery status.
package com.vi.api.application.common.config;

import com.vi.configstore.document.VIDocument;

public class ApplicationConfig extends VIDocument {
    public enum DiscoveryStatusEnum { SUCCESS, FAILED }

    private String type;
    private String name;
    private Schedule schedule;
    private DiscoveryStatusEnum discoveryStatus;
    private long lastSuccessfulDiscoveryTime;
    private long lastFailedDiscoveryTime;

    public ApplicationConfig() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public DiscoveryStatusEnum getDiscoveryStatus() {
        return discoveryStatus;
    }

    public void setDiscoveryStatus(DiscoveryStatusEnum discoveryStatus) {
        this.discoveryStatus = discoveryStatus;
    }

    public long getLastSuccessfulDiscoveryTime() {
        return lastSuccessfulDiscoveryTime;
    }

    public void setLastSuccessfulDiscoveryTime(long lastSuccessfulDiscoveryTime) {
        this.lastSuccessfulDiscoveryTime = lastSuccessfulDiscoveryTime;
    }

    public long getLastFailedDiscoveryTime() {
        return lastFailedDiscoveryTime;
    }

    public void setLastFailedDiscoveryTime(long lastFailedDiscoveryTime) {
        this.lastFailedDiscoveryTime = lastFailedDiscoveryTime;
    }
}
