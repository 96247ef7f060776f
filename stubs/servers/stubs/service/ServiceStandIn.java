/*
 * Answers the app's monitoring-service calls on loopback from in-memory token maps and a JSON data
 * file, with figures derived from the clock and the system's time zone rather than measured, so
 * the same request gives different numbers as the day goes on. The public control methods let a
 * test reset state, expire tokens, fake an outage and count hits, which the real service offers no
 * way to do.
 */
package stubs.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the monitoring web service (tests only; the real service can't be had here).
 * One HTTP server on 127.0.0.1:{@link #PORT} (JDK com.sun.net.httpserver) that computes every
 * answer from stubs/service-data.json and the request: accounts, access and refresh tokens that
 * expire, renewal, PV systems, daily energy, live values from peak power and the system's local
 * time of day, service messages, and a web sign-in address that it serves itself (/portal).
 * Replies are HTTP 200 with {"Success":..,"Error":{"Code":..},"Data":{..}}; 503 while unavailable.
 * Paths: auth/signin (user and password in a POST form body), auth/renew, pvsystems, live, days,
 * messages, weblogin, portal.
 */
public class ServiceStandIn {

    public static final int PORT = 8089;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final List<String> SIGNED = Arrays.asList("pvsystems", "live", "days", "messages", "weblogin");

    private final JsonObject data;
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> systemsOf = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile long accessSeconds;
    private volatile long refreshSeconds;
    private volatile boolean unavailable;
    private HttpServer server;

    private static final class Token {
        final String user;
        final String deviceId;
        volatile Instant expires;

        Token(String user, String deviceId, Instant expires) {
            this.user = user;
            this.deviceId = deviceId;
            this.expires = expires;
        }
    }

    public ServiceStandIn() {
        this(new File("stubs/service-data.json"));
    }

    public ServiceStandIn(File dataFile) {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dataFile.getAbsolutePath(), e);
        }
        reset();
    }

    // ---- control (for tests) ----

    /** Binds the fixed port; while another test run on this machine holds it, waits (up to 5 min). */
    public synchronized void start() throws IOException {
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException busy) {
                if (tries >= 1500) {
                    throw busy;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets tokens, tickets and counts; data, lifetimes and account systems as in the file. */
    public void reset() {
        accessTokens.clear();
        refreshTokens.clear();
        tickets.clear();
        hits.clear();
        systemsOf.clear();
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            List<String> ids = new ArrayList<>();
            for (JsonElement id : a.getAsJsonObject().getAsJsonArray("systems")) {
                ids.add(id.getAsString());
            }
            systemsOf.put(str(a.getAsJsonObject(), "user"), ids);
        }
        accessSeconds = data.get("accessTokenSeconds").getAsLong();
        refreshSeconds = data.get("refreshTokenSeconds").getAsLong();
        unavailable = false;
    }

    /** Every access token issued so far expires now (refresh tokens stay valid). */
    public void expireAccessTokens() {
        accessTokens.values().forEach(t -> t.expires = Instant.now().minusSeconds(1));
    }

    /** Every refresh token issued so far expires now: renewal then answers AppNotRegistered. */
    public void expireRefreshTokens() {
        refreshTokens.values().forEach(t -> t.expires = Instant.now().minusSeconds(1));
    }

    /** Lifetime of access tokens issued from now on. */
    public void setAccessTokenSeconds(long seconds) {
        accessSeconds = seconds;
    }

    /** Changes which systems an account sees (e.g. to make live values name an unknown system). */
    public void setSystems(String user, String... systemIds) {
        systemsOf.put(user, new ArrayList<>(Arrays.asList(systemIds)));
    }

    /** While true, every request gets HTTP 503. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** How many requests reached a path such as "live" or "auth/signin". */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // user and password are taken from a POST form body only, never from the URL
        q.remove("user");
        q.remove("password");
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        if (unavailable) {
            send(ex, 503, "text/plain", "Service unavailable");
            return;
        }
        JsonObject reply;
        try {
            if (path.equals("auth/signin")) {
                reply = signIn(q);
            } else if (path.equals("auth/renew")) {
                reply = renew(q);
            } else if (path.equals("portal")) {
                String user = q.get("ticket") == null ? null : tickets.remove(q.get("ticket"));
                send(ex, user == null ? 403 : 200, "text/html; charset=utf-8", user == null
                        ? "<html><body>This sign-in link is not valid (any more).</body></html>"
                        : "<html><body><h1>Portal</h1><p>Signed in as " + user + "</p></body></html>");
                return;
            } else if (SIGNED.contains(path)) {
                Token t = accessTokens.get(q.getOrDefault("accessToken", ""));
                if (t == null) {
                    reply = error("AccessTokenInvalid");
                } else if (t.expires.isBefore(Instant.now())) {
                    reply = error("AccessTokenExpired");
                } else {
                    reply = success(signed(path, t.user, q));
                }
            } else {
                send(ex, 404, "text/plain", "No such resource: " + path);
                return;
            }
        } catch (RuntimeException e) {
            reply = error("InvalidParameter");
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString());
    }

    private JsonObject signed(String path, String user, Map<String, String> q) {
        switch (path) {
            case "pvsystems":
                return pvSystems(user);
            case "live":
                return live(user);
            case "days":
                return days(user, q);
            case "messages":
                return messages(user);
            default:
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, user);
                JsonObject d = new JsonObject();
                d.addProperty("Url", BASE + "portal?ticket=" + ticket);
                return d;
        }
    }

    // ---- tokens ----

    private JsonObject signIn(Map<String, String> q) {
        JsonObject account = find("accounts", "user", q.get("user"));
        if (account == null || !str(account, "password").equals(q.get("password"))) {
            return error("InvalidCredentials");
        }
        if (q.getOrDefault("deviceId", "").isEmpty()) {
            return error("AppNotRegistered");
        }
        return issue(str(account, "user"), q.get("deviceId"));
    }

    private JsonObject renew(Map<String, String> q) {
        Token r = refreshTokens.get(q.getOrDefault("refreshToken", ""));
        if (r == null || r.expires.isBefore(Instant.now()) || !r.deviceId.equals(q.get("deviceId"))) {
            return error("AppNotRegistered");
        }
        refreshTokens.values().remove(r);
        return issue(r.user, r.deviceId);
    }

    private JsonObject issue(String user, String deviceId) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        Instant expires = Instant.now().plusSeconds(accessSeconds);
        accessTokens.put(access, new Token(user, deviceId, expires));
        refreshTokens.put(refresh, new Token(user, deviceId, Instant.now().plusSeconds(refreshSeconds)));
        JsonObject d = new JsonObject();
        d.addProperty("AccessToken", access);
        d.addProperty("RefreshToken", refresh);
        d.addProperty("ExpiryDate", TEXT.format(expires.atZone(ZoneOffset.UTC)));
        return success(d);
    }

    // ---- systems and energy ----

    private JsonObject pvSystems(String user) {
        JsonArray list = new JsonArray();
        for (String id : systemsOf.getOrDefault(user, new ArrayList<>())) {
            JsonObject s = find("systems", "id", id);
            ZoneId zone = ZoneId.of(str(s, "timeZone"));
            ZonedDateTime now = ZonedDateTime.now(zone);
            LocalDate first = LocalDate.parse(str(s, "firstDay"));
            double total = 0;
            for (LocalDate d = first; d.isBefore(now.toLocalDate()); d = d.plusDays(1)) {
                total += dayEnergy(s, d);
            }
            total += dayEnergy(s, now.toLocalDate()) * progress(s, now, false);
            JsonObject p = new JsonObject();
            p.addProperty("Street", str(s, "street"));
            p.addProperty("Country", str(s, "country"));
            p.addProperty("ZipCode", str(s, "zip"));
            p.addProperty("City", str(s, "city"));
            p.addProperty("MinDataDate", TEXT.format(first.atStartOfDay(zone)));
            p.addProperty("MaxDataDate", TEXT.format(now.toLocalDate().atStartOfDay(zone)));
            p.addProperty("PeakPower", s.get("peakPower").getAsInt());
            p.addProperty("Co2Factor", s.get("co2Factor").getAsDouble());
            p.addProperty("Currency", str(s, "currency"));
            p.addProperty("IncomeTotal", Math.round(total / 1000 * s.get("tariff").getAsDouble() * 100) / 100.0);
            p.addProperty("EnergyTotal", Math.round(total));
            p.addProperty("Role", str(find("accounts", "user", user), "role"));
            p.addProperty("Latitude", s.get("latitude").getAsDouble());
            p.addProperty("Longitude", s.get("longitude").getAsDouble());
            p.add("Inverters", s.get("inverters"));
            p.addProperty("TimeZone", str(s, "timeZone"));
            ZonedDateTime imported = now.minusMinutes(s.get("importDelayMinutes").getAsLong())
                    .truncatedTo(ChronoUnit.MINUTES);
            p.addProperty("LastImport", TEXT.format(imported.minusMinutes(imported.getMinute() % 5)));
            p.addProperty("HasMeterChannels", s.get("meter").getAsBoolean());
            JsonObject system = new JsonObject();
            system.addProperty("PVSystemSID", id);
            system.addProperty("Name", str(s, "name"));
            system.add("Properties", p);
            list.add(system);
        }
        JsonObject d = new JsonObject();
        d.add("PVSystems", list);
        return d;
    }

    private JsonObject live(String user) {
        JsonArray list = new JsonArray();
        for (String id : systemsOf.getOrDefault(user, new ArrayList<>())) {
            JsonObject s = find("systems", "id", id);
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of(str(s, "timeZone")));
            double x = progress(s, now, true);
            double power = x <= 0 || x >= 1 ? 0
                    : s.get("peakPower").getAsInt() * 0.8 * weather(s, now.toLocalDate()) * Math.sin(Math.PI * x);
            double load = s.get("houseLoad").getAsDouble();
            double toBatt = 0;
            double fromBatt = 0;
            JsonObject v = new JsonObject();
            v.addProperty("PVSystemSID", id);
            v.addProperty("IsOnline", true);
            v.addProperty("FromGenerator", Math.round(power));
            v.addProperty("DayEnergy", Math.round(dayEnergy(s, now.toLocalDate()) * progress(s, now, false)));
            if (s.get("battery").getAsBoolean()) {
                double soc = 20 + 75 * (1 - Math.cos(Math.PI * Math.max(0, Math.min(1, x)))) / 2;
                toBatt = power > load ? (power - load) / 2 : 0;
                fromBatt = power < load && soc > 20 ? load - power : 0;
                v.addProperty("SoC", Math.round(soc));
                v.addProperty("ToBatt", Math.round(toBatt));
                v.addProperty("FromBatt", Math.round(fromBatt));
            }
            if (s.get("meter").getAsBoolean()) {
                v.addProperty("ToConsumer", Math.round(load));
                v.addProperty("ToGrid", Math.round(Math.max(0, power - load - toBatt)));
                v.addProperty("FromGrid", Math.round(Math.max(0, load - power - fromBatt)));
            }
            list.add(v);
        }
        JsonObject d = new JsonObject();
        d.add("RealtimeValues", list);
        return d;
    }

    /** DaysBefore days ending with Year-Month-Day (the system's local dates), oldest first. */
    private JsonObject days(String user, Map<String, String> q) {
        String id = q.get("system");
        if (!systemsOf.getOrDefault(user, new ArrayList<>()).contains(id)) {
            return null;
        }
        JsonObject s = find("systems", "id", id);
        ZoneId zone = ZoneId.of(str(s, "timeZone"));
        ZonedDateTime now = ZonedDateTime.now(zone);
        int year = Integer.parseInt(q.get("year"));
        int month = Integer.parseInt(q.get("month"));
        int day = Integer.parseInt(q.get("day"));
        int before = Integer.parseInt(q.get("daysBefore"));
        LocalDate last = LocalDate.of(year, month, day);
        LocalDate first = LocalDate.parse(str(s, "firstDay"));
        boolean battery = s.get("battery").getAsBoolean();
        JsonObject fromInverter = new JsonObject();
        JsonObject toBatt = new JsonObject();
        JsonObject fromBatt = new JsonObject();
        for (LocalDate d = last.minusDays(before - 1); !d.isAfter(last); d = d.plusDays(1)) {
            if (d.isBefore(first) || d.isAfter(now.toLocalDate())) {
                continue;
            }
            double pv = dayEnergy(s, d) * (d.equals(now.toLocalDate()) ? progress(s, now, false) : 1);
            String key = TEXT.format(d.atStartOfDay(zone));
            double in = battery ? Math.round(pv * 0.25) : 0;
            double out = battery ? Math.round(pv * 0.2) : 0;
            fromInverter.addProperty(key, Math.round(pv) - in + out);
            if (battery) {
                toBatt.addProperty(key, in);
                fromBatt.addProperty(key, out);
            }
        }
        JsonObject aggs = new JsonObject();
        aggs.add("FromInverter", fromInverter);
        if (battery) {
            aggs.add("ToBatt", toBatt);
            aggs.add("FromBatt", fromBatt);
        }
        JsonObject parameter = new JsonObject();
        parameter.addProperty("PVSystemSID", id);
        parameter.addProperty("Channel", q.get("channel"));
        parameter.addProperty("Year", year);
        parameter.addProperty("Month", month);
        parameter.addProperty("Day", day);
        parameter.addProperty("DaysBefore", before);
        JsonObject d = new JsonObject();
        d.add("DayAggs", aggs);
        d.add("Parameter", parameter);
        return d;
    }

    private JsonObject messages(String user) {
        List<String> mine = systemsOf.getOrDefault(user, new ArrayList<>());
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        JsonArray list = new JsonArray();
        JsonArray all = data.getAsJsonArray("messages");
        for (int i = 0; i < all.size(); i++) {
            JsonObject m = all.get(i).getAsJsonObject();
            String id = str(m, "system");
            if (!mine.contains(id)) {
                continue;
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("MsgId", id + "-" + i);
            msg.addProperty("DaloId", str(find("systems", "id", id), "loggerId"));
            msg.addProperty("PVSystemSID", id);
            msg.addProperty("LogTimestamp", TEXT.format(now.minusHours(m.get("hoursAgo").getAsLong())));
            msg.addProperty("Type", str(m, "type"));
            msg.addProperty("Read", m.get("read").getAsBoolean());
            msg.addProperty("DeviceType", str(m, "deviceType"));
            msg.addProperty("DeviceNumber", m.get("deviceNumber").getAsInt());
            msg.addProperty("DeviceName", str(m, "deviceType") + " " + m.get("deviceNumber").getAsInt());
            msg.addProperty("Code", m.get("code").getAsInt());
            msg.addProperty("Text", str(m, "text"));
            list.add(msg);
        }
        JsonArray maintenance = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("maintenance")) {
            ZonedDateTime begin = now.truncatedTo(ChronoUnit.HOURS)
                    .plusHours(e.getAsJsonObject().get("startsInHours").getAsLong());
            JsonObject w = new JsonObject();
            w.addProperty("Begin", TEXT.format(begin));
            w.addProperty("End", TEXT.format(begin.plusHours(e.getAsJsonObject().get("hours").getAsLong())));
            maintenance.add(w);
        }
        JsonObject d = new JsonObject();
        d.add("Maintenance", maintenance);
        d.add("Messages", list);
        return d;
    }

    /** A full day's PV energy in Wh: peak power x the month's yield per kWp x that day's weather. */
    private double dayEnergy(JsonObject s, LocalDate d) {
        double yield = s.getAsJsonArray("monthlyYield").get(d.getMonthValue() - 1).getAsDouble();
        return s.get("peakPower").getAsInt() * yield * weather(s, d);
    }

    private double weather(JsonObject s, LocalDate d) {
        JsonArray w = data.getAsJsonArray("weather");
        int index = data.getAsJsonArray("systems").asList().indexOf(s);
        return w.get((int) ((d.toEpochDay() + 3L * index) % w.size())).getAsDouble();
    }

    /**
     * Share of the day's daylight passed at local time t (sunrise/sunset from latitude, date and
     * longitude vs. the zone's offset); raw = the linear share (may lie outside 0..1), else the
     * share of the day's energy (a half-cosine curve, 0..1).
     */
    private double progress(JsonObject s, ZonedDateTime t, boolean raw) {
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + t.getDayOfYear()) / 365.0);
        double cosH = -Math.tan(Math.toRadians(s.get("latitude").getAsDouble())) * Math.tan(decl);
        double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
        double noon = 12 + (t.getOffset().getTotalSeconds() / 3600.0 * 15 - s.get("longitude").getAsDouble()) / 15;
        double hour = t.getHour() + t.getMinute() / 60.0 + t.getSecond() / 3600.0;
        double x = half == 0 ? 0 : (hour - (noon - half)) / (2 * half);
        if (raw) {
            return x;
        }
        x = Math.max(0, Math.min(1, x));
        return (1 - Math.cos(Math.PI * x)) / 2;
    }

    // ---- helpers ----

    private JsonObject find(String array, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static JsonObject success(JsonObject payload) {
        if (payload == null) {
            return error("PVSystemNotFound");
        }
        JsonObject r = new JsonObject();
        r.addProperty("Success", true);
        r.add("Data", payload);
        return r;
    }

    private static JsonObject error(String code) {
        JsonObject r = new JsonObject();
        JsonObject e = new JsonObject();
        e.addProperty("Code", code);
        r.addProperty("Success", false);
        r.add("Error", e);
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
