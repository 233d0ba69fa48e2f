// Stand-in for the platform's Thrift utilities: API versions, and host and port of each service by name.
package com.vi.commons.thrift;

import java.util.Map;

import org.apache.thrift.TException;

public class ThriftUtil {
    private static final Map<String, Integer> DEFAULT_PORTS = Map.of(
            "AgentlessService", 5975, "ServiceNowService", 5976, "AppDynamicsService", 5977, "DynatraceService", 5979,
            "CaseManagement", 5980, "ThriftProbeOSProxyService", 5981, "MetrixQueryService", 5982);

    /** Service name = the Iface's enclosing class; API version = API_VERSION of the generated {@code <ServiceName>Constants}. */
    public static Version getAPIVersion(Class<?> ifaceClass) throws TException {
        Class<?> service = ifaceClass.getEnclosingClass();
        try {
            Object version = Class.forName(service.getName() + "Constants").getField("API_VERSION").get(null);
            return new Version(service.getSimpleName(), (String) version);
        } catch (ReflectiveOperationException e) {
            throw new TException("No API version declared for " + service.getName(), e);
        }
    }

    public static String getServiceName(Class<?> ifaceClass) {
        return ifaceClass.getEnclosingClass().getSimpleName();
    }

    /** Setting vi.thrift.host, default localhost. */
    public static String getHost() {
        return System.getProperty("vi.thrift.host", "localhost");
    }

    /** Setting vi.port.&lt;ServiceName&gt;, with the platform's default port. */
    public static int getPort(Class<?> ifaceClass) {
        String name = getServiceName(ifaceClass);
        String value = System.getProperty("vi.port." + name);
        if (value != null) {
            return Integer.parseInt(value.trim());
        }
        Integer port = DEFAULT_PORTS.get(name);
        if (port == null) {
            throw new IllegalArgumentException("No port known for Thrift service " + name + "; set vi.port." + name);
        }
        return port;
    }
}
