/*
 * Tests SSH or WMI connectivity to a batch of hosts in parallel. The host list is copied into a
 * shared concurrent queue, and invokeTestConnection starts up to connectionPoolSize
 * HostLightConnection workers that each poll hosts until the queue is empty. Each worker records
 * one TestConnectionResult per host in a shared concurrent map, and the map's values are returned
 * once the pool finishes or times out. waitTime sets both each host's SSH timeouts and the overall
 * time allowed for the batch.
 */
package com.vi.application.agentless.connection;

import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.TestConnectionResult;
import com.vi.api.application.agentless.utils.CredentialsUtils;
import com.vi.application.agentless.wmi.WmiAppDiscovery;
import com.vi.application.utils.Utils;
import com.vi.commons.core.SSHClient;
import com.vi.commons.thrift.VIException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles multiple connections to different hosts and returns the connection result.
 */
public class HostBulkConnection {

    private static final Logger logger = LogManager.getLogger(HostBulkConnection.class);
    /**
     * Shared work queue that all workers drain concurrently; each host is polled by one worker.
     */
    private Queue<HostDetails> inputHostList = new ConcurrentLinkedQueue<HostDetails>();
    /**
     * Results keyed by host, so hosts that are equal as keys yield a single result.
     */
    private ConcurrentMap<HostDetails, TestConnectionResult> hostDetailsTestConnectionResultMap =
        new ConcurrentHashMap<HostDetails, TestConnectionResult>();
    /**
     * Stays empty with the first constructor, so no credential lookup can succeed.
     */
    private Map<String, SSHWMICredential> credentialsMap = new HashMap<>();
    private int connectionPoolSize;
    /**
     * In seconds; used as the invokeAll limit and converted to milliseconds for SSH timeouts.
     */
    private int waitTime;


    public HostBulkConnection(List<HostDetails> hostList, int connectionPoolSize, int waitTime) {
        this.inputHostList.addAll(hostList);
        this.connectionPoolSize = connectionPoolSize;
        this.waitTime = waitTime;
    }

    public HostBulkConnection(List<HostDetails> hostList, Map<String, SSHWMICredential> credentialsMap,
        int connectionPoolSize, int waitTime) {
        this.inputHostList.addAll(hostList);
        this.credentialsMap = credentialsMap;
        this.connectionPoolSize = connectionPoolSize;
        this.waitTime = waitTime;
    }

    private class HostLightConnection implements Callable<HostDetails> {
        @Override
        public HostDetails call() {
            HostDetails host = null;
            // For example, waitTime 30 gives 30000 ms for both the SSH connect timeout and the
            // socket timeout.
            int sshConnectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(waitTime);
            int sshSocketTimeoutMs = sshConnectTimeoutMs;
            // Checking the interrupt flag lets invokeAll's timeout cancellation stop a worker
            // between hosts.
            while (!inputHostList.isEmpty() && !Thread.currentThread().isInterrupted()) {

                host = inputHostList.poll();
                CredentialsUtils.decryptHostPasswords(host);
                boolean success = false;

                try {
                    // The IP address is preferred; the hostname is used only when the IP is blank.
                    String hostnameOrIpAddress = StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname());
                    String username = host.getUsername();
                    String password = host.getPassword();
                    String passphrase = null;
                    String key = null;
                    // Port 0 means unset and falls back to 22.
                    int port = host.getPort() == 0 ? 22 : host.getPort();
                    String domain = host.getDomain();

                    // Credential-map details replace the host's own only when the host has no
                    // password but has a credential id present in the map.
                    if (!StringUtils.isNotBlank(host.getPassword()) && StringUtils.isNotBlank(host.getCredentialId())) {
                        String credentialId = host.getCredentialId();
                        if (credentialsMap != null && !credentialsMap.isEmpty() &&
                            credentialsMap.containsKey(credentialId)) {
                            SSHWMICredential credential = credentialsMap.get(credentialId);
                            CredentialsUtils.decryptCredentialSets(credential);
                            username = credential.getUsername();
                            password = credential.getPassword();
                            key = credential.getPrivateKey();
                            passphrase = credential.getPassphrase();
                            domain = credential.getDomain();
                            // A credential port of zero or less keeps the host's port.
                            port = credential.getPort() <= 0 ? port : credential.getPort();
                        }
                    }

                    // Types other than SSH or WMI are not tried and are recorded with success
                    // false and no message.
                    if (host.getType().equalsIgnoreCase("SSH")) {
                        String sshHostKey = host.getSshhostkey();
                        SSHClient sshClient = new SSHClient(hostnameOrIpAddress, port, username, key, password,
                            passphrase, sshConnectTimeoutMs, sshSocketTimeoutMs, sshHostKey);
                        // Success means a trivial command ran and the session closed without an
                        // exception.
                        sshClient.executeAndDisconnect("echo test");
                        success = true;
                    } else if (host.getType().equalsIgnoreCase("WMI")) {
                        // try-with-resources closes the WMI session whatever the test returns.
                        try (WmiAppDiscovery wmiAppDiscovery = new WmiAppDiscovery(domain, hostnameOrIpAddress,
                            username, password)) {
                            success = wmiAppDiscovery.testConnection();
                        }
                    }
                    hostDetailsTestConnectionResultMap.put(host,
                        new TestConnectionResult(success, null, host.getHostname(), host.getIpAddress()));
                } catch (Exception ex) {
                    // On failure, success keeps its last value (false unless set before the
                    // exception) and the message comes from the exception.
                    String message = Utils.extractUserFriendlyMessage(ex);
                    TestConnectionResult testConnectionResult =
                        new TestConnectionResult(success, message, host.getHostname(), host.getIpAddress());
                    hostDetailsTestConnectionResultMap.put(host, testConnectionResult);
                }
            }
            return host;
        }
    };


    public List<TestConnectionResult> invokeTestConnection() throws Exception {


        // An empty list returns at once without creating a pool.
        if (inputHostList.size() == 0) {
            return new ArrayList<TestConnectionResult>();
        }
        Collection<HostLightConnection> threadCollection = new ArrayList<HostLightConnection>();
        // No more workers than hosts: for 5 hosts and a pool size of 3, three workers share the
        // queue.
        int jobPoolSize = Math.min(inputHostList.size(), connectionPoolSize);
        for (int i = 0; i < jobPoolSize; i++) {
            threadCollection.add(new HostLightConnection());
        }
        ExecutorService executorService = Executors.newFixedThreadPool(jobPoolSize);
        try {
            // Workers still running after waitTime seconds are cancelled; hosts they had not
            // finished may have no result.
            executorService.invokeAll(threadCollection, waitTime, TimeUnit.SECONDS);
            executorService.shutdown();
            // Gives workers up to 10 more seconds to stop after shutdown.
            executorService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new VIException("TestConnection Operation failed, please retry.");
        } finally {
            logger.debug("shutting down pool");
            // Runs on every path so pool threads are stopped even if waiting failed.
            executorService.shutdownNow();
        }
        logger.debug("TestConnection finished");
        // The order follows the map, not the input list.
        return new ArrayList<TestConnectionResult>(hostDetailsTestConnectionResultMap.values());
    }
}
