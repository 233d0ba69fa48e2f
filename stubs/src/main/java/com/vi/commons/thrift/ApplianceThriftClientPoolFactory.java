// Stand-in for the platform's appliance client pool factory: host and port come from the settings (ThriftUtil).
package com.vi.commons.thrift;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

public class ApplianceThriftClientPoolFactory implements IThriftClientPoolFactory {
    @Override
    public <C extends TServiceClient, I> IThriftClientPool<I> getThriftClientPool(Class<I> iface, TServiceClientFactory<C> factory, int poolSize) {
        return new ThriftClientPool<>(iface, factory, poolSize);
    }
}
