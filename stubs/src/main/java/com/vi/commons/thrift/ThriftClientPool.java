// Stand-in for the platform's Thrift client pool: each call on a client opens a connection, calls, and closes.
package com.vi.commons.thrift;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Semaphore;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TSocket;

public class ThriftClientPool<C extends TServiceClient, I> implements IThriftClientPool<I> {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final Class<I> iface;
    private final TServiceClientFactory<C> clientFactory;
    private final TProtocolFactory protocolFactory;
    private final String host;
    private final int port;
    /** At most poolSize calls are connected at once. */
    private final Semaphore connections;

    public ThriftClientPool(Class<I> iface, TServiceClientFactory<C> clientFactory, int poolSize) {
        this(iface, clientFactory, new TCompactProtocol.Factory(), poolSize);
    }

    public ThriftClientPool(Class<I> iface, TServiceClientFactory<C> clientFactory, TProtocolFactory protocolFactory, int poolSize) {
        this.iface = iface;
        this.clientFactory = clientFactory;
        this.protocolFactory = protocolFactory;
        this.host = ThriftUtil.getHost();
        this.port = ThriftUtil.getPort(iface);
        this.connections = new Semaphore(Math.max(1, poolSize));
    }

    @Override
    public I getClient() {
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, this::invoke));
    }

    private Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return ThriftUtil.getServiceName(iface) + " client of " + host + ":" + port;
            }
        }
        TSocket socket = new TSocket(TConfiguration.DEFAULT, host, port, 0, CONNECT_TIMEOUT_MS);
        connections.acquireUninterruptibly();
        try {
            socket.open();
            C client = clientFactory.getClient(protocolFactory.getProtocol(socket));
            return method.invoke(client, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            socket.close();
            connections.release();
        }
    }
}
