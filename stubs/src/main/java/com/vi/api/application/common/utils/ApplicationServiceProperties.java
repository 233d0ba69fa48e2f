// Stand-in for the platform's application-service settings: typed defaults, each overridable by the Java system property of the same name.
package com.vi.api.application.common.utils;

import com.vi.commons.core.properties.Property;
import com.vi.commons.core.properties.StringProperty;

public final class ApplicationServiceProperties {
    private ApplicationServiceProperties() {
    }

    /** Share (0..1) of an existing application's hosts a host set must contain to match it. */
    public static final Property<Double> APPLICATION_CONFLICT_HOST_MATCH_RATE = new Property<>("APPLICATION_CONFLICT_HOST_MATCH_RATE", 0.5);
    /** Days an ignored suggestion stays ignored. */
    public static final Property<Long> IGNORE_APP_FOR_N_DAYS = new Property<>("IGNORE_APP_FOR_N_DAYS", 7L);
    /** Host count bounds of an application, inclusive. */
    public static final Property<Long> APPLICATION_SIZE_MIN = new Property<>("APPLICATION_SIZE_MIN", 2L);
    public static final Property<Long> APPLICATION_SIZE_MAX = new Property<>("APPLICATION_SIZE_MAX", 50L);
    /** true: biconnected components (finer applications) instead of connected components. */
    public static final Property<Boolean> ENABLE_BICONNECTED_COMPONENTS = new Property<>("ENABLE_BICONNECTED_COMPONENTS", false);
    /** CSV of conversation NetworkService values left out of application creation. */
    public static final StringProperty IGNORE_NETWORK_SERVICES_FOR_APP_CREATION = new StringProperty("IGNORE_NETWORK_SERVICES_FOR_APP_CREATION", "");
    /** CSV of host DisplayLabels left out of application creation. */
    public static final StringProperty IGNORE_HOSTS_FOR_APP_CREATION = new StringProperty("IGNORE_HOSTS_FOR_APP_CREATION", "");
    /** Days of metrics used to score suggestions (also the number of points asked for). */
    public static final Property<Long> SCORING_DATA_LAST_DAYS = new Property<>("SCORING_DATA_LAST_DAYS", 7L);
    /** Weight of FC payload rates in a host's score. */
    public static final Property<Long> FC_METRICS_MULTIPLIER = new Property<>("FC_METRICS_MULTIPLIER", 4L);
    /** CSV of a.b.c.d/n ranges whose addresses are dropped from discovery (link-local, multicast, reserved). */
    public static final Property<String> IGNORED_RESERVED_IP_CIDR = new Property<>("IGNORED_RESERVED_IP_CIDR", "0.0.0.0/8,169.254.0.0/16,224.0.0.0/4,240.0.0.0/4");
    public static final Property<Long> TEST_CONNECTION_THREAD_POOL_SIZE = new Property<>("TEST_CONNECTION_THREAD_POOL_SIZE", 10L);
    /** Seconds, for the whole test-connection batch and each connection. */
    public static final Property<Long> TEST_CONNECTION_TIMEOUT = new Property<>("TEST_CONNECTION_TIMEOUT", 30L);
    /** Components in decreasing priority; the first one a host runs gives its role. */
    public static final Property<String> ROLE_PRIORITY_ORDER = new Property<>("ROLE_PRIORITY_ORDER", "Oracle,MSSQL,MySQL,PostgreSQL,MongoDB,Tomcat,JBoss,IIS,Apache,Nginx");
    public static final Property<Long> AGENTLESS_DISCOVERY_POOL_SIZE = new Property<>("AGENTLESS_DISCOVERY_POOL_SIZE", 10L);
    /** CSV of ports whose conversations are dropped (ports below 79 always are). */
    public static final Property<String> IGNORE_PORTS_FOR_APP_CREATION = new Property<>("IGNORE_PORTS_FOR_APP_CREATION", "");
    /** Seconds. */
    public static final Property<Long> SSH_CONNECTION_TIMEOUT = new Property<>("SSH_CONNECTION_TIMEOUT", 30L);
    /** Seconds. */
    public static final Property<Long> SSH_SOCKET_TIMEOUT = new Property<>("SSH_SOCKET_TIMEOUT", 120L);
    public static final Property<Boolean> SKIP_ROOT_PROCESSES = new Property<>("SKIP_ROOT_PROCESSES", false);
    public static final Property<Long> APPDYNAMICS_VIOLATION_PULL_INTERVAL_MINUTES = new Property<>("APPDYNAMICS_VIOLATION_PULL_INTERVAL_MINUTES", 5L);
    public static final Property<Long> APPDYNAMICS_VIOLATION_FIRST_PULL_DAYS = new Property<>("APPDYNAMICS_VIOLATION_FIRST_PULL_DAYS", 1L);
    public static final Property<Long> APPDYNAMICS_VIOLATION_RETRIEVAL_DELAY_MILLISECONDS = new Property<>("APPDYNAMICS_VIOLATION_RETRIEVAL_DELAY_MILLISECONDS", 60000L);
    public static final Property<Long> DYNATRACE_HTTP_CONN_TIMEOUT_MILLISECONDS = new Property<>("DYNATRACE_HTTP_CONN_TIMEOUT_MILLISECONDS", 30000L);
}
