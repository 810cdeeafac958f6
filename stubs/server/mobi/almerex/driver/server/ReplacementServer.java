/*
 * Stand-in for the app's REST server (the backend behind the Retrofit services in
 * mobi.almerex.driver.api), which can't be had here. It is a small working replacement, not a
 * copy: plain Java on the JDK's com.sun.net.httpserver.HttpServer with Gson, bound to 127.0.0.1
 * on an ephemeral port, its state in memory, seeded from seed.json beside this file, and every
 * call the app makes has its real effect on that state.
 *
 * The app reaches it through the JVM's HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=port()), so requests arrive as http://host/expedition/... or /expedition/...;
 * only the URI's path is used.
 *
 * JSON is written the way the app's Gson (Utils.gson) reads it: Calendar fields as
 * "yyyy-MM-dd HH:mm" (local time), LocalDateTime fields as "yyyy-MM-dd'T'HH:mm:ss", enums by
 * name, route segments as GeoJSON Features with a LineString geometry ([longitude, latitude]).
 */
package mobi.almerex.driver.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Usage: {@code s = new ReplacementServer(ReplacementServer.defaultSeed()); s.start();} then point
 * the app at it with http.proxyHost=127.0.0.1 and http.proxyPort={@code s.port()};
 * {@code s.stop()} at the end. The accessors below read and steer the state a test needs.
 */
public final class ReplacementServer {

    static final DateTimeFormatter CALENDAR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Set<String> PAYMENT_METHODS = Set.of("ONLINE", "CASH", "INTEGRATED");
    static final Set<String> STORED_STATUSES = Set.of("Open", "Ongoing", "Closed", "Deleted");

    record User(long id, String fullName, String phone) {}

    record Seat(Stop to, boolean prm) {}

    static final class Stop {
        long id;
        String name;
        String code;
        double latitude;
        double longitude;
        Integer radius;
        long minutes;                 // after the expedition's departure
        List<double[]> via = new ArrayList<>();  // [longitude, latitude] from the previous stop
        boolean current;
        int additionalPassengersIn;
        int missedPassengers;
        LocalDateTime realDateTime;
    }

    static final class Expedition {
        long id;
        String vehicle;
        String status;                // stored: Open, Ongoing, Closed, Deleted (Ready is computed)
        String name;
        String fullName;
        String color;
        String availabilitySetupName;
        LocalDateTime departure;
        Integer delay;
        Long driverId;
        List<Stop> stops = new ArrayList<>();
        List<Reservation> reservations = new ArrayList<>();
        List<double[]> positions = new ArrayList<>();  // [latitude, longitude]

        LocalDateTime time(Stop stop) {
            return departure.plusMinutes(stop.minutes);
        }

        Stop stop(long stopId) {
            return stops.stream().filter(s -> s.id == stopId).findFirst().orElse(null);
        }
    }

    static final class Reservation {
        long id;
        Expedition expedition;
        User user;
        Stop beginningStop;
        List<Seat> seats = new ArrayList<>();
        double price;
        String paymentMethod;         // PaymentMethod name or null
        String paymentStatus;         // PaymentStatus name or null
        LocalDateTime paidDateTime;
        LocalDateTime validatedDateTime;
    }

    /** A reply: status code, and a body (null for none). */
    record Reply(int code, String contentType, String body) {
        static Reply empty(int code) {
            return new Reply(code, null, null);
        }

        static Reply json(JsonElement body) {
            return new Reply(200, "application/json; charset=utf-8", body.toString());
        }

        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }
    }

    private final LocalDateTime origin;
    private final int closeExpeditionMinutesBefore;
    private final User driver;
    private final String driverUsername;
    private final String driverPassword;
    private final List<String> vehicleCodes = new ArrayList<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Expedition> expeditions = new LinkedHashMap<>();
    private final Map<Long, Reservation> reservations = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();        // token -> user id
    private final Map<Long, String> deviceTokens = new HashMap<>();  // user id -> device token
    private final List<String> requests = new ArrayList<>();
    private HttpServer http;

    /** The seed beside this file, as seen from the project's directory (Maven's working dir). */
    public static Path defaultSeed() {
        return Path.of("stubs/server/mobi/almerex/driver/server/seed.json").toAbsolutePath();
    }

    /** Loads the seed; its relative times count from now (to the minute). */
    public ReplacementServer(Path seedFile) throws IOException {
        origin = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        closeExpeditionMinutesBefore = seed.get("closeExpeditionMinutesBefore").getAsInt();

        JsonObject d = seed.getAsJsonObject("driver");
        driver = new User(d.get("id").getAsLong(), d.get("fullName").getAsString(), d.get("phone").getAsString());
        driverUsername = d.get("username").getAsString();
        driverPassword = d.get("password").getAsString();
        users.put(driver.id(), driver);

        for (JsonElement v : seed.getAsJsonArray("vehicles")) {
            vehicleCodes.add(v.getAsJsonObject().get("code").getAsString());
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            User user = new User(o.get("id").getAsLong(), o.get("fullName").getAsString(), o.get("phone").getAsString());
            users.put(user.id(), user);
        }
        for (JsonElement x : seed.getAsJsonArray("expeditions")) {
            readExpedition(x.getAsJsonObject());
        }
    }

    private void readExpedition(JsonObject o) {
        Expedition e = new Expedition();
        e.id = o.get("id").getAsLong();
        e.vehicle = o.get("vehicle").getAsString();
        e.status = o.get("status").getAsString();
        e.name = o.get("name").getAsString();
        e.fullName = o.get("fullName").getAsString();
        e.color = o.get("color").getAsString();
        e.availabilitySetupName = o.get("availabilitySetupName").getAsString();
        if (o.has("startMinutes")) {
            e.departure = origin.plusMinutes(o.get("startMinutes").getAsLong());
        } else {
            e.departure = origin.toLocalDate().plusDays(o.get("startDay").getAsLong())
                    .atTime(LocalTime.parse(o.get("startTime").getAsString()));
        }
        for (JsonElement se : o.getAsJsonArray("stops")) {
            JsonObject so = se.getAsJsonObject();
            Stop s = new Stop();
            s.id = so.get("id").getAsLong();
            s.name = so.get("name").getAsString();
            s.code = so.get("code").getAsString();
            s.latitude = so.get("latitude").getAsDouble();
            s.longitude = so.get("longitude").getAsDouble();
            s.radius = so.has("radius") ? so.get("radius").getAsInt() : null;
            s.minutes = so.get("minutes").getAsLong();
            if (so.has("via")) {
                for (JsonElement p : so.getAsJsonArray("via")) {
                    JsonArray a = p.getAsJsonArray();
                    s.via.add(new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()});
                }
            }
            e.stops.add(s);
        }
        if ("Ongoing".equals(e.status)) e.stops.get(0).current = true;
        for (JsonElement re : o.getAsJsonArray("reservations")) {
            JsonObject ro = re.getAsJsonObject();
            Reservation r = new Reservation();
            r.id = ro.get("id").getAsLong();
            r.expedition = e;
            r.user = users.get(ro.get("user").getAsLong());
            r.beginningStop = e.stop(ro.get("from").getAsLong());
            for (JsonElement seat : ro.getAsJsonArray("seats")) {
                JsonObject so = seat.getAsJsonObject();
                r.seats.add(new Seat(e.stop(so.get("to").getAsLong()), so.get("prm").getAsBoolean()));
            }
            r.price = ro.get("price").getAsDouble();
            r.paymentMethod = ro.has("paymentMethod") ? ro.get("paymentMethod").getAsString() : null;
            r.paymentStatus = ro.has("paymentStatus") ? ro.get("paymentStatus").getAsString() : null;
            r.paidDateTime = ro.has("paidMinutes") ? origin.plusMinutes(ro.get("paidMinutes").getAsLong()) : null;
            r.validatedDateTime = ro.has("validatedMinutes") ? origin.plusMinutes(ro.get("validatedMinutes").getAsLong()) : null;
            if (r.user == null || r.beginningStop == null || r.seats.stream().anyMatch(s -> s.to() == null)) {
                throw new IllegalArgumentException("seed: reservation " + r.id + " names an unknown user or stop");
            }
            e.reservations.add(r);
            reservations.put(r.id, r);
        }
        expeditions.put(e.id, e);
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts listening on 127.0.0.1, on a port the system picks. */
    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    /**
     * Not synchronized: HttpServer.stop joins the thread that runs handle, which may be waiting
     * for this lock.
     */
    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    // ------------------------------------------------------------------ HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            try {
                reply = route(method, path, query(rawQuery), body, exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (RuntimeException badInput) {  // unreadable body or parameter
                System.err.println("ReplacementServer: 400 for " + method + " " + path + ": " + badInput);
                reply = Reply.empty(400);
            }
            if (reply.body() == null) {
                exchange.sendResponseHeaders(reply.code(), -1);
            } else {
                byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", reply.contentType());
                exchange.sendResponseHeaders(reply.code(), bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * Routes by the path after its "expedition" segment; numeric segments are ids and stand as
     * "#" in the shape matched below.
     */
    private Reply route(String method, String path, Map<String, String> q, String body, String authorization) {
        List<String> all = List.of(path.split("/"));
        int at = all.indexOf("expedition");
        if (at < 0) return Reply.empty(404);
        List<String> s = all.subList(at + 1, all.size());
        String shape = s.stream().map(seg -> seg.matches("\\d+") ? "#" : seg).collect(Collectors.joining("/"));

        if (method.equals("POST") && shape.equals("login")) return login(body);

        Long callerId = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            callerId = tokens.get(authorization.substring("Bearer ".length()).trim());
        }
        if (callerId == null) return Reply.empty(401);

        if (method.equals("POST") && shape.matches("reservation/markPaid/#/[^/]+")) {
            return markPaid(Long.parseLong(s.get(2)), s.get(3));
        }
        switch (method + " " + shape) {
            case "GET user":
                return Reply.json(userJson(users.get(callerId)));
            case "PATCH user/me/device":
                return setDeviceToken(callerId, q);
            case "GET next":
                return next(q.get("vehicle"));
            case "GET later":
                return later(q.get("vehicle"), "true".equalsIgnoreCase(q.get("onlyToday")));
            case "GET reservation/expedition/#":
                return reservationsOf(Long.parseLong(s.get(2)));
            case "POST reservation/validate/#":
                return validate(Long.parseLong(s.get(2)));
            default:
                break;
        }

        if (s.isEmpty() || !shape.startsWith("#")) return Reply.empty(404);
        Expedition e = expeditions.get(Long.parseLong(s.get(0)));
        if (e == null) return Reply.empty(404);
        switch (method + " " + shape) {
            case "GET #":
                return Reply.json(expeditionJson(e));
            case "GET #/config": {
                JsonObject config = new JsonObject();
                config.addProperty("closeExpeditionMinutesBefore", closeExpeditionMinutesBefore);
                return Reply.json(config);
            }
            case "POST #/start":
                if (e.status.equals("Closed") || e.status.equals("Deleted")) return Reply.empty(409);
                markOngoing(e);
                return Reply.empty(200);
            case "POST #/finish":
                if (e.status.equals("Deleted")) return Reply.empty(409);
                e.status = "Closed";
                e.stops.forEach(stop -> stop.current = false);
                return Reply.empty(200);
            case "POST #/driver/#": {
                long driverId = Long.parseLong(s.get(2));
                if (driverId != driver.id()) return Reply.empty(404);
                e.driverId = driverId;
                if (q.get("deviceToken") != null) deviceTokens.put(driverId, q.get("deviceToken"));
                return Reply.empty(200);
            }
            case "POST #/tracking": {
                JsonObject position = JsonParser.parseString(body).getAsJsonObject();
                e.positions.add(new double[]{position.get("latitude").getAsDouble(), position.get("longitude").getAsDouble()});
                return Reply.empty(200);
            }
            default:
                break;
        }
        if (!shape.matches("#/stop/#/[a-z]+")) return Reply.empty(404);
        Stop stop = e.stop(Long.parseLong(s.get(2)));
        if (stop == null) return Reply.empty(404);
        int n = q.containsKey("nPassengers") ? Integer.parseInt(q.get("nPassengers")) : 1;
        LocalDateTime now = now();
        switch (method + " " + s.get(3)) {
            case "POST newpassenger":
                stop.additionalPassengersIn = Math.max(0, stop.additionalPassengersIn + n);
                return Reply.empty(200);
            case "POST missed":
                stop.missedPassengers = Math.max(0, stop.missedPassengers + n);
                return Reply.empty(200);
            case "POST realtime": {
                stop.realDateTime = now;
                e.delay = minutesLate(e, stop, now);
                int next = e.stops.indexOf(stop) + 1;
                e.stops.forEach(other -> other.current = false);
                if (next < e.stops.size()) e.stops.get(next).current = true;
                return Reply.empty(200);
            }
            case "POST delay":
                e.delay = minutesLate(e, stop, now);
                return Reply.empty(200);
            default:
                return Reply.empty(404);
        }
    }

    private Reply login(String body) {
        JsonObject form = JsonParser.parseString(body).getAsJsonObject();
        String username = form.has("username") && !form.get("username").isJsonNull() ? form.get("username").getAsString() : "";
        String password = form.has("password") && !form.get("password").isJsonNull() ? form.get("password").getAsString() : "";
        if (!username.trim().equalsIgnoreCase(driverUsername) || !password.equals(driverPassword)) {
            return Reply.empty(401);
        }
        return Reply.text(issueToken());
    }

    private Reply setDeviceToken(long callerId, Map<String, String> q) {
        String token = q.get("deviceToken");
        if (token == null || token.isEmpty()) return Reply.empty(400);
        long userId = q.containsKey("userId") ? Long.parseLong(q.get("userId")) : callerId;
        if (userId != callerId) return Reply.empty(403);
        deviceTokens.put(userId, token);
        return Reply.empty(200);
    }

    private Reply next(String vehicle) {
        if (vehicle == null) return Reply.empty(400);
        return expeditions.values().stream()
                .filter(e -> e.vehicle.equals(vehicle) && !isFinished(e))
                .min(Comparator.comparing(e -> e.departure))
                .map(e -> Reply.json(expeditionJson(e)))
                .orElse(Reply.empty(404));
    }

    /**
     * The vehicle's expeditions not closed that depart after now, or that are Ready or Ongoing
     * (departed but not closed), in time order; only today's when onlyToday.
     */
    private Reply later(String vehicle, boolean onlyToday) {
        if (vehicle == null) return Reply.empty(400);
        LocalDateTime now = now();
        JsonArray list = new JsonArray();
        expeditions.values().stream()
                .filter(e -> e.vehicle.equals(vehicle) && !isFinished(e))
                .filter(e -> e.departure.isAfter(now) || !status(e).equals("Open"))
                .filter(e -> !onlyToday || e.departure.toLocalDate().equals(now.toLocalDate()))
                .sorted(Comparator.comparing(e -> e.departure))
                .forEach(e -> list.add(expeditionJson(e)));
        return Reply.json(list);
    }

    private Reply reservationsOf(long expeditionId) {
        Expedition e = expeditions.get(expeditionId);
        if (e == null || e.reservations.isEmpty()) return Reply.empty(404);
        JsonArray list = new JsonArray();
        e.reservations.stream()
                .sorted(Comparator.comparing((Reservation r) -> e.stops.indexOf(r.beginningStop)).thenComparing(r -> r.id))
                .forEach(r -> list.add(reservationJson(r)));
        return Reply.json(list);
    }

    private Reply validate(long reservationId) {
        Reservation r = reservations.get(reservationId);
        if (r == null) return Reply.empty(404);
        if (r.validatedDateTime != null) return Reply.empty(500);
        r.validatedDateTime = now();
        return Reply.json(reservationQrJson(r));
    }

    private Reply markPaid(long reservationId, String method) {
        Reservation r = reservations.get(reservationId);
        if (r == null) return Reply.empty(404);
        if (!PAYMENT_METHODS.contains(method)) return Reply.empty(400);
        if (r.paidDateTime != null) return Reply.empty(500);
        r.paymentMethod = method;
        r.paidDateTime = now();
        r.paymentStatus = "SUCCEEDED";
        return Reply.empty(200);
    }

    // ------------------------------------------------------------------ rules

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    private static boolean isFinished(Expedition e) {
        return e.status.equals("Closed") || e.status.equals("Deleted");
    }

    /** Status as served: an Open expedition is Ready once its departure is that near. */
    private String status(Expedition e) {
        if (e.status.equals("Open") && e.departure.isBefore(now().plusMinutes(closeExpeditionMinutesBefore))) {
            return "Ready";
        }
        return e.status;
    }

    private static int minutesLate(Expedition e, Stop stop, LocalDateTime now) {
        return (int) Duration.between(e.time(stop), now).toMinutes();
    }

    private static void markOngoing(Expedition e) {
        e.status = "Ongoing";
        boolean anyCurrent = e.stops.stream().anyMatch(stop -> stop.current);
        if (!anyCurrent) {
            e.stops.stream().filter(stop -> stop.realDateTime == null).findFirst().ifPresent(stop -> stop.current = true);
        }
    }

    private static int passengersIn(Expedition e, Stop stop) {
        int reserved = e.reservations.stream().filter(r -> r.beginningStop == stop).mapToInt(r -> r.seats.size()).sum();
        return Math.max(0, reserved - stop.missedPassengers);
    }

    private static int passengersOut(Expedition e, Stop stop) {
        return (int) e.reservations.stream().flatMap(r -> r.seats.stream()).filter(seat -> seat.to() == stop).count();
    }

    private static boolean anyPrmPassenger(Expedition e, Stop stop) {
        return e.reservations.stream().anyMatch(r -> r.seats.stream()
                .anyMatch(seat -> seat.prm() && (r.beginningStop == stop || seat.to() == stop)));
    }

    // ------------------------------------------------------------------ JSON

    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id());
        o.addProperty("fullName", u.fullName());
        o.addProperty("phone", u.phone());
        return o;
    }

    private static JsonObject basicEntity(long id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    private JsonObject expeditionJson(Expedition e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("status", status(e));
        o.addProperty("name", e.name);
        o.addProperty("fullName", e.fullName);
        o.addProperty("color", e.color);
        o.addProperty("availabilitySetupName", e.availabilitySetupName);
        o.addProperty("dateTime", CALENDAR.format(e.departure));
        if (e.delay != null) o.addProperty("delay", e.delay);
        JsonArray stops = new JsonArray();
        for (int i = 0; i < e.stops.size(); i++) stops.add(stopJson(e, i));
        o.add("stops", stops);
        return o;
    }

    private JsonObject stopJson(Expedition e, int index) {
        Stop stop = e.stops.get(index);
        LocalDateTime time = e.time(stop);
        JsonObject o = new JsonObject();
        o.addProperty("id", stop.id);
        o.addProperty("latitude", stop.latitude);
        o.addProperty("longitude", stop.longitude);
        o.addProperty("estimatedDateTime", CALENDAR.format(time));
        o.addProperty("minDateTime", CALENDAR.format(time.minusMinutes(2)));
        o.addProperty("maxDateTime", CALENDAR.format(time.plusMinutes(5)));
        o.addProperty("name", stop.name);
        o.addProperty("code", stop.code);
        if (stop.radius != null) o.addProperty("radius", stop.radius);
        o.addProperty("current", stop.current);
        if (index > 0) {
            Stop previous = e.stops.get(index - 1);
            o.add("previousStop", basicEntity(previous.id, previous.name));
            o.add("segmentFromPreviousStop", segment(previous, stop));
        }
        o.addProperty("passengersIn", passengersIn(e, stop));
        o.addProperty("additionalPassengersIn", stop.additionalPassengersIn);
        o.addProperty("passengersOut", passengersOut(e, stop));
        o.addProperty("anyPrmPassenger", anyPrmPassenger(e, stop));
        JsonArray list = new JsonArray();
        e.reservations.stream().filter(r -> r.beginningStop == stop).forEach(r -> list.add(reservationJson(r)));
        o.add("reservations", list);
        if (stop.realDateTime != null) o.addProperty("realDateTime", CALENDAR.format(stop.realDateTime));
        return o;
    }

    /** GeoJSON Feature whose LineString runs from the previous stop through via to this stop. */
    private static JsonObject segment(Stop from, Stop to) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(position(from.longitude, from.latitude));
        for (double[] p : to.via) coordinates.add(position(p[0], p[1]));
        coordinates.add(position(to.longitude, to.latitude));
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "LineString");
        geometry.add("coordinates", coordinates);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("geometry", geometry);
        feature.add("properties", new JsonObject());
        return feature;
    }

    private static JsonArray position(double longitude, double latitude) {
        JsonArray a = new JsonArray();
        a.add(longitude);
        a.add(latitude);
        return a;
    }

    private static JsonArray seatsJson(Reservation r) {
        JsonArray seats = new JsonArray();
        for (Seat seat : r.seats) {
            JsonObject exit = basicEntity(seat.to().id, seat.to().name);
            exit.addProperty("dateTime", LOCAL_DATE_TIME.format(r.expedition.time(seat.to())));
            JsonObject o = new JsonObject();
            o.add("exitStop", exit);
            o.addProperty("prm", seat.prm());
            seats.add(o);
        }
        return seats;
    }

    private static JsonObject reservationJson(Reservation r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.add("user", userJson(r.user));
        o.add("beginningStop", basicEntity(r.beginningStop.id, r.beginningStop.name));
        o.add("seats", seatsJson(r));
        if (r.paymentMethod != null) o.addProperty("paymentMethod", r.paymentMethod);
        if (r.paymentStatus != null) o.addProperty("paymentStatus", r.paymentStatus);
        if (r.paidDateTime != null) o.addProperty("paidDateTime", LOCAL_DATE_TIME.format(r.paidDateTime));
        if (r.validatedDateTime != null) o.addProperty("validatedDateTime", LOCAL_DATE_TIME.format(r.validatedDateTime));
        return o;
    }

    /** The ReservationQR answered by validate: the user as a BasicEntity named by full name. */
    private static JsonObject reservationQrJson(Reservation r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.add("user", basicEntity(r.user.id(), r.user.fullName()));
        o.add("beginningStop", basicEntity(r.beginningStop.id, r.beginningStop.name));
        o.add("seats", seatsJson(r));
        o.addProperty("initialPickupTime", LOCAL_DATE_TIME.format(r.expedition.time(r.beginningStop)));
        o.addProperty("notified", false);
        o.addProperty("expeditionId", r.expedition.id);
        o.addProperty("expeditionDateTime", LOCAL_DATE_TIME.format(r.expedition.departure));
        o.addProperty("price", r.price);
        if (r.paidDateTime != null) o.addProperty("paidDateTime", LOCAL_DATE_TIME.format(r.paidDateTime));
        if (r.validatedDateTime != null) o.addProperty("validatedDateTime", LOCAL_DATE_TIME.format(r.validatedDateTime));
        if (r.paymentStatus != null) o.addProperty("paymentStatus", r.paymentStatus);
        return o;
    }

    // ------------------------------------------------------------------ for tests: steer

    /** A valid session token for the seeded driver, as login would answer (for a stored session). */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.put(token, driver.id());
        return token;
    }

    /**
     * Moves one expedition (its stops with it) to depart that many minutes from now: within
     * closeExpeditionMinutesBefore() it is served as Ready.
     */
    public synchronized void setDepartureInMinutes(long expeditionId, long minutes) {
        expedition(expeditionId).departure = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(minutes);
    }

    /**
     * Sets the stored status: Open, Ongoing (as POST start does: the first stop not passed
     * becomes current), Closed or Deleted. Ready is not stored; see setDepartureInMinutes.
     */
    public synchronized void setStatus(long expeditionId, String status) {
        if (!STORED_STATUSES.contains(status)) throw new IllegalArgumentException("not a stored status: " + status);
        Expedition e = expedition(expeditionId);
        if (status.equals("Ongoing")) {
            markOngoing(e);
        } else {
            e.status = status;
        }
    }

    // ------------------------------------------------------------------ for tests: read

    public long driverId() {
        return driver.id();
    }

    public String driverUsername() {
        return driverUsername;
    }

    public String driverPassword() {
        return driverPassword;
    }

    public synchronized boolean isTokenValid(String token) {
        return tokens.containsKey(token);
    }

    /** The device token stored for the driver (PATCH user/me/device), or null. */
    public synchronized String deviceToken() {
        return deviceTokens.get(driver.id());
    }

    /** Every request received, as "METHOD /path?query", in order. */
    public synchronized List<String> requests() {
        return List.copyOf(requests);
    }

    /** Status as served (Open, Ready, Ongoing, Closed, Deleted). */
    public synchronized String status(long expeditionId) {
        return status(expedition(expeditionId));
    }

    public synchronized LocalDateTime departure(long expeditionId) {
        return expedition(expeditionId).departure;
    }

    public synchronized Long driverIdOf(long expeditionId) {
        return expedition(expeditionId).driverId;
    }

    /** The stop served with current=true, or null. */
    public synchronized Long currentStopId(long expeditionId) {
        return expedition(expeditionId).stops.stream().filter(s -> s.current).map(s -> s.id).findFirst().orElse(null);
    }

    /** Positions recorded by POST tracking, each {latitude, longitude}, in order. */
    public synchronized List<double[]> trackedPositions(long expeditionId) {
        return expedition(expeditionId).positions.stream().map(double[]::clone).collect(Collectors.toList());
    }

    /** Time recorded by POST realtime for the stop, or null. */
    public synchronized LocalDateTime realTime(long expeditionId, long stopId) {
        return stop(expeditionId, stopId).realDateTime;
    }

    public synchronized int additionalPassengersIn(long expeditionId, long stopId) {
        return stop(expeditionId, stopId).additionalPassengersIn;
    }

    public synchronized int missedPassengers(long expeditionId, long stopId) {
        return stop(expeditionId, stopId).missedPassengers;
    }

    public synchronized LocalDateTime validatedDateTime(long reservationId) {
        return reservation(reservationId).validatedDateTime;
    }

    public synchronized LocalDateTime paidDateTime(long reservationId) {
        return reservation(reservationId).paidDateTime;
    }

    /** PaymentMethod name, or null when none is chosen. */
    public synchronized String paymentMethod(long reservationId) {
        return reservation(reservationId).paymentMethod;
    }

    private Expedition expedition(long id) {
        Expedition e = expeditions.get(id);
        if (e == null) throw new IllegalArgumentException("no expedition " + id);
        return e;
    }

    private Stop stop(long expeditionId, long stopId) {
        Stop s = expedition(expeditionId).stop(stopId);
        if (s == null) throw new IllegalArgumentException("no stop " + stopId + " in expedition " + expeditionId);
        return s;
    }

    private Reservation reservation(long id) {
        Reservation r = reservations.get(id);
        if (r == null) throw new IllegalArgumentException("no reservation " + id);
        return r;
    }
}
