// Stand-in for the platform's default client pool factory.
package com.vi.commons.thrift;

public class DefaultThriftClientPoolFactory {
    private static final IThriftClientPoolFactory FACTORY = new ApplianceThriftClientPoolFactory();

    public static IThriftClientPoolFactory getFactory() {
        return FACTORY;
    }
}
