/*
 * Runs one agentless discovery pass over the hosts in the stored SSH/WMI config document, resuming
 * from a saved position in its host list. init loads the config, queues the hosts from the
 * bookmark onward, sizes a fixed thread pool and sets the end time; executeJob relies on all of
 * these fields. executeJob starts one DiscoveryThread per pool thread, and each thread drains the
 * shared queue, adding app and OS results to synchronized lists. After the workers stop, the
 * results are deduplicated and submitted, the bookmark advances by the processed count,
 * credentials are encrypted, the config is saved and the OS proxy service is notified.
 */
package com.vi.application.agentless.discovery;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vi.api.application.HostDetails;
import com.vi.api.application.SSHWMICredential;
import com.vi.api.application.agentless.config.SSHWMIConfig;
import com.vi.api.application.agentless.utils.CredentialsUtils;
import com.vi.api.application.common.utils.ApplicationServiceProperties;
import com.vi.api.probeosproxyservice.ThriftProbeOSProxyService;
import com.vi.application.common.discovery.DiscoveryUtils;
import com.vi.application.common.discovery.ObservationEngine;
import com.vi.application.common.discovery.config.DiscoveredHostObservation;
import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.application.utils.Utils;
import com.vi.commons.core.Pair;
import com.vi.commons.thrift.DefaultThriftClientPoolFactory;
import com.vi.commons.thrift.IThriftClientPool;
import com.vi.commons.thrift.IThriftClientPoolFactory;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.messages.VIExceptionUtils;
import com.vi.probeos.discovery.OSDiscoveryResult;
import com.vi.probeos.discovery.OSDiscoveryTask;
import com.vi.probeos.discovery.OSDiscoveryTaskFactory;
import com.vi.probeos.discovery.OSInstance;
import com.vi.probeos.health.OSError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class AgentlessDiscoveryJob extends ApplicationDiscoveryJob {
	 
	/**
	 * notifyProbeOSProxy makes at most this many attempts, sleeping OS_PAUSE_MS after each
	 * failure, so three failures add about 30 seconds.
	 */
	private static final int OS_RETRIES = 3;
	private static final int OS_PAUSE_MS = 10000;
	private List<Pair<DiscoveredHostObservation, HostDetails>> results;
	private List<Pair<OSDiscoveryResult, HostDetails>> osResults;
	private IDocumentStore store;
	/**
	 * Counts every host a worker takes from the queue and finishes, skipped ones included;
	 * executeJob adds it to the bookmark.
	 */
	private AtomicInteger counter;
	private Queue<HostDetails> hosts;
	private SSHWMIConfig config;
	/**
	 * Index into the config's host list where this run starts; the position for the next run is
	 * written back to the config.
	 */
	private int bookmark;
	private ExecutorService pool;
	private int poolSize;
	/**
	 * Volatile so that every worker sees the flag when interrupt or another worker's end-time
	 * check sets it.
	 */
	private volatile boolean paused = false;
	private long jobEndTime;
    // Create a pool of reusable connections for the ThriftProbeProxyService
	private IThriftClientPool<ThriftProbeOSProxyService.Iface> probeOSClientPool;


	/**
	 * Static, so it is shared by all instances; each init replaces it with the config's map, which
	 * workers look up by credential id.
	 */
	static Map<String, SSHWMICredential> credentialSet = new HashMap<>();
	private static final Logger auditLog = LogManager.getLogger("ApplicationDiscoveryStatus");

	public AgentlessDiscoveryJob() {
		super("SSH_WMI_CONFIGURATION__ID", "SSH_WMI_CONFIGURATION", null, null);
		store = new ConfigStore();
	}

	/**
	 * Only the type and schedule are taken from config here; init reloads the config document from
	 * the store.
	 */
	public AgentlessDiscoveryJob(String id, SSHWMIConfig config, Map<String, Object> properties) {
		super(id, config.getType(), config.getSchedule(), properties);
		this.store = new ConfigStore();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		super.init(jobExecutionContext);
		// Both lists are synchronized because several workers add to them at once.
		results = Collections.synchronizedList(new ArrayList<Pair<DiscoveredHostObservation, HostDetails>>());
		osResults = Collections.synchronizedList(new ArrayList<Pair<OSDiscoveryResult, HostDetails>>());
		counter = new AtomicInteger(0);
		try {
			config = store.getDocumentById("SSH_WMI_CONFIGURATION__ID", SSHWMIConfig.class);
		} catch (Exception e) {
			logger.error("Discovery Failed. No ssh/wmi config exists in Virtual Wisdom", e);
			throw new JobExecutionException("SSH/WMI Config not found");
		}

		List<HostDetails> hostDetails = config.getHostDetails();
		bookmark = config.getDiscoveryCounter();

		if (hostDetails == null || hostDetails.size() == 0) {
			throw new JobExecutionException("No hosts to discover");
		}

		// A stale bookmark restarts from the first host, e.g. a bookmark of 10 after the list
		// shrank to 8 hosts.
		if (bookmark >= hostDetails.size() || bookmark < 0) {
			bookmark = 0;
		}

		if (properties != null && Boolean.TRUE.equals(properties.get("IS_MANUAL_DISCOVERY"))) {
			// Setting end time for manual discovery to 24 hours from now
			jobEndTime = System.currentTimeMillis() + 86400000L;
		} else {
			jobEndTime = System.currentTimeMillis() + config.getSchedule().getDuration();
		}

		credentialSet = config.getCredentialsMap();

		// Only the hosts from the bookmark to the end are queued, e.g. with 10 hosts and bookmark
		// 7 this run visits hosts 7, 8 and 9.
		hosts = new ConcurrentLinkedQueue<>(hostDetails.subList(bookmark, hostDetails.size()));
		// The pool size is the configured size capped by the number of queued hosts, e.g. 20
		// configured with 3 hosts gives 3 threads; the queue is non-empty at this point.
		poolSize = (hosts.size() >= ((Long) ApplicationServiceProperties.AGENTLESS_DISCOVERY_POOL_SIZE.getValue()).longValue()) ?
				((Long) ApplicationServiceProperties.AGENTLESS_DISCOVERY_POOL_SIZE.getValue()).intValue() : hosts.size();
		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("AgentlessDiscoveryJob-%d").build();
		pool = Executors.newFixedThreadPool(poolSize,threadFactory);
		// Create a pool of reusable connections for the ThriftProbeProxyService
        IThriftClientPoolFactory thriftClientPoolFactory = DefaultThriftClientPoolFactory.getFactory();
		probeOSClientPool = thriftClientPoolFactory.getThriftClientPool(
				ThriftProbeOSProxyService.Iface.class,
				new ThriftProbeOSProxyService.Client.Factory(),
				5
		);
	}

	@Override
	public void executeJob(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		logger.info("Starting SSH/WMI discovery from counter {} on {} hosts", bookmark, hosts.size());
		boolean success = false;
		
		List<DiscoveryThread> tasks = new ArrayList<DiscoveryThread>();
		// One task per thread; the tasks share nothing except the queue, the counters and the
		// result lists.
		for(int i=0; i < poolSize; i++){
			tasks.add(new DiscoveryThread());
		}
		try {
			// Blocks until every task ends or 12 hours pass; on timeout invokeAll cancels the
			// unfinished tasks, and the two 30-second waits follow.
			pool.invokeAll(tasks, 12, TimeUnit.HOURS);
			pool.shutdown();
			if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(30, TimeUnit.SECONDS))
					logger.error("Pool did not terminate correctly");
			}
			// Reached after a timeout as well, so the results gathered so far are still
			// post-processed.
			success = true;
		} catch (InterruptedException ie) {
			pool.shutdownNow();
		}finally {
			// Wraps to the list start, e.g. with 10 hosts, bookmark 7 and counter 3 the next run
			// starts at 0; a pause after 2 hosts gives 9.
			bookmark = (bookmark + counter.intValue()) % config.getHostDetails().size();
			logger.info("Begin post processing and graph store persistence for  SSH/WMI discovery");
			if(success){
				// Results are submitted only if the pool ended without interruption; otherwise the
				// job is marked as failed.
				success = postProcess();
			}
			DiscoveryUtils.setDiscoveryStatus(config, success);
			// Credentials are encrypted in place before the config is persisted.
			config.getCredentialsMap().values().forEach(CredentialsUtils::encryptCredentialSets);
			config.setDiscoveryCounter(bookmark);
			try {
				logger.info("Saving updated SSHWMI config");
				store.saveOrUpdate(config);
				// Sharing the try with the save means the proxy is not notified if saving throws.
				notifyProbeOSProxy(config.getHostDetails());
			} catch (Exception e) {
				logger.error("Unable to save the config", e);
			}
			logger.info("Finished SSH/WMI discovery. Current counter at : {} ", bookmark);
		}
	}

	/**
	 * Workers stop only when they next check the flag, so a host already in progress still
	 * finishes.
	 */
	public void interrupt() throws UnableToInterruptJobException {
		paused = true;
	}

	/**
	 * Returns true if at least one list was non-empty and its submission completed before any
	 * exception; if both lists are empty it returns false.
	 */
	private boolean postProcess(){
		boolean success = false;
		try{
			ObservationEngine engine = ObservationEngine.getInstance();
			if (results.size() > 0) {
				processDuplicateUUID(results);
				engine.submitSSHWMIObservations(config,
						results.stream().map(p -> p.first()).collect(Collectors.toList()));
				success = true;
			}
			if(osResults.size() > 0){
				OSDiscoveryResult.processDuplicateUUID(osResults, logger);
				engine.submitOSDiscoveryResults(config,
                        osResults.stream().map(a -> a.first()).collect(Collectors.toCollection(ArrayList::new)));
				success = true;
			}
		}catch(Exception e){
			logger.error("Discovery Failed. Unable to persist ssh/wmi discovery observations", e);
		}
		return success;
	}

	/**
	 * Builds a map from the config's non-blank uuids, then gives each observation a unique host
	 * id. A blank id becomes the MAC address; an id already held by a different host becomes
	 * "id:mac" on both observation and host. For example, if host A already owns "abc" and host B
	 * reports "abc" with MAC m2, B becomes "abc:m2". The map also grows while the results are
	 * walked, so duplicates within one run are caught too.
	 */
	private void processDuplicateUUID(List<Pair<DiscoveredHostObservation, HostDetails>> results){
		List<HostDetails> details = config.getHostDetails();
		Map<String, HostDetails> ids  = new HashMap<>();
		for(HostDetails detail: details){
			if(StringUtils.isNotBlank(detail.getUuid())){
				ids.put(detail.getUuid(), detail);
			}
		}
		for(Pair<DiscoveredHostObservation, HostDetails> each : results){

			DiscoveredHostObservation observation = each.first();
			HostDetails hostDetails = each.second();

			String hostId = observation.getHostId();
			String macAddr = observation.getMacAddress();

			if(StringUtils.isBlank(hostId)){
				observation.setHostId(macAddr);
			}else if(ids.containsKey(hostId) && !hostDetails.equals(ids.get(hostId))){
				observation.setHostId(hostId + ":" + macAddr);
				hostDetails.setUuid(hostId + ":" + macAddr);
				ids.put(observation.getHostId(), hostDetails);
			}else{
				ids.put(hostId, hostDetails);
			}
		}
	}

	// Pauses all workers once the discovery end time has been reached
	private void pauseIfDurationExpires() {
		// Checked only after each host completes, so discovery of the last host may run past the
		// end time.
		if(System.currentTimeMillis() >= jobEndTime){
			paused = true;
			auditLog.info("SSH/WMI Discovery paused by user");
		}
	}

	/**
	 * Copies the observed hostname onto a host addressed by IP, or fills a missing IP only when
	 * exactly one address was observed; several addresses leave the host unchanged.
	 */
	private void reverseDNSLookup(HostDetails host, DiscoveredHostObservation observation) {
		try {
			String hostname = observation.getHostname();
			if (StringUtils.isNotBlank(hostname) && host.isSetIpAddress()) {
				host.setHostname(hostname);
			} else if (!host.isSetIpAddress()) {
				Set<String> ips = observation.getIpAddresses();
				if (ips != null && ips.size() == 1)
					host.setIpAddress(ips.iterator().next());
			}
		} catch (Exception e) {
			logger.warn("Unable to set hostname/ip for a host using reverse DNS lookup", e);
		}
	}

	/**
	 * Fills the hostname from the OS instance only for IP-addressed hosts that have none, never
	 * overwriting an existing name.
	 */
	private void updateHostname(HostDetails host, OSInstance osInstance) {
		if(host.isSetIpAddress() && StringUtils.isBlank(host.getHostname())){
			String hostname = osInstance.getDetailedHostname();
			if(StringUtils.isNotBlank(hostname)){
				host.setHostname(hostname);
			}
		}

	}
	/**
	 * Worker that polls hosts until the queue is empty or paused is set; it returns the last app
	 * observation it made, and executeJob discards the returned values.
	 */
	public class DiscoveryThread implements Callable<DiscoveredHostObservation> {

		@Override 
		public DiscoveredHostObservation call() throws Exception {
			DiscoveredHostObservation result = null;
			HostDetails host;
			while ((host = hosts.poll()) != null) {
				// A host polled just before the pause check is dropped without being counted, so
				// the bookmark still points at it for the next run.
				if (paused) break;
				String status = null;
				// Hosts subscribed to neither discovery are counted but left unchanged.
				if(!host.isSubscribed() && !host.isSubscribedForMetrics()){
					counter.incrementAndGet();
					continue;
				}
				String  type = host.getType();
				String uuid = null;
				boolean hasFatalError = false;
				try {
					if(host.isSubscribed()) {
						try {
							IDiscoveryTask task = DiscoveryTaskFactory.getDiscoveryTask(type, host);
							logger.info("Discovering App host {} ", StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()));
							result = task.discover();
							// use the hostId from the discovery result, falling back to the MAC address
							uuid = result.getHostId();
							if(StringUtils.isBlank(uuid)) {
								uuid = result.getMacAddress();
							}
							results.add(new Pair<>(result, host));
							auditLog.info("Successfully discovered app host {}",
									StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()));
						} catch (Exception e) {
							logger.error("Exception occurred while discovering app host {}", StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()), e);
							auditLog.error("Failed to discover app host {}", StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()));
							// An app discovery failure is recorded as fatal, and its message is
							// passed into OS discovery below.
							status = Utils.extractUserFriendlyMessage(e);
							hasFatalError = true;
						}
					}

					if(host.isSubscribedForMetrics()){
						// try os discovery
						String hostCredId = host.getCredentialId();
						// A host without a credential id gets a null credential.
						SSHWMICredential credential = hostCredId != null ?  credentialSet.get(hostCredId) : null;
						OSDiscoveryTask task =  OSDiscoveryTaskFactory.getDiscoveryTask(type, host, credential);
						logger.info("Discovering OS host {}", StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()));
						OSDiscoveryResult osResult = task.discover(status);
						OSInstance osInstance = (OSInstance) osResult;
						String osUuid = osInstance.getInstanceKey();

						// When both discoveries yield an id, the OS instance key wins if they
						// differ.
						if(StringUtils.isBlank(uuid))
							uuid = osUuid;
						else if(!osUuid.equals(uuid)) {
							logger.warn("ApplicationService and ProbeOS service discovered different UUID for host {}, " +
									"save uuid from ProbeOS in config document.",
									StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()));
							uuid = osUuid;
						}

                        logger.info("Add {} in os results.", host.getIpAddress());
                        osResults.add(new Pair<>(osResult, host));
						// check Error
						if(StringUtils.isBlank(status)) {
							OSError osError = osInstance.getDiscoveryError();
							if(osError.hasFatalError()) {
								status = osError.getFatalError();
								hasFatalError = true;
							} else if (osError.hasWarningError()) {
								status = osError.getDiscoveryErrorMessage();
							}
						}
						if(StringUtils.isBlank(status)) {
							auditLog.info("Successfully discovered OS host {} ", StringUtils.defaultIfBlank(host.getIpAddress(), host.getHostname()));
						}

					}
				} finally {
					// Runs even if OS discovery throws; that exception then ends this worker's
					// loop, and other workers continue draining the queue.
					CredentialsUtils.encryptHostPasswords(host);
					// A blank status maps to AM.2009, a fatal one to AM.2010 and any other status
					// to PROS.2009.
					if(StringUtils.isBlank(status)) {
						host.setStatus(VIExceptionUtils.format("AM.2009"));
					} else if(hasFatalError) {
						host.setStatus(VIExceptionUtils.format("AM.2010", status));
					} else {
						host.setStatus(VIExceptionUtils.format("PROS.2009", status));
					}
					host.setLastdiscovery(System.currentTimeMillis());
					// An existing uuid is kept when neither discovery produced one.
					if (!StringUtils.isBlank(uuid)) {
						host.setUuid(uuid);
					}
					counter.incrementAndGet();
					pauseIfDurationExpires();
				}
			}
			if(paused){
				logger.info("Discovery was paused by the user for this worker");
			}
			return result;
		}
	}

	/**
	 * Tries to push the saved host list to the OS proxy service up to OS_RETRIES times and returns
	 * on the first success. It also sleeps after the final failure, and after that it only logs
	 * instead of throwing. An interrupted sleep restores the interrupt flag and the retries
	 * continue.
	 */
	private void notifyProbeOSProxy(List<HostDetails> hostDetails) throws Exception {
		logger.info("Notifying probeOS of updated HostDetails");
		for (int i=0; i < OS_RETRIES; i++) {
			try {
				@SuppressWarnings("resource")
				ThriftProbeOSProxyService.Iface iface = probeOSClientPool.getClient();
				iface.refreshHostDetails(hostDetails);
				logger.info("Notified OS proxy service to refresh HostDetails");
				return;
			} catch (Exception e) {
				// will try it again after OS_PAUSE_MS
				logger.warn("{} try to ask os-proxy service to refresh host details failed, try it again in the next {} ms", i, OS_PAUSE_MS, e);
			}
			try {
				Thread.sleep(OS_PAUSE_MS);
			}catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		logger.warn("Failed to notify OS proxy service to refresh host details");
	}
}
