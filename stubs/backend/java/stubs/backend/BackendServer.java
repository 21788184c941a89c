/*
 * Stand-in for the app's backend (the service the app names at http://203.0.113.10/lscis-api/api/), which
 * cannot be reached here. A small HTTP server on 127.0.0.1 that answers every call of
 * com.zalterel.pfmuscle.network.request.ApiRequest under /lscis-api/api/ in the envelope
 * {"code":200,"msg":"...","data":...} (200 = success, any other code = failure with msg for the user),
 * keeps its state in memory while it runs (users, tokens, verification codes, uploads, feedback, usage
 * records, read messages) and computes every answer from the request and that state. Messages and help
 * content come from its data files under stubs/backend/ on the class path. Verification codes (standing
 * for the text message) and feedback are printed on standard output.
 * Run alone: java stubs.backend.BackendServer PORT ; in-process: BackendServer.start(0).
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final String API = "/lscis-api/api/";
    private static final int PAGE_SIZE = 20;
    private static final String[] USER_FIELDS = {"address", "birthday", "length", "msg_ind", "sex", "weight", "user_name", "nickName"};
    /** Failure texts by key: Chinese (language 1), other languages (language 2). */
    private static final Map<String, String[]> TEXTS = new HashMap<>();
    static {
        TEXTS.put("ok", new String[]{"成功", "Success"});
        TEXTS.put("missing", new String[]{"缺少参数：", "Missing field: "});
        TEXTS.put("action", new String[]{"没有这个接口：", "No such call: "});
        TEXTS.put("token", new String[]{"登录已失效，请重新登录", "Your sign-in is no longer valid, please sign in again"});
        TEXTS.put("code", new String[]{"验证码错误", "Wrong verification code"});
        TEXTS.put("exists", new String[]{"该手机号已注册", "This phone number is already registered"});
        TEXTS.put("unknown", new String[]{"该手机号未注册", "This phone number is not registered"});
        TEXTS.put("password", new String[]{"密码错误", "Wrong password"});
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonArray messages = (JsonArray) data("messages.json");
    private final JsonObject help = (JsonObject) data("help.json");
    private final Random random = new SecureRandom();

    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();

    private static final class User {
        int id;
        String pwd;
        final Map<String, String> info = new LinkedHashMap<>();
        final Set<Integer> read = new HashSet<>();
    }

    private static final class Record {
        User user;
        String pType;
        final Map<String, String> row = new LinkedHashMap<>();
    }

    /** A failure answer: envelope code and the key of its text. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String key;
        final String detail;

        Fail(int code, String key, String detail) {
            super(key);
            this.code = code;
            this.key = key;
            this.detail = detail;
        }
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot listen on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code made for this phone and type (1 register, 2 reset), or null. */
    public synchronized String lastVerCode(String phone, int type) {
        return codes.get(phone + "#" + type);
    }

    public static void main(String[] args) {
        BackendServer backend = start(Integer.parseInt(args[0]));
        System.out.println("[backend] listening on " + backend.baseUrl());
    }

    // ---------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/lscis-api/";
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith(API)) {
                Map<String, String> form = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readBody(ex, form, files);
                String lang = "1".equals(form.get("language")) ? "1" : "2";
                JsonObject envelope = new JsonObject();
                try {
                    JsonElement data;
                    synchronized (this) {
                        data = call(path.substring(API.length()), ex.getRequestHeaders().getFirst("Authorization"), form, files, base, lang);
                    }
                    envelope.addProperty("code", 200);
                    envelope.addProperty("msg", text("ok", lang));
                    envelope.add("data", data == null ? new JsonObject() : data);
                } catch (Fail f) {
                    envelope.addProperty("code", f.code);
                    envelope.addProperty("msg", text(f.key, lang) + (f.detail == null ? "" : f.detail));
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path, base);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonElement call(String action, String auth, Map<String, String> form, Map<String, byte[]> files, String base, String lang) throws Fail {
        switch (action) {
            case "vercode/getVerCode": {
                String phone = need(form, "phone");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone + "#" + form.get("type"), code);
                System.out.println("[backend] verification code for " + phone + " (country code " + form.get("country_code") + ")"
                        + " type " + form.get("type") + ": " + code);
                return null;
            }
            case "vercode/chackVerCode":
                checkCode(form, form.get("type"));
                return null;
            case "userAction/register": {
                String phone = checkCode(form, "1");
                if (usersByPhone.containsKey(phone)) {
                    throw new Fail(411, "exists", null);
                }
                User user = new User();
                user.id = usersById.size() + 1;
                user.pwd = need(form, "pwd");
                user.info.put("phone", phone);
                user.info.put("photo", "");
                for (String field : USER_FIELDS) {
                    user.info.put(field, "msg_ind".equals(field) ? "1" : "");
                }
                usersByPhone.put(phone, user);
                usersById.put(user.id, user);
                codes.remove(phone + "#1");
                return userJson(user, newToken(user));
            }
            case "userAction/login": {
                User user = usersByPhone.get(need(form, "phone"));
                if (user == null) {
                    throw new Fail(412, "unknown", null);
                }
                if (!user.pwd.equals(form.get("pwd"))) {
                    throw new Fail(413, "password", null);
                }
                return userJson(user, newToken(user));
            }
            case "userAction/modifyPwd": {
                String phone = checkCode(form, "2");
                User user = usersByPhone.get(phone);
                if (user == null) {
                    throw new Fail(412, "unknown", null);
                }
                user.pwd = need(form, "pwd");
                codes.remove(phone + "#2");
                return userJson(user, newToken(user));
            }
            case "userAction/loginByToken": {
                String token = auth != null ? auth : form.get("token");
                return userJson(user(token), token);
            }
            case "userAction/modifyUserInfo": {
                User user = user(auth);
                for (String field : USER_FIELDS) {
                    if (form.containsKey(field)) {
                        user.info.put(field, form.get(field));
                    }
                }
                return userJson(user, auth);
            }
            case "userAction/modifyPhoto":
                user(auth).info.put("photo", need(form, "photo"));
                return null;
            case "file/upload": {
                byte[] image = files.get("image");
                if (image == null) {
                    throw new Fail(400, "missing", "image");
                }
                String original = form.get("image");
                String ext = original != null && original.lastIndexOf('.') >= 0 ? original.substring(original.lastIndexOf('.')).toLowerCase() : "";
                String name = (uploads.size() + 1) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : "");
                uploads.put(name, image);
                JsonObject data = new JsonObject();
                data.addProperty("url", base + "upload/" + name);
                return data;
            }
            case "FeedbackAction/feedBack": {
                User user = user(auth);
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("phone", user.info.get("phone"));
                for (String field : new String[]{"content", "link_name", "link_phone", "photo_path", "mobile_model", "android_version"}) {
                    entry.put(field, form.get(field));
                }
                feedback.add(entry);
                System.out.println("[backend] feedback #" + feedback.size() + ": " + entry);
                return null;
            }
            case "UseRecordsAction/insertRecipel": {
                Record record = new Record();
                record.user = user(auth);
                record.pType = form.get("p_type");
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                record.row.put("use_recipel_id", form.get("recipel_id"));
                for (String field : new String[]{"recipel_name", "frequency", "pulse_width", "relax_time", "shrink_time", "train_time"}) {
                    record.row.put(field, form.get(field));
                }
                record.row.put("cure_time", now);
                record.row.put("create_time", now);
                records.add(record);
                return null;
            }
            case "UseRecordsAction/search": {
                User user = user(auth);
                String date = form.get("date");
                JsonArray rows = new JsonArray();
                for (Record record : records) {
                    if (record.user == user && String.valueOf(record.pType).equals(form.get("p_type"))
                            && (date == null || record.row.get("cure_time").startsWith(date))) {
                        JsonObject row = gson.toJsonTree(record.row).getAsJsonObject();
                        row.addProperty("user_id", String.valueOf(user.id));
                        row.addProperty("create_by", user.info.get("phone"));
                        row.addProperty("phone", user.info.get("phone"));
                        row.addProperty("user_name", user.info.get("user_name"));
                        row.addProperty("nickName", user.info.get("nickName"));
                        rows.add(row);
                    }
                }
                return page(rows, form);
            }
            case "MsgOwenAction/searchList": {
                User user = user(auth);
                JsonArray rows = new JsonArray();
                for (JsonElement e : messages) {
                    JsonObject m = e.getAsJsonObject();
                    JsonObject row = new JsonObject();
                    row.addProperty("time", m.get("time").getAsString());
                    row.addProperty("title", localized(m, "title", lang));
                    row.addProperty("img_path", base + "img/" + m.get("img").getAsString());
                    row.addProperty("html_path", base + "msg/" + m.get("id").getAsInt() + ".html?u=" + user.id + "&language=" + lang);
                    rows.add(row);
                }
                return page(rows, form);
            }
            case "MsgOwenAction/countNotRead": {
                User user = user(auth != null ? auth : form.get("token"));
                int unread = 0;
                for (JsonElement e : messages) {
                    if (!user.read.contains(e.getAsJsonObject().get("id").getAsInt())) {
                        unread++;
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("total", unread);
                return data;
            }
            case "CommonAction/search":
                return helpList("problems", form, base, lang);
            case "mattersAction/searchAll":
                return helpList("precautions", form, base, lang);
            case "productAction/searchAll":
                return helpList("manual", form, base, lang);
            case "productFastAction/searchAll":
                return helpList("guide", form, base, lang);
            default:
                throw new Fail(404, "action", action);
        }
    }

    /** The help entries of one kind for the model named by p_type, paged. */
    private JsonObject helpList(String kind, Map<String, String> form, String base, String lang) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : help.getAsJsonArray(kind)) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.getAsJsonArray("p_type").contains(gson.toJsonTree(String.valueOf(form.get("p_type"))))) {
                JsonObject row = new JsonObject();
                row.addProperty("title", localized(entry, "title", lang));
                row.addProperty("content", localized(entry, "content", lang));
                if (entry.has("img")) {
                    row.addProperty("img_path", base + "img/" + entry.get("img").getAsString());
                }
                rows.add(row);
            }
        }
        return page(rows, form);
    }

    private JsonObject page(JsonArray rows, Map<String, String> form) {
        int nowPage;
        try {
            nowPage = Math.max(1, Integer.parseInt(form.get("nowPage")));
        } catch (NumberFormatException e) {
            nowPage = 1;
        }
        JsonArray list = new JsonArray();
        for (int i = (nowPage - 1) * PAGE_SIZE; i < Math.min(rows.size(), nowPage * PAGE_SIZE); i++) {
            list.add(rows.get(i));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", rows.size());
        data.addProperty("nowPage", nowPage);
        data.add("list", list);
        return data;
    }

    private String checkCode(Map<String, String> form, String type) throws Fail {
        String phone = need(form, "phone");
        String code = codes.get(phone + "#" + type);
        if (code == null || !code.equals(form.get("verCode"))) {
            throw new Fail(410, "code", null);
        }
        return phone;
    }

    private User user(String token) throws Fail {
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            throw new Fail(401, "token", null);
        }
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    private JsonObject userJson(User user, String token) {
        JsonObject data = gson.toJsonTree(user.info).getAsJsonObject();
        data.addProperty("token", token);
        return data;
    }

    private static String need(Map<String, String> form, String field) throws Fail {
        String value = form.get(field);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "missing", field);
        }
        return value;
    }

    private static String text(String key, String lang) {
        return TEXTS.get(key)["1".equals(lang) ? 0 : 1];
    }

    private static String localized(JsonObject entry, String field, String lang) {
        return entry.get("1".equals(lang) ? field : field + "_en").getAsString();
    }

    // ---------------------------------------------------------------------------------------------------------

    private void serveFile(HttpExchange ex, String path, String base) throws IOException {
        Matcher upload = Pattern.compile("/lscis-api/upload/([\\w.-]+)").matcher(path);
        Matcher img = Pattern.compile("/lscis-api/img/([\\w-]+\\.png)").matcher(path);
        Matcher msg = Pattern.compile("/lscis-api/msg/(\\d+)\\.html").matcher(path);
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (upload.matches()) {
            synchronized (this) {
                body = uploads.get(upload.group(1));
            }
            String name = upload.group(1).toLowerCase();
            type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        } else if (img.matches()) {
            try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/backend/img/" + img.group(1))) {
                body = in == null ? null : readAll(in);
            }
            type = "image/png";
        } else if (msg.matches()) {
            Map<String, String> query = new HashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
            String lang = "1".equals(query.get("language")) ? "1" : "2";
            int id = Integer.parseInt(msg.group(1));
            for (JsonElement e : messages) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("id").getAsInt() == id) {
                    synchronized (this) {
                        try {
                            User user = usersById.get(Integer.parseInt(query.get("u")));
                            if (user != null) {
                                user.read.add(id);
                            }
                        } catch (NumberFormatException ignored) {
                            // a page fetched without a reader marks nothing read
                        }
                    }
                    String title = escape(localized(m, "title", lang));
                    body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                            + title + "</h3><p>" + m.get("time").getAsString() + "</p><img src=\"" + base + "img/"
                            + m.get("img").getAsString() + "\" width=\"100%\"><p>" + escape(localized(m, "content", lang))
                            + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Reads a form (application/x-www-form-urlencoded) or a multipart/form-data body: text fields into form, files into
     * files (their file name into form). Other multipart types carry no form fields, as on a servlet container.
     */
    private static void readBody(HttpExchange ex, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (contentType.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
            byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (pos >= 0) {
                int start = pos + delimiter.length - 2;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                start += 2;
                int end = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (end < 0 || headerEnd < 0 || headerEnd > end) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
                Matcher filename = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (filename.find()) {
                        files.put(name.group(1), content);
                        form.put(name.group(1), filename.group(1));
                    } else {
                        form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = end + 2;
            }
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), form);
        }
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonElement data(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubs/backend/" + name)) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("backend stand-in data file missing: " + name, e);
        }
    }
}
