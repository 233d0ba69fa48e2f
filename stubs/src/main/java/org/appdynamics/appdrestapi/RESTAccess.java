// Stand-in for the AppDynamics REST SDK: queries the controller's public REST API (/controller/rest/..., output=JSON) with basic auth user@account.
package org.appdynamics.appdrestapi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.appdynamics.appdrestapi.data.Application;
import org.appdynamics.appdrestapi.data.Applications;
import org.appdynamics.appdrestapi.data.Backend;
import org.appdynamics.appdrestapi.data.Backends;
import org.appdynamics.appdrestapi.data.BusinessTransaction;
import org.appdynamics.appdrestapi.data.BusinessTransactions;
import org.appdynamics.appdrestapi.data.Node;
import org.appdynamics.appdrestapi.data.Nodes;
import org.appdynamics.appdrestapi.data.RESTAuth;
import org.appdynamics.appdrestapi.data.RESTBaseURL;
import org.appdynamics.appdrestapi.data.Tier;
import org.appdynamics.appdrestapi.data.Tiers;
import org.appdynamics.appdrestapi.resources.RESTExecuter;

/**
 * Each query is one GET; every answer is a JSON array. Any REST error gives null.
 */
public class RESTAccess {
    private final String restUrl;
    private final RESTAuth auth;

    /** port may be blank for the scheme's default port. */
    public RESTAccess(String controller, String port, boolean useSSL, String user, String password, String account) {
        this.restUrl = new RESTBaseURL(controller, port, useSSL).getControllerURL() + "/controller/rest";
        this.auth = new RESTAuth(user, password, account, true);
    }

    /** GET /controller/rest/applications */
    public Applications getApplications() {
        return query("/applications", Application.class, Applications::new);
    }

    /** GET /controller/rest/applications/{appId}/nodes */
    public Nodes getNodesForApplication(int appId) {
        return query("/applications/" + appId + "/nodes", Node.class, Nodes::new);
    }

    /** GET /controller/rest/applications/{appId}/nodes/{nodeId}: a one-node array, with the node's ipAddresses. */
    public Nodes getNodeForApplication(int appId, int nodeId) {
        return query("/applications/" + appId + "/nodes/" + nodeId, Node.class, Nodes::new);
    }

    /** GET /controller/rest/applications/{appName}/backends */
    public Backends getBackendsForApplication(String appName) {
        return query("/applications/" + segment(appName) + "/backends", Backend.class, Backends::new);
    }

    /** GET /controller/rest/applications/{appId}/tiers/{tierId}: a one-tier array. */
    public Tiers getTierForApplication(int appId, int tierId) {
        return query("/applications/" + appId + "/tiers/" + tierId, Tier.class, Tiers::new);
    }

    /** GET /controller/rest/applications/{appId}/tiers/{tierId}/nodes */
    public Nodes getNodesFromTier(int appId, int tierId) {
        return query("/applications/" + appId + "/tiers/" + tierId + "/nodes", Node.class, Nodes::new);
    }

    /** GET /controller/rest/applications/{appName}/business-transactions/{btId}: a one-transaction array. */
    public BusinessTransactions getBTForApplication(String appName, int btId) {
        return query("/applications/" + segment(appName) + "/business-transactions/" + btId,
                BusinessTransaction.class, BusinessTransactions::new);
    }

    private <T, W> W query(String path, Class<T> itemClass, Function<List<T>, W> wrap) {
        List<T> list = RESTExecuter.getList(auth, restUrl + path, itemClass);
        return list == null ? null : wrap.apply(list);
    }

    private static String segment(String name) {
        return URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
