// Stand-in for the WMI (DCOM) and SMB client library: answers from a host-description JSON file <vi.windows.dir>/<host>.json.
package com.vi.wmi.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vi.wmi.lib.exception.WmiException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The description file holds "username", "password", optional "domain", "namespaces" (namespace -> class -> list of
 * instances, each a map of property -> value) and "connections" (the TCP table that netstat prints). Status codes are
 * the hex values of the Windows codes named at the start of each message.
 */
public class WmiConnection implements AutoCloseable {

    static final String RPC_S_SERVER_UNAVAILABLE = "0x800706BA";
    static final String WBEM_E_FAILED = "0x80041001";
    static final String WBEM_E_ACCESS_DENIED = "0x80041003";
    static final String WBEM_E_NOT_SUPPORTED = "0x8004100C";
    static final String WBEM_E_INVALID_QUERY = "0x80041017";
    static final String WBEM_E_INVALID_METHOD = "0x8004102E";
    static final String STATUS_OBJECT_NAME_NOT_FOUND = "0xC0000034";

    /** Files written by commands run through Win32_Process.Create: host -> lower-case Windows path -> content. */
    private static final Map<String, Map<String, byte[]>> FILES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_PID = new AtomicLong(10000);
    private static final Pattern CMD = Pattern.compile("(?is)\\s*cmd(?:\\.exe)?\\s+/c\\s+\"(.*)\"\\s*");
    private static final Pattern NETSTAT = Pattern.compile(
            "(?is)\\s*netstat\\s+-ano\\s+-p\\s+(\\S+)\\s*\\|\\s*findstr\\s+(\\S+)\\s*(>>?)\\s*(.*?)\\s*");
    private static final Pattern DEL = Pattern.compile("(?is)\\s*del\\s+(?:/\\S+\\s+)*(.*?)\\s*");

    private final String host;
    private final JsonObject description;
    private volatile boolean closed;

    /**
     * No connection to the host is made. The host is known only by its description file, and the
     * domain, user name and password are checked against that file. A real WMI connection reaches
     * the host over DCOM, and here a missing file stands for an unreachable RPC server.
     */
    public WmiConnection(String domain, String host, String username, String password) throws WmiException {
        this.host = host;
        Path file = Paths.get(System.getProperty("vi.windows.dir", "data/windows"), host + ".json");
        if (!Files.isRegularFile(file)) {
            throw new WmiException("RPC_S_SERVER_UNAVAILABLE: the RPC server " + host + " is unavailable",
                    RPC_S_SERVER_UNAVAILABLE);
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new WmiException("WBEM_E_FAILED: cannot read " + file + ": " + e.getMessage(), WBEM_E_FAILED);
        }
        String knownDomain = text(description, "domain");
        if (username == null || !username.equalsIgnoreCase(text(description, "username"))
                || password == null || !password.equals(text(description, "password"))
                || (knownDomain != null && !knownDomain.equalsIgnoreCase(domain))) {
            throw new WmiException("WBEM_E_ACCESS_DENIED: access denied for user " + username + " on " + host,
                    WBEM_E_ACCESS_DENIED);
        }
    }

    public List<Map<String, Object>> query(String namespace, String wql) throws WmiException {
        checkOpen();
        Wql query = Wql.parse(wql);
        JsonElement classes = member(description.get("namespaces"), namespace);
        JsonElement instances = member(classes, query.className);
        if (instances == null || !instances.isJsonArray()) {
            throw new WmiException("WBEM_E_NOT_SUPPORTED: class " + query.className + " is not supported in "
                    + namespace, WBEM_E_NOT_SUPPORTED);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement instance : instances.getAsJsonArray()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> properties = (Map<String, Object>) toJava(instance);
            if (query.matches(properties)) {
                rows.add(query.select(properties));
            }
        }
        return rows;
    }

    /** Only Win32_Process.Create is known; it runs the netstat pipeline and the delete of its result that discovery sends. */
    public Map<String, Object> invokeMethod(String namespace, String className, String method,
                                            Map<String, Object> inParams) throws WmiException {
        checkOpen();
        if (!"root\\cimv2".equalsIgnoreCase(namespace) || !"Win32_Process".equalsIgnoreCase(className)
                || !"Create".equalsIgnoreCase(method)) {
            throw new WmiException("WBEM_E_INVALID_METHOD: " + namespace + ":" + className + "." + method,
                    WBEM_E_INVALID_METHOD);
        }
        Object commandLine = inParams == null ? null : inParams.get("CommandLine");
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher cmd = commandLine == null ? null : CMD.matcher(commandLine.toString());
        // Any command line other than the netstat pipeline or del gets 8 here. Windows would start
        // cmd for such a line and answer 0.
        String body = cmd == null ? null : cmd.matches() ? cmd.group(1) : commandLine.toString();
        // The command runs to its end before the method returns, so its output file is readable at
        // once. On Windows, Win32_Process.Create returns as soon as the process has started,
        // without waiting for it to finish.
        if (body != null && (runNetstat(body) || runDel(body))) {
            out.put("ReturnValue", 0L);
            out.put("ProcessId", NEXT_PID.incrementAndGet());
        } else {
            out.put("ReturnValue", 8L); // Unknown failure: the stand-in runs nothing else
        }
        return out;
    }

    public byte[] readFile(String smbPath) throws WmiException {
        checkOpen();
        byte[] content = files(smbParts(smbPath)[0]).get(windowsPath(smbPath));
        if (content == null) {
            throw new WmiException("STATUS_OBJECT_NAME_NOT_FOUND: " + smbPath, STATUS_OBJECT_NAME_NOT_FOUND);
        }
        return content.clone();
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() throws WmiException {
        if (closed) {
            throw new WmiException("WBEM_E_FAILED: the connection is closed", WBEM_E_FAILED);
        }
    }

    /**
     * Runs "netstat -ano -p P | findstr WORD >[>] PATH && ...": each part prints the connections of
     * protocol P whose netstat line contains WORD into PATH; like cmd, a part whose findstr finds nothing stops the chain.
     */
    private boolean runNetstat(String body) {
        List<Matcher> parts = new ArrayList<>();
        for (String part : body.split("&&")) {
            Matcher m = NETSTAT.matcher(part);
            if (!m.matches()) {
                return false;
            }
            parts.add(m);
        }
        Map<String, byte[]> files = files(host);
        for (Matcher m : parts) {
            String path = localPath(m.group(4));
            StringBuilder out = new StringBuilder();
            if (">>".equals(m.group(3)) && files.containsKey(path)) {
                out.append(new String(files.get(path), StandardCharsets.UTF_8));
            }
            boolean found = false;
            JsonElement connections = description.get("connections");
            for (JsonElement connection : connections == null ? new JsonArray() : connections.getAsJsonArray()) {
                String line = netstatLine(connection.getAsJsonObject(), m.group(1));
                if (line != null && line.contains(m.group(2))) {
                    out.append(line).append("\r\n");
                    found = true;
                }
            }
            files.put(path, out.toString().getBytes(StandardCharsets.UTF_8));
            if (!found) {
                break;
            }
        }
        return true;
    }

    /** "del [/F] [/Q] PATH" removes that file, as cmd does; a missing file is no failure of the process. */
    private boolean runDel(String body) {
        Matcher m = DEL.matcher(body);
        if (!m.matches()) {
            return false;
        }
        files(host).remove(localPath(m.group(1)));
        return true;
    }

    private static String localPath(String path) {
        return path.replace('/', '\\').toLowerCase();
    }

    /** The IPv4 TCP table is all that "-p TCP" prints. */
    private static String netstatLine(JsonObject c, String protocolFilter) {
        String local = text(c, "localAddress");
        if (local == null || local.contains(":") || !"TCP".equalsIgnoreCase(protocolFilter)) {
            return null;
        }
        String remote = text(c, "remoteAddress") == null ? "0.0.0.0" : text(c, "remoteAddress");
        String remotePort = text(c, "remotePort") == null ? "0" : text(c, "remotePort");
        String state = text(c, "state") == null ? "ESTABLISHED" : text(c, "state");
        String pid = text(c, "pid") == null ? "0" : text(c, "pid");
        return String.format("  %-7s%-23s%-23s%-16s%s", "TCP", local + ":" + text(c, "localPort"),
                remote + ":" + remotePort, state, pid);
    }

    private static Map<String, byte[]> files(String host) {
        return FILES.computeIfAbsent(host.toLowerCase(), h -> new ConcurrentHashMap<>());
    }

    /** "smb://[user@]host/SHARE/a/b" is the host's file C:\SHARE\a\b. */
    private static String windowsPath(String smbPath) {
        return localPath("C:\\" + smbParts(smbPath)[1]);
    }

    private static String[] smbParts(String smbPath) {
        String rest = smbPath.replaceFirst("(?i)^smb://", "");
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        return new String[] { authority.substring(authority.lastIndexOf('@') + 1), slash < 0 ? "" : rest.substring(slash + 1) };
    }

    /** Member of a JSON object by name, ignoring case as WMI does. */
    private static JsonElement member(JsonElement object, String name) {
        if (object == null || !object.isJsonObject() || name == null) {
            return null;
        }
        for (Map.Entry<String, JsonElement> e : object.getAsJsonObject().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** JSON to plain Java: objects to maps, arrays to lists, whole numbers to Long, other numbers to Double. */
    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(m -> map.put(m.getKey(), toJava(m.getValue())));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String n = p.getAsString();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }
        return p.getAsString();
    }
}
