/*
 * Holds one virtual-machine record read from a ServiceNow table: its sys_id and name, which are
 * kept by CiBase, plus IP, FQDN, DNS domain and guest id. Callers put the shared query prefix in
 * front of a query, then feed each returned JSON row to addJsonObjectToMap, which builds an
 * instance and stores it by sys_id. A stored instance can later be turned into a Hardware record
 * by toHardware.
 */
package com.vi.application.itsm.servicenow;

import com.vi.api.application.itsm.servicenow.ServiceNowClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * VmwareInstance represents table cmdb_ci_vmware_instance in ServiceNow
 * 
 *
 */
public class VmwareInstance extends CiBase {
    private static final Logger logger = LogManager.getLogger(VmwareInstance.class);

    private static final String TABLE_NAME = "cmdb_ci_vmware_instance";

    private static final String JSON_FQDN_KEY = "fqdn";
    private static final String JSON_IP_KEY = "ip_address";
    private static final String JSON_DOMAIN_KEY = "dns_domain";
    private static final String JSON_GUEST_ID_KEY = "guest_id";

    /**
     * Column list sent with the query, in this order:
     * "sys_id,name,fqdn,ip_address,dns_domain,guest_id". addJsonObjectToMap reads values by these
     * same keys, so a renamed key must be changed in both places.
     */
    private static final String FIELDS = "sys_id,name," + JSON_FQDN_KEY + "," + JSON_IP_KEY + "," + JSON_DOMAIN_KEY
            + "," + JSON_GUEST_ID_KEY;

    /**
     * Built once when the class loads and shared by all callers through getQueryPrefix.
     */
    private static String queryPrefix = ServiceNowClient.createQueryPrefix(TABLE_NAME, FIELDS);

    private String ip = null;
    private String fqdn = null;
    private String guestId = null;
    private String domain = null;

    /**
     * Constructor
     * 
     * @param sysId
     * @param name
     */
    public VmwareInstance(String sysId, String name, String ip, String fqdn, String domain, String guestId) {
        super(sysId, name);

        this.ip = ip;
        this.fqdn = fqdn;
        this.domain = domain;
        this.guestId = guestId;
    }

    /**
     * Adds JSON object to a particular map
     * 
     * @param jo
     * @param vmwareInstanceMap
     */
    static void addJsonObjectToMap(JSONObject jo, Map<String, Object> vmwareInstanceMap) {
        // A missing key yields null, and a value that is not a String throws ClassCastException
        // out of this method.
        String sysidTmp = (String) jo.get("sys_id");
        String nameTmp = (String) jo.get("name");
        String ipTmp = (String) jo.get(JSON_IP_KEY);
        String fqdnTmp = (String) jo.get(JSON_FQDN_KEY);
        String domainTmp = (String) jo.get(JSON_DOMAIN_KEY);
        String guestIdTmp = (String) jo.get(JSON_GUEST_ID_KEY);

        // Only sys_id is required. Skip the rest if missing.
        if (StringUtils.isNotBlank(sysidTmp)) {
            VmwareInstance instance = new VmwareInstance(sysidTmp, nameTmp, ipTmp, fqdnTmp, domainTmp, guestIdTmp);
            // A later row with the same sys_id replaces the earlier entry in the map.
            vmwareInstanceMap.put(sysidTmp, instance);
        }
        else {
            // Blank covers null, empty and whitespace-only sys_id values, and such rows are logged
            // and dropped.
            logger.warn("Failed to add new VmwareInstance to VmwareInstanceMap, due to missing info: sys_id = {} (not required: name = {}; ip = {}; fqdn = {}; domain = {}; guest_id = {}).",
                    sysidTmp, nameTmp, ipTmp, fqdnTmp, domainTmp, guestIdTmp);
        }
    }

    static String getQueryPrefix() {
        return queryPrefix;
    }

    /**
     * Gets the string representation of this object
     */
    @Override
    public String toString() {
        return String.format("sys_id = %s; name = %s; ip = %s; fqdn = %s, domain = %s, guest_id = %s", getSysId(),
                getName(), ip, fqdn, domain, guestId);
    }

    public String getGuestId() {
        return guestId;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getIp() {
        return ip;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Converts an instance of VmwareInstance to an instance of Hardware
     * 
     * @return an instance of Hardware
     */
    public Hardware toHardware() {
        Hardware hardware = new Hardware(getSysId(), getName(), ip, fqdn, domain);
        // The OS is set only when the guest id has non-whitespace text, so a blank guest id leaves
        // the OS as the Hardware constructor set it.
        if (StringUtils.isNotBlank(guestId)) {
            hardware.setOs(guestId);
        }
        return hardware;
    }
}
