// Stand-in for the platform's case management service: logs every notification and event it receives.
package com.vi.stubs.peers;

import com.vi.casemanagement.CaseManagement;
import com.vi.casemanagement.InputEventObj;
import com.vi.casemanagement.NotificationObj;
import com.vi.commons.thrift.ThriftService;
import com.vi.commons.thrift.ThriftUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TProcessor;

public class CaseManagementPeer implements CaseManagement.Iface, ThriftService {
    private static final Logger logger = LogManager.getLogger(CaseManagementPeer.class);

    @Override
    public void sendHealthNotification(NotificationObj notification) {
        logger.info("CaseManagement.sendHealthNotification {}", notification);
    }

    @Override
    public void saveEntityEvent(List<InputEventObj> events) {
        logger.info("CaseManagement.saveEntityEvent {}", events);
    }

    @Override
    public TProcessor getProcessor() {
        return new CaseManagement.Processor<>(this);
    }

    @Override
    public int getPort() {
        return ThriftUtil.getPort(CaseManagement.Iface.class);
    }
}
