// Stand-in for the task API server that the app syncs with; keeps accounts, tokens, tasks, tags and preferences in memory.
// Methods: user.create, auth.new, auth.destroy, everything, and the JSON push (task.save / tag.save / pref.save).
// Every answer is HTTP 200 with {"request":{"servertime":..,"clienttime":..},"results":[..]}, scalars as integer strings;
// errors are {"results":[{"error":{"code":N,"message":".."}}]}. JDK 17 only; package server (tests add stubs/server as a source root).
// Run: java stubs/server/TaskServer.java PORT   (binds 127.0.0.1 only; PORT 0 picks a free port)

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TaskServer {
    /** The app's kInvalidTokenCode: sent only for a missing, unknown or ended token. */
    static final int INVALID_TOKEN_CODE = 401;
    static final int BAD_REQUEST = 400, BAD_LOGIN = 403, USERNAME_TAKEN = 409, SERVER_ERROR = 500;

    static final String[] TASK_INT = {"type", "state", "energy", "etime", "ps", "seq", "seqp", "seqt", "completed", "cancelled"};
    static final String[] TASK_TEXT = {"name", "parentid", "note", "tags", "startdate", "duedate", "waitingfor", "recurring"};
    static final String[] TAG_INT = {"type"}, TAG_TEXT = {"email"}, PREF_TEXT = {"value"}, NONE = {};
    /** Fields holding Unix seconds; a millisecond value is scaled down so the client's Integer.parseInt cannot overflow. */
    static final Set<String> SECONDS = Set.of("seq", "seqp", "seqt", "completed", "cancelled", "deleted");

    /** A stored task, tag or preference: field values as strings, plus the server modification time. */
    static final class Rec {
        final Map<String, String> f = new HashMap<>();
        long mtime;

        String get(String key) { return f.getOrDefault(key, key.startsWith("_") ? "0" : ""); }
        boolean deleted() { return num("deleted", f.get("deleted")) >= 1; }
    }

    static final class Account {
        final String username, hash, firstname, lastname, email;
        final long createdOn;
        final Map<String, Rec> tasks = new LinkedHashMap<>(), tags = new LinkedHashMap<>(), prefs = new LinkedHashMap<>();

        Account(Map<String, String> p, long now) {
            username = p.get("username");
            hash = p.get("password");
            firstname = p.getOrDefault("firstname", "");
            lastname = p.getOrDefault("lastname", "");
            email = p.getOrDefault("emailaddress", "");
            createdOn = now;
        }
    }

    /** An error answered as {"error":{"code":..,"message":..}} in results[0]. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private final Map<String, Account> accounts = new HashMap<>();   // username -> account
    private final Map<String, String> tokens = new HashMap<>();      // token -> username
    private final int requestedPort;
    private HttpServer server;

    public TaskServer(int port) { this.requestedPort = port; }

    public static void main(String[] args) {
        TaskServer s = new TaskServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println("TaskServer listening on " + s.getUrl());
    }

    public void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int getPort() { return server != null ? server.getAddress().getPort() : requestedPort; }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            byte[] out = process(ex.getRequestURI().getRawQuery(), body).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);   // always 200: the client cannot read a non-2xx body
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    /** Answers one request; any path and parameter order. The body is form-encoded unless it starts with '['. */
    synchronized String process(String rawQuery, String body) {
        Map<String, String> params = new HashMap<>();
        List<Object> results;
        try {
            params.putAll(parseForm(rawQuery));
            String text = (body.startsWith("\uFEFF") ? body.substring(1) : body).strip();
            boolean jsonBody = text.startsWith("[");
            if (!jsonBody) params.putAll(parseForm(text));
            results = dispatch(params, jsonBody ? text : null, now());
        } catch (ApiError e) {
            results = List.of(error(e.code, e.getMessage()));
        } catch (IllegalArgumentException e) {
            results = List.of(error(BAD_REQUEST, "Malformed request: " + e.getMessage()));
        } catch (RuntimeException e) {
            results = List.of(error(SERVER_ERROR, "Server error: " + e));
        }
        String clienttime = params.getOrDefault("clienttime", "").strip();
        if (!clienttime.matches("\\d{1,18}")) clienttime = Long.toString(now());
        return Json.write(map("request", map("servertime", Long.toString(now()), "clienttime", clienttime),
                "results", results));
    }

    private List<Object> dispatch(Map<String, String> p, String jsonBody, long now) {
        if ("json".equals(p.get("api"))) {
            Account a = account(p);
            if (jsonBody == null) throw new ApiError(BAD_REQUEST, "The push body must be a JSON array");
            return push(a, jsonBody, now);
        }
        String method = p.getOrDefault("method", "");
        switch (method) {
            case "user.create": return userCreate(p, now);
            case "auth.new": return authNew(p);
            case "auth.destroy":
                account(p);
                tokens.remove(p.get("authtoken"));
                return List.of(map("ok", "1"));
            case "everything": return everything(account(p), num("since", p.get("since")));
            default: throw new ApiError(BAD_REQUEST, method.isEmpty() ? "Missing method" : "Unknown method: " + method);
        }
    }

    // ---------------------------------------------------------------- methods

    private Account account(Map<String, String> p) {
        String user = tokens.get(p.getOrDefault("authtoken", ""));
        if (user == null) throw new ApiError(INVALID_TOKEN_CODE, "Invalid token");
        return accounts.get(user);
    }

    private List<Object> userCreate(Map<String, String> p, long now) {
        String username = p.getOrDefault("username", ""), password = p.getOrDefault("password", "");
        if (username.isBlank() || password.isBlank())
            throw new ApiError(BAD_REQUEST, "A username and a password are required");
        if (accounts.containsKey(username))
            throw new ApiError(USERNAME_TAKEN, "The username \"" + username + "\" is already taken");
        accounts.put(username, new Account(p, now));
        return List.of(map("ok", "1"));
    }

    private List<Object> authNew(Map<String, String> p) {
        Account a = accounts.get(p.getOrDefault("u", ""));
        String hash = p.get("p");
        if (a == null || hash == null || !a.hash.equalsIgnoreCase(hash))
            throw new ApiError(BAD_LOGIN, "Invalid username or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.username);   // earlier tokens stay valid
        Map<String, Object> user = map("username", a.username, "firstname", a.firstname, "lastname", a.lastname,
                "emailaddress", a.email, "servicelevel", "basic",
                "maxprojects", "10", "maxreflists", "10", "maxareas", "5", "maxlogbook", "10",
                "intrialperiod", "0", "issuspended", "0", "ingraceperiod", "0", "incompperiod", "0",
                "createdon", Long.toString(a.createdOn));
        return List.of(map("auth", map("token", token, "user", user)));
    }

    /** Tasks, tags and prefs changed at or after since; tombstones are left out of a full (since=0) pull. */
    private List<Object> everything(Account a, long since) {
        List<Object> out = new ArrayList<>();
        for (Rec r : a.tasks.values()) if (r.mtime >= since && (since > 0 || !r.deleted())) out.add(taskJson(r));
        for (Rec r : a.tags.values()) if (r.mtime >= since && (since > 0 || !r.deleted())) out.add(tagJson(r));
        for (Rec r : a.prefs.values()) if (r.mtime >= since) out.add(prefJson(r));
        if (out.isEmpty()) out.add(map("none", "1"));
        return out;
    }

    /** Merges each pushed record field by field and answers every pushed record in its stored state. */
    private List<Object> push(Account a, String body, long now) {
        if (!(Json.parse(body) instanceof List<?> items)) throw new ApiError(BAD_REQUEST, "The push body must be a JSON array");
        Map<Rec, String> touched = new LinkedHashMap<>();   // identity keys, push order
        for (Object item : items) {
            if (!(item instanceof Map<?, ?> in)) continue;
            String method = text(in.get("method"));
            if (method.equals("task.save")) {
                Rec r = save(a.tasks, in, "id", TASK_TEXT, TASK_INT, now);
                if (r == null) continue;
                boolean hasState = in.containsKey("state");   // state 8 is ETaskStateDeleted; a live state revives
                if (num("deleted", in.get("deleted")) >= 1 || hasState && r.get("state").equals("8")) markDeleted(r, in, now);
                else if (hasState) r.f.put("deleted", "0");
                touched.put(r, "task");
            } else if (method.equals("tag.save")) {
                Rec r = save(a.tags, in, "key", TAG_TEXT, TAG_INT, now);
                if (r == null) continue;
                if (num("deleted", in.get("deleted")) >= 1) markDeleted(r, in, now);
                else r.f.put("deleted", "0");
                touched.put(r, "tag");
            } else if (method.equals("pref.save")) {
                Rec r = save(a.prefs, in, "key", PREF_TEXT, NONE, now);
                if (r != null) touched.put(r, "pref");
            }
        }
        List<Object> out = new ArrayList<>();
        touched.forEach((r, kind) -> out.add(kind.equals("task") ? taskJson(r) : kind.equals("tag") ? tagJson(r) : prefJson(r)));
        if (out.isEmpty()) out.add(map("none", "1"));
        return out;
    }

    private static Rec save(Map<String, Rec> store, Map<?, ?> in, String idKey, String[] textFields, String[] intFields, long now) {
        String id = text(in.get(idKey));
        if (id.isEmpty()) return null;
        Rec r = store.get(id);
        if (r == null) {
            r = new Rec();
            r.f.put(idKey, id);
            if (!idKey.equals("id")) r.f.put("_key", stamp(in.get("_key"), now));
            store.put(id, r);
        }
        for (String k : textFields) if (in.containsKey(k)) set(r, in, k, text(in.get(k)), now);
        for (String k : intFields) if (in.containsKey(k)) set(r, in, k, Long.toString(num(k, in.get(k))), now);
        r.mtime = now;
        return r;
    }

    /** Stores a field and its edit time: the pushed _field when non-zero, else now. */
    private static void set(Rec r, Map<?, ?> in, String key, String value, long now) {
        r.f.put(key, value);
        r.f.put("_" + key, stamp(in.get("_" + key), now));
    }

    /** Makes a tombstone whose deleted value is the server's deletion time in seconds (kept if already deleted). */
    private static void markDeleted(Rec r, Map<?, ?> in, long now) {
        if (!r.deleted()) r.f.put("deleted", Long.toString(now));
        r.f.put("_deleted", stamp(in.get("_deleted"), now));
    }

    private static String stamp(Object pushed, long now) {
        long s = num("_", pushed);
        return Long.toString(s > 0 ? s : now);
    }

    // ---------------------------------------------------------------- response elements (built from stored state)

    private static Map<String, Object> taskJson(Rec r) {
        if (r.deleted()) return map("task", map("id", r.get("id"), "deleted", r.get("deleted")));
        Map<String, Object> t = map("id", r.get("id"), "deleted", "0");
        for (String k : TASK_INT) t.put(k, r.f.getOrDefault(k, "0"));
        for (String k : TASK_TEXT) t.put(k, r.get(k));
        for (String k : TASK_INT) t.put("_" + k, r.get("_" + k));
        for (String k : TASK_TEXT) t.put("_" + k, r.get("_" + k));
        t.put("updated", Long.toString(r.mtime));
        return map("task", t);
    }

    private static Map<String, Object> tagJson(Rec r) {
        if (r.deleted()) return map("tag", map("key", r.get("key"), "deleted", r.get("deleted")));
        return map("tag", map("deleted", "0", "key", r.get("key"), "type", r.f.getOrDefault("type", "0"),
                "email", r.get("email"), "_type", r.get("_type"), "_key", r.get("_key"), "_email", r.get("_email")));
    }

    private static Map<String, Object> prefJson(Rec r) {
        return map("pref", map("key", r.get("key"), "value", r.get("value"), "_key", r.get("_key"), "_value", r.get("_value")));
    }

    private static Map<String, Object> error(int code, String message) {
        return map("error", map("code", code, "message", message));
    }

    // ---------------------------------------------------------------- small helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    /** An insertion-ordered map from alternating keys and values. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A scalar pushed as number, string, boolean or null, as text; integral numbers without ".0". */
    static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return Long.toString(d.longValue());
        return v.toString();
    }

    /** A scalar as a whole number (0 when absent or unreadable); seconds fields are kept in seconds and non-negative. */
    static long num(String field, Object v) {
        String t = v instanceof Boolean b ? (b ? "1" : "0") : text(v).strip();
        long n;
        try {
            n = t.matches("-?\\d{1,18}") ? Long.parseLong(t) : (long) Double.parseDouble(t);
        } catch (NumberFormatException e) {
            n = 0;
        }
        if (field.startsWith("_") || SECONDS.contains(field)) {
            if (n >= 10_000_000_000L) n /= 1000;   // milliseconds
            if (n < 0) n = 0;
        }
        return n;
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    // ---------------------------------------------------------------- minimal JSON

    /** Parses objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long or Double), true/false/null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i < p.s.length()) throw p.fail("unexpected text after the value");
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail("unexpected end");
            switch (s.charAt(i)) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default: return number();
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;   // '{'
            ws();
            if (eat('}')) return m;
            do {
                ws();
                if (i >= s.length() || s.charAt(i) != '"') throw fail("expected a key");
                String key = string();
                ws();
                if (!eat(':')) throw fail("expected ':'");
                m.put(key, value());
                ws();
            } while (eat(','));
            if (!eat('}')) throw fail("expected ',' or '}'");
            return m;
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            i++;
            ws();
            if (eat(']')) return list;
            do {
                list.add(value());
                ws();
            } while (eat(','));
            if (!eat(']')) throw fail("expected ',' or ']'");
            return list;
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); ) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                } else if (i < s.length() && s.charAt(i) == 'u') {
                    if (i + 5 > s.length()) throw fail("bad \\u escape");
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));   // NumberFormatException is an IAE
                    i += 5;
                } else if (i < s.length()) {
                    char e = s.charAt(i++);
                    int k = "bfnrt".indexOf(e);
                    sb.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : e);   // also \" \\ \/
                }
            }
            throw fail("unterminated string");
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.isEmpty()) throw fail("unexpected character '" + s.charAt(i) + "'");
            try {
                return Long.parseLong(t);
            } catch (NumberFormatException e) {
                return Double.parseDouble(t);   // a bad number throws NumberFormatException, an IAE
            }
        }

        private Object literal(String word, Object v) {
            if (!s.startsWith(word, i)) throw fail("unexpected literal");
            i += word.length();
            return v;
        }

        private boolean eat(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private IllegalArgumentException fail(String what) { return new IllegalArgumentException("JSON " + what + " at " + i); }

        static String write(Object v) {
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(quote(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof List<?> list) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                list.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
            return quote(v.toString());
        }

        private static String quote(String t) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : t.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
