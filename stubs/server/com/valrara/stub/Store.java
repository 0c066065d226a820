// Part of the backend stand-in (see StubServer): the in-memory store, loaded from the seed data
// file. It holds the users with their password digests, the issued tokens, the SMS codes sent,
// the global config, the releases, the files served back (seed pictures, the APK, uploads), and
// one table per other list in the seed (experts, articles, stores, items, events, lives, videos,
// subjects...) for the endpoint groups to read and change.
package com.valrara.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.rong.imlib.ImCloud;

/**
 * 内存里的数据：从种子文件载入，接口读写它。
 */
public final class Store {
    /** 本服务提供的一个文件 */
    public static final class StaticFile {
        public final String contentType;
        public final byte[] bytes;

        public StaticFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** 种子里指向本服务的图片和安装包地址 */
    private static final Pattern SERVED_URL = Pattern.compile(
            "^https?://[a-z0-9.-]+\\.example(/[^?#\\s]+\\.(png|jpg|jpeg|gif|webp|apk))$", Pattern.CASE_INSENSITIVE);

    final File seedFile;
    private final SecureRandom random = new SecureRandom();

    /** 用户（含 password 摘要等内部字段）；对外用 userJson / userBrief */
    public final List<JSONObject> users = new ArrayList<JSONObject>();
    /** token → 用户 id */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** "手机号|类型" → 最近发出的短信验证码 */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    /** 测试登记过的 VIP 升级码 */
    final Set<String> upgradeCodes = new HashSet<String>();
    /** 全局配置：key → {value, updated_at, expired_at} */
    final Map<String, JSONObject> config = new LinkedHashMap<String, JSONObject>();
    /** 发布的版本 */
    final List<JSONObject> releases = new ArrayList<JSONObject>();
    /** 用户等级：{grade, integral（该等级的积分上限）, name} */
    final List<JSONObject> levels = new ArrayList<JSONObject>();
    /** 路径 → 文件 */
    final Map<String, StaticFile> files = new HashMap<String, StaticFile>();
    /** 客户端上报的错误日志 */
    public final List<JSONObject> errorReports = new ArrayList<JSONObject>();
    /** 种子里其余的列表：表名 → 行 */
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
    /** 表名 → 已用过的最大 id */
    private final Map<String, Long> lastIds = new HashMap<String, Long>();

    Store(File seedFile) throws IOException, JSONException {
        this.seedFile = seedFile;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        ImCloud.reset();
        Iterator<String> keys = seed.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = seed.get(key);
            if ("users".equals(key)) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject user = array.getJSONObject(i);
                    // 种子里写明文密码，这里存客户端注册时会发来的摘要
                    user.put("password", digest(user.optString("password", "")));
                    users.add(user);
                }
                seenIds("users", users);
            } else if ("config".equals(key)) {
                JSONObject object = (JSONObject) value;
                Iterator<String> names = object.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    config.put(name, object.getJSONObject(name));
                }
            } else if ("releases".equals(key)) {
                addAll(releases, (JSONArray) value);
            } else if ("levels".equals(key)) {
                addAll(levels, (JSONArray) value);
            } else if (value instanceof JSONArray) {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                addAll(rows, (JSONArray) value);
                tables.put(key, rows);
                seenIds(key, rows);
            }
        }
        File staticDir = new File(seedFile.getAbsoluteFile().getParentFile(), seed.optString("static_dir", "static"));
        loadStaticDir(staticDir, "");
        makeServedFiles(seed);
    }

    // ---------------------------------------------------------------- tables

    /** 种子里的一个列表（没有时为空表，之后加的行也在里面） */
    public List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<JSONObject>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** 按 id 找一行 */
    public JSONObject find(String table, long id) {
        for (JSONObject row : "users".equals(table) ? users : table(table)) {
            if (row.optLong("id", Long.MIN_VALUE) == id) {
                return row;
            }
        }
        return null;
    }

    /** 新行的 id：该表已用过的最大 id 加一 */
    public long nextId(String table) {
        Long last = lastIds.get(table);
        long next = (last == null ? 0 : last) + 1;
        lastIds.put(table, next);
        return next;
    }

    /** 取一页：page 从 1 起 */
    public static JSONArray page(List<JSONObject> rows, int page, int size) {
        JSONArray array = new JSONArray();
        int from = (page - 1) * size;
        for (int i = from; i < rows.size() && i < from + size; i++) {
            if (i >= 0) {
                array.put(rows.get(i));
            }
        }
        return array;
    }

    /** 按这些字段从大到小排（前一个相同才比下一个）；就地排序，返回同一个列表 */
    public static List<JSONObject> descending(List<JSONObject> rows, final String... fields) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                for (String field : fields) {
                    int order = Long.compare(b.optLong(field), a.optLong(field));
                    if (order != 0) {
                        return order;
                    }
                }
                return 0;
            }
        });
        return rows;
    }

    /** 顾客（type 1，没有 type 时也算） */
    public static boolean isCustomer(JSONObject user) {
        return user.optInt("type", 1) == 1;
    }

    /** 门店员工（type 2） */
    public static boolean isStaff(JSONObject user) {
        return user.optInt("type", 1) == 2;
    }

    /** 新的在前（created_at 相同时 id 大的在前）；就地排序，返回同一个列表 */
    public static List<JSONObject> newestFirst(List<JSONObject> rows) {
        return descending(rows, "created_at", "id");
    }

    /** 一张表里 field 为该用户 id 的行，新的在前 */
    public List<JSONObject> newestOf(String table, String field, JSONObject user) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : table(table)) {
            if (user.optString("id").equals(row.optString(field))) {
                rows.add(row);
            }
        }
        return newestFirst(rows);
    }

    /** 一张表按新的在前排好的副本 */
    public List<JSONObject> newest(String table) {
        return newestFirst(new ArrayList<JSONObject>(table(table)));
    }

    public long now() {
        return System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- users and tokens

    public JSONObject user(String id) {
        if (id == null) {
            return null;
        }
        for (JSONObject user : users) {
            if (id.equals(user.optString("id"))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject userByPhone(String phone) {
        for (JSONObject user : users) {
            if (phone != null && phone.equals(user.optString("phone"))) {
                return user;
            }
        }
        return null;
    }

    public JSONObject userByEmployeeId(String employeeId) {
        for (JSONObject user : users) {
            if (employeeId != null && employeeId.equalsIgnoreCase(user.optString("employee_id"))) {
                return user;
            }
        }
        return null;
    }

    /** token 对应的用户；token 无效时为 null */
    public JSONObject userOfToken(String token) {
        if (token == null) {
            return null;
        }
        return user(tokens.get(token));
    }

    /**
     * 登录或注册成功：签发 token 和 im token（im token 同时登记到 IM 云端）。
     */
    public JSONObject issueTokens(JSONObject user) throws JSONException {
        String uid = user.optString("id");
        String token = randomHex(16);
        String imToken = randomHex(24);
        tokens.put(token, uid);
        ImCloud.registerToken(imToken, uid);
        JSONObject issued = new JSONObject();
        issued.put("token", token);
        issued.put("im_token", imToken);
        return issued;
    }

    /** 作废该用户的全部 token 和 im token */
    public void revokeTokens(JSONObject user) {
        String uid = user.optString("id");
        tokens.values().removeAll(java.util.Collections.singleton(uid));
        ImCloud.revokeTokens(uid);
    }

    /** 发一条短信验证码并记下它 */
    String sendSmsCode(String phone, String type) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(phone + "|" + type, code);
        return code;
    }

    /** 核对并用掉验证码 */
    boolean useSmsCode(String phone, String type, String code) {
        String key = phone + "|" + type;
        String sent = smsCodes.get(key);
        if (sent != null && sent.equals(code)) {
            smsCodes.remove(key);
            return true;
        }
        return false;
    }

    /** 测试读取发到某手机的验证码（type "1" 注册，"2" 找回密码）；没发过时为 null */
    public String sentSmsCode(String phone, String type) {
        return smsCodes.get(phone + "|" + type);
    }

    /** 该用户的等级 {grade, integral, name}：积分不超过 integral 的第一级 */
    public JSONObject level(JSONObject user) {
        int points = user.optInt("acc_points");
        JSONObject last = null;
        for (JSONObject level : levels) {
            last = level;
            if (points <= level.optInt("integral")) {
                return level;
            }
        }
        return last;
    }

    /** 登录和用户信息接口里的用户 */
    public JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", user.optLong("id"));
        json.put("type", user.optInt("type", 1));
        json.put("phone", user.optString("phone"));
        json.put("created_at", user.optLong("created_at"));
        json.put("sex", user.optInt("sex"));
        json.put("nickname", user.optString("nickname"));
        json.put("name", user.optString("name"));
        json.put("head_image", user.optString("head_image"));
        json.put("card_id", user.optString("card_id"));
        json.put("position", user.optString("position"));
        json.put("birthday", user.optLong("birthday"));
        json.put("send_code_flag", user.optInt("send_code_flag"));
        json.put("is_audit_shop_order", user.optInt("is_audit_shop_order"));
        json.put("sign_code_flag", user.optInt("sign_code_flag"));
        json.put("is_expert", user.optInt("is_expert"));
        json.put("edit_card_id", user.optInt("edit_card_id"));
        json.put("is_vip", user.optInt("is_vip"));
        if (user.has("employee_id")) {
            json.put("employee_id", user.optString("employee_id"));
        }
        return json;
    }

    /** 话题、回复、直播等接口共用的 users[] 里的一项 */
    public JSONObject userBrief(JSONObject user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", user.optLong("id"));
        json.put("nickname", user.optString("nickname"));
        json.put("name", user.optString("name"));
        json.put("head_image", user.optString("head_image"));
        json.put("position", user.optString("position"));
        JSONObject level = isCustomer(user) ? level(user) : null;
        json.put("level_label", level == null ? "" : level.optString("name"));
        json.put("sex", user.optInt("sex"));
        json.put("type", user.optInt("type", 1));
        return json;
    }

    /** 密码摘要：UTF-8 字节的 MD5，小写十六进制（与客户端 DeviceUtil 的摘要一致） */
    public static String digest(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 由年龄推出生日（今天减去 age 年） */
    static long birthdayOfAge(int age, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTimeInMillis();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------- files

    /** 存一个文件，返回它的路径 */
    public String putFile(String path, String contentType, byte[] bytes) {
        files.put(path, new StaticFile(contentType, bytes));
        return path;
    }

    public StaticFile file(String path) {
        return files.get(path);
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (lower.endsWith(".js")) return "application/javascript; charset=UTF-8";
        if (lower.endsWith(".css")) return "text/css; charset=UTF-8";
        if (lower.endsWith(".json")) return "application/json; charset=UTF-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=UTF-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".amr")) return "audio/amr";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private void loadStaticDir(File dir, String path) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String childPath = path + "/" + child.getName();
            if (child.isDirectory()) {
                loadStaticDir(child, childPath);
            } else {
                putFile(childPath, contentType(child.getName()), Files.readAllBytes(child.toPath()));
            }
        }
    }

    /**
     * 种子里指向本服务的图片和安装包，静态目录里没有的就生成：图片是纯色占位图，安装包是
     * 一个写着版本号的 zip。
     */
    void makeServedFiles(Object value) throws IOException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                makeServedFiles(object.opt(keys.next()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                makeServedFiles(array.opt(i));
            }
        } else if (value instanceof String) {
            String text = (String) value;
            if (text.startsWith("{") || text.startsWith("[")) {
                // JSON 字符串里的地址（如 banners 的 value）
                try {
                    makeServedFiles(text.startsWith("{") ? new JSONObject(text) : new JSONArray(text));
                } catch (JSONException ignored) {
                }
                return;
            }
            Matcher matcher = SERVED_URL.matcher(text);
            if (matcher.matches() && !files.containsKey(matcher.group(1))) {
                String path = matcher.group(1);
                if (path.toLowerCase().endsWith(".apk")) {
                    putFile(path, contentType(path), apk(path));
                } else {
                    putFile(path, "image/png", Placeholder.png(path, 240, 240));
                }
            }
        }
    }

    /**
     * The generated package is a zip holding only assets/release.txt; a real APK needs at least an
     * AndroidManifest.xml and a signature before Android will install it, so this file cannot be
     * installed.
     */
    private static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("assets/release.txt"));
        zip.write(("安装包 " + path.substring(path.lastIndexOf('/') + 1) + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private static void addAll(List<JSONObject> rows, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
    }

    private void seenIds(String table, List<JSONObject> rows) {
        long max = lastIds.containsKey(table) ? lastIds.get(table) : 0;
        for (JSONObject row : rows) {
            max = Math.max(max, row.optLong("id", 0));
        }
        lastIds.put(table, max);
    }
}
