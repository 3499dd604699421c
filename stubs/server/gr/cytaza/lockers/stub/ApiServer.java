/*
 * Stand-in for the lockers' API server, which commands the lockers and cannot be had here. It
 * answers every request of ../shared/api.md from its data file (stubs/server/data.json), kept in
 * memory for the run, and computes each answer from that data. The SMS service is not rebuilt:
 * verification codes are written to standard output.
 */
package gr.cytaza.lockers.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern CUSTOMER = Pattern.compile("/api/customer/(\\w+)(/status|/verification|/verification/send)?");
    private static final Pattern RENTAL_INFO = Pattern.compile("/api/rental/info/(\\w+)");

    private final JSONObject data;
    private final Path images;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public ApiServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        images = dataFile.toAbsolutePath().normalize().getParent().resolve("images");
    }

    /** Serves on this machine's loopback address; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ApiServer(Paths.get("stubs/server/data.json")).start(port);
        System.out.println("Stand-in API server on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                Path file = images.resolve(path.substring("/images/".length())).normalize();
                if (!file.getParent().equals(images) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "image/png", new byte[0]);
                } else {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                }
                return;
            }
            JSONObject auth = data.getJSONObject("auth");
            String expected = "Basic " + Base64.getEncoder().encodeToString((auth.getString("username") + ":" + auth.getString("password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject answer = answer(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders().getFirst("Host"));
            if (answer == null) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject answer(String method, String path, JSONObject body, String host) throws JSONException {
        boolean post = method.equals("POST");
        Matcher customer = CUSTOMER.matcher(path);
        Matcher rentalInfo = RENTAL_INFO.matcher(path);
        if (post && path.equals("/api/store/info/get_store_info")) {
            return storeInfo(body);
        } else if (!post && path.equals("/api/geofences")) {
            return geofences();
        } else if (post && path.equals("/api/position/in_geofence")) {
            return inGeofence(body);
        } else if (post && path.equals("/api/locker")) {
            return lockers(body);
        } else if (post && path.equals("/api/rental")) {
            return rentals(body.optString("customer_id"));
        } else if (post && path.equals("/api/rental/new")) {
            return newRental(body);
        } else if (!post && rentalInfo.matches()) {
            return rentalInfo(rentalInfo.group(1), host);
        } else if (!post && path.equals("/api/lockers/availability")) {
            return availability();
        } else if (post && path.equals("/api/coupon/set_used")) {
            return useCoupon(body);
        } else if (post && path.equals("/api/customer/login")) {
            return login(body);
        } else if (post && path.equals("/api/payment/new")) {
            return newPayment(body);
        } else if (post && path.equals("/api/payment/complete")) {
            return completePayment(body);
        } else if (post && path.equals("/api/payment")) {
            return payments(body.optString("customer_id"));
        } else if (customer.matches()) {
            return customer(post, customer.group(1), customer.group(2), body);
        }
        return null;
    }

    // ---- stores and positions

    private JSONObject storeInfo(JSONObject body) throws JSONException {
        JSONObject stores = new JSONObject();
        JSONArray all = data.getJSONArray("stores");
        JSONObject closest = null;
        double best = Double.MAX_VALUE;
        boolean withPosition = body.has("lat") && body.has("lng");
        for (int i = 0; i < all.length(); i++) {
            JSONObject store = all.getJSONObject(i);
            stores.put(store.getString("id"), new JSONObject()
                    .put("store_id", store.getString("id"))
                    .put("store_label", store.getString("label"))
                    .put("available_lockers", String.valueOf(freeLockers(store.getString("id"), null).length()))
                    .put("lat", store.getString("lat"))
                    .put("lng", store.getString("lng")));
            if (withPosition) {
                double distance = distance(body.getDouble("lat"), body.getDouble("lng"), store.getDouble("lat"), store.getDouble("lng"));
                if (distance < best) {
                    best = distance;
                    closest = store;
                }
            }
        }
        JSONObject answer = new JSONObject().put("count", String.valueOf(all.length())).put("stores", stores)
                .put("retunsClosest", closest != null ? "1" : "0");
        if (closest != null) {
            answer.put("closest", new JSONObject().put("store_lat", closest.getString("lat")).put("store_lng", closest.getString("lng")));
        }
        return answer;
    }

    /** Distance in metres on an equirectangular projection, exact enough inside a city. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private JSONObject geofences() throws JSONException {
        JSONArray points = new JSONArray();
        JSONArray stores = data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONArray polygon = stores.getJSONObject(i).getJSONArray("polygon");
            for (int j = 0; j < polygon.length(); j++) {
                points.put(new JSONObject().put("store_id", stores.getJSONObject(i).getString("id"))
                        .put("lat", polygon.getJSONArray(j).getString(0))
                        .put("lng", polygon.getJSONArray(j).getString(1)));
            }
        }
        return new JSONObject().put("count", String.valueOf(points.length())).put("geofences", points);
    }

    private JSONObject inGeofence(JSONObject body) throws JSONException {
        double lat, lng;
        try {
            lat = Double.parseDouble(body.optString("lat"));
            lng = Double.parseDouble(body.optString("lng"));
        } catch (NumberFormatException e) {
            return new JSONObject().put("count", "0");
        }
        JSONArray stores = data.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            if (contains(store.getJSONArray("polygon"), lat, lng)) {
                return new JSONObject().put("count", "1")
                        .put("store", new JSONObject().put("id", store.getString("id")).put("label", store.getString("label")));
            }
        }
        return new JSONObject().put("count", "0");
    }

    /** Ray casting: a point is inside when a ray from it crosses the polygon's edges an odd number of times. */
    static boolean contains(JSONArray polygon, double lat, double lng) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = polygon.length() - 1; i < polygon.length(); j = i++) {
            double latI = polygon.getJSONArray(i).getDouble(0), lngI = polygon.getJSONArray(i).getDouble(1);
            double latJ = polygon.getJSONArray(j).getDouble(0), lngJ = polygon.getJSONArray(j).getDouble(1);
            if ((latI > lat) != (latJ > lat) && lng < (lngJ - lngI) * (lat - latI) / (latJ - latI) + lngI) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ---- lockers

    private JSONObject find(String table, String key, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject openRental(String key, String value) throws JSONException {
        JSONArray rentals = data.getJSONArray("rentals");
        for (int i = 0; i < rentals.length(); i++) {
            JSONObject rental = rentals.getJSONObject(i);
            if (rental.getString("end_store_id").equals("-") && rental.getString(key).equals(value)) {
                return rental;
            }
        }
        return null;
    }

    /** The in-service lockers of a store (of any store when null) that no open rental holds. */
    private JSONArray freeLockers(String storeId, String lockType) throws JSONException {
        JSONArray free = new JSONArray();
        JSONArray lockers = data.getJSONArray("lockers");
        for (int i = 0; i < lockers.length(); i++) {
            JSONObject locker = lockers.getJSONObject(i);
            if ((storeId == null || locker.getString("store_id").equals(storeId))
                    && (lockType == null || locker.getString("lock_type").equals(lockType))
                    && locker.getString("status").equals("1")
                    && openRental("locker_id", locker.getString("id")) == null) {
                free.put(locker);
            }
        }
        return free;
    }

    private JSONObject lockers(JSONObject body) throws JSONException {
        JSONArray lockers = new JSONArray();
        if (body.optString("status").equals("1")) {
            JSONArray free = freeLockers(body.optString("store_id"), body.optString("lock_type"));
            for (int i = 0; i < free.length(); i++) {
                JSONObject locker = free.getJSONObject(i);
                lockers.put(new JSONObject().put("id", locker.getString("id")).put("tag", locker.getString("tag")).put("label", locker.getString("label")));
            }
        }
        return new JSONObject().put("count", String.valueOf(lockers.length())).put("lockers", lockers);
    }

    private JSONObject availability() throws JSONException {
        int[] counts = new int[3];
        JSONArray free = freeLockers(null, null);
        for (int i = 0; i < free.length(); i++) {
            String size = free.getJSONObject(i).getString("size");
            counts[size.equals("small") ? 0 : size.equals("medium") ? 1 : 2]++;
        }
        return new JSONObject().put("count", "1")
                .put("small_lockers_available", String.valueOf(counts[0]))
                .put("medium_lockers_available", String.valueOf(counts[1]))
                .put("large_lockers_available", String.valueOf(counts[2]));
    }

    // ---- rentals

    /** Whole minutes from the start to the end, or to now while the rental is open. */
    private static long minutes(JSONObject rental) throws JSONException {
        LocalDateTime start = LocalDateTime.parse(rental.getString("start_date"), DATE);
        String end = rental.getString("end_date");
        return Duration.between(start, end.equals("-") ? LocalDateTime.now() : LocalDateTime.parse(end, DATE)).toMinutes();
    }

    /** Each whole step after the free minutes costs the locker's charge value. */
    static long cost(long minutes, JSONObject locker) throws JSONException {
        long chargeable = minutes - locker.getLong("charge_free");
        return chargeable > 0 ? chargeable / locker.getLong("charge_step") * locker.getLong("charge_value") : 0;
    }

    private String storeLabel(String id) throws JSONException {
        JSONObject store = find("stores", "id", id);
        return store == null ? "-" : store.getString("label");
    }

    private JSONObject rentals(String customerId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray rentals = data.getJSONArray("rentals");
        for (int i = 0; i < rentals.length(); i++) {
            JSONObject rental = rentals.getJSONObject(i);
            if (rental.getString("customer_id").equals(customerId)) {
                JSONObject locker = find("lockers", "id", rental.getString("locker_id"));
                long minutes = minutes(rental);
                list.put(new JSONObject().put("id", rental.getString("id"))
                        .put("customer_id", customerId)
                        .put("start_date", rental.getString("start_date"))
                        .put("end_date", rental.getString("end_date"))
                        .put("start_store_name", storeLabel(rental.getString("start_store_id")))
                        .put("end_store_name", storeLabel(rental.getString("end_store_id")))
                        .put("duration", String.valueOf(minutes))
                        .put("cost", String.valueOf(cost(minutes, locker)))
                        .put("locker_name", locker.getString("label"))
                        .put("locker_type", locker.getString("size")));
            }
        }
        return new JSONObject().put("count", String.valueOf(list.length())).put("rentals", list);
    }

    private JSONObject rentalInfo(String id, String host) throws JSONException {
        JSONObject rental = find("rentals", "id", id);
        if (rental == null) {
            return new JSONObject().put("count", "0");
        }
        JSONObject locker = find("lockers", "id", rental.getString("locker_id"));
        JSONObject store = find("stores", "id", rental.getString("start_store_id"));
        long minutes = minutes(rental);
        return new JSONObject().put("count", "1").put("rental_info", new JSONObject()
                .put("start_store", store.getString("label"))
                .put("end_store", storeLabel(rental.getString("end_store_id")))
                .put("start_date", rental.getString("start_date"))
                .put("end_date", rental.getString("end_date"))
                .put("duration", String.valueOf(minutes))
                .put("cost", String.valueOf(cost(minutes, locker)))
                .put("charge_value", locker.getString("charge_value"))
                .put("charge_step", locker.getString("charge_step"))
                .put("charge_free", locker.getString("charge_free"))
                .put("locker", locker.getString("label"))
                .put("locker_battery", locker.getString("battery"))
                .put("map_image", "http://" + host + "/images/" + store.getString("map_image")));
    }

    /** "4" blocked, else "3" an open rental, else "2" a balance under the minimum, else "1". */
    private String status(JSONObject customer) throws JSONException {
        if (customer.getString("blocked").equals("1")) {
            return "4";
        } else if (openRental("customer_id", customer.getString("id")) != null) {
            return "3";
        } else if (customer.getLong("balance") < data.getLong("min_amount")) {
            return "2";
        }
        return "1";
    }

    private JSONObject newRental(JSONObject body) throws JSONException {
        JSONObject customer = find("customers", "id", body.optString("customer_id"));
        JSONObject locker = find("lockers", "tag", body.optString("tag"));
        if (customer == null || locker == null || !status(customer).equals("1")
                || !locker.getString("status").equals("1") || openRental("locker_id", locker.getString("id")) != null) {
            return new JSONObject().put("count", "0");
        }
        String id = nextId("rentals");
        data.getJSONArray("rentals").put(new JSONObject().put("id", id)
                .put("customer_id", customer.getString("id"))
                .put("locker_id", locker.getString("id"))
                .put("start_store_id", locker.getString("store_id"))
                .put("end_store_id", "-")
                .put("start_date", LocalDateTime.now().format(DATE))
                .put("end_date", "-"));
        return new JSONObject().put("count", "1").put("rental_id", id);
    }

    private String nextId(String table) throws JSONException {
        long max = 0;
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).getLong("id"));
        }
        return String.valueOf(max + 1);
    }

    // ---- customers

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject customer = find("customers", "email", body.optString("username"));
        if (customer == null || !customer.getString("password").equals(body.optString("password"))) {
            return new JSONObject().put("count", "0");
        }
        return new JSONObject().put("count", "1").put("customer_id", customer.getString("id"));
    }

    private JSONObject customer(boolean post, String id, String action, JSONObject body) throws JSONException {
        JSONObject customer = find("customers", "id", id);
        if (customer == null) {
            return new JSONObject().put("count", "0");
        }
        if (!post && action == null) {
            JSONObject fields = new JSONObject();
            for (String key : new String[]{"firstname", "lastname", "email", "mobile", "pin", "balance", "avatar", "mobile_verified", "payment_verified"}) {
                fields.put(key, customer.getString(key));
            }
            return new JSONObject().put("count", "1").put("customer", fields);
        } else if (!post && "/status".equals(action)) {
            return new JSONObject().put("responseValue", status(customer));
        } else if (post && "/verification/send".equals(action)) {
            String code = String.format("%04d", random.nextInt(10000));
            customer.put("verification_code", code);
            System.out.println("SMS to " + customer.getString("mobile") + ": verification code " + code);
            return new JSONObject().put("count", "1");
        } else if (post && "/verification".equals(action)) {
            if (!customer.optString("verification_code").isEmpty() && customer.getString("verification_code").equals(body.optString("code"))) {
                customer.put("mobile_verified", "1");
                return new JSONObject().put("count", "1");
            }
            return new JSONObject().put("count", "0");
        }
        return null;
    }

    private static void addToBalance(JSONObject customer, long cents) throws JSONException {
        customer.put("balance", String.valueOf(customer.getLong("balance") + cents));
    }

    private JSONObject useCoupon(JSONObject body) throws JSONException {
        JSONObject coupon = find("coupons", "code", body.optString("code"));
        JSONObject customer = find("customers", "id", body.optString("customer_id"));
        if (coupon == null || customer == null) {
            return new JSONObject().put("count", "0");
        }
        if (!coupon.getString("used_by").isEmpty()) {
            return new JSONObject().put("count", "2");
        }
        coupon.put("used_by", customer.getString("id"));
        addToBalance(customer, coupon.getLong("value"));
        return new JSONObject().put("count", "1");
    }

    // ---- payments

    private JSONObject newPayment(JSONObject body) throws JSONException {
        JSONObject customer = find("customers", "id", body.optString("customer_id"));
        long amount;
        try {
            amount = Long.parseLong(body.optString("amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (customer == null || amount <= 0) {
            return new JSONObject().put("count", "0");
        }
        String id = nextId("payments");
        String reference = String.valueOf(1000000000L + random.nextInt(900000000));
        data.getJSONArray("payments").put(new JSONObject().put("id", id)
                .put("customer_id", customer.getString("id"))
                .put("date", LocalDateTime.now().format(DATE))
                .put("order", reference)
                .put("amount", String.valueOf(amount))
                .put("transaction", "")
                .put("paid", "0"));
        JSONObject answer = new JSONObject().put("count", "1").put("payment_id", id).put("reference_id", reference);
        if (customer.getString("payment_verified").equals("1")) {
            answer.put("redirectToACSForm", "<html><body><form method=\"get\" action=\"http://www.lockers-vendor.example/\">"
                    + "<input type=\"hidden\" name=\"action\" value=\"viva_success\"/>"
                    + "<p>Confirm the payment of " + String.format("%.2f", amount / 100.0) + "&euro; with your saved card.</p>"
                    + "<button type=\"submit\">Confirm</button></form></body></html>");
        }
        return answer;
    }

    private JSONObject completePayment(JSONObject body) throws JSONException {
        JSONObject payment = find("payments", "id", body.optString("payment_id"));
        if (payment == null || !payment.getString("order").equals(body.optString("reference_id")) || payment.getString("paid").equals("1")) {
            return new JSONObject().put("count", "0");
        }
        payment.put("paid", "1");
        payment.put("transaction", body.optString("viva_t").isEmpty() ? body.optString("cardlink_txId") : body.optString("viva_t"));
        JSONObject customer = find("customers", "id", payment.getString("customer_id"));
        addToBalance(customer, payment.getLong("amount"));
        customer.put("payment_verified", "1");
        return new JSONObject().put("count", "1");
    }

    private JSONObject payments(String customerId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray payments = data.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString("customer_id").equals(customerId) && payment.getString("paid").equals("1")) {
                list.put(new JSONObject().put("id", payment.getString("id")).put("date", payment.getString("date"))
                        .put("order", payment.getString("order")).put("amount", payment.getString("amount"))
                        .put("transaction", payment.getString("transaction")));
            }
        }
        return new JSONObject().put("count", String.valueOf(list.length())).put("payments", list);
    }
}
