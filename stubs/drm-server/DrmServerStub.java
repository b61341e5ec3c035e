/*
 * 桩程序（stand-in）：代替厂商的 DRM 策略服务器，供 SDK 在本机联调与测试使用，只用 JDK。
 * 只实现 SDK 调用到的接口，所有应答都由本目录下的数据（server.properties、sdk-policy.json）
 * 和客户端发来的内容计算得出：
 *   REST（Agent SDK）：/{sdk|agent}/policy/sdk、策略下载、文件权限查询、供应商列表
 *   XML（iDRM 客户端 SDK）：/drmpolicy/service.do、/drmpolicy/idrm.do
 * 启动：java stubs/drm-server/DrmServerStub.java <port> stubs/drm-server
 */
package cn.net.calladex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DrmServerStub {

    private static final byte[] ENCRYPTION_CONST = { (byte) 0xEB, (byte) 0x90, (byte) 0x9A, (byte) 0xBC, 0x05, 0x2C,
            0x55, (byte) 0xAA, (byte) 0xCD, 0x17, 0x64, 0x3F, (byte) 0x86, (byte) 0xE1, 0x0F, (byte) 0xE3 };

    private final File dataDir;
    private final Properties data = new Properties();
    /** 文件授权：文件GUID -> (用户 -> 权限)，REST 与 XML 接口共用 */
    private final Map<String, Map<String, Integer>> authorizations = new ConcurrentHashMap<>();

    public DrmServerStub(File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (InputStream is = new FileInputStream(new File(dataDir, "server.properties"))) {
            data.load(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
        }
    }

    /** 在指定端口（0 为任一空闲端口）启动服务器 */
    public static HttpServer start(int port, File dataDir) throws IOException {
        DrmServerStub stub = new DrmServerStub(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/drm-server"));
        System.out.println("DRM server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/drmpolicy/")) {
                String xml = path.endsWith("/idrm.do") ? idrm(body) : service(body);
                send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/(sdk|agent)/policy/sdk")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                json(ex, authenticated(ex) ? "{\"code\":200,\"data\":{\"hash\":\"" + md5Hex(policyZip())
                        + "\",\"downloadUrl\":\"http://" + host + path + "/download\"}}"
                        : "{\"code\":401,\"message\":\"authentication failed\"}");
            } else if (path.matches("/(sdk|agent)/policy/sdk/download")) {
                if (authenticated(ex)) {
                    send(ex, 200, "application/zip", policyZip());
                } else {
                    send(ex, 401, "text/plain", "authentication failed".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/sdk/permQuery/fileAllPermission") || path.equals("/agent/query/fileAllPermission")) {
                json(ex, "{\"code\":200,\"data\":" + filePermission(body) + "}");
            } else if (path.equals("/sdk/permQuery/hasReadPermission")) {
                json(ex, "{\"code\":200,\"data\":" + ((filePermission(body) & 1) != 0) + "}");
            } else if (path.matches("/(sdk|agent)/suppliers")) {
                json(ex, "{\"code\":200,\"data\":[" + suppliers() + "]}");
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            json(ex, "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    //<editor-fold desc="REST">
    private boolean authenticated(HttpExchange ex) {
        String[] user = user(ex.getRequestHeaders().getFirst("loginName"));
        return user != null && user[0].equals(ex.getRequestHeaders().getFirst("password")) && "true".equals(user[2]);
    }

    /** 策略包：zip 中唯一的条目 sdk.policy 是以 policyKey 加密的 sdk-policy.json；每次从磁盘重新读取 */
    private byte[] policyZip() throws Exception {
        byte[] policy = Files.readAllBytes(new File(dataDir, "sdk-policy.json").toPath());
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, uuidBytes(data.getProperty("policyKey")), policy);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            ZipEntry entry = new ZipEntry("sdk.policy");
            entry.setTime(0);
            zos.putNextEntry(entry);
            zos.write(encrypted);
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    /** 按账号和文件头中的文件UUID查服务器保存的授权 */
    private int filePermission(String body) throws Exception {
        String account = jsonField(body, "account");
        byte[] header = Base64.getDecoder().decode(jsonField(body, "fileHeader"));
        byte[] headerKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            headerKey[i] = (byte) (header[i] ^ ENCRYPTION_CONST[i]);
        }
        byte[] content = aes(Cipher.DECRYPT_MODE, headerKey, Arrays.copyOfRange(header, 16, 256));
        Integer permission = authorizations.getOrDefault(uuidString(Arrays.copyOfRange(content, 16, 32)),
                new TreeMap<>()).get(account);
        return permission == null ? 0 : permission;
    }

    private String suppliers() {
        List<String> items = new ArrayList<>();
        for (String key : new TreeMap<>(data).keySet().toArray(new String[0])) {
            if (key.startsWith("supplier.")) {
                String[] v = data.getProperty(key).split(",");
                items.add("{\"type\":3,\"id\":" + key.substring(9) + ",\"name\":\"" + v[0] + "\",\"path\":\"" + v[1]
                        + "\",\"loginName\":\"" + v[2] + "\"}");
            }
        }
        return String.join(",", items);
    }
    //</editor-fold>

    //<editor-fold desc="XML">
    private String service(String body) throws Exception {
        String name = attr(body, "service", "value");
        StringBuilder out = new StringBuilder("<document>");
        switch (name == null ? "" : name) {
            case "Login":
            case "SDKLogin": {
                String userId = attr(body, "user", "id");
                String[] user = user(userId);
                if (user == null) {
                    out.append(code(0x80000010L));
                } else if (!user[0].equals(attr(body, "user", "password"))) {
                    out.append(code(0x80000011L));
                } else if ("SDKLogin".equals(name) && !"true".equals(user[2])) {
                    out.append(code(0x80000012L));
                } else {
                    String path = data.getProperty("department." + user[1]);
                    String root = path.split("/")[0];
                    out.append("<user id=\"").append(esc(userId)).append("\" departmentId=\"").append(user[1])
                            .append("\" rootDepartmentId=\"").append(departmentId(root))
                            .append("\" rootDepartmentName=\"").append(esc(root))
                            .append("\" isConsoleManager=\"").append(user[2]).append("\"/>");
                }
                break;
            }
            case "GetDepartmentList": {
                String byName = attr(body, "department", "name");
                String byId = attr(body, "department", "id");
                String root = byName != null ? byName : byId != null ? data.getProperty("department." + byId) : "";
                if (root == null || (byName != null && departmentId(byName) == null)) {
                    out.append(code(byName != null ? 0x80000101L : 0x80000100L));
                    break;
                }
                for (Map.Entry<Object, Object> e : new TreeMap<>(data).entrySet()) {
                    String key = (String) e.getKey(), path = (String) e.getValue();
                    if (key.startsWith("department.") && (root.isEmpty() || path.equals(root) || path.startsWith(root + "/"))) {
                        out.append("<department id=\"").append(key.substring(11)).append("\" fullPath=\"")
                                .append(esc(path)).append("\"/>");
                    }
                }
                break;
            }
            case "QuerySecretLevel":
                for (Map.Entry<Object, Object> e : new TreeMap<>(data).entrySet()) {
                    String key = (String) e.getKey();
                    if (key.startsWith("secretLevel.")) {
                        out.append("<secretLevel id=\"").append(key.substring(12)).append("\" name=\"")
                                .append(esc((String) e.getValue())).append("\"/>");
                    }
                }
                break;
            case "GetSecretFolderData": {
                byte[] tempKey = hex(attr(body, "data", "value"));
                byte[] key = aes(Cipher.ENCRYPT_MODE, tempKey, hex(data.getProperty("enterpriseKey")));
                out.append("<key value=\"").append(toHex(key)).append("\"/>");
                break;
            }
            case "AddOrUpdateFileUserAuthorization": {
                Map<String, Integer> users = authorizations.computeIfAbsent(attr(body, "file", "GUID"),
                        k -> new ConcurrentHashMap<>());
                Matcher m = Pattern.compile("<fileUserAuthorization\\s[^>]*>").matcher(body);
                while (m.find()) {
                    users.put(attr(m.group(), "fileUserAuthorization", "userId"),
                            Integer.valueOf(attr(m.group(), "fileUserAuthorization", "permission")));
                }
                out.append(code(0));
                break;
            }
            case "CalculateFileAuthorization": {
                Integer permission = authorizations.getOrDefault(attr(body, "file", "GUID"), new TreeMap<>())
                        .get(attr(body, "file", "userId"));
                out.append("<permission value=\"").append(permission == null ? 0 : permission).append("\"/>");
                break;
            }
            case "QueryFileAuthorization":
                for (Map.Entry<String, Integer> e : authorizations.getOrDefault(attr(body, "file", "GUID"),
                        new TreeMap<>()).entrySet()) {
                    out.append("<fileUserAuthorization userId=\"").append(esc(e.getKey())).append("\" permission=\"")
                            .append(e.getValue()).append("\"/>");
                }
                break;
            default:
                out.append(code(0xFFFFFFFFL));
        }
        return out.append("</document>").toString();
    }

    /** 表单请求：serviceName=QueryAgentAlive&param=<ip> */
    private String idrm(String body) throws Exception {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        boolean alive = "QueryAgentAlive".equals(form.get("serviceName"))
                && Arrays.asList(data.getProperty("onlineAgents", "").split(",")).contains(form.get("param"));
        return "<document><computer isAlive=\"" + alive + "\"/></document>";
    }

    private static String code(long code) {
        return "<return code=\"" + code + "\"/>";
    }
    //</editor-fold>

    //<editor-fold desc="data">
    /** user.<id>=密码,部门id,是否有SDK权限 */
    private String[] user(String userId) {
        String value = userId == null ? null : data.getProperty("user." + userId);
        return value == null ? null : value.split(",", -1);
    }

    private String departmentId(String path) {
        for (Map.Entry<Object, Object> e : data.entrySet()) {
            if (((String) e.getKey()).startsWith("department.") && e.getValue().equals(path)) {
                return ((String) e.getKey()).substring(11);
            }
        }
        return null;
    }
    //</editor-fold>

    //<editor-fold desc="util">
    /** 元素的属性值（单双引号均可，容忍 "< file" 这样的写法），找不到时为 null */
    private static String attr(String xml, String element, String name) {
        Matcher m = Pattern.compile("<\\s*" + element + "\\s[^>]*?\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')")
                .matcher(xml);
        if (!m.find()) {
            return null;
        }
        String v = m.group(2) != null ? m.group(2) : m.group(3);
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    /** 按16字节分组做 AES/ECB，不足16字节的尾部保持原样（与 SDK 的 CodeDecoder 相同） */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        byte[] out = data.clone();
        int whole = data.length / 16 * 16;
        if (whole > 0) {
            cipher.doFinal(data, 0, whole, out, 0);
        }
        return out;
    }

    /** UUID 文本转16字节：前三段按小端序存放（与 SDK 的 DrmUUID 相同） */
    private static byte[] uuidBytes(String uuid) {
        byte[] b = hex(uuid.replace("-", ""));
        reverse(b, 0, 4);
        reverse(b, 4, 2);
        reverse(b, 6, 2);
        return b;
    }

    private static String uuidString(byte[] bytes) {
        byte[] b = bytes.clone();
        reverse(b, 0, 4);
        reverse(b, 4, 2);
        reverse(b, 6, 2);
        String h = toHex(b);
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20)
                + "-" + h.substring(20);
    }

    private static void reverse(byte[] b, int off, int len) {
        for (int i = 0; i < len / 2; i++) {
            byte t = b[off + i];
            b[off + i] = b[off + len - 1 - i];
            b[off + len - 1 - i] = t;
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static String md5Hex(byte[] data) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
    //</editor-fold>
}
