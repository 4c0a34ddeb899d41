// Stand-in for the app's backend, used by the tests and the start command. A small in-process
// HTTP server on 127.0.0.1 and a free port that answers the app's requests for real against
// in-memory state loaded from stubs/server/seed.json.
package in.lansavik.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** Answers one request; the returned object is sent as JSON. */
    interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static final class Route {
        final boolean auth;
        final Handler handler;

        Route(boolean auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** One request: method, path, decoded query parameters, body text and the logged-in user. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] bytes;
        final String body;
        final String token;
        User user;

        Request(HttpExchange exchange, byte[] bytes, String token) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.token = token;
        }

        String param(String name) {
            return query.get(name);
        }

        /** The body as a JSON object (empty when there is no body). */
        JsonObject json() {
            JsonElement parsed = body.trim().isEmpty() ? null : new JsonParser().parse(body);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }

        void responseHeader(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }
    }

    /** A user as kept in the seed and in memory. */
    static final class User {
        String code, name, email, phone, client, clientName, role, region, regionType;
        boolean manager;
        String password;
        boolean passwordResetRequired;
        String otp;
        String gcmRegistrationId;
        transient List<JsonObject> locations = new ArrayList<>();
        transient List<JsonObject> transitions = new ArrayList<>();
    }

    private static final class Seed {
        List<User> users;
        JsonObject config;
        List<JsonObject> leads;
        JsonArray leadFilters;
        List<JsonObject> activities;
        List<JsonObject> referrals;
        List<JsonObject> hotspots;
        JsonArray hotspotFilters;
        List<JsonObject> userActivities;
        JsonObject stateColors;
        List<JsonObject> notifications;
    }

    static final String SEED_FILE = "stubs/server/seed.json";
    static final String AUTH_COOKIE = "auth_token";
    static final String AUTH_ERROR = "Session expired. Please log in again.";
    static final long HOUR = 3600000L;
    private static final byte[] LOGIN_KEY = "lansavik-login-k".getBytes(StandardCharsets.UTF_8);
    private static final String[] IDENTITY_FIELDS = {
            "code", "name", "email", "phone", "manager", "client", "client_name", "role", "region", "region_type"};

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();   // by lower-cased email
    private final Map<String, User> sessions = new HashMap<>(); // by auth token
    private final Map<String, Integer> requests = new HashMap<>(); // by path
    private final JsonObject config;
    private int minAppVersion;
    private final List<JsonObject> analytics = new ArrayList<>();
    private long locationUpdateInterval;
    private final List<JsonObject> leads = new ArrayList<>();
    private final JsonArray leadFilters;
    private final List<JsonObject> activities = new ArrayList<>();
    private final List<JsonObject> referrals = new ArrayList<>();
    private final List<JsonObject> hotspots = new ArrayList<>();
    private final JsonArray hotspotFilters;
    private final List<JsonObject> userActivities = new ArrayList<>();
    private final JsonObject stateColors;
    private final JsonArray notifications = new JsonArray();
    private int nextLead = 100;
    private int nextItem = 100;
    private HttpServer server;
    private PhotoStore photoStore;

    private BackendServer(Seed seed) {
        for (User user : seed.users) {
            users.put(user.email.toLowerCase(), user);
        }
        config = seed.config;
        locationUpdateInterval = config.get("location_update_interval").getAsLong();
        leadFilters = seed.leadFilters;
        hotspotFilters = seed.hotspotFilters;
        hotspots.addAll(seed.hotspots);
        stateColors = seed.stateColors;
        long now = System.currentTimeMillis();
        for (JsonObject lead : seed.leads) {
            lead.addProperty("created", now - lead.remove("created_hours_ago").getAsLong() * HOUR);
            if (lead.has("meeting")) {
                JsonObject meeting = lead.getAsJsonObject("meeting");
                setMeeting(lead, now + meeting.get("in_hours").getAsLong() * HOUR, meeting.get("duration").getAsLong());
            }
            leads.add(lead);
        }
        for (JsonObject referral : seed.referrals) {
            referral.addProperty("added", now - referral.remove("hours_ago").getAsLong() * HOUR);
            referrals.add(referral);
        }
        for (JsonObject notification : seed.notifications) {
            // A notification's id is its time in seconds.
            notification.addProperty("id", (now - notification.remove("hours_ago").getAsLong() * HOUR) / 1000);
            notifications.add(notification);
        }
        for (JsonObject activity : seed.userActivities) {
            activity.addProperty("timestamp", now - activity.remove("hours_ago").getAsLong() * HOUR);
            userActivities.add(activity);
        }
        for (JsonObject entry : seed.activities) {
            entry.addProperty("timestamp", now - entry.remove("hours_ago").getAsLong() * HOUR);
            activities.add(entry);
        }

        route("GET", "/get-server-time", false, r -> map("timestamp", System.currentTimeMillis()));
        route("GET", "/users/valid", false, this::validUser);
        route("POST", "/users/session", false, this::login);
        route("POST", "/users/generateOTP", false, this::generateOtp);
        route("POST", "/users/resetPass", false, this::resetPassword);
        route("POST", "/change-password", true, this::changePassword);
        route("POST", "/registergcm", true, this::registerGcm);
        route("GET", "/logout", true, this::logout);
        route("GET", "/config", true, this::config);
        route("GET", "/v2/bulk/leads", true, this::leadList);
        route("GET", "/alerts", true, this::alerts);
        route("GET", "/v2/activities", true, this::activityFeed);
        route("GET", "/lead", true, this::leadDetails);
        route("POST", "/edit_location", true, this::editLocation);
        route("POST", "/leads", true, this::addLead);
        route("GET", "/leads/referrals", true, this::referralsSince);
        route("POST", "/edit_lead", true, this::editLead);
        route("POST", "/update_lead_status", true, this::updateLeadStatus);
        route("POST", "/leads/meeting", true, this::updateMeeting);
        route("GET", "/dashboard/leads", true, this::dashboard);
        route("POST", "/add_user_location", false, this::addUserLocation);
        route("POST", "/transitions", true, r -> {
            r.user.transitions.add(r.json());
            return new JsonObject();
        });
        route("GET", "/maps/api/staticmap", false, this::staticMap);
        route("GET", "/notifications", true, r -> {
            JsonObject out = new JsonObject();
            out.add("results", notifications);
            return out;
        });
        route("GET", "/track", true, r -> new JsonObject());
        route("POST", "/atc", true, this::callStatus);
        route("POST", "/mixpanel/track", false, this::analytics);
        route("POST", "/mixpanel/engage", false, this::analytics);
        route("GET", "/remind", true, r -> new JsonObject());
        route("GET", "/hotspots", true, r -> list(r, hotspots, hotspotFilters));
        route("GET", "/hotspot", true, r -> item(r, hotspots));
        route("POST", "/hotspots", true, r -> addItem(r, hotspots, "H"));
        route("GET", "/user_activities", true, r -> list(r, userActivities, new JsonArray()));
        route("GET", "/user_activity", true, r -> item(r, userActivities));
        route("POST", "/user_activities", true, r -> addItem(r, userActivities, "A"));
    }

    /** Loads the seed, binds 127.0.0.1 on a free port and starts serving. */
    public static BackendServer start() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
            BackendServer backend = new BackendServer(GSON.fromJson(text, Seed.class));
            backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            backend.server.createContext("/", backend::dispatch);
            backend.server.start();
            backend.photoStore = new PhotoStore();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend stand-in", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            photoStore.stop();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- state for tests ----

    /** The GCM registration id the user's app registered, or null. */
    public synchronized String registrationIdOf(String email) {
        User user = users.get(email.toLowerCase());
        return user == null ? null : user.gcmRegistrationId;
    }

    /** The OTP last generated for the user and not yet used, or null. */
    public synchronized String otpOf(String email) {
        User user = users.get(email.toLowerCase());
        return user == null ? null : user.otp;
    }

    /** Whether the user has a live auth token. */
    /** A lead as the server holds it, as JSON, or null. */
    public synchronized String lead(String code) {
        for (JsonObject lead : leads) {
            if (string(lead, "code").equals(code)) {
                return lead.toString();
            }
        }
        return null;
    }

    /** A hotspot or user activity as the server holds it, as JSON, or null. */
    public synchronized String item(String code) {
        JsonObject item = find(hotspots, code);
        item = item != null ? item : find(userActivities, code);
        return item != null ? item.toString() : null;
    }

    /** The analytics records received: events and people updates, as JSON. */
    public synchronized List<String> analytics() {
        List<String> out = new ArrayList<>();
        for (JsonObject record : analytics) {
            out.add(record.toString());
        }
        return out;
    }

    /** Ends the user's sessions on the server, as an expiry there would. */
    public synchronized void endSessions(String email) {
        sessions.values().removeIf(u -> u.email.equalsIgnoreCase(email));
    }

    /** The photo stored under the key with its ACL and size, as "private, 1234 bytes", or null. */
    public String photo(String key) {
        return photoStore.describe("/" + config.getAsJsonObject("s3_config").get("bucket").getAsString() + "/" + key);
    }

    /** The fixes the user's app uploaded, as JSON. */
    public synchronized List<String> locationsOf(String email) {
        List<String> out = new ArrayList<>();
        for (JsonObject location : users.get(email.toLowerCase()).locations) {
            out.add(location.toString());
        }
        return out;
    }

    /** The geofence transitions the user's app uploaded, as JSON. */
    public synchronized List<String> transitionsOf(String email) {
        List<String> out = new ArrayList<>();
        for (JsonObject transition : users.get(email.toLowerCase()).transitions) {
            out.add(transition.toString());
        }
        return out;
    }

    /** The interval the answer to an uploaded fix asks for. */
    public synchronized void setLocationUpdateInterval(long interval) {
        locationUpdateInterval = interval;
    }

    /** Changes one setting of the config (given as JSON) and makes it a new config version. */
    public synchronized void changeConfig(String key, String json) {
        config.add(key, new JsonParser().parse(json));
        config.addProperty("version", config.get("version").getAsInt() + 1);
    }

    /** Requests from app versions below this one are answered with app_upgrade_required. */
    public synchronized void requireAppVersion(int version) {
        minAppVersion = version;
    }

    /** How many requests the path has had. */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    public synchronized boolean isLoggedIn(String email) {
        return sessions.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email));
    }

    // ---- routing ----

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.put(method + " " + path, new Route(auth, handler));
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Request request = new Request(exchange, readBody(exchange.getRequestBody()),
                    cookies(exchange).get(AUTH_COOKIE));
            Route route = routes.get(request.method + " " + request.path);
            requests.merge(request.path, 1, Integer::sum);
            if (route == null) {
                status = 404;
                answer = map("error", "No such endpoint: " + request.method + " " + request.path);
            } else {
                request.user = request.token == null ? null : sessions.get(request.token);
                answer = route.auth && request.user == null
                        ? map("auth_error", AUTH_ERROR)
                        : route.handler.handle(request);
                if (request.param("v") != null && Integer.parseInt(request.param("v")) < minAppVersion) {
                    Map<String, Object> upgrade = map2("title", "Update the app", "message", "This version is no longer supported.");
                    upgrade.put("url", "https://lansavik.example/app");
                    answer = map("app_upgrade_required", upgrade);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = map("error", "Server error: " + e);
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- handlers ----

    private Object validUser(Request r) {
        String email = r.param("email");
        return user(email) != null ? map("login_url", url()) : map("error", "No account found for " + email);
    }

    private Object login(Request r) {
        JsonObject body = r.json();
        User user = user(string(body, "email"));
        String password = secret(body, "password");
        // An unused OTP logs in once, to set a new password.
        boolean otp = user != null && user.otp != null && user.otp.equals(password);
        // The body's timestamp is the device clock (encrypted too); the stand-in does not check it.
        if (user == null || !(otp || user.password.equals(password))) {
            return map("error", "Invalid email or password");
        }
        if (otp || user.passwordResetRequired) {
            return map("password_reset_required", true);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        r.responseHeader("Set-Cookie", AUTH_COOKIE + "=" + token + "; Path=/");
        return loginResponse(user);
    }

    private Object generateOtp(Request r) {
        JsonObject body = r.json();
        User user = user(secret(body, "username"));
        if (user == null || !user.phone.equals(secret(body, "phone"))) {
            return map("error", "Email and phone do not match");
        }
        user.otp = String.format("%06d", random.nextInt(1000000));
        return map("msg", "An OTP has been sent to your phone");
    }

    private Object resetPassword(Request r) {
        JsonObject body = r.json();
        User user = user(string(body, "email"));
        String current = secret(body, "password");
        if (user == null || current == null || !(current.equals(user.password) || current.equals(user.otp))) {
            return map("error", "Current password is wrong");
        }
        user.password = secret(body, "new_password");
        user.passwordResetRequired = false;
        user.otp = null;
        return map("message", "Password has been reset");
    }

    private Object changePassword(Request r) {
        JsonObject body = r.json();
        if (!r.user.password.equals(secret(body, "old_password"))) {
            return map("error", "Current password is wrong");
        }
        r.user.password = secret(body, "new_password");
        return map("message", "Password changed");
    }

    private Object registerGcm(Request r) {
        r.user.gcmRegistrationId = string(r.json(), "gcm_registration_id");
        return new JsonObject();
    }

    private Object logout(Request r) {
        sessions.remove(r.token);
        return new JsonObject();
    }

    // ---- leads, alerts, activity feed ----

    /** The leads a user sees: a manager all of them, anyone else their own. */
    private List<JsonObject> visibleLeads(User user) {
        return own(user, leads);
    }

    /** A filter param matches a field holding the value, or a {code, name} whose code is the value. */
    private static boolean matchesFilters(Request r, JsonObject item, JsonArray filters) {
        for (JsonElement filter : filters) {
            String param = filter.getAsJsonObject().get("param").getAsString();
            String value = r.param(param);
            if (value != null && !value.isEmpty() && !value.equals(code(item.get(param)))) {
                return false;
            }
        }
        return true;
    }

    private static String code(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        return value.isJsonObject() ? string(value.getAsJsonObject(), "code") : value.getAsString();
    }

    private String stateName(String state) {
        for (JsonElement s : config.getAsJsonArray("states")) {
            if (s.getAsJsonObject().get("code").getAsString().equals(state)) {
                return s.getAsJsonObject().get("name").getAsString();
            }
        }
        return state;
    }

    /** The user's leads added in the asked start state, narrowed by the filters. */
    private Object leadList(Request r) {
        String startState = r.param("start_state");
        JsonArray results = new JsonArray();
        for (JsonObject lead : visibleLeads(r.user)) {
            if ((startState == null || startState.equals(string(lead, "start_state"))) && matchesFilters(r, lead, leadFilters)) {
                results.add(lead);
            }
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.add("filter_list", leadFilters);
        return out;
    }

    /** The meetings of the user's leads, earliest first. */
    private Object alerts(Request r) {
        List<JsonObject> meetings = new ArrayList<>();
        for (JsonObject lead : visibleLeads(r.user)) {
            if (lead.has("meeting")) {
                JsonObject meeting = lead.getAsJsonObject("meeting");
                JsonObject alert = new JsonObject();
                alert.addProperty("code", string(lead, "code"));
                alert.addProperty("name", string(lead, "name"));
                alert.addProperty("status", stateName(string(lead, "last_update_type")));
                alert.addProperty("description", string(meeting, "date_string") + " (" + string(meeting, "duration_string") + ")");
                alert.addProperty("scheduled_time", meeting.get("time").getAsLong());
                alert.add("region", lead.get("region"));
                meetings.add(alert);
            }
        }
        meetings.sort((a, b) -> Long.compare(a.get("scheduled_time").getAsLong(), b.get("scheduled_time").getAsLong()));
        JsonObject out = new JsonObject();
        out.add("results", GSON.toJsonTree(meetings));
        return out;
    }

    /** Entries of the user (a manager: everyone), newest first, narrowed by region. */
    private Object activityFeed(Request r) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject entry : activities) {
            if ((r.user.manager || r.user.code.equals(code(entry.get("user")))) && matchesFilters(r, entry, leadFilters)) {
                entries.add(entry);
            }
        }
        entries.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        JsonObject out = new JsonObject();
        out.add("entries", GSON.toJsonTree(entries));
        out.add("filter_list", leadFilters);
        return out;
    }

    private JsonObject visibleLead(User user, String code) {
        return find(visibleLeads(user), code);
    }

    /** One lead of the user, with its inputs, updates and meeting. */
    private Object leadDetails(Request r) {
        JsonObject lead = visibleLead(r.user, r.param("code"));
        return lead != null ? lead : map("error_message", "No such lead: " + r.param("code"));
    }

    /** Stores the location of the user's lead or hotspot with that code. */
    private Object editLocation(Request r) {
        JsonObject body = r.json();
        JsonObject item = visibleLead(r.user, string(body, "code"));
        if (item == null) {
            item = find(own(r.user, hotspots), string(body, "code"));
        }
        if (item == null) {
            return map("error", "No such item: " + string(body, "code"));
        }
        item.add("location", body.get("location"));
        return new JsonObject();
    }

    /** The value of the input with that code, or null. */
    private static String input(JsonArray inputs, String code) {
        for (JsonElement input : inputs) {
            if (code.equals(string(input.getAsJsonObject(), "code"))) {
                return string(input.getAsJsonObject(), "value");
            }
        }
        return null;
    }

    /**
     * A new lead of the user from name, inputs and start_state; a meeting input schedules its
     * meeting. A lead with no name, or with the phone of an existing lead, is refused.
     */
    private Object addLead(Request r) {
        JsonObject body = r.json();
        String name = string(body, "name");
        JsonArray inputs = body.has("inputs") ? body.getAsJsonArray("inputs") : new JsonArray();
        String phone = input(inputs, "phone");
        if (name == null || name.trim().isEmpty()) {
            return refusal("A lead needs a name");
        }
        for (JsonObject lead : leads) {
            if (phone != null && phone.equals(input(lead.getAsJsonArray("inputs"), "phone"))) {
                return refusal("A lead with phone " + phone + " exists: " + string(lead, "name"));
            }
        }
        String startState = body.has("start_state") ? string(body, "start_state") : "new";
        JsonObject lead = new JsonObject();
        lead.addProperty("code", "L" + nextLead++);
        lead.addProperty("name", name);
        lead.addProperty("start_state", startState);
        lead.addProperty("last_update_type", startState);
        lead.add("user", GSON.toJsonTree(map2("code", r.user.code, "name", r.user.name)));
        lead.add("region", GSON.toJsonTree(map2("code", r.user.region.toLowerCase(Locale.US), "name", r.user.region)));
        JsonArray kept = new JsonArray();
        for (JsonElement input : inputs) {
            if (!"meeting".equals(string(input.getAsJsonObject(), "type"))) {
                kept.add(input);
            }
        }
        meetingFrom(lead, inputs);
        lead.add("inputs", kept);
        lead.add("additional_inputs", new JsonArray());
        JsonArray updates = new JsonArray();
        updates.add(update(stateName(startState), startState, new JsonArray()));
        lead.add("updates", updates);
        lead.addProperty("can_update", true);
        lead.addProperty("created", System.currentTimeMillis());
        if (body.has("user_location")) {
            lead.add("location", body.get("user_location"));
        }
        leads.add(lead);
        recordActivity(r.user, lead, "Lead added");
        return lead;
    }

    /** The lead a form posted, by the body's code. */
    private JsonObject postedLead(Request r, JsonObject body) {
        return visibleLead(r.user, string(body, "code"));
    }

    /** Puts each posted input's value in place of the lead's input (or additional input) with its code. */
    private Object editLead(Request r) {
        JsonObject body = r.json();
        JsonObject lead = postedLead(r, body);
        if (lead == null) {
            return refusal("No such lead: " + string(body, "code"));
        }
        for (JsonElement posted : body.getAsJsonArray("inputs")) {
            String code = string(posted.getAsJsonObject(), "code");
            for (String list : new String[]{"inputs", "additional_inputs"}) {
                for (JsonElement input : lead.getAsJsonArray(list)) {
                    if (code.equals(string(input.getAsJsonObject(), "code"))) {
                        input.getAsJsonObject().add("value", posted.getAsJsonObject().get("value"));
                    }
                }
            }
        }
        recordActivity(r.user, lead, "Lead edited");
        return lead;
    }

    /** Sets the lead's meeting from a posted meeting input ({"date": millis, "duration": code}). */
    private static void meetingFrom(JsonObject lead, JsonArray inputs) {
        for (JsonElement input : inputs) {
            if ("meeting".equals(string(input.getAsJsonObject(), "type"))) {
                JsonObject meeting = new JsonParser().parse(string(input.getAsJsonObject(), "value")).getAsJsonObject();
                setMeeting(lead, meeting.get("date").getAsLong(), Long.parseLong(string(meeting, "duration")));
            }
        }
    }

    /** Moves the lead to the posted state, with an update holding the posted inputs. */
    private Object updateLeadStatus(Request r) {
        JsonObject body = r.json();
        JsonObject lead = postedLead(r, body);
        String state = string(body, "type");
        if (lead == null || state == null) {
            return refusal("No such lead or state");
        }
        JsonArray inputs = body.has("inputs") ? body.getAsJsonArray("inputs") : new JsonArray();
        lead.addProperty("last_update_type", state);
        // The newest update comes first.
        JsonArray updates = new JsonArray();
        updates.add(update(stateName(state), state, inputs));
        updates.addAll(lead.getAsJsonArray("updates"));
        lead.add("updates", updates);
        meetingFrom(lead, inputs);
        recordActivity(r.user, lead, "Moved to " + stateName(state));
        return lead;
    }

    private Object updateMeeting(Request r) {
        JsonObject body = r.json();
        JsonObject lead = postedLead(r, body);
        if (lead == null) {
            return refusal("No such lead: " + string(body, "code"));
        }
        meetingFrom(lead, body.getAsJsonArray("inputs"));
        return lead;
    }

    private static JsonObject update(String name, String type, JsonArray inputs) {
        JsonObject update = new JsonObject();
        update.addProperty("date", new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date()));
        update.addProperty("name", name);
        update.addProperty("type", type);
        update.add("inputs", inputs);
        return update;
    }

    /** An activity-feed entry for a change of the lead. */
    private void recordActivity(User user, JsonObject lead, String description) {
        JsonObject entry = new JsonObject();
        entry.addProperty("timestamp", System.currentTimeMillis());
        entry.addProperty("status", stateName(string(lead, "last_update_type")));
        entry.addProperty("type", "lead_status");
        entry.addProperty("name", string(lead, "name"));
        entry.addProperty("description", description);
        entry.add("user", lead.get("user"));
        entry.add("region", lead.get("region"));
        entry.addProperty("details", GSON.toJson(map2("code", string(lead, "code"), "name", string(lead, "name"))));
        activities.add(entry);
    }

    /** The referrals added after the asked timestamp, and the time they were read. */
    private Object referralsSince(Request r) {
        long since = Long.parseLong(r.param("timestamp"));
        JsonArray results = new JsonArray();
        for (JsonObject referral : referrals) {
            if (referral.get("added").getAsLong() > since) {
                results.add(GSON.toJsonTree(map2("code", string(referral, "code"), "name", string(referral, "name"))));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("last_updated", System.currentTimeMillis());
        out.add("results", results);
        return out;
    }

    // ---- locations ----

    /** Keeps a fix of the logged-in user and answers the update interval; an ended session is an error. */
    private Object addUserLocation(Request r) {
        if (r.user == null) {
            return map("error", "Session ended");
        }
        r.user.locations.add(r.json());
        return map("location_update_interval", locationUpdateInterval);
    }

    /** A plain map image of the asked size ("size=WxH"): a solid tile, enough to show. */
    private Object staticMap(Request r) throws IOException {
        // Ignores center, zoom and markers and fills one flat color at any size, unlike the Google
        // Static Maps API, which draws map imagery.
        String[] size = r.param("size").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x8D, 0xB6, 0x84));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- call tracking, analytics ----

    /** A call to a lead's number: an update on the lead and an activity-feed entry. */
    private Object callStatus(Request r) {
        JsonObject call = r.json();
        JsonObject lead = visibleLead(r.user, string(call, "code"));
        if (lead == null) {
            return map("error", "No such lead: " + string(call, "code"));
        }
        long seconds = (call.get("call_end").getAsLong() - call.get("call_start").getAsLong()) / 1000;
        JsonArray inputs = new JsonArray();
        inputs.add(GSON.toJsonTree(map2("code", "number", "value", string(call, "dialed_number"))));
        inputs.add(GSON.toJsonTree(map2("code", "duration", "value", seconds + " s")));
        JsonArray updates = new JsonArray();
        updates.add(update("Call", "call", inputs));
        updates.addAll(lead.getAsJsonArray("updates"));
        lead.add("updates", updates);
        recordActivity(r.user, lead, "Called " + string(call, "dialed_number"));
        return new JsonObject();
    }

    /** Events and people updates of the analytics service: form field data, Base64 JSON. */
    private Object analytics(Request r) {
        String data = parseQuery(r.body).get("data");
        for (JsonElement record : new JsonParser().parse(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonArray()) {
            analytics.add(record.getAsJsonObject());
        }
        return 1;
    }

    // ---- dashboard ----

    /**
     * Counts of the user's leads per state among those created from start to end (yyyy-MM-dd,
     * both days included): overall and one row per region, which drills down to one row per user
     * of that region (drilldown_param "region").
     */
    private Object dashboard(Request r) {
        String start = r.param("start");
        String end = r.param("end");
        String region = r.param("region");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, List<JsonObject>> rows = new LinkedHashMap<>();
        Map<String, String> rowNames = new HashMap<>();
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject lead : visibleLeads(r.user)) {
            String created = day.format(new Date(lead.get("created").getAsLong()));
            if (created.compareTo(start) < 0 || created.compareTo(end) > 0
                    || (region != null && !region.equals(code(lead.get("region"))))) {
                continue;
            }
            JsonObject row = lead.getAsJsonObject(region == null ? "region" : "user");
            rows.computeIfAbsent(string(row, "code"), k -> new ArrayList<>()).add(lead);
            rowNames.put(string(row, "code"), string(row, "name"));
            all.add(lead);
        }
        JsonArray legend = new JsonArray();
        for (Map.Entry<String, JsonElement> color : stateColors.entrySet()) {
            legend.add(GSON.toJsonTree(map2("color", color.getValue().getAsString(), "text", stateName(color.getKey()))));
        }
        JsonArray results = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> row : rows.entrySet()) {
            results.add(dashboardItem(row.getKey(), rowNames.get(row.getKey()), row.getValue(), region == null));
        }
        JsonObject out = new JsonObject();
        out.add("legend", legend);
        out.add("overall", dashboardItem("overall", region == null ? "All regions" : region, all, false));
        out.add("results", results);
        out.addProperty("drilldown_param", "region");
        return out;
    }

    /** One row: a single bar with a segment per state, as long as its count. */
    private JsonObject dashboardItem(String code, String name, List<JsonObject> leads, boolean drilldown) {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, JsonElement> color : stateColors.entrySet()) {
            int count = 0;
            for (JsonObject lead : leads) {
                count += color.getKey().equals(string(lead, "last_update_type")) ? 1 : 0;
            }
            JsonObject item = new JsonObject();
            item.addProperty("value", count);
            item.addProperty("color", color.getValue().getAsString());
            item.addProperty("text", count > 0 ? Integer.toString(count) : "");
            items.add(item);
        }
        JsonObject bar = new JsonObject();
        bar.add("bar_items", items);
        JsonArray bars = new JsonArray();
        bars.add(bar);
        JsonObject row = new JsonObject();
        row.addProperty("code", code);
        row.addProperty("name", name);
        row.add("bars", bars);
        row.addProperty("drilldown", drilldown);
        return row;
    }

    // ---- hotspots and user activities ----

    /** The items of the user (a manager: everyone's). */
    private static List<JsonObject> own(User user, List<JsonObject> items) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject item : items) {
            if (user.manager || user.code.equals(code(item.get("user")))) {
                own.add(item);
            }
        }
        return own;
    }

    private static JsonObject find(List<JsonObject> items, String code) {
        for (JsonObject item : items) {
            if (string(item, "code").equals(code)) {
                return item;
            }
        }
        return null;
    }

    /** The user's items, newest first, narrowed by the filters (a filter on "type" matches the type's name). */
    private Object list(Request r, List<JsonObject> items, JsonArray filters) {
        JsonArray results = new JsonArray();
        List<JsonObject> own = own(r.user, items);
        for (int i = own.size() - 1; i >= 0; i--) {
            JsonObject item = own.get(i);
            String type = r.param("type");
            if (type == null || type.isEmpty() || type.equalsIgnoreCase(string(item, "type"))) {
                results.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.add("filter_list", filters);
        return out;
    }

    private Object item(Request r, List<JsonObject> items) {
        JsonObject item = find(own(r.user, items), r.param("code"));
        return item != null ? item : map("error_message", "No such item: " + r.param("code"));
    }

    /**
     * A new item of the user from the posted inputs: name, type, description and location come
     * from theirs.
     */
    private Object addItem(Request r, List<JsonObject> items, String prefix) {
        JsonObject body = r.json();
        JsonArray inputs = body.getAsJsonArray("inputs");
        if (input(inputs, "name") == null) {
            return refusal("A name is needed");
        }
        JsonObject item = new JsonObject();
        item.addProperty("code", prefix + nextItem++);
        item.addProperty("name", input(inputs, "name"));
        item.addProperty("type", input(inputs, "type"));
        item.addProperty("description", input(inputs, "description"));
        item.addProperty("timestamp", System.currentTimeMillis());
        item.add("user", GSON.toJsonTree(map2("code", r.user.code, "name", r.user.name)));
        item.add("inputs", inputs);
        String location = input(inputs, "location");
        if (location != null) {
            item.add("location", new JsonParser().parse(location));
        }
        items.add(item);
        return item;
    }

    /** Sets a lead's meeting at the given time (millis) and duration (minutes). */
    private static void setMeeting(JsonObject lead, long time, long duration) {
        JsonObject meeting = new JsonObject();
        meeting.addProperty("time", time);
        meeting.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }}.format(new Date(time)));
        meeting.addProperty("duration", duration);
        meeting.addProperty("duration_string", duration + " minutes");
        meeting.addProperty("date_string", new SimpleDateFormat("EEE, dd MMM yyyy, hh:mm a", Locale.US).format(new Date(time)));
        lead.add("meeting", meeting);
    }

    /** The user's config, or only its version when the app has that version already. */
    private Object config(Request r) {
        int version = config.get("version").getAsInt();
        return Integer.toString(version).equals(r.param("version")) ? map("version", version) : loginResponse(r.user);
    }

    /** The user's identity fields merged with the client config, whose photo store is this server. */
    private JsonObject loginResponse(User user) {
        config.getAsJsonObject("s3_config").addProperty("endpoint", photoStore.url());
        JsonObject tree = GSON.toJsonTree(user).getAsJsonObject();
        JsonObject out = new JsonObject();
        for (String field : IDENTITY_FIELDS) {
            if (tree.has(field)) out.add(field, tree.get(field));
        }
        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
            out.add(entry.getKey(), entry.getValue());
        }
        return out;
    }

    // ---- helpers ----

    private User user(String email) {
        return email == null ? null : users.get(email.toLowerCase());
    }

    static Map<String, Object> map(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    static Map<String, Object> map2(String key1, Object value1, String key2, Object value2) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    /** A form's refusal: the add form reads it as "message", the pending screen's retry as "error". */
    static Map<String, Object> refusal(String reason) {
        return map2("message", reason, "error", reason);
    }

    static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A value the app may send encrypted (when the body's "encrypted" is true); null if it can't be read. */
    static String secret(JsonObject body, String key) {
        String value = string(body, key);
        JsonElement encrypted = body.get("encrypted");
        if (value == null || encrypted == null || encrypted.isJsonNull() || !encrypted.getAsBoolean()) {
            return value;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LOGIN_KEY, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Tolerates a leading "&" ("?&v=1&code=42") and empty parts. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            params.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return params;
    }

    /** Cookies from all Cookie headers ("a=1; b=\"2\""), surrounding quotes stripped. */
    static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return cookies;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                cookies.put(part.substring(0, eq).trim(), value);
            }
        }
        return cookies;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
