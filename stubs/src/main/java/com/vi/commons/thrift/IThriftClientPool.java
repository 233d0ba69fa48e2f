// Stand-in for the platform's Thrift client pool contract.
package com.vi.commons.thrift;

public interface IThriftClientPool<I> {
    I getClient();
}
