/*
 * Answers the app's cloud API from one mutable JSON state, which holds accounts, doors, manager
 * grants (managerAuths), visitor grants (ownerAuths), applications and faces. Every HTTP request
 * enters handle. It logs the shortened path, waits out latency, parses the JSON body and calls
 * route while holding this object's lock. So handlers, codeFor and state() never run at the same
 * time. route picks a handler from the method plus the path, and unknown signed-in calls fall
 * through to sync. Replies are {status, data} objects or PNG bytes; a null answer becomes 404 and
 * a body that isn't JSON becomes 400. start must run before url or stop.
 */
package com.lansato.bledoor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * Stand-in for the door maker's cloud server (it commands the doors, so it is not rebuilt): an
 * in-memory model seeded from cloud-seed.json, answering each endpoint the app calls from its state
 * and the request. Runs on loopback; the app reaches it through the bledoor.server setting.
 */
public class CloudServer {
    /**
     * One day in milliseconds; sendCode drops send times older than this.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Source of the six-digit SMS codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * The whole model. Handlers change its objects in place, so later calls see every change.
     */
    private final JSONObject state;
    /**
     * Phone number to its latest unused code. A new send overwrites it, and a successful password
     * reset removes it.
     */
    private final Map<String, String> codes = new HashMap<String, String>();
    /**
     * Phone number to the times codes were sent within the last day, used for the rate limit.
     */
    private final Map<String, List<Long>> codeTimes = new HashMap<String, List<Long>>();
    /** Milliseconds each answer waits: the network's delay. */
    public volatile long latency;
    /** The paths called, in order. */
    public final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<String>());

    /**
     * Null until start runs.
     */
    private HttpServer server;

    public CloudServer() {
        try (InputStream in = CloudServer.class.getResourceAsStream("/cloud-seed.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The delimiter \A matches only at the start of the input, so next() returns the whole
            // file as one token.
            state = new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // Read and parse failures are rethrown unchecked, so the constructor declares no
            // checked exception.
            throw new IllegalStateException("cloud-seed.json", e);
        }
    }

    /** Starts on a free loopback port and points the app at it (bledoor.server). */
    public static CloudServer startForApp() throws IOException {
        CloudServer cloud = new CloudServer();
        // Port 0 lets the system pick a free port. The property is set only after start, because
        // url reads the port actually bound.
        cloud.start(0);
        System.setProperty("bledoor.server", cloud.url());
        return cloud;
    }

    public void start(int port) throws IOException {
        // A backlog of 0 asks HttpServer for the system default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context at the root receives every path; handle and route do all the dispatch.
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        // Valid only after start, since it reads the bound address from server.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code sent by SMS to a phone, as its owner would read it. */
    public synchronized String codeFor(String phone) {
        // Null when no code was sent or after resetPassword used it.
        return codes.get(phone);
    }

    public synchronized JSONObject state() {
        // Returns the live state object, not a copy: a caller's edits change what later requests
        // see.
        return state;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private String timeText() {
        // Uses the JVM's default time zone; the text is stored in the grants' and applications'
        // time fields.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(now()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // Records the path with /tnserver/ and an optional bluetooth/door/ stripped, e.g.
        // /tnserver/bluetooth/door/owner_auth/pwd is logged as owner_auth/pwd. Recording before
        // the delay keeps calls in arrival order.
        calls.add(path.replaceFirst("^/tnserver/(bluetooth/door/)?", ""));
        try {
            // The delay runs outside the lock, so concurrent requests wait in parallel. An
            // interrupt ends the wait early and keeps the thread's interrupt flag set.
            Thread.sleep(latency);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        byte[] out;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty body is treated as an empty object, so handlers see missing fields rather
            // than a parse error.
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object answer;
            synchronized (this) {
                // route keeps the bluetooth/door/ part that calls drops, and its case labels
                // include it.
                answer = route(method, path.replaceFirst("^/tnserver/", ""), body);
            }
            // A byte array is a face picture and goes out as PNG, null means no such endpoint or
            // picture, and anything else is sent as its JSON text.
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "image/png";
            } else if (answer == null) {
                code = 404;
                out = new byte[0];
            } else {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            // Only JSON errors, including a missing required field in a handler, become 400, with
            // the parser's message as the body; String.valueOf guards a null message.
            code = 400;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, which the 404 reply needs; 0 would
        // mean a chunked body.
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String method, String path, JSONObject body) throws JSONException, IOException {
        String door = "bluetooth/door/";
        // Picture names are a variable suffix, so this prefix is matched before the switch and
        // under any HTTP method.
        if (path.startsWith(door + "owner_auth/face_auth/image/")) {
            return faceImage(body, path.substring((door + "owner_auth/face_auth/image/").length()));
        }
        // Keys are the method, a space and the path, e.g. "POST app/login".
        switch (method + " " + path) {
            case "POST app/login":
                return login(body);
            case "POST app/version":
                return status(1, state.getJSONObject("version"));
            case "POST door/verifyDeviceID":
                // 0 for bad credentials, 1 when deviceID equals the device stored by the account's
                // last login, otherwise 3.
                return !signedIn(body) ? status(0)
                        : status(body.optString("deviceID").equals(account(body.getString("username")).optString("device")) ? 1 : 3);
            case "POST app/friends":
                // A user with no entry under friends gets an empty array. Unlike verifyDeviceID,
                // bad credentials give 2 here.
                return signedIn(body) ? status(1, state.getJSONObject("friends").has(body.getString("username"))
                        ? state.getJSONObject("friends").getJSONArray(body.getString("username")) : new JSONArray()) : status(2);
            case "POST app/ver":
                // No sign-in is needed; the phone number alone is rate-limited.
                return sendCode(body.getString("telephone"));
            case "PUT app":
                return resetPassword(body);
            case "POST bluetooth/door/owner_auth":
                return addVisitorGrant(body);
            case "POST bluetooth/door/owner_auth/qrcode_v":
                return code(body, "qrcode", "V");
            case "POST bluetooth/door/owner_auth/pwd":
                return code(body, "pwd", "P");
            case "POST bluetooth/door/owner_auth/qrcode":
                return code(body, "qrcode", "O");
            case "POST bluetooth/door/owner_auth/unlock":
                return unlock(body);
            case "POST bluetooth/door/owner_auth_apply":
                return apply(body);
            case "POST bluetooth/door/owner_auth/face_auth/list":
                return faceList(body);
            case "POST bluetooth/door/owner_auth/face_auth/upload":
                return faceUpload(body);
            case "POST bluetooth/door/owner_auth/face_auth":
                return faceGrant(body);
            default:
                // Bad credentials give 2 here even for unknown paths; a signed-in unknown path
                // reaches sync, which returns null, and the reply is 404.
                return signedIn(body) ? sync(method + " " + path, body) : status(2);
        }
    }

    /** The refresh chain, the cancel and the deletes: every call here is for a signed-in account. */
    private Object sync(String call, JSONObject body) throws JSONException {
        // Each branch works only on grants where this user is on the named side.
        String user = body.getString("username");
        // With method "increment", the list calls return only entries not yet marked read.
        boolean increment = "increment".equals(body.optString("method"));
        JSONArray data = new JSONArray();
        switch (call) {
            case "POST bluetooth/door/manager_auth/list_for_owner":
                for (JSONObject grant : grants("managerAuths", "owner", user)) {
                    if (!increment || !grant.optBoolean("read")) {
                        // openNumber is passed as -1 for every door of a manager grant, and each
                        // door's effective comes from the grant's effective.
                        data.put(copy(grant, "serialNumber", "effective", "authName", "managerUsername", "managername",
                                "addrType", "addr", "time", "startTime", "endTime")
                                .put("authMsgBeans", doors(grant, grant.getInt("effective"), -1)));
                    }
                }
                return status(1, data);
            case "PUT bluetooth/door/manager_auth/readed":
                // The read flag set here is what the increment listing above skips.
                return markRead("managerAuths", "owner", user, body, "read");
            case "POST bluetooth/door/owner_auth/list_for_visitor":
                for (JSONObject grant : grants("ownerAuths", "visitor", user)) {
                    // Entries the visitor deleted are never listed. Entries the visitor already
                    // read are skipped only in increment mode.
                    if (!grant.optBoolean("visitorDeleted") && (!increment || !grant.optBoolean("visitorRead"))) {
                        data.put(copy(grant, "serialNumber", "addrType", "addr").put("effective", grant.getInt("status"))
                                .put("ownerUsername", grant.getString("owner"))
                                .put("ownerName", account(grant.getString("owner")).getString("name"))
                                .put("authMsgBeans", doors(grant, grant.getInt("status"), grant.getInt("openNumber"))));
                    }
                }
                return status(1, data);
            case "PUT bluetooth/door/owner_auth/readed":
                // Sets visitorRead, which change clears again whenever the owner cancels or
                // deletes.
                return markRead("ownerAuths", "visitor", user, body, "visitorRead");
            case "POST bluetooth/door/owner_auth_apply/list_for_owner":
                for (JSONObject application : grants("applications", "owner", user)) {
                    // Applications are handed out once: the first listing marks them delivered, so
                    // a second call returns none whatever its method.
                    if (!application.optBoolean("delivered")) {
                        application.put("delivered", true);
                        data.put(copy(application, "visitorUsername", "startTime", "endTime", "numberOfPeople", "addrType",
                                "addr", "remark", "time"));
                    }
                }
                return status(1, data);
            case "POST bluetooth/door/owner_auth/list_by_owner":
                // Grants I gave: the owner* fields name the visitor, the other side of the grant.
                for (JSONObject grant : grants("ownerAuths", "owner", user)) {
                    if (!grant.optBoolean("ownerDeleted")) {
                        // serialNumAdamin is the manager grant the visitor grant was made from.
                        data.put(copy(grant, "serialNumber", "status", "addrType", "addr", "time", "serialNumAdamin")
                                .put("ownerUsername", grant.getString("visitor"))
                                .put("ownerName", account(grant.getString("visitor")).getString("name"))
                                .put("authMsgBeans", doors(grant, grant.getInt("status"), grant.getInt("openNumber"))));
                    }
                }
                return status(1, data);
            case "PUT bluetooth/door/owner_auth/cancel":
                // Status 0 takes the grant out of force. change also clears visitorRead, so the
                // visitor's next increment listing reports it.
                return change("ownerAuths", "owner", user, body, "status", 0);
            case "DELETE bluetooth/door/owner_auth":
                // Deleting first sets status 3 and then hides the grant from the owner. Only the
                // second result is returned; both are 0 when the serial isn't found.
                change("ownerAuths", "owner", user, body, "status", 3);
                return change("ownerAuths", "owner", user, body, "ownerDeleted", true);
            case "DELETE bluetooth/door/owner_auth/visitor":
                // Hides the grant from the visitor's list only; the owner's list_by_owner still
                // shows it.
                return change("ownerAuths", "visitor", user, body, "visitorDeleted", true);
            case "DELETE bluetooth/door/manager_auth/owner":
                // Rebuilds the list without this owner's grants that have the serial, so
                // duplicates are all removed; 1 only when at least one entry went.
                JSONArray kept = new JSONArray();
                JSONArray all = state.getJSONArray("managerAuths");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject grant = all.getJSONObject(i);
                    if (!(grant.getString("owner").equals(user) && grant.getString("serialNumber").equals(body.optString("serialNumber")))) {
                        kept.put(grant);
                    }
                }
                boolean deleted = kept.length() < all.length();
                state.put("managerAuths", kept);
                return status(deleted ? 1 : 0);
            default:
                // Null makes handle reply 404.
                return null;
        }
    }

    /**
     * Returns the live entries of state, so callers that put fields on them change the model. An
     * entry without the side field throws JSONException.
     */
    private List<JSONObject> grants(String list, String side, String user) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = state.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(side).equals(user)) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            // opt gives null for a missing key, and putting null removes the key, so fields absent
            // in the source stay absent in the copy.
            to.put(key, from.opt(key));
        }
        return to;
    }

    /** The door records of a grant, each with its door's key and the grant's remote unlocks so far. */
    private JSONArray doors(JSONObject grant, int effective, int openNumber) throws JSONException {
        JSONArray beans = new JSONArray();
        JSONArray ids = grant.getJSONArray("doors");
        for (int i = 0; i < ids.length(); i++) {
            // Each id must name an entry under doors, otherwise getJSONObject throws and the
            // request gets 400.
            JSONObject door = state.getJSONObject("doors").getJSONObject(ids.getString(i));
            // Remote, face and Bluetooth opening are always offered; QR and password follow the
            // door's qrcode and pwd flags. usedOpenNumber counts from 0 when the grant has none.
            beans.put(copy(door, "name", "gs_mac", "sn").put("doorId", ids.getString(i)).put("authMsg", door.getString("key"))
                    .put("openNumber", openNumber).put("usedOpenNumber", grant.optInt("usedOpenNumber")).put("effective", effective)
                    .put("remote_able", 1).put("qrcode_able", door.getInt("qrcode")).put("pwd_able", door.getInt("pwd"))
                    .put("faceauth_able", 1).put("bt_able", 1)
                    .put("startTime", grant.getLong("startTime")).put("endTime", grant.getLong("endTime")));
        }
        return beans;
    }

    private JSONObject markRead(String list, String side, String user, JSONObject body, String flag) throws JSONException {
        // The serials are matched as quoted text in the array's JSON: for ["O1001","O1002"], a
        // grant with serial O1001 matches "\"O1001\"". A missing array becomes "[]" and matches
        // nothing.
        String serials = body.optJSONArray("serialNumbers") == null ? "[]" : body.getJSONArray("serialNumbers").toString();
        for (JSONObject grant : grants(list, side, user)) {
            if (serials.contains("\"" + grant.getString("serialNumber") + "\"")) {
                grant.put(flag, true);
            }
        }
        // Reports 1 even when no serial matched.
        return status(1);
    }

    /** Sets a field of the account's grant with this serial; the other side lists it again. */
    private JSONObject change(String list, String side, String user, JSONObject body, String key, Object value) throws JSONException {
        // Only the first grant with the serial is changed; 0 when none matches.
        for (JSONObject grant : grants(list, side, user)) {
            if (grant.getString("serialNumber").equals(body.optString("serialNumber"))) {
                grant.put(key, value).put("visitorRead", false);
                return status(1);
            }
        }
        return status(0);
    }

    /** A visitor's application to an owner, at the owner's first address in force. */
    private JSONObject apply(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        String owner = body.getString("owner");
        if (account(owner) == null) {
            return status(3);
        }
        // Keeps the first of the owner's manager grants whose effective is 1; later ones are
        // ignored.
        JSONObject address = null;
        for (JSONObject grant : grants("managerAuths", "owner", owner)) {
            if (address == null && grant.getInt("effective") == 1) {
                address = grant;
            }
        }
        // 0 when the owner has no address in force, or when the applicant applies to themselves.
        if (address == null || owner.equals(body.getString("username"))) {
            return status(0);
        }
        // startTime, endTime and numberOfPeople are required; a missing one throws and the reply
        // is 400. The application waits, undelivered, for the owner's next list_for_owner call.
        state.getJSONArray("applications").put(new JSONObject().put("owner", owner)
                .put("visitorUsername", body.getString("username"))
                .put("startTime", body.getLong("startTime")).put("endTime", body.getLong("endTime"))
                .put("numberOfPeople", body.getInt("numberOfPeople")).put("remark", body.optString("remark"))
                .put("addrType", address.getInt("addrType")).put("addr", address.getString("addr"))
                .put("time", timeText()));
        return status(1);
    }

    static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    static JSONObject status(int status, Object data) throws JSONException {
        return status(status).put("data", data);
    }

    public JSONObject account(String username) throws JSONException {
        // String.valueOf turns a null name into the key "null". An unknown name gives null, which
        // callers treat as no such account.
        return state.getJSONObject("accounts").optJSONObject(String.valueOf(username));
    }

    /** True when the body's username and password match an account. */
    boolean signedIn(JSONObject body) throws JSONException {
        JSONObject account = account(body.optString("username"));
        // Missing username or password fields read as empty strings, which match only an account
        // keyed by the empty string.
        return account != null && account.getString("password").equals(body.optString("password"));
    }

    private JSONObject login(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        // Stores the login's deviceID, or "" when absent; verifyDeviceID compares against it.
        account(body.getString("username")).put("device", body.optString("deviceID"));
        return status(1);
    }

    /** At most 5 codes a day for one number, 120 s apart. */
    private JSONObject sendCode(String phone) throws JSONException {
        long now = now();
        List<Long> times = codeTimes.computeIfAbsent(phone, k -> new ArrayList<Long>());
        // Forgets sends older than a day. With sends at hours 0 through 4, a sixth request at hour
        // 5 gets 0, while one 24 hours after the first send is allowed.
        times.removeIf(t -> t < now - DAY);
        // Requests are also refused within 120 s of the last send: one sent at t refuses a request
        // at t+60 s and allows one at t+120 s.
        if (times.size() >= 5 || (!times.isEmpty() && now - times.get(times.size() - 1) < 120_000)) {
            return status(0);
        }
        times.add(now);
        // %06d zero-pads, so 42 becomes "000042". The new code replaces any earlier one for the
        // phone.
        codes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
        return status(1);
    }

    private JSONObject resetPassword(JSONObject body) throws JSONException {
        // This endpoint reads userName with a capital N and needs no sign-in; the phone number
        // doubles as the account name.
        String phone = body.getString("userName");
        JSONObject account = account(phone);
        if (account == null) {
            return status(2);
        }
        String code = codes.get(phone);
        // 3 when no code was sent or it differs. A wrong guess leaves the code in place, and only
        // a match removes it, so each code resets once.
        if (code == null || !code.equals(body.optString("verification"))) {
            return status(3);
        }
        codes.remove(phone);
        account.put("password", body.getString("password"));
        return status(1);
    }

    /** A face picture of the signed-in account's grants, drawn in the colour its seed gives. */
    private Object faceImage(JSONObject body, String name) throws JSONException, IOException {
        if (!signedIn(body)) {
            return status(2);
        }
        JSONObject faces = state.getJSONObject("faces");
        // Searches every account's face list, not just the caller's, and serves the first picture
        // with this name.
        for (java.util.Iterator<String> users = faces.keys(); users.hasNext(); ) {
            JSONArray list = faces.getJSONArray(users.next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject face = list.getJSONObject(i);
                if (face.getString("name").equals(name)) {
                    // Uploaded pictures are stored as base64 text and decoded here; seeded ones
                    // have a color, which Color.decode parses, drawn as a solid square.
                    return face.has("data") ? java.util.Base64.getDecoder().decode(face.getString("data"))
                            : png(Color.decode(face.getString("color")));
                }
            }
        }
        // An unknown name gives null, so handle replies 404.
        return null;
    }

    /** The account's manager grant with this serial, or null. */
    JSONObject managerGrant(String owner, String serialNumber) throws JSONException {
        JSONArray grants = state.getJSONArray("managerAuths");
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            // Both the serial and the owner must match, so one account can't reach another's grant
            // by its serial.
            if (grant.getString("serialNumber").equals(serialNumber) && grant.getString("owner").equals(owner)) {
                return grant;
            }
        }
        return null;
    }

    /**
     * A visitor grant at one of the owner's addresses: 2 bad account, 3 unknown visitor, 4 not the
     * owner's grant, 0 the grant is no longer in force, 5 a window that is empty or already over.
     */
    private JSONObject addVisitorGrant(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        String owner = body.getString("username");
        if (account(body.getString("visitor")) == null) {
            return status(3);
        }
        JSONObject grant = managerGrant(owner, body.getString("seriNum"));
        if (grant == null) {
            return status(4);
        }
        if (grant.getInt("effective") != 1) {
            return status(0);
        }
        // The times arrive as numeric strings.
        long start = Long.parseLong(body.getString("startTime"));
        long end = Long.parseLong(body.getString("endTime"));
        // An empty window (start equal to end), a reversed window, or one that already ended gives
        // 5.
        if (start >= end || end < now()) {
            return status(5);
        }
        JSONArray grants = state.getJSONArray("ownerAuths");
        grants.put(new JSONObject()
                .put("serialNumber", "O" + (1001 + grants.length()))
                .put("serialNumAdamin", grant.getString("serialNumber"))
                .put("owner", owner)
                .put("visitor", body.getString("visitor"))
                .put("addrType", Integer.parseInt(body.getString("addrType")))
                .put("addr", body.getString("addr"))
                .put("startTime", start).put("endTime", end)
                .put("openNumber", Integer.parseInt(body.getString("openNumber")))
                .put("numberOfPeople", Integer.parseInt(body.getString("numberOfPeople")))
                .put("remark", body.optString("remark"))
                .put("time", timeText())
                .put("status", 1)
                .put("doors", grant.getJSONArray("doors")));
        return status(1);
    }

    /**
     * A visitor QR code (field qrcode) or dynamic password (field pwd) for one of the account's
     * grants, derived from the request: 2 bad account, 0 not its grant, 3 its doors don't support it
     * (0 for the owner code, prefix O).
     */
    private JSONObject code(JSONObject body, String field, String prefix) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        JSONObject grant = managerGrant(body.getString("username"), body.optString("serialNumber"));
        if (grant == null || grant.getInt("effective") != 1) {
            return status(0);
        }
        boolean supported = false;
        JSONArray doors = grant.getJSONArray("doors");
        for (int i = 0; i < doors.length(); i++) {
            // The grant counts as supported when at least one of its doors has the flag set to 1.
            supported |= state.getJSONObject("doors").getJSONObject(doors.getString(i)).getInt(field.equals("pwd") ? "pwd" : "qrcode") == 1;
        }
        if (!supported) {
            return status(prefix.equals("O") ? 0 : 3);
        }
        // The value comes from the MD5 of the request's JSON text, not from random, so it depends
        // on every field sent.
        String digest = md5(body.toString());
        // For pwd, the first 12 hex digits (48 bits, which fit a long) are taken mod 1,000,000 and
        // zero-padded to six digits. A QR code is the prefix, the grant's serial and the full
        // 32-digit digest.
        String value = field.equals("pwd") ? String.format("%06d", Long.parseLong(digest.substring(0, 12), 16) % 1_000_000)
                : prefix + grant.getString("serialNumber") + digest;
        return status(1, new JSONObject().put(field, value));
    }

    /**
     * Opens a door (by its device serial) for an account holding a grant from mgUsername that
     * includes it and is in force: 1 with result, 0 refused, 2 bad account.
     */
    private JSONObject unlock(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        String user = body.getString("username");
        String manager = body.optString("mgUsername");
        String doorId = null;
        JSONObject doors = state.getJSONObject("doors");
        for (java.util.Iterator<String> ids = doors.keys(); ids.hasNext(); ) {
            String id = ids.next();
            // If several doors share the serial, the last one found wins; no match leaves doorId
            // null.
            if (doors.getJSONObject(id).getString("sn").equals(body.optString("sn"))) {
                doorId = id;
            }
        }
        // Manager grants are checked first, then visitor grants. Each row names the list, the
        // field holding the requester, the field holding the issuer that must equal mgUsername,
        // and the in-force flag.
        String[][] kinds = {{"managerAuths", "owner", "managerUsername", "effective"}, {"ownerAuths", "visitor", "owner", "status"}};
        for (String[] kind : kinds) {
            JSONArray grants = state.getJSONArray(kind[0]);
            for (int i = 0; i < grants.length(); i++) {
                JSONObject grant = grants.getJSONObject(i);
                // In force means the flag is 1 and the current time lies within startTime to
                // endTime, both ends included. The door must appear as a quoted id in the grant's
                // door list.
                if (grant.getString(kind[1]).equals(user) && grant.getString(kind[2]).equals(manager)
                        && grant.getInt(kind[3]) == 1 && now() >= grant.getLong("startTime") && now() <= grant.getLong("endTime")
                        && grant.getJSONArray("doors").toString().contains("\"" + doorId + "\"")) {
                    if (kind[0].equals("ownerAuths")) {
                        // Only visitor grants count their openings; the count appears as
                        // usedOpenNumber in doors().
                        grant.put("usedOpenNumber", grant.optInt("usedOpenNumber") + 1);
                    }
                    return status(1).put("result", "opened " + doorId);
                }
            }
        }
        return status(0);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff keeps negative bytes as two hex digits, so the digest is
                // always 32 lowercase characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray faces(String user) throws JSONException {
        // Creates an empty list on first use, so even listing an unknown name adds an entry to
        // state.
        if (!state.getJSONObject("faces").has(user)) {
            state.getJSONObject("faces").put(user, new JSONArray());
        }
        return state.getJSONObject("faces").getJSONArray(user);
    }

    /** data.pms[0].users[0]: the authorized account with the names of its pictures. */
    private JSONObject faceList(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        // authUsername isn't checked against accounts; any name gets a list, empty if nothing was
        // uploaded.
        String user = body.optString("authUsername");
        JSONArray names = new JSONArray();
        JSONArray faces = faces(user);
        for (int i = 0; i < faces.length(); i++) {
            names.put(faces.getJSONObject(i).getString("name"));
        }
        JSONObject users = new JSONObject().put("users", new JSONArray().put(new JSONObject().put("username", user).put("images", names)));
        return status(1, new JSONObject().put("pms", new JSONArray().put(users)));
    }

    private JSONObject faceUpload(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        JSONArray faces = faces(body.optString("authUsername"));
        // The number is the list size plus one: bob's second upload is named face_bob_2.jpg.
        String name = "face_" + body.optString("authUsername") + "_" + (faces.length() + 1) + ".jpg";
        // The image is kept as the base64 text sent; faceImage decodes it when the picture is
        // requested.
        faces.put(new JSONObject().put("name", name).put("data", body.getString("image")));
        return status(1);
    }

    /** Face opening for authUsername on the doors of one of the account's grants. */
    private JSONObject faceGrant(JSONObject body) throws JSONException {
        if (!signedIn(body)) {
            return status(2);
        }
        JSONObject grant = managerGrant(body.getString("username"), body.optString("serialNumber"));
        // The grant's effective flag isn't checked here, unlike code and addVisitorGrant.
        if (grant == null || account(body.optString("authUsername")) == null) {
            return status(0);
        }
        // Appends to a comma-separated list without checking duplicates, so granting ann twice
        // gives "ann,ann".
        grant.put("faceUsers", (grant.has("faceUsers") ? grant.getString("faceUsers") + "," : "") + body.getString("authUsername"));
        return status(1);
    }

    static byte[] png(Color color) throws IOException {
        // A 64 by 64 picture filled with one color, encoded as PNG.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
