// Replacement for the Fitbit Web API (https://api.fitbit.com), which cannot be reached here: a small
// loopback HTTP server that answers the endpoints the app and the Fitbit library stand-in call from an
// account data file (stubs/fitbit-account.json is a sample). It selects by date, sums days from their
// minutes, builds time series, sorts and limits the activity list, answers 401 without a valid bearer
// token and 429 past the account's hourly request quota ("rateLimit").
// Command line: java standin.fitbit.FitbitWebApiServer <account.json> [port]
package standin.fitbit;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FitbitWebApiServer {
    /**
     * Only yyyy-MM-dd dates match; the Web API also accepts today in place of a date, which finds
     * no route here and gets 404.
     */
    private static final String DATE = "(\\d{4}-\\d{2}-\\d{2})";
    private static final Pattern INTRADAY = Pattern.compile("activities/(steps|distance|calories)/date/" + DATE + "/(1d|" + DATE + ")/(1min|15min)\\.json");
    private static final Pattern TIME_SERIES = Pattern.compile("activities/(steps|distance|calories)/date/" + DATE + "/" + DATE + "\\.json");
    private static final Pattern HEART = Pattern.compile("activities/heart/date/" + DATE + "/(1d|" + DATE + ")/1min\\.json");
    private static final Pattern SLEEP = Pattern.compile("sleep/date/" + DATE + "\\.json");
    private static final Pattern BODY = Pattern.compile("body/log/(weight|fat)/date/" + DATE + "\\.json");
    private static final Pattern FOODS = Pattern.compile("foods/log/date/" + DATE + "\\.json");
    private static final Pattern WATER = Pattern.compile("foods/log/water/date/" + DATE + "\\.json");
    private static final Pattern SPO2 = Pattern.compile("spo2/date/" + DATE + "/all\\.json");
    private static final DateTimeFormatter ACTIVITY_START = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final DateTimeFormatter SLEEP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Set<String> AWAKE_LEVELS = Set.of("wake", "awake", "restless");

    private final JsonObject account;
    private final JsonObject days;
    private final ZoneId zone;
    private final Set<String> validTokens;
    private final Set<String> seenTokens = new HashSet<>();
    private final Set<String> revokedTokens = new HashSet<>();
    private final HttpServer server;
    private long quotaHour;
    private int requestsInHour;

    private FitbitWebApiServer(String accountJson, int port) throws IOException {
        account = JsonParser.parseString(accountJson).getAsJsonObject();
        days = account.has("days") ? account.getAsJsonObject("days") : new JsonObject();
        JsonObject profile = account.has("profile") ? account.getAsJsonObject("profile") : new JsonObject();
        zone = profile.has("timezone") ? ZoneId.of(profile.get("timezone").getAsString()) : ZoneId.systemDefault();
        // Without a tokens list, any non-empty bearer token passes, whereas the Web API accepts
        // only access tokens it issued.
        if (account.has("tokens")) {
            validTokens = new HashSet<>();
            for (JsonElement token : account.getAsJsonArray("tokens")) validTokens.add(token.getAsString());
        } else {
            validTokens = null;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server for the account file on the port (0: an ephemeral port). */
    public static FitbitWebApiServer start(Path accountFile, int port) throws IOException {
        return new FitbitWebApiServer(Files.readString(accountFile), port);
    }

    /** Starts a server for the account file on an ephemeral loopback port. */
    public static FitbitWebApiServer start(Path accountFile) throws IOException {
        return start(accountFile, 0);
    }

    /** Starts a server for the account data given as JSON on an ephemeral loopback port. */
    public static FitbitWebApiServer startWithJson(String accountJson) throws IOException {
        return new FitbitWebApiServer(accountJson, 0);
    }

    /** The base URL to set as the system property fitbit.api.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every token presented so far is refused with 401 from now on; tokens issued later are accepted. */
    public synchronized void revokeTokens() {
        revokedTokens.addAll(seenTokens);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java standin.fitbit.FitbitWebApiServer <account.json> [port]");
            System.exit(2);
        }
        FitbitWebApiServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8123);
        System.out.println("Fitbit Web API replacement at " + server.getBaseUrl() + " (-Dfitbit.api.url=" + server.getBaseUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
            // The Web API also takes POST and DELETE to create and remove logs; every method but
            // GET gets 405 here.
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = error("method_not_allowed", "Only GET is served");
            } else if (!authorize(token)) {
                status = 401;
                body = error("invalid_token", "Access token invalid: " + token);
            } else if (!withinQuota()) {
                status = 429;
                // Only Retry-After is set, and only on 429; the Web API sends
                // Fitbit-Rate-Limit-Limit, Fitbit-Rate-Limit-Remaining and Fitbit-Rate-Limit-Reset
                // headers with its responses.
                exchange.getResponseHeaders().set("Retry-After", String.valueOf(3600 - (System.currentTimeMillis() / 1000) % 3600));
                body = error("system", "Too Many Requests");
            } else {
                body = route(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
                if (body == null) {
                    status = 404;
                    body = error("not_found", "The API you are requesting could not be found.");
                }
            }
        } catch (DateTimeParseException | IllegalArgumentException e) {
            status = 400;
            body = error("validation", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error("system", String.valueOf(e));
        }
        byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized boolean authorize(String token) {
        if (token.isEmpty() || revokedTokens.contains(token) || (validTokens != null && !validTokens.contains(token))) return false;
        seenTokens.add(token);
        return true;
    }

    private synchronized boolean withinQuota() {
        // Without rateLimit no quota applies at all, whereas the Web API limits each user to 150
        // requests an hour.
        if (!account.has("rateLimit")) return true;
        long hour = System.currentTimeMillis() / 3600000L;
        if (hour != quotaHour) {
            quotaHour = hour;
            requestsInHour = 0;
        }
        return ++requestsInHour <= account.get("rateLimit").getAsInt();
    }

    private Object route(String path, Map<String, String> query) {
        String resource;
        // Only the - alias for the token's user matches; a path with an explicit user id, which
        // the Web API serves, gets 404 here.
        if (path.startsWith("/1/user/-/")) resource = path.substring(10);
        else if (path.startsWith("/1.2/user/-/")) resource = path.substring(12);
        else return null;
        Matcher m;
        if (resource.equals("profile.json")) {
            JsonObject user = new JsonObject();
            user.add("user", account.has("profile") ? account.get("profile") : new JsonObject());
            return user;
        } else if (resource.equals("devices.json")) {
            return account.has("devices") ? account.get("devices") : new JsonArray();
        } else if (resource.equals("activities/list.json")) {
            return activityList(query);
        } else if ((m = INTRADAY.matcher(resource)).matches()) {
            LocalDate start = LocalDate.parse(m.group(2));
            return intraday(m.group(1), start, m.group(4) == null ? start : LocalDate.parse(m.group(4)), m.group(5).equals("15min") ? 15 : 1);
        } else if ((m = TIME_SERIES.matcher(resource)).matches()) {
            JsonObject series = new JsonObject();
            series.add("activities-" + m.group(1), daySums(m.group(1), LocalDate.parse(m.group(2)), LocalDate.parse(m.group(3))));
            return series;
        } else if ((m = HEART.matcher(resource)).matches()) {
            LocalDate start = LocalDate.parse(m.group(1));
            return heart(start, m.group(3) == null ? start : LocalDate.parse(m.group(3)));
        } else if ((m = SLEEP.matcher(resource)).matches()) {
            return sleep(m.group(1));
        } else if ((m = BODY.matcher(resource)).matches()) {
            JsonObject body = new JsonObject();
            body.add(m.group(1), logs(m.group(2), m.group(1)));
            return body;
        } else if ((m = FOODS.matcher(resource)).matches()) {
            return foods(m.group(1));
        } else if ((m = WATER.matcher(resource)).matches()) {
            JsonObject water = new JsonObject();
            JsonArray logs = logs(m.group(1), "water");
            water.add("water", logs);
            JsonObject summary = new JsonObject();
            summary.addProperty("water", sum(logs, "amount"));
            water.add("summary", summary);
            return water;
        } else if ((m = SPO2.matcher(resource)).matches()) {
            return spo2(m.group(1));
        }
        return null;
    }

    // ---- account data

    private JsonObject day(String date) {
        JsonElement day = days.get(LocalDate.parse(date).toString());
        return day != null ? day.getAsJsonObject() : new JsonObject();
    }

    /** The day's minute values of a type ("HH:mm" to value), ordered by time. */
    private TreeMap<LocalTime, BigDecimal> minutes(String date, String type) {
        TreeMap<LocalTime, BigDecimal> minutes = new TreeMap<>();
        JsonObject day = day(date);
        if (day.has(type)) {
            for (Map.Entry<String, JsonElement> e : day.getAsJsonObject(type).entrySet()) {
                minutes.put(LocalTime.parse(e.getKey()), e.getValue().getAsBigDecimal());
            }
        }
        return minutes;
    }

    /** The day's log entries of a type, each with its date and a log id. */
    private JsonArray logs(String date, String type) {
        JsonArray logs = new JsonArray();
        JsonObject day = day(date);
        if (!day.has(type)) return logs;
        JsonArray entries = day.getAsJsonArray(type);
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject().deepCopy();
            if (entry.has("time")) entry.addProperty("date", date);
            if (!entry.has("logId")) entry.addProperty("logId", Long.parseLong(date.replace("-", "")) * 1000 + i + 1);
            logs.add(entry);
        }
        return logs;
    }

    private static BigDecimal sum(JsonArray objects, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement e : objects) {
            JsonElement value = e.getAsJsonObject().get(field);
            if (value != null) sum = sum.add(value.getAsBigDecimal());
        }
        return plain(sum);
    }

    /** The number without trailing zeros and without an exponent: 100, 3.5. */
    private static BigDecimal plain(BigDecimal value) {
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }

    private static List<LocalDate> dates(LocalDate start, LocalDate end) {
        if (end.isBefore(start)) throw new IllegalArgumentException("End date before start date");
        List<LocalDate> dates = new ArrayList<>();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) dates.add(d);
        return dates;
    }

    // ---- resources

    /** One entry a day: the sum of the day's minutes as text, as the Web API gives it. */
    private JsonArray daySums(String type, LocalDate start, LocalDate end) {
        JsonArray series = new JsonArray();
        for (LocalDate date : dates(start, end)) {
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal value : minutes(date.toString(), type).values()) total = total.add(value);
            JsonObject entry = new JsonObject();
            entry.addProperty("dateTime", date.toString());
            entry.addProperty("value", total.stripTrailingZeros().toPlainString());
            series.add(entry);
        }
        return series;
    }

    /** Day sums and every interval of the day (minutes without a value count 0). */
    private JsonObject intraday(String type, LocalDate start, LocalDate end, int interval) {
        JsonArray dataset = new JsonArray();
        for (LocalDate date : dates(start, end)) {
            BigDecimal[] buckets = new BigDecimal[24 * 60 / interval];
            Arrays.fill(buckets, BigDecimal.ZERO);
            for (Map.Entry<LocalTime, BigDecimal> e : minutes(date.toString(), type).entrySet()) {
                int bucket = (e.getKey().getHour() * 60 + e.getKey().getMinute()) / interval;
                buckets[bucket] = buckets[bucket].add(e.getValue());
            }
            for (int i = 0; i < buckets.length; i++) {
                dataset.add(point("time", LocalTime.ofSecondOfDay(i * interval * 60L).toString() + ":00", buckets[i]));
            }
        }
        JsonObject intraday = new JsonObject();
        intraday.add("dataset", dataset);
        intraday.addProperty("datasetInterval", interval);
        intraday.addProperty("datasetType", "minute");
        JsonObject result = new JsonObject();
        result.add("activities-" + type, daySums(type, start, end));
        result.add("activities-" + type + "-intraday", intraday);
        return result;
    }

    private static JsonObject point(String timeKey, String time, BigDecimal value) {
        JsonObject point = new JsonObject();
        point.addProperty(timeKey, time);
        point.addProperty("value", plain(value));
        return point;
    }

    private JsonObject heart(LocalDate start, LocalDate end) {
        JsonArray summary = new JsonArray();
        JsonArray dataset = new JsonArray();
        for (LocalDate date : dates(start, end)) {
            JsonObject value = new JsonObject();
            // The Web API fills heartRateZones with the zones' bounds, minutes and calories and
            // may add restingHeartRate; here both zone lists stay empty.
            value.add("customHeartRateZones", new JsonArray());
            value.add("heartRateZones", new JsonArray());
            JsonObject entry = new JsonObject();
            entry.addProperty("dateTime", date.toString());
            entry.add("value", value);
            summary.add(entry);
            for (Map.Entry<LocalTime, BigDecimal> e : minutes(date.toString(), "heart").entrySet()) {
                dataset.add(point("time", e.getKey().withSecond(0) + ":00", e.getValue()));
            }
        }
        JsonObject intraday = new JsonObject();
        intraday.add("dataset", dataset);
        intraday.addProperty("datasetInterval", 1);
        intraday.addProperty("datasetType", "minute");
        JsonObject result = new JsonObject();
        result.add("activities-heart", summary);
        result.add("activities-heart-intraday", intraday);
        return result;
    }

    private JsonObject spo2(String date) {
        JsonArray minutes = new JsonArray();
        for (Map.Entry<LocalTime, BigDecimal> e : minutes(date, "spo2").entrySet()) {
            minutes.add(point("minute", date + "T" + e.getKey().withSecond(0) + ":00", e.getValue()));
        }
        JsonObject result = new JsonObject();
        result.addProperty("dateTime", LocalDate.parse(date).toString());
        result.add("minutes", minutes);
        return result;
    }

    /** Activities of all days, started before beforeDate (newest first) or after afterDate. */
    private JsonObject activityList(Map<String, String> query) {
        String before = query.get("beforeDate");
        String after = query.get("afterDate");
        if ((before == null) == (after == null)) throw new IllegalArgumentException("Either beforeDate or afterDate is required");
        LocalDateTime limitTime = dateTime(before != null ? before : after);
        boolean descending = !"asc".equals(query.getOrDefault("sort", before != null ? "desc" : "asc"));
        // The Web API requires sort and accepts only offset 0; here sort defaults from the date
        // parameter given, and any offset skips that many activities.
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Math.min(100, Integer.parseInt(query.getOrDefault("limit", "20")));

        Map<JsonObject, LocalDateTime> starts = new IdentityHashMap<>();
        for (Map.Entry<String, JsonElement> day : days.entrySet()) {
            JsonObject dayData = day.getValue().getAsJsonObject();
            if (!dayData.has("activities")) continue;
            for (JsonElement e : dayData.getAsJsonArray("activities")) {
                JsonObject activity = e.getAsJsonObject().deepCopy();
                LocalDateTime start = LocalDate.parse(day.getKey()).atTime(LocalTime.parse(activity.get("startTime").getAsString()));
                if (before != null ? start.isBefore(limitTime) : start.isAfter(limitTime)) {
                    activity.addProperty("startTime", start.atZone(zone).format(ACTIVITY_START));
                    starts.put(activity, start);
                }
            }
        }
        List<JsonObject> sorted = new ArrayList<>(starts.keySet());
        Comparator<JsonObject> byStart = Comparator.comparing(starts::get);
        sorted.sort(descending ? byStart.reversed() : byStart);
        JsonArray activities = new JsonArray();
        for (JsonObject activity : sorted.subList(Math.min(offset, sorted.size()), Math.min(offset + limit, sorted.size()))) activities.add(activity);

        JsonObject pagination = new JsonObject();
        pagination.addProperty(before != null ? "beforeDate" : "afterDate", before != null ? before : after);
        pagination.addProperty("limit", limit);
        // The Web API fills next and previous with page URLs when there are more pages; here both
        // are always empty.
        pagination.addProperty("next", "");
        pagination.addProperty("offset", offset);
        pagination.addProperty("previous", "");
        pagination.addProperty("sort", descending ? "desc" : "asc");
        JsonObject result = new JsonObject();
        result.add("activities", activities);
        result.add("pagination", pagination);
        return result;
    }

    private static LocalDateTime dateTime(String text) {
        return text.length() == 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text);
    }

    /** The sleep logs of the night that ends on the date, with their times and minutes worked out from the levels. */
    private JsonObject sleep(String date) {
        JsonArray sleep = logs(date, "sleep");
        long totalAsleep = 0;
        long totalInBed = 0;
        for (JsonElement e : sleep) {
            JsonObject log = e.getAsJsonObject();
            JsonArray data = log.getAsJsonObject("levels").getAsJsonArray("data");
            LocalDateTime start = null;
            LocalDateTime end = null;
            long asleepSeconds = 0;
            long awakeSeconds = 0;
            for (JsonElement levelElement : data) {
                JsonObject level = levelElement.getAsJsonObject();
                LocalDateTime from = LocalDateTime.parse(level.get("dateTime").getAsString());
                long seconds = level.get("seconds").getAsLong();
                if (start == null || from.isBefore(start)) start = from;
                if (end == null || from.plusSeconds(seconds).isAfter(end)) end = from.plusSeconds(seconds);
                if (AWAKE_LEVELS.contains(level.get("level").getAsString())) awakeSeconds += seconds;
                else asleepSeconds += seconds;
            }
            if (start == null) throw new IllegalArgumentException("Sleep log without levels on " + date);
            long durationMillis = Duration.between(start, end).toMillis();
            log.addProperty("dateOfSleep", date);
            log.addProperty("startTime", start.format(SLEEP_TIME));
            log.addProperty("endTime", end.format(SLEEP_TIME));
            log.addProperty("duration", durationMillis);
            log.addProperty("minutesAsleep", asleepSeconds / 60);
            log.addProperty("minutesAwake", awakeSeconds / 60);
            log.addProperty("timeInBed", durationMillis / 60000);
            totalAsleep += asleepSeconds / 60;
            totalInBed += durationMillis / 60000;
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("totalMinutesAsleep", totalAsleep);
        summary.addProperty("totalSleepRecords", sleep.size());
        summary.addProperty("totalTimeInBed", totalInBed);
        JsonObject result = new JsonObject();
        result.add("sleep", sleep);
        result.add("summary", summary);
        return result;
    }

    /** The day's food logs and the day's totals, water from the water logs. */
    private JsonObject foods(String date) {
        JsonArray foods = logs(date, "foods");
        JsonArray values = new JsonArray();
        for (JsonElement food : foods) {
            JsonObject nutritionalValues = food.getAsJsonObject().getAsJsonObject("nutritionalValues");
            if (nutritionalValues != null) values.add(nutritionalValues);
            food.getAsJsonObject().addProperty("logDate", date);
        }
        JsonObject summary = new JsonObject();
        for (String field : new String[]{"calories", "carbs", "fat", "fiber", "protein", "sodium"}) {
            summary.addProperty(field, sum(values, field));
        }
        summary.addProperty("water", sum(logs(date, "water"), "amount"));
        JsonObject result = new JsonObject();
        result.add("foods", foods);
        result.add("summary", summary);
        return result;
    }

    private static JsonObject error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorType", type);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject result = new JsonObject();
        result.add("errors", errors);
        result.addProperty("success", false);
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
