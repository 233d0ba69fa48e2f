// Stand-in for the platform's application model builder: hosts, addresses, conversations, applications and tiers of one update.
package com.vi.api.application.builder;

import com.vi.collector.IUpdateMetadata;
import com.vi.graph.INxNode;
import com.vi.graph.NxGraphUpdate;
import com.vi.graph.NxNode;
import com.vi.graph.model.app.ApplicationsModelBuilder;
import com.vi.graph.model.app.NxApplication;
import com.vi.graph.model.app.NxIPConversation;
import com.vi.graph.model.app.NxSuggestedApplication;
import com.vi.graph.model.app.NxTier;
import com.vi.graph.model.common.NxIPAddress;
import com.vi.graph.util.EntityType;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ApplicationModelBuilderImpl extends ApplicationsModelBuilder {

    public ApplicationModelBuilderImpl(String probeId, IUpdateMetadata.DiscoveryType discoveryType) {
        super(new NxGraphUpdate.Metadata(System.currentTimeMillis(), null, null, null, probeId, discoveryType));
    }

    /** The tier the criticality maps to (exact name first, then ignoring case); "" when there is none. */
    public static String getTierKey(String criticality, Map<String, String> tierMap) {
        if (StringUtils.isBlank(criticality) || tierMap == null) {
            return "";
        }
        String tier = tierMap.get(criticality);
        if (tier == null) {
            for (Map.Entry<String, String> entry : tierMap.entrySet()) {
                if (criticality.equalsIgnoreCase(entry.getKey())) {
                    tier = entry.getValue();
                    break;
                }
            }
        }
        return StringUtils.defaultString(tier);
    }

    /** A host keyed by hostId, or, when the host is already known, that existing host, with what was discovered. */
    public NxNode newHost(String hostId, String hostname, String osVersion, String role, String domain,
                          Set<String> components, NxNode existingVwHost) {
        NxNode host;
        if (existingVwHost != null) {
            host = register(existingVwHost);
        } else {
            host = register(new NxNode(EntityType.Host.name(), hostId, null));
            host.setProperty("DisplayLabel", StringUtils.defaultIfBlank(hostname, hostId));
        }
        alive(host);
        setIfNotNull(host, "HostName", hostname);
        setIfNotNull(host, "OSVersion", osVersion);
        setIfNotNull(host, "Role", role);
        setIfNotNull(host, "DomainName", domain);
        setIfNotNull(host, "Components", components == null ? null : components.toString());
        return host;
    }

    public NxIPAddress newIPAddress(String key, int version, String address, long numeric, String fqdnOrDomain) {
        NxIPAddress ip = alive(register(new NxIPAddress(key, null)));
        ip.setProperty("DisplayLabel", address);
        ip.setProperty("Address", address);
        ip.setProperty("Version", version);
        ip.setProperty("NumericAddress", numeric);
        setIfNotNull(ip, "FQDN", fqdnOrDomain);
        return ip;
    }

    public void addChildEntity(INxNode parent, INxNode child) {
        addEdge(parent, EdgeTypes.ChildEntity, child);
    }

    public NxIPConversation newIPConversation(String key, String name, String protocol) {
        NxIPConversation conversation = alive(register(new NxIPConversation(key, null)));
        conversation.setProperty("Name", name);
        conversation.setProperty("DisplayLabel", name);
        setIfNotNull(conversation, "Protocol", protocol);
        return conversation;
    }

    public void addClient(NxIPConversation conversation, NxIPAddress address) {
        addEdge(conversation, EdgeTypes.Client, address);
    }

    public void addServer(NxIPConversation conversation, NxIPAddress address) {
        addEdge(conversation, EdgeTypes.Server, address);
    }

    public NxApplication newApplication(String key, String displayLabel, String discoveredBy) {
        NxApplication app = alive(register(new NxApplication(key, null)));
        app.setProperty("DisplayLabel", StringUtils.defaultIfBlank(displayLabel, key));
        setIfNotNull(app, "DiscoveredBy", discoveredBy);
        return app;
    }

    public NxTier newTier(String tierKey) {
        NxTier tier = alive(register(new NxTier(tierKey, null)));
        tier.setProperty("DisplayLabel", tierKey);
        return tier;
    }

    public void addMember(NxTier tier, NxApplication app) {
        addEdge(tier, EdgeTypes.Member, app);
    }

    public NxSuggestedApplication newSuggestedApplication(String key, String criticality, boolean conflict, long score,
                                                         String conflictsWith, String discoveredBy, String conflictDiscoveredBy) {
        NxSuggestedApplication suggestion = newSuggestedApplication(key, conflict, score, conflictsWith, discoveredBy, conflictDiscoveredBy);
        setIfNotNull(suggestion, "Criticality", criticality);
        return suggestion;
    }

    public NxSuggestedApplication newSuggestedApplication(String key, boolean conflict, long score, String conflictsWith,
                                                         String discoveredBy, String conflictDiscoveredBy) {
        NxSuggestedApplication suggestion = newSuggestedApplication(key);
        suggestion.setProperty("DisplayLabel", key);
        suggestion.setConflict(conflict);
        suggestion.setScore(score);
        suggestion.setConflictsWith(conflictsWith);
        suggestion.setDiscoveredBy(discoveredBy);
        suggestion.setConflictDiscoveredBy(conflictDiscoveredBy);
        return suggestion;
    }

    /** A suggestion of these hosts, keyed by the host set (the same hosts give the same key), with its ChildEntity edges. */
    public NxSuggestedApplication newSuggestedApplication(Set<NxNode> hosts) {
        Set<String> ids = new TreeSet<>();
        for (NxNode host : hosts) {
            ids.add(host.getType() + ":" + host.getTypeKey());
        }
        String key = UUID.nameUUIDFromBytes(String.join("\n", ids).getBytes(StandardCharsets.UTF_8)).toString();
        NxSuggestedApplication suggestion = newSuggestedApplication(key);
        for (NxNode host : hosts) {
            addChildEntity(suggestion, host);
        }
        return suggestion;
    }

    public NxSuggestedApplication updateSuggestedApplication(String key, String uid) {
        return register(new NxSuggestedApplication(key, uid));
    }

    private static void setIfNotNull(NxNode node, String name, Object value) {
        if (value != null) {
            node.setProperty(name, value);
        }
    }
}
