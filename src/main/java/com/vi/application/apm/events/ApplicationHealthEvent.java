/*
 * Holds one health violation of an application as read-only data: the constructor fills every
 * field, and the getters expose all of them except appId and appName, which appear only in
 * toString. The affected hosts are held in a Set, so hosts that are equal under AffectedVWHost's
 * equality are kept once.
 */
package com.vi.application.apm.events;

import java.util.Set;

/**
 * One health violation of an application, with the known hosts it affects. The host set is kept
 * as given, not copied.
 */
public class ApplicationHealthEvent {

	/**
	 * The fields are package-private and not final, so classes in the same package can change them
	 * after construction.
	 */
	int appId;
	String appName;
	long eventID;
	String eventName;
	String eventDescription;
	long startTimeInMillis;
	long endTimeInMillis;
	String status;
	String severity;
	String deepURL;
	/**
	 * Despite the "List" in its name, this is a Set; the getter returns this very set.
	 */
	Set<AffectedVWHost> affectedVWHostEntityList;

	/**
	 * startTimeInMillis and endTimeInMillis are adjacent longs, so passing them in swapped order
	 * still compiles and goes unnoticed.
	 */
	public ApplicationHealthEvent(int appId, String appName, long eventID, String eventName, String eventDescription,
			long startTimeInMillis, long endTimeInMillis, String status, String severity, String deepURL,
			Set<AffectedVWHost> affectedVWHostEntityList) {
		this.appId = appId;
		this.appName = appName;
		this.eventID = eventID;
		this.eventName = eventName;
		this.eventDescription = eventDescription;
		this.startTimeInMillis = startTimeInMillis;
		this.endTimeInMillis = endTimeInMillis;
		this.status = status;
		this.severity = severity;
		this.deepURL = deepURL;
		this.affectedVWHostEntityList = affectedVWHostEntityList;
	}

	public long getEventID() {
		return eventID;
	}

	public String getEventName() {
		return eventName;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public long getStartTimeInMillis() {
		return startTimeInMillis;
	}

	public long getEndTimeInMillis() {
		return endTimeInMillis;
	}

	public String getStatus() {
		return status;
	}

	public String getSeverity() {
		return severity;
	}

	public String getDeepURL() {
		return deepURL;
	}

	public Set<AffectedVWHost> getAffectedVWHostEntityList() {
		return affectedVWHostEntityList;
	}

	@Override
	public String toString() {
		// Every field is printed, including the full set of affected hosts.
		return "ApplicationHealthEvent{" +
				"appId=" + appId +
				", appName='" + appName + '\'' +
				", eventID=" + eventID +
				", eventName='" + eventName + '\'' +
				", eventDescription='" + eventDescription + '\'' +
				", startTimeInMillis=" + startTimeInMillis +
				", endTimeInMillis=" + endTimeInMillis +
				", status='" + status + '\'' +
				", severity='" + severity + '\'' +
				", deepURL='" + deepURL + '\'' +
				", affectedVWHostEntityList=" + affectedVWHostEntityList +
				'}';
	}
}
