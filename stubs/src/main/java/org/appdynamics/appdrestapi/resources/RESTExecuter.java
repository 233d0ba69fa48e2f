// Stand-in for the AppDynamics REST SDK: runs GET requests against the controller and reads the JSON answers with Gson.
package org.appdynamics.appdrestapi.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.appdynamics.appdrestapi.data.IPAddress;
import org.appdynamics.appdrestapi.data.IPAddresses;
import org.appdynamics.appdrestapi.data.NameValue;
import org.appdynamics.appdrestapi.data.NameValues;
import org.appdynamics.appdrestapi.data.PolicyViolation;
import org.appdynamics.appdrestapi.data.PolicyViolations;
import org.appdynamics.appdrestapi.data.RESTAuth;

/**
 * Every answer of a list endpoint is a JSON array. Any failure (connection, status other than 200,
 * bad JSON) is logged and gives null.
 */
public class RESTExecuter {
    private static final Logger logger = LogManager.getLogger(RESTExecuter.class);
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(IPAddress.class, (JsonDeserializer<IPAddress>) (json, type, ctx) ->
                    new IPAddress(json.isJsonObject() ? json.getAsJsonObject().get("ipAddress").getAsString() : json.getAsString()))
            .registerTypeAdapter(IPAddresses.class, (JsonDeserializer<IPAddresses>) (json, type, ctx) ->
                    new IPAddresses(readList(ctx, listIn(json, "ipAddresses"), IPAddress.class)))
            .registerTypeAdapter(NameValues.class, (JsonDeserializer<NameValues>) (json, type, ctx) ->
                    new NameValues(readList(ctx, listIn(json, "properties"), NameValue.class)))
            .create();

    /** Queries are full URLs, so the controller URL is not needed. */
    public RESTExecuter(String controllerUrl) {
    }

    public PolicyViolations executePolicyViolations(RESTAuth auth, String queryUrl) {
        List<PolicyViolation> list = getList(auth, queryUrl, PolicyViolation.class);
        return list == null ? null : new PolicyViolations(list);
    }

    /** GETs url (output=JSON is added when missing) and reads the JSON array answer; null on any failure. */
    public static <T> List<T> getList(RESTAuth auth, String url, Class<T> itemClass) {
        String body = get(auth, url);
        if (body == null) {
            return null;
        }
        try {
            List<T> list = GSON.fromJson(body, TypeToken.getParameterized(List.class, itemClass).getType());
            if (list == null) {
                logger.error("Empty answer from {}", url);
            }
            return list;
        } catch (RuntimeException e) {
            logger.error("Unable to read the answer of {} as a list of {}: {}", url, itemClass.getSimpleName(), e.toString());
            return null;
        }
    }

    private static String get(RESTAuth auth, String url) {
        if (!url.contains("output=")) {
            url += (url.contains("?") ? "&" : "?") + "output=JSON";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Authorization", auth.getAuthorizationHeader());
            conn.setRequestProperty("Accept", "application/json");
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                logger.error("GET {} answered HTTP {}", url, status);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            logger.error("GET {} failed: {}", url, e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JsonArray listIn(JsonElement json, String key) {
        if (json.isJsonObject()) {
            JsonElement inner = json.getAsJsonObject().get(key);
            return inner == null || inner.isJsonNull() ? new JsonArray() : inner.getAsJsonArray();
        }
        return json.getAsJsonArray();
    }

    private static <T> List<T> readList(JsonDeserializationContext ctx, JsonArray array, Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(ctx.deserialize(e, cls));
        }
        return list;
    }
}
