// Stand-in for the platform's Thrift server: serves one ThriftService's processor on its port (compact protocol).
package com.vi.commons.thrift;

import com.vi.commons.core.Stoppable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

public class ThriftServer implements Stoppable {
    private static final Logger logger = LogManager.getLogger(ThriftServer.class);

    private final ThriftService service;
    private TServer server;

    public ThriftServer(ThriftService service) {
        this.service = service;
    }

    /** Binds the port, then serves on a thread of its own; returns once the port accepts connections. */
    public synchronized void start() throws TTransportException {
        TServerSocket socket = new TServerSocket(service.getPort());
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(service.getProcessor())
                .protocolFactory(new TCompactProtocol.Factory()));
        Thread serving = new Thread(server::serve, "ThriftServer-" + service.getPort());
        serving.start();
        logger.info("Serving {} on port {}", service.getClass().getSimpleName(), service.getPort());
    }

    /** Stops serving, then stops the handler when it is Stoppable. */
    @Override
    public synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
            logger.info("Stopped serving {} on port {}", service.getClass().getSimpleName(), service.getPort());
        }
        if (service instanceof Stoppable) {
            ((Stoppable) service).stop();
        }
    }
}
