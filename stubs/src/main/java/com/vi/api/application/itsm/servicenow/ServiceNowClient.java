// Stand-in for the platform's ServiceNow client: GETs of the instance's Table API (/api/now/table/<table>) with basic auth.
package com.vi.api.application.itsm.servicenow;

import com.vi.commons.security.CipherHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A table query is "<table>?sysparm_fields=<fields>&sysparm_exclude_reference_link=true" (reference
 * fields then come back as plain sys_id strings), followed by "&sysparm_limit=2000&sysparm_offset=N".
 * The answer is {"result":[...]}. Nothing here throws.
 */
public class ServiceNowClient {
    private static final Logger logger = LogManager.getLogger(ServiceNowClient.class);
    private static final int PAGE_SIZE = 2000;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 120000;

    private final ServiceNowConfigDoc config;
    private final boolean verbose;
    private volatile boolean authOk = true;

    /** verbose logs each answer's body. */
    public ServiceNowClient(ServiceNowConfigDoc config, boolean verbose) {
        this.config = config;
        this.verbose = verbose;
    }

    public static String createQueryPrefix(String table, String fields) {
        return table + "?sysparm_fields=" + fields + "&sysparm_exclude_reference_link=true";
    }

    public static String buildQueryString(String prefix, int offset) {
        return prefix + (prefix.contains("?") ? "&" : "?") + "sysparm_limit=" + PAGE_SIZE + "&sysparm_offset=" + offset;
    }

    /** e.g. https://localhost:8443/api/now/table/cmdb_ci_service?sysparm_fields=... */
    public static String createTableURL(String query, ServiceNowConfigDoc config) {
        String base = config.getUrl() == null ? "" : config.getUrl().trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api/now/table/" + query;
    }

    /** False after an answer of HTTP 401, true again after any other answer. */
    public boolean isAuthOk() {
        return authOk;
    }

    /** Returns the body of a 200 answer, otherwise null. acceptJson asks for application/json. */
    public String sendGetRequest(String url, boolean acceptJson) {
        HttpURLConnection conn = null;
        try {
            String password = CipherHelper.init().decrypt(config.getPassword());
            String pair = config.getUsername() + ":" + (password == null ? "" : password);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            if (acceptJson) {
                conn.setRequestProperty("Accept", "application/json");
            }
            int status = conn.getResponseCode();
            authOk = status != HttpURLConnection.HTTP_UNAUTHORIZED;
            if (status != HttpURLConnection.HTTP_OK) {
                logger.error("ServiceNow GET {} answered HTTP {}", url, status);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (verbose) {
                    logger.info("ServiceNow GET {} answered: {}", url, body);
                }
                return body;
            }
        } catch (IOException | RuntimeException e) {
            logger.error("ServiceNow GET {} failed: {}", url, e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
