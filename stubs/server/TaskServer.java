// Stands in for the task API server that the app syncs with; keeps accounts, tokens, tasks, tags and preferences in memory.
// It answers user.create, auth.new, auth.destroy, everything and the JSON push (task.save, tag.save, pref.save), always
// with HTTP 200. JDK 17 only; package server (the tests add stubs/server as a source root).
// Run: java stubs/server/TaskServer.java PORT   (listens on 127.0.0.1 only; PORT 0 picks a free port)

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * Each request runs from handle through process, which merges the query and a form-encoded body
 * into one parameter map, or keeps a body starting with '[' as the push, and then to dispatch,
 * which sends api=json to push and routes everything else by method. An ApiError, malformed input
 * or any other runtime failure becomes a single error element in results. Accounts and the
 * token-to-username links sit in two maps shared by all requests, and process is synchronized, so
 * requests reach them one at a time. A token comes only from auth.new, so user.create and then
 * auth.new must come before everything, auth.destroy or a push. Pushed records are merged field by
 * field, each field with its own edit time, and everything returns the records whose modification
 * second is at or after since.
 */
public class TaskServer {
    /** The app's kInvalidTokenCode: sent only for a missing, unknown or ended token. */
    static final int INVALID_TOKEN_CODE = 401;
    static final int BAD_REQUEST = 400;
    static final int BAD_LOGIN = 403;
    static final int USERNAME_TAKEN = 409;
    static final int SERVER_ERROR = 500;

    static final String[] TASK_NUMBER_FIELDS = {"type", "state", "energy", "etime", "ps", "seq", "seqp", "seqt", "completed", "cancelled"};
    static final String[] TASK_TEXT_FIELDS = {"name", "parentid", "note", "tags", "startdate", "duedate", "waitingfor", "recurring"};
    static final String[] TAG_NUMBER_FIELDS = {"type"};
    static final String[] TAG_TEXT_FIELDS = {"email"};
    static final String[] PREFERENCE_TEXT_FIELDS = {"value"};
    static final String[] NO_FIELDS = {};

    /** A stored task, tag or preference: its field values as text, and the server's modification time in seconds. */
    static final class Record {
        final Map<String, String> fields = new HashMap<>();
        long modificationTime;

        String get(String key) {
            return fields.getOrDefault(key, key.startsWith("_") ? "0" : "");
        }

        boolean isDeleted() {
            return asNumber(fields.get("deleted")) >= 1;
        }
    }

    static final class Account {
        final String username;
        final String passwordHash;
        final String firstName;
        final String lastName;
        final String emailAddress;
        final Map<String, Record> tasks = new LinkedHashMap<>();
        final Map<String, Record> tags = new LinkedHashMap<>();
        final Map<String, Record> preferences = new LinkedHashMap<>();

        Account(Map<String, String> parameters) {
            username = parameters.get("username");
            passwordHash = parameters.get("password");
            firstName = parameters.getOrDefault("firstname", "");
            lastName = parameters.getOrDefault("lastname", "");
            emailAddress = parameters.getOrDefault("emailaddress", "");
        }
    }

    /** An error answered as {"error":{"code":..,"message":..}} in results[0]. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Account> accountsByUsername = new HashMap<>();
    private final Map<String, String> usernamesByToken = new HashMap<>();
    private final int requestedPort;
    private HttpServer httpServer;

    public TaskServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] arguments) {
        TaskServer server = new TaskServer(arguments.length > 0 ? Integer.parseInt(arguments[0]) : 0);
        server.start();
        System.out.println("TaskServer listening on " + server.getUrl());
    }

    public void start() {
        if (httpServer != null) {
            return;
        }
        try {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        httpServer = null;
    }

    public int getPort() {
        return httpServer != null ? httpServer.getAddress().getPort() : requestedPort;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = process(exchange.getRequestURI().getRawQuery(), body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Always 200: the client cannot read the body of any other status.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    /** Answers one request; any path and parameter order. The body is form-encoded unless it starts with '['. */
    synchronized String process(String rawQuery, String body) {
        Map<String, String> parameters = new HashMap<>();
        List<Object> results;
        try {
            parameters.putAll(parseForm(rawQuery));
            String strippedBody = body.strip();
            String pushBody = null;
            if (strippedBody.startsWith("[")) {
                pushBody = strippedBody;
            } else {
                parameters.putAll(parseForm(strippedBody));
            }
            results = dispatch(parameters, pushBody, now());
        } catch (ApiError error) {
            results = List.of(error(error.code, error.getMessage()));
        } catch (IllegalArgumentException exception) {
            results = List.of(error(BAD_REQUEST, "Malformed request: " + exception.getMessage()));
        } catch (RuntimeException exception) {
            results = List.of(error(SERVER_ERROR, "Server error: " + exception));
        }
        Map<String, Object> request = object("servertime", Long.toString(now()), "clienttime", parameters.getOrDefault("clienttime", ""));
        return Json.write(object("request", request, "results", results));
    }

    private List<Object> dispatch(Map<String, String> parameters, String pushBody, long now) {
        if ("json".equals(parameters.get("api"))) {
            Account account = account(parameters);
            if (pushBody == null) {
                throw new ApiError(BAD_REQUEST, "The push body must be a JSON array");
            }
            return push(account, pushBody, now);
        }
        String method = parameters.getOrDefault("method", "");
        switch (method) {
            case "user.create":
                return createUser(parameters);
            case "auth.new":
                return logIn(parameters);
            case "auth.destroy":
                account(parameters);
                usernamesByToken.remove(parameters.get("authtoken"));
                return List.of(object("ok", "1"));
            case "everything":
                return everything(account(parameters), asNumber(parameters.get("since")));
            default:
                throw new ApiError(BAD_REQUEST, method.isEmpty() ? "Missing method" : "Unknown method: " + method);
        }
    }

    private Account account(Map<String, String> parameters) {
        String username = usernamesByToken.get(parameters.getOrDefault("authtoken", ""));
        if (username == null) {
            throw new ApiError(INVALID_TOKEN_CODE, "Invalid token");
        }
        return accountsByUsername.get(username);
    }

    private List<Object> createUser(Map<String, String> parameters) {
        String username = parameters.get("username");
        if (accountsByUsername.containsKey(username)) {
            throw new ApiError(USERNAME_TAKEN, "The username \"" + username + "\" is already taken");
        }
        accountsByUsername.put(username, new Account(parameters));
        return List.of(object("ok", "1"));
    }

    private List<Object> logIn(Map<String, String> parameters) {
        Account account = accountsByUsername.get(parameters.getOrDefault("u", ""));
        String passwordHash = parameters.get("p");
        if (account == null || passwordHash == null || !account.passwordHash.equalsIgnoreCase(passwordHash)) {
            throw new ApiError(BAD_LOGIN, "Invalid username or password");
        }
        String token = UUID.randomUUID().toString();
        // Earlier tokens of the account stay valid.
        usernamesByToken.put(token, account.username);
        Map<String, Object> user = object("username", account.username, "firstname", account.firstName,
                "lastname", account.lastName, "emailaddress", account.emailAddress, "servicelevel", "basic",
                "maxprojects", "10", "maxreflists", "10", "maxareas", "5", "maxlogbook", "10",
                "intrialperiod", "0", "issuspended", "0", "ingraceperiod", "0", "incompperiod", "0");
        return List.of(object("auth", object("token", token, "user", user)));
    }

    /** Tasks, tags and preferences changed at or after since; deleted tasks are left out of a full (since=0) pull. */
    private List<Object> everything(Account account, long since) {
        List<Object> results = new ArrayList<>();
        for (Record task : account.tasks.values()) {
            if (task.modificationTime >= since && (since > 0 || !task.isDeleted())) {
                results.add(taskElement(task));
            }
        }
        for (Record tag : account.tags.values()) {
            if (tag.modificationTime >= since) {
                results.add(tagElement(tag));
            }
        }
        for (Record preference : account.preferences.values()) {
            if (preference.modificationTime >= since) {
                results.add(preferenceElement(preference));
            }
        }
        if (results.isEmpty()) {
            results.add(object("none", "1"));
        }
        return results;
    }

    /** Merges each pushed record field by field and answers every pushed record in its stored state. */
    private List<Object> push(Account account, String body, long now) {
        // Each pushed record once, in push order, with its kind.
        Map<Record, String> pushedRecords = new LinkedHashMap<>();
        for (Object item : (List<?>) Json.parse(body)) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> values = (Map<?, ?>) item;
            String method = asString(values.get("method"));
            if (method.equals("task.save")) {
                Record task = save(account.tasks, values, "id", TASK_TEXT_FIELDS, TASK_NUMBER_FIELDS, now);
                if (task == null) {
                    continue;
                }
                // State 8 is ETaskStateDeleted; a live state brings a deleted task back.
                boolean hasState = values.containsKey("state");
                if (asNumber(values.get("deleted")) >= 1 || hasState && task.get("state").equals("8")) {
                    if (!task.isDeleted()) {
                        task.fields.put("deleted", Long.toString(now));
                    }
                } else if (hasState) {
                    task.fields.put("deleted", "0");
                }
                pushedRecords.put(task, "task");
            } else if (method.equals("tag.save")) {
                Record tag = save(account.tags, values, "key", TAG_TEXT_FIELDS, TAG_NUMBER_FIELDS, now);
                if (tag != null) {
                    pushedRecords.put(tag, "tag");
                }
            } else if (method.equals("pref.save")) {
                Record preference = save(account.preferences, values, "key", PREFERENCE_TEXT_FIELDS, NO_FIELDS, now);
                if (preference != null) {
                    pushedRecords.put(preference, "pref");
                }
            }
        }
        List<Object> results = new ArrayList<>();
        for (Map.Entry<Record, String> pushed : pushedRecords.entrySet()) {
            if (pushed.getValue().equals("task")) {
                results.add(taskElement(pushed.getKey()));
            } else if (pushed.getValue().equals("tag")) {
                results.add(tagElement(pushed.getKey()));
            } else {
                results.add(preferenceElement(pushed.getKey()));
            }
        }
        if (results.isEmpty()) {
            results.add(object("none", "1"));
        }
        return results;
    }

    private static Record save(Map<String, Record> store, Map<?, ?> values, String idKey, String[] textFields,
            String[] numberFields, long now) {
        String id = asString(values.get(idKey));
        if (id.isEmpty()) {
            return null;
        }
        Record record = store.get(id);
        if (record == null) {
            record = new Record();
            record.fields.put(idKey, id);
            if (!idKey.equals("id")) {
                record.fields.put("_key", editTime(values.get("_key"), now));
            }
            store.put(id, record);
        }
        for (String key : textFields) {
            if (values.containsKey(key)) {
                setField(record, values, key, asString(values.get(key)), now);
            }
        }
        for (String key : numberFields) {
            if (values.containsKey(key)) {
                setField(record, values, key, Long.toString(asNumber(values.get(key))), now);
            }
        }
        record.modificationTime = now;
        return record;
    }

    /** Stores a field and its edit time: the pushed _field when above zero, else now. */
    private static void setField(Record record, Map<?, ?> values, String key, String value, long now) {
        record.fields.put(key, value);
        record.fields.put("_" + key, editTime(values.get("_" + key), now));
    }

    private static String editTime(Object pushedTime, long now) {
        long seconds = asNumber(pushedTime);
        return Long.toString(seconds > 0 ? seconds : now);
    }

    private static Map<String, Object> taskElement(Record task) {
        if (task.isDeleted()) {
            return object("task", object("id", task.get("id"), "deleted", task.get("deleted")));
        }
        Map<String, Object> element = object("id", task.get("id"), "deleted", "0");
        for (String key : TASK_NUMBER_FIELDS) {
            element.put(key, task.fields.getOrDefault(key, "0"));
        }
        for (String key : TASK_TEXT_FIELDS) {
            element.put(key, task.get(key));
        }
        for (String key : TASK_NUMBER_FIELDS) {
            element.put("_" + key, task.get("_" + key));
        }
        for (String key : TASK_TEXT_FIELDS) {
            element.put("_" + key, task.get("_" + key));
        }
        element.put("updated", Long.toString(task.modificationTime));
        return object("task", element);
    }

    private static Map<String, Object> tagElement(Record tag) {
        return object("tag", object("deleted", "0", "key", tag.get("key"), "type", tag.fields.getOrDefault("type", "0"),
                "email", tag.get("email"), "_type", tag.get("_type"), "_key", tag.get("_key"), "_email", tag.get("_email")));
    }

    private static Map<String, Object> preferenceElement(Record preference) {
        return object("pref", object("key", preference.get("key"), "value", preference.get("value"),
                "_key", preference.get("_key"), "_value", preference.get("_value")));
    }

    private static Map<String, Object> error(int code, String message) {
        return object("error", object("code", code, "message", message));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A JSON object, in insertion order, from alternating keys and values. */
    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            object.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return object;
    }

    /** A pushed scalar (number, string, boolean or null) as a string; a whole number is written without ".0". */
    static String asString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return Long.toString(((Double) value).longValue());
        }
        return value.toString();
    }

    /** A pushed scalar as a whole number; 0 when it is absent or unreadable. */
    static long asNumber(Object value) {
        String digits;
        if (value instanceof Boolean) {
            digits = (Boolean) value ? "1" : "0";
        } else {
            digits = asString(value).strip();
        }
        try {
            if (digits.matches("-?\\d{1,18}")) {
                return Long.parseLong(digits);
            }
            return (long) Double.parseDouble(digits);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return parameters;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int separator = pair.indexOf('=');
            String key = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /** Reads objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long or Double), true, false and null; writes answers. */
    static final class Json {
        private final String source;
        private int position;

        private Json(String source) {
            this.source = source;
        }

        static Object parse(String source) {
            Json parser = new Json(source);
            Object value = parser.readValue();
            parser.skipWhitespace();
            if (parser.position < source.length()) {
                throw parser.failure("unexpected text after the value");
            }
            return value;
        }

        private Object readValue() {
            skipWhitespace();
            if (position >= source.length()) {
                throw failure("unexpected end");
            }
            switch (source.charAt(position)) {
                case '{':
                    return readObject();
                case '[':
                    return readArray();
                case '"':
                    return readString();
                case 't':
                    return readLiteral("true", Boolean.TRUE);
                case 'f':
                    return readLiteral("false", Boolean.FALSE);
                case 'n':
                    return readLiteral("null", null);
                default:
                    return readNumber();
            }
        }

        private Map<String, Object> readObject() {
            Map<String, Object> object = new LinkedHashMap<>();
            position++;
            skipWhitespace();
            if (consume('}')) {
                return object;
            }
            do {
                skipWhitespace();
                if (position >= source.length() || source.charAt(position) != '"') {
                    throw failure("expected a key");
                }
                String key = readString();
                skipWhitespace();
                if (!consume(':')) {
                    throw failure("expected ':'");
                }
                object.put(key, readValue());
                skipWhitespace();
            } while (consume(','));
            if (!consume('}')) {
                throw failure("expected ',' or '}'");
            }
            return object;
        }

        private List<Object> readArray() {
            List<Object> array = new ArrayList<>();
            position++;
            skipWhitespace();
            if (consume(']')) {
                return array;
            }
            do {
                array.add(readValue());
                skipWhitespace();
            } while (consume(','));
            if (!consume(']')) {
                throw failure("expected ',' or ']'");
            }
            return array;
        }

        private String readString() {
            StringBuilder builder = new StringBuilder();
            position++;
            while (position < source.length()) {
                char character = source.charAt(position++);
                if (character == '"') {
                    return builder.toString();
                }
                if (character != '\\') {
                    builder.append(character);
                } else if (position < source.length() && source.charAt(position) == 'u') {
                    if (position + 5 > source.length()) {
                        throw failure("bad \\u escape");
                    }
                    // A bad hex digit throws NumberFormatException, an IllegalArgumentException.
                    builder.append((char) Integer.parseInt(source.substring(position + 1, position + 5), 16));
                    position += 5;
                } else if (position < source.length()) {
                    char escaped = source.charAt(position++);
                    int index = "bfnrt".indexOf(escaped);
                    // Any other escaped character stands for itself: \" \\ \/
                    builder.append(index >= 0 ? "\b\f\n\r\t".charAt(index) : escaped);
                }
            }
            throw failure("unterminated string");
        }

        private Object readNumber() {
            int start = position;
            while (position < source.length() && "+-0123456789.eE".indexOf(source.charAt(position)) >= 0) {
                position++;
            }
            String number = source.substring(start, position);
            if (number.isEmpty()) {
                throw failure("unexpected character '" + source.charAt(position) + "'");
            }
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException exception) {
                // A bad number throws NumberFormatException, an IllegalArgumentException.
                return Double.parseDouble(number);
            }
        }

        private Object readLiteral(String word, Object value) {
            if (!source.startsWith(word, position)) {
                throw failure("unexpected literal");
            }
            position += word.length();
            return value;
        }

        private boolean consume(char expected) {
            if (position < source.length() && source.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (position < source.length() && Character.isWhitespace(source.charAt(position))) {
                position++;
            }
        }

        private IllegalArgumentException failure(String problem) {
            return new IllegalArgumentException("JSON " + problem + " at " + position);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringJoiner members = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                    members.add(quote(String.valueOf(member.getKey())) + ":" + write(member.getValue()));
                }
                return members.toString();
            }
            if (value instanceof List) {
                StringJoiner elements = new StringJoiner(",", "[", "]");
                for (Object element : (List<?>) value) {
                    elements.add(write(element));
                }
                return elements.toString();
            }
            if (value == null || value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            return quote(value.toString());
        }

        private static String quote(String string) {
            StringBuilder builder = new StringBuilder("\"");
            for (char character : string.toCharArray()) {
                if (character == '"' || character == '\\') {
                    builder.append('\\').append(character);
                } else if (character < 0x20) {
                    builder.append(String.format("\\u%04x", (int) character));
                } else {
                    builder.append(character);
                }
            }
            return builder.append('"').toString();
        }
    }
}
