/*
 * Runs one scheduled cycle that reads configuration items from a ServiceNow instance, links each
 * service to the hardware tied to it, and submits the services to the observation engine.
 * executeJob sets the order: initialize loads and checks the config document and builds the client
 * and model builder, a host cache is built and checked for hosts, fetchCmdb pages through seven
 * tables into per-type maps and joins them by sys id, and updateGraphStore submits the service
 * map. The maps sit in serviceNowCiMap, a list indexed by enum ordinal that every step shares.
 * Each exit path records the outcome on the config document and saves it to ConfigStore.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.builder.ApplicationModelBuilderImpl;
import com.vi.api.application.common.discovery.HostCache;
import com.vi.api.application.itsm.servicenow.ServiceNowClient;
import com.vi.api.application.itsm.servicenow.ServiceNowConfigDoc;
import com.vi.application.common.discovery.DiscoveryUtils;
import com.vi.application.common.discovery.ObservationEngine;
import com.vi.application.common.scheduler.job.ApplicationDiscoveryJob;
import com.vi.collector.IUpdateMetadata;
import com.vi.configstore.core.ConfigStore;
import com.vi.configstore.core.interfaces.IDocumentStore;
import com.vi.messages.VIExceptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class ServiceNowDiscoveryJob extends ApplicationDiscoveryJob {
    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(ServiceNowDiscoveryJob.class);
    /**
     * Audit logger under a fixed category name, kept apart from the class logger and used for
     * cycle-level start, count and outcome messages.
     */
    private static final org.apache.logging.log4j.Logger auditLog = org.apache.logging.log4j.LogManager.getLogger("ApplicationDiscoveryStatus");
    private static final String DISC_ERR_MSG = "Failed to discover applications from ServiceNow.";

    // ServieNow Query & JSON parser related
    private static final String testQuery = "cmdb_ci?sysparm_limit=1";
    /**
     * Key of the JSON array that holds the rows of a table response; parseResponse reads only this
     * key.
     */
    private static final String JSON_RESULT_KEY = "result";
    /**
     * One constant per table queried; the ordinal doubles as the index into serviceNowCiMap, so
     * reordering constants changes which map each index holds, and a new constant needs a case in
     * updateMap and parseJsonObject. In the shown code the name string is used only in log
     * messages.
     */
    public static enum ServiceNowCiType {
        SERVICE ("SERVICE"),
        RELATIONSHIP ("RELATIONSIP"),
        ASSOCIATED_CI ("ASSOCIATED_CI"),
        HARDWARE ("HARDWARE"),
        SERVER ("SERVER"),
        VMWARE_INSTANCE ("VMWARE_INSTANCE"),
        HYPERV_INSTANCE ("HYPERV_INSTANCE");
        private String name;
        ServiceNowCiType(String name) {
            this.name = name;
        }
        String getName() {
            return this.name;
        }
        int getIndex() {
            return this.ordinal();
        }
    }

    /**
     * Sets how many per-type maps initialize creates, one for each enum constant.
     */
    private static final int totalCiTypeCnt = ServiceNowCiType.values().length;
    // ServiceNow Service CI Collections
    private List<Map<String, Object>> serviceNowCiMap = new ArrayList<>();

    /**
     * The constructor's config argument supplies only type and schedule to the superclass; this
     * field is filled in initialize from ConfigStore.
     */
    private ServiceNowConfigDoc snConfigDoc;
    private ServiceNowClient snClient = null;
    private ObservationEngine observationEngine = null;
    /**
     * Built in executeJob after initialize succeeds and passed to the observation engine along
     * with the service map.
     */
    private HostCache hostCache = null;
    /**
     * Created in initialize with the config id as probe id and a Partial discovery type; shared by
     * the host cache and the graph submission.
     */
    private ApplicationModelBuilderImpl modelBuilder = null;

    /**
     * Constructor without id, type, schedule or properties.
     */
    public ServiceNowDiscoveryJob() {
        // Passes nulls for id, type, schedule and properties to the superclass.
        super(null, null, null, null);
    }

    public ServiceNowDiscoveryJob(String id, ServiceNowConfigDoc snConfigDoc, Map<String, Object> properties) {
        super(id, snConfigDoc.getType(), snConfigDoc.getSchedule(), properties);
    }

    /**
     * Returns false at the first failing step, leaving the fields set by later steps unassigned;
     * executeJob then stops the cycle. The maps are created first so they exist whatever fails
     * after.
     */
    private boolean initialize() {
        // Step 0, loading ServiceNow config from ConfigStore
        logger.info("Initializing ServiceNow DiscoveryJob.");
        // Step 0.1, init serviceNowCImap(s)
        logger.info("Initializing ServiceNow CI Maps.");
        // Inserts an empty map at index i for each ordinal, so
        // serviceNowCiMap.get(ciType.getIndex()) is valid in all later steps.
        for (int i = 0; i < totalCiTypeCnt; i++) {
            Map<String, Object> ciMap = new HashMap<>();
            serviceNowCiMap.add(i, ciMap);
        }

        // Step 0.2, obtain observation engine instance
        logger.info("Obtaining ApplicationService ObervationEngine instance.");
        try {
            this.observationEngine = ObservationEngine.getInstance();
            // A null instance is treated the same as an exception: the cycle cannot submit
            // observations without it.
            if(this.observationEngine == null) {
                logger.error("Could not obtain ObservationEngine instance. ObservationEngine instance is null.");
                return false;
            }
        }
        catch (Exception e) {
            logger.error("Could not obtain ObservationEngine instance. Error: {}", e);
            return false;
        }
        // Step 0.3, fetching ServiceNow configration from ConfigStore
        logger.info("Loading ServiceNow configuration from ConfigStore.");
        try {
            // Reads the config under a fixed document id; the status and timestamp updates later
            // save this same object back.
            this.snConfigDoc = new ConfigStore().getDocumentById("servicenow-config", ServiceNowConfigDoc.class);
        }
        catch(Exception e) {
            logger.error("Could not load ServiceNow configuratin from ConfigStore. Error: {}:", e);
            return false;
        }
        if(this.snConfigDoc == null) {
            logger.error("ServiceNow configuration does not exist in ConfigStore. Config object is null.");
            return false;
        }
        // error might be null or an error message string
        String configErr = this.snConfigDoc.validate();
        if (configErr != null) {
            logger.error("ServiceNow configuration is invalid. Error: {}", VIExceptionUtils.format(configErr));
            return false;
        }
        // Step 0.4 create a ServiceNow client for further processing
        this.snClient = new ServiceNowClient(snConfigDoc, false);

        // Step 0.5 Initialize ServiceGraphStore
        logger.info("Initializing graph store.");
        String probeId = snConfigDoc.getId();
        modelBuilder = new ApplicationModelBuilderImpl(probeId, IUpdateMetadata.DiscoveryType.Partial);
        logger.info("Done with initializing ServiceNow DiscoveryJob.");
        return true;
    }

    /**
     * This method is to fetch all ServiceNow CIs belonging to a Service
     */
    private boolean fetchCmdb() {
        logger.info("Fetching ServiceNow CMDB tables from the configured instance.");
        // Step 1: query service-related ServiceNow tables and fill ServiceNowCIMap(s)
        logger.info("Querying ServiceNow tables.");
        boolean status;
        status = updateMap(ServiceNowCiType.SERVICE);
        // Each line keeps status true if this table or any earlier one succeeded. An auth failure
        // makes the next isAuthOk() false, which short-circuits the rest: later tables are not
        // queried and status stays false. Example: SERVICE gets a null response (false),
        // RELATIONSHIP succeeds, so status becomes true and the later tables decide nothing unless
        // auth fails.
        status = snClient.isAuthOk() && (updateMap(ServiceNowCiType.RELATIONSHIP) || status);
        status = snClient.isAuthOk() && (updateMap(ServiceNowCiType.ASSOCIATED_CI) || status);
        status = snClient.isAuthOk() && (updateMap(ServiceNowCiType.HARDWARE) || status);
        status = snClient.isAuthOk() && (updateMap(ServiceNowCiType.SERVER) || status);
        status = snClient.isAuthOk() && (updateMap(ServiceNowCiType.VMWARE_INSTANCE) || status);
        status = snClient.isAuthOk() && (updateMap(ServiceNowCiType.HYPERV_INSTANCE) || status);
        if (!status) {
            logger.error("Failed to query ServiceNow table.");
            return false;
        }
        // Returns true only if every map is empty; responses that succeed but carry no rows still
        // fail the cycle here.
        boolean allEmpty = validateCiMaps();
        if(allEmpty) {
            logger.error("All returned tables are empty without any error");
            return false;
        }

        // Step 2: Update Service CI relationships
        logger.info("Updating Services' associated and related CIs.");
        // Runs first so hardware entries carry their server OS before the service steps attach
        // them to services.
        updateHardwareOs();
        updateServiceAssociatedHardware();
        updateServiceRelatedHardware();
        // Done with step 2
        logger.info("Done with fetching ServiceNow CMDB tables from the configured instance.");
        return true;
    }

    /**
     * Pages through one table, adding rows to that type's map. Returns false for a blank prefix,
     * an auth failure, a null response or a parse error, and true once a page has fewer than 2000
     * rows. Rows from pages already parsed stay in the map when a later page fails. Example: 4500
     * rows give requests at offsets 0, 2000 and 4000, returning 2000, 2000 and 500; the third
     * stops the loop.
     */
    private boolean updateMap(ServiceNowCiType ciType) {
        int offset = 0;
        int recordCnt = 0;
        String response = null;
        String query = null;
        String queryPrefix = null;
        String queryUrl = null;
        boolean status = true; // return value
        // Step 1, determine query parameters
        switch(ciType) {
            case SERVICE:
                queryPrefix = Service.getQueryPrefix();
                break;
            case RELATIONSHIP:
                queryPrefix = Relationship.getQueryPrefix();
                break;
            case ASSOCIATED_CI:
                queryPrefix = AssociatedCi.getQueryPrefix();
                break;
            case HARDWARE:
                queryPrefix = Hardware.getQueryPrefix();
                break;
            case SERVER:
                queryPrefix = Server.getQueryPrefix();
                break;
            case VMWARE_INSTANCE:
                queryPrefix = VmwareInstance.getQueryPrefix();
                break;
            case HYPERV_INSTANCE:
                queryPrefix = HypervInstance.getQueryPrefix();
                break;
            default:
                break;
        }
        // With one argument, true when the prefix is null, empty or whitespace, which also covers
        // the default branch leaving it null.
        if (StringUtils.isAnyBlank(queryPrefix)) {
            logger.warn("Skip the query to ServiceNow {} table, since query prefix is empty.", ciType.getName());
            return false;
        }

        // step 2, send out query according to query parameters; pages of 2000 records.
        while(true) {
            recordCnt = 0;
            query = ServiceNowClient.buildQueryString(queryPrefix, offset);
            queryUrl = ServiceNowClient.createTableURL(query, snConfigDoc);
            response = snClient.sendGetRequest(queryUrl, true);
            // Checked before the null test so an auth failure is reported as such and ends the
            // loop.
            if(!snClient.isAuthOk()) {
                logger.warn("Fail to fetch ServiceNow <{}> table, due to authentication failure. Skip rest of tables.", ciType.getName());
                status = false;
                break;
            }
            if(response == null) {
                logger.warn("ServiceNow {} query's response is null.", ciType.getName());
                status = false;
                break;
            }
            // Step 3, update ServiceMap from response.
            recordCnt = parseResponse(response, ciType);
            // -1 marks a parse error; 0 rows is not an error.
            if (recordCnt == -1) {
                // due to error in parsing
                status = false;
                break;
            }
            // A short page is the last one. With exactly 4000 rows, the request at offset 4000
            // returns 0 rows and ends here with success.
            if (recordCnt < 2000) {
                status = true;
                break;
            }
            // The offset advances by one full page only after a page of 2000 or more rows.
            offset += 2000;
        }
        logger.info("Fetched ServiceNow <{}> table.", ciType.getName());
        return status;
    }
    /**
     *
     * @param response
     * @param ciType
     * @return number of records in response or -1 if exception is thrown
     */
    public int parseResponse(String response, ServiceNowCiType ciType) {
        // Step 1, convert http response to JsonObject
        int recordCnt = 0;
        // Returns the number of rows handed to parseJsonObject. A missing or empty result array
        // returns 0, which updateMap treats as the last page and success. Any exception returns
        // -1, including a parse error, a non-array result or a non-object row; rows handled before
        // the failure stay in the map.
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonobject = (JSONObject)parser.parse(response);
            // Step 2, for each query result, update <ServiceMap>
            JSONArray result = (JSONArray) jsonobject.get(JSON_RESULT_KEY);
            if (result == null) {
                logger.warn("ServiceNow {} query's response misses  <result> section. Table does not contain any CI. Original Response: {}", ciType.getName(), response);
                // Still return 0, skip this query.
            }
            else if (result.size() == 0) {
                logger.warn("ServiceNow {} query's <result> list is empty.", ciType.getName());
                // Still return 0, skip this query.
            }
            else {
                for (Object obj : result) {
                    // The count goes up before parsing; if that row throws, the method returns -1
                    // anyway.
                    recordCnt++;
                    JSONObject jo = (JSONObject) obj;
                    parseJsonObject(jo, ciType);
                }
            }
        }
        catch(Exception e) {
            logger.error("Failed to parse ServiceNow {} query's response", ciType.getName(), e);
            return -1;
        }
        return recordCnt;
    }

    /**
     * Sends one row to the adder of its type, together with the map at that type's ordinal.
     */
    private void parseJsonObject(JSONObject jo, ServiceNowCiType ciType) {
        switch(ciType) {
            case SERVICE:
                Service.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()));
                break;
            case RELATIONSHIP:
                Relationship.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.RELATIONSHIP.getIndex()));
                break;
            case ASSOCIATED_CI:
                AssociatedCi.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.ASSOCIATED_CI.getIndex()));
                break;
            case HARDWARE:
                Hardware.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.HARDWARE.getIndex()));
                break;
            case SERVER:
                Server.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.SERVER.getIndex()));
                break;
            case VMWARE_INSTANCE:
                VmwareInstance.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.VMWARE_INSTANCE.getIndex()));
                break;
            case HYPERV_INSTANCE:
                HypervInstance.addJsonObjectToMap(jo, serviceNowCiMap.get(ServiceNowCiType.HYPERV_INSTANCE.getIndex()));
                break;
            default:
                break;
        }
    }

    /**
     *
     * @return
     *  boolean, return true if ALL CI maps are empty
     */
    private boolean validateCiMaps() {
        // Logs each empty table and stays true only if no table has any entry.
        boolean allEmpty = true;
        for(ServiceNowCiType ciType : ServiceNowCiType.values()) {
            if(serviceNowCiMap.get(ciType.getIndex()).isEmpty()) {
                logger.warn("ServiceNow {} table is empty.", ciType.getName());
            }
            else {
                allEmpty = false;
            }
        }
        return allEmpty;
    }

    // ================== Hardware specific update ================================//

    private void updateHardwareOs() {
        logger.info("Updating hardware os.");
        // For each hardware entry, a server with the same sys id supplies the OS; without a match
        // the hardware's OS is left as it was.
        for (Object ci: serviceNowCiMap.get(ServiceNowCiType.HARDWARE.getIndex()).values()) {
            Map<String, Object> serverMap = serviceNowCiMap.get(ServiceNowCiType.SERVER.getIndex());
            Hardware hardware = (Hardware)ci;
            String hwSysId = hardware.getSysId();
            Object serverObj = serverMap.get(hwSysId);
            if (serverObj != null) {
                hardware.setOs(((Server) serverObj).getOs());
            }
            else
                logger.debug("Could not set Hardware <{}>'s OS, the matching server does not exist.", hardware.getName());
        }
    }



    // ================== Service specific update =======================//
    /**
     * Add one Hardware into current Service's associatedCi hardware list
     * If the query associatedCi is not hardware's CI, simply log a warning message and continue.
     *
     */
    private void updateServiceAssociatedHardware() {
        // For each associated-CI row, finds the service by its service sys id and then resolves
        // the CI sys id in the hardware map, then the VMware map, then the Hyper-V map; instances
        // become hardware through toHardware and the first match wins. Rows without a matching
        // service or CI are logged and skipped. The casts rely on each map holding only objects of
        // its own type.
        logger.info("Updating service assocaited hardware.");
        for(Object ci : serviceNowCiMap.get(ServiceNowCiType.ASSOCIATED_CI.getIndex()).values()) {
            AssociatedCi associatedCi = (AssociatedCi) ci;
            String associatedCiSysId = associatedCi.getCiSysId();
            String serviceSysId = associatedCi.getSvcSysId();
            Service service = (Service) serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()).get(serviceSysId);
            if (service == null) {
                logger.warn("Skip one associated CI, could not find the matching Service. associated_ci_sysId = {}; service_sysId = {}", associatedCiSysId, serviceSysId);
                continue;
            }

            Hardware hardware = (Hardware) serviceNowCiMap.get(ServiceNowCiType.HARDWARE.getIndex()).get(associatedCiSysId);
            if (hardware == null) {
                VmwareInstance vmwareInstance = (VmwareInstance) serviceNowCiMap.get(ServiceNowCiType.VMWARE_INSTANCE.getIndex()).get(associatedCiSysId);
                if(vmwareInstance != null) {
                    logger.debug("Found VmwareInstance CI <{}> associated with Service <{}>.", associatedCiSysId, service.getName());
                    hardware = vmwareInstance.toHardware();
                }
            }
            else {
                logger.debug("Found hardware CI <{}> associated with Service <{}>.", associatedCiSysId, service.getName());
            }

            // Reached as hardware only when neither the hardware nor the VMware map matched.
            if (hardware == null) {
                HypervInstance hypervInstance = (HypervInstance) serviceNowCiMap.get(ServiceNowCiType.HYPERV_INSTANCE.getIndex()).get(associatedCiSysId);
                if(hypervInstance != null) {
                    logger.debug("Found HypervInstance CI <{}> associated with Service <{}>.", associatedCiSysId, service.getName());
                    hardware = hypervInstance.toHardware();
                }
            }

            if (hardware != null) {
                service.addAssociatedHardware(hardware);
            }
            else {
                logger.warn("Skip one CI <{}> associated with Service <{}>. it is neither hardware, nor vmware_instance, nor hyperv_instance.", associatedCiSysId, service.getName());
            }
        }
    }


    /**
     * For each service, the relationship entry is looked up by the service's sys id, and each
     * child sys id key is resolved in the same order as associated CIs: hardware, then VMware,
     * then Hyper-V. The child type values are not read here. Services without a relationship entry
     * or child map are skipped with a warning.
     */
    private void updateServiceRelatedHardware() {
        logger.info("Updating service related hardware.");
        for (Map.Entry<String, Object> entry : serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()).entrySet()) {
            String svcSysId = entry.getKey();
            Service service = (Service)entry.getValue();
            Relationship rs = (Relationship) serviceNowCiMap.get(ServiceNowCiType.RELATIONSHIP.getIndex()).get(svcSysId);
            if(rs == null) {
                logger.warn("Service <{}> does not have related CIs.", service.getName());
                continue;
            }
            else {
                Map<String, String> childTypeMap = rs.getChildTypeMap();
                if (childTypeMap == null) {
                    logger.warn("Service <{}> does not have related CIs.", service.getName());
                    continue;
                }
                else {
                    for (Map.Entry<String, String> childEntry : childTypeMap.entrySet()) {
                        String childSysId = childEntry.getKey();
                        Hardware hardware = (Hardware) serviceNowCiMap.get(ServiceNowCiType.HARDWARE.getIndex()).get(childSysId);
                        if(hardware == null) {
                            VmwareInstance vmwareInstance = (VmwareInstance) serviceNowCiMap.get(ServiceNowCiType.VMWARE_INSTANCE.getIndex()).get(childSysId);
                            if (vmwareInstance != null) {
                                logger.debug("Found VmwareInstance CI <{}> related to Service <{}>.", childSysId, service.getName());
                                hardware = vmwareInstance.toHardware();
                            }
                        }
                        else {
                            logger.debug("Found hardware CI <{}> related to Service <{}>.", childSysId, service.getName());
                        }

                        // Hyper-V is tried only when the hardware and VMware lookups both missed.
                        if (hardware == null) {
                            HypervInstance hypervInstance = (HypervInstance) serviceNowCiMap.get(ServiceNowCiType.HYPERV_INSTANCE.getIndex()).get(childSysId);
                            if(hypervInstance != null) {
                                logger.debug("Found HypervInstance CI <{}> related to Service <{}>.", childSysId, service.getName());
                                hardware = hypervInstance.toHardware();
                            }
                        }

                        if (hardware != null) {
                            service.addRelatedHardware(hardware);
                        }
                        else {
                            logger.warn("Skip one CI <{}> related to Service <{}>.", childSysId, service.getName());
                        }
                    }
                }
            }
        }
    }
    // ========= GraphStore Update ==================== //



    boolean updateGraphStore() {
        // Returns false only when the engine is null; after a submit call the shown code always
        // reports success. Only the service map is passed, so hardware reaches the engine through
        // the service objects.
        logger.info("Updating entities in GraphStore.");
        if(this.observationEngine == null) {
            logger.error("Failed to update graph store. ObservationEngine instance is null.");
            return false;
        }
        this.observationEngine.submitServiceNowObservations(snConfigDoc, serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()), hostCache,
                modelBuilder);
        logger.info("Done with updating entities in GraphStore.");
        return true;
    }


    // ==================== private helper methods ============= //
    private void updateDiscoveryStatus(boolean status) {
        // The status is set on the document first, then saved; a save failure is logged and not
        // rethrown.
        DiscoveryUtils.setDiscoveryStatus(this.snConfigDoc, status);
        try {
            new ConfigStore().saveOrUpdate(this.snConfigDoc);
        } catch (Exception e) {
            logger.error("Failed to update discovery status in ConfigStore. Error: {}", e);
        }
    }

    /*
     * This is the main loop of Service Discovery Job.
     */
    @Override
    public void executeJob(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Steps run in order and each failure returns early: initialize, host cache, CMDB fetch,
        // graph store update. Every path writes a status to the config document; the fetch and
        // graph failure paths also set lastFailedDiscoveryTime.
        auditLog.info("Start one SericeNow discovery cycle");
        boolean discStatus = true;
        discStatus = initialize();
        if (discStatus == false) {
            auditLog.error("{}. Could not initialize ServiceNow discovery job.", DISC_ERR_MSG);
            updateDiscoveryStatus(discStatus);
            return;
        }
        auditLog.info("Initialized ServiceNow discovery job.");
        // ==================== Fetch opv hosts ===================== //
        logger.info("Fetching existing vw hosts.");
        // Built only after initialize succeeded, since it needs the model builder.
        hostCache = new HostCache(modelBuilder);
        // ******************* Discovery process starts ******************** //
        if (hostCache.isEmpty()) {
            auditLog.warn("Found 0 vw existing hosts. Skipping Service Now discovery and application creation");
            updateDiscoveryStatus(true);
            return;
        }
        auditLog.info("Found {} vw existing hosts.", hostCache.size());
        logger.info("Done with fetching existing vw hosts.");
        discStatus = fetchCmdb();
        // The same store instance serves both the fetch-failure save and the final save.
        IDocumentStore store = new ConfigStore();
        if (!discStatus) {
            auditLog.error("{}. Could not fetch ServiceNow CMDB tables from the configured instance.",
                    DISC_ERR_MSG);
            // Update the discovery status in config store
            updateDiscoveryStatus(discStatus);
            //Update the last failed discovery time
            snConfigDoc.setLastFailedDiscoveryTime(System.currentTimeMillis());
            // A second save; updateDiscoveryStatus has already saved once, before the failure time
            // was set.
            try {
                store.saveOrUpdate(this.snConfigDoc);
                logger.info("Updated ServiceNow lastFailedDiscoveryTime in config store.");
            }
            catch (Exception e) {
                logger.error("Failed to update ServiceNow lastFailedDiscoveryTime in config store", e);
            }
            return;
        }

        // Counts cover five of the seven maps; the VMware and Hyper-V maps are not logged.
        auditLog.info("Found {} Services, {} Relationships, {} associatedCis, {} hardware, and {} servers from ServiceNow CMDB.",
                serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()).size(),
                serviceNowCiMap.get(ServiceNowCiType.RELATIONSHIP.getIndex()).size(),
                serviceNowCiMap.get(ServiceNowCiType.ASSOCIATED_CI.getIndex()).size(),
                serviceNowCiMap.get(ServiceNowCiType.HARDWARE.getIndex()).size(),
                serviceNowCiMap.get(ServiceNowCiType.SERVER.getIndex()).size());

        // The guard skips the per-service toString calls unless debug logging is on.
        if(logger.isDebugEnabled()) {
            printServiceMap();
        }
        discStatus = updateGraphStore();
        if(!discStatus) {
            auditLog.error("{}. Could not update the discovered entities in graph store", DISC_ERR_MSG);
            // This saves the failed status; the failure time set next is written by the save
            // below.
            updateDiscoveryStatus(discStatus);
            //Update the last failed discovery time
            snConfigDoc.setLastFailedDiscoveryTime(System.currentTimeMillis());
        }
        else {
            //Update the discovery status and the last successful discovery time
            DiscoveryUtils.setDiscoveryStatus(snConfigDoc, discStatus);
        }
        // Runs on both graph outcomes, writing the status and timestamps set above.
        try {
            // Update last discovery time in config store
            store.saveOrUpdate(this.snConfigDoc);
            logger.info("Updated ServiceNow last discovery time in config store.");
        }
        catch (Exception e) {
            logger.error("Failed to update ServiceNow last discovery time in config store", e);
        }
        // Logged at debug level, so this line does not appear at the audit logger's info level.
        auditLog.debug("Successfully finished one ServiceNow discovery cycle.");
    }

    /**
     * Interrupt the job. Does nothing.
     * @throws UnableToInterruptJobException
     */
    public void interrupt() throws UnableToInterruptJobException {
    }

    /**
     * Logs each service's toString between markers; called only with debug logging enabled.
     */
    void printServiceMap() {
        logger.debug("ServiceMap size: " + serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()).entrySet().size());
        for (Map.Entry<String, Object> entry : serviceNowCiMap.get(ServiceNowCiType.SERVICE.getIndex()).entrySet()) {
            Service svc = (Service)entry.getValue();
            logger.debug("==== start service ====");
            logger.debug(svc.toString());
            logger.debug("==== end service ====\n\n");
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect later steps of the job.
     */
    public List<Map<String, Object>> getServiceNowCiMap() {
        return serviceNowCiMap;
    }

    /**
     * A list set here is still grown by initialize, which inserts a new map at each index from 0
     * to the type count minus one, ahead of any existing entries.
     */
    public void setServiceNowCiMap(List<Map<String, Object>> ciMap) {
        this.serviceNowCiMap = ciMap;
    }
}
