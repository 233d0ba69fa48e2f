// Stand-in for the platform's OS-probe proxy service: logs every host-details refresh it receives.
package com.vi.stubs.peers;

import com.vi.api.application.HostDetails;
import com.vi.api.probeosproxyservice.ThriftProbeOSProxyService;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TProcessor;

public class ProbeOSProxyPeer implements ThriftProbeOSProxyService.Iface, ThriftService {
    private static final Logger logger = LogManager.getLogger(ProbeOSProxyPeer.class);

    @Override
    public void refreshHostDetails(List<HostDetails> hostDetails) {
        logger.info("ThriftProbeOSProxyService.refreshHostDetails {}", hostDetails);
    }

    @Override
    public TProcessor getProcessor() {
        return new ThriftProbeOSProxyService.Processor<>(this);
    }

    @Override
    public int getPort() {
        return ThriftUtil.getPort(ThriftProbeOSProxyService.Iface.class);
    }
}
