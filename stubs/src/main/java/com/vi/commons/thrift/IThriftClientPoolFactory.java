// Stand-in for the platform's Thrift client pool factory contract.
package com.vi.commons.thrift;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

public interface IThriftClientPoolFactory {
    <C extends TServiceClient, I> IThriftClientPool<I> getThriftClientPool(Class<I> iface, TServiceClientFactory<C> factory, int poolSize);
}
