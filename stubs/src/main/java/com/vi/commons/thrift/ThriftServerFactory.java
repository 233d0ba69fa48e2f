// Stand-in for the platform's Thrift server factory.
package com.vi.commons.thrift;

public class ThriftServerFactory {
    public static ThriftServer createServer(ThriftService service) {
        return new ThriftServer(service);
    }
}
