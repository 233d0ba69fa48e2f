// Stand-in for the platform's peer services: case management, OS-probe proxy and metrics query, in one process.
package com.vi.stubs.peers;

import com.vi.commons.thrift.ThriftServer;
import com.vi.commons.thrift.ThriftServerFactory;
import com.vi.commons.thrift.ThriftService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlatformPeers {
    private static final Logger logger = LogManager.getLogger(PlatformPeers.class);

    public static void main(String[] args) {
        List<ThriftServer> servers = new ArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (ThriftServer server : servers) {
                try {
                    server.stop();
                } catch (Exception e) {
                    logger.error("Cannot stop a peer service", e);
                }
            }
        }, "PlatformPeers.ShutdownHook"));
        try {
            for (ThriftService service : List.of(new CaseManagementPeer(), new ProbeOSProxyPeer(), new MetricsQueryPeer())) {
                ThriftServer server = ThriftServerFactory.createServer(service);
                server.start();
                servers.add(server);
            }
        } catch (Exception e) {
            logger.fatal("Cannot start the platform peers", e);
            System.exit(1);
        }
        logger.info("Platform peers started");
    }
}
