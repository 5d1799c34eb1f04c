/*
 * Stand-in for the app's platform server and SMS gateway (neither can be had here): a small HTTP
 * server (JDK HttpServer + Gson) seeded from stub-data.json (users, taxis with drivers, devices and
 * tracks, alarms, past orders, the current version) that also serves hdtaxi.apk. Each API call does
 * its real work: login or registration by phone, free taxis within a radius by distance, calls
 * dispatched to the nearest free (or the named) taxi with the result queued as a push message for
 * the passenger's phone (takePushes, GET /stub/push), orders per phone, appraisals and complaints
 * once, vehicle positions, tracks and alarms by time range, task and page. The SMS gateway
 * (/sms.aspx) records each message so the login code can be read (lastSms, GET /stub/sms).
 * Data files load from the class path ("/stub-data.json", "/hdtaxi.apk"), else stubs/server/data/.
 */
package com.dorsatro.hdtaxi.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.Collectors;

public class StubServer {
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,9})-(\\d{0,9})");
	private static final String JSON = "application/json;charset=UTF-8", TEXT = "text/plain;charset=UTF-8";
	private static final double EARTH_RADIUS = 6371000.0;

	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer http;
	private final byte[] apk;
	private final Map<String, Function<JsonObject, JsonElement>> routes = new HashMap<>();
	private int version;
	private final List<JsonObject> users = new ArrayList<>();
	private final Map<Integer, JsonObject> taxis = new LinkedHashMap<>();
	private final JsonArray alarms;
	private final Map<String, JsonObject> orders = new LinkedHashMap<>();
	private final Map<String, JsonArray> trackTasks = new HashMap<>(), alarmTasks = new HashMap<>();
	private final Map<String, Deque<String>> pushes = new HashMap<>();
	private final Map<String, String> smsByMobile = new HashMap<>();
	private final Map<String, JsonObject> requests = new HashMap<>();
	private int nextOrder = 1001, nextQuery = 1;

	/** A refusal: the reply gets code 1 and this message. */
	private static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refused(String msg) {
			super(msg);
		}
	}

	private StubServer(int port) throws IOException {
		JsonObject seed = JsonParser.parseString(new String(resource("stub-data.json"), UTF_8)).getAsJsonObject();
		apk = resource("hdtaxi.apk");
		version = seed.get("version").getAsInt();
		seed.getAsJsonArray("users").forEach(e -> users.add(user(e.getAsJsonObject())));
		seed.getAsJsonArray("taxis").forEach(e -> taxis.put(e.getAsJsonObject().get("vehicleID").getAsInt(), e.getAsJsonObject()));
		alarms = seed.getAsJsonArray("alarms");
		for (JsonElement e : seed.getAsJsonArray("orders")) {
			JsonObject o = e.getAsJsonObject();
			assign(o, taxis.get(o.get("vehicleID").getAsInt()));
			orders.put(o.get("taskID").getAsString(), o);
			nextOrder = Math.max(nextOrder, Integer.parseInt(o.get("taskID").getAsString()) + 1);
		}
		routes.put("user/login", p -> login(str(p, "name").trim()));
		routes.put("version/isInstall", p -> obj("version", version, "url", baseUrl() + "apk/hdtaxi.apk"));
		routes.put("taxi/getTaxiList", p -> toArray(freeNear(number(p, "longitude"), number(p, "latitude"), number(p, "radius")), StubServer::taxiInfo));
		routes.put("taxi/callCarAll", p -> dispatch(p, -1));
		routes.put("taxi/callCarOne", p -> dispatch(p, integer(p, "vehicleID")));
		routes.put("vehicle/getVehicleListLonLat", p -> toArray(Arrays.stream(str(p, "vehicleIDArr").split(","))
				.map(this::taxi).filter(Objects::nonNull).collect(Collectors.toList()), StubServer::location));
		routes.put("order/getHistoryOrderList", p -> history(str(p, "phoneNO").trim()));
		routes.put("order/appraiseDriver", p -> review(p, "evaluation", 1, 5, "appraise", "您已评价过该订单"));
		routes.put("order/complainDriver", p -> review(p, "reason", 0, 3, "complain", "您已投诉过该订单"));
		routes.put("vehicle/getOneVehicleLocation", p -> location(taxi(p)));
		routes.put("vehicle/getVehicleList", p -> toArray(new ArrayList<>(taxis.values()), StubServer::vehicleSummary));
		routes.put("vehicle/getVehicleInfo", p -> vehicleInfo(taxi(p)));
		routes.put("vehicle/getVehicleDevice", p -> device(taxi(p)));
		routes.put("vehicle/getVehicleDistribute", p -> distribute());
		routes.put("track/getHisTrackTaskId", p -> task(trackTasks, "track-", taxi(p).getAsJsonArray("track"), "gpsTime", p));
		routes.put("track/getHisTrack", p -> page(trackTasks, p));
		routes.put("alarm/getAlarmListTaskId", p -> task(alarmTasks, "alarm-", alarms, "alarmTime", p));
		routes.put("alarm/getAlarmList", p -> page(alarmTasks, p));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	// ---------------------------------------------------------------- public API

	/** Starts the server on 127.0.0.1:port (0 = a free port). */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/" */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub server running at " + server.baseUrl());
		Thread.currentThread().join();
	}

	/** Dequeues the push messages (CallCarAll JSON texts) queued for that phone. */
	public synchronized List<String> takePushes(String phone) {
		Deque<String> queue = pushes.remove(phone);
		return queue == null ? new ArrayList<>() : new ArrayList<>(queue);
	}

	/** Content of the last SMS sent to that number, or null. */
	public synchronized String lastSms(String mobile) {
		return smsByMobile.get(mobile);
	}

	/** The last envelope received on an API path such as "taxi/callCarAll", or null. */
	public synchronized JsonObject lastRequest(String path) {
		JsonObject envelope = requests.get(path.startsWith("/") ? path.substring(1) : path);
		return envelope == null ? null : envelope.deepCopy();
	}

	public synchronized void setVersion(int version) {
		this.version = version;
	}

	/** The stored order (with its appraisal and complaint, if any), or null. */
	public synchronized JsonObject order(String taskId) {
		JsonObject o = orders.get(taskId);
		return o == null ? null : o.deepCopy();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> query = decodeQuery(ex.getRequestURI().getRawQuery());
			if (path.equals("/sms.aspx")) {
				sms(ex, query, body);
			} else if (path.equals("/stub/sms")) {
				String content = lastSms(query.get("mobile"));
				send(ex, content == null ? 404 : 200, TEXT, content == null ? "no SMS to that number" : content);
			} else if (path.equals("/stub/push")) {
				send(ex, 200, JSON, GSON.toJson(takePushes(query.get("phone"))));
			} else if (path.equals("/apk/hdtaxi.apk")) {
				apk(ex);
			} else if (!routes.containsKey(path.substring(1))) {
				send(ex, 404, TEXT, "not found: " + path);
			} else if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, TEXT, "POST only");
			} else {
				send(ex, 200, JSON, api(path.substring(1), new String(body, UTF_8)));
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private synchronized String api(String path, String body) {
		JsonObject reply = new JsonObject();
		JsonElement data = JsonNull.INSTANCE;
		String msg = "";
		try {
			JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
			requests.put(path, envelope);
			JsonElement param = envelope.get("param");
			data = routes.get(path).apply(param != null && param.isJsonObject() ? param.getAsJsonObject() : new JsonObject());
		} catch (Refused e) {
			msg = e.getMessage();
		} catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			msg = "请求格式错误";
		}
		reply.addProperty("code", msg.isEmpty() ? 0 : 1);
		reply.addProperty("msg", msg);
		reply.add("data", data);
		return GSON.toJson(reply);
	}

	/** The SMS gateway: records (mobile, content) from the query (or a form body) and prints it. */
	private void sms(HttpExchange ex, Map<String, String> query, byte[] body) throws IOException {
		Map<String, String> params = new HashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			params.putAll(decodeQuery(new String(body, UTF_8)));
		params.putAll(query);
		String mobile = params.get("mobile"), content = params.get("content");
		if (mobile == null || mobile.isBlank() || content == null) {
			send(ex, 400, TEXT, "missing mobile or content");
			return;
		}
		synchronized (this) {
			smsByMobile.put(mobile, content);
		}
		System.out.println("SMS to " + mobile + ": " + content);
		send(ex, 200, TEXT, "Success: 1 message sent");
	}

	/** The APK, whole (200) or one byte range (206), always with Content-Length. */
	private void apk(HttpExchange ex) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", "application/vnd.android.package-archive");
		h.set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.replace(" ", ""));
		int start = 0, end = apk.length - 1, status = 200;
		if (m.matches() && !m.group(1).isEmpty()) { // "bytes=start-[end]"; other forms get the whole file
			start = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty())
				end = Math.min(end, Integer.parseInt(m.group(2)));
			if (start > end) {
				h.set("Content-Range", "bytes */" + apk.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			h.set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
		}
		ex.sendResponseHeaders(status, end - start + 1);
		ex.getResponseBody().write(apk, start, end - start + 1);
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
	}

	/** Query or form parameters, %xx decoded as UTF-8. */
	private static Map<String, String> decodeQuery(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty())
					params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
			if (in != null)
				return in.readAllBytes();
		}
		return Files.readAllBytes(Paths.get("stubs", "server", "data", name));
	}

	// ---------------------------------------------------------------- API calls

	private JsonElement login(String phone) {
		if (phone.isEmpty())
			throw new Refused("手机号不能为空");
		JsonObject u = users.stream().filter(x -> phone.equals(x.get("phone_No").getAsString())).findFirst().orElse(null);
		if (u == null) {
			u = new JsonObject();
			u.addProperty("uid", users.stream().mapToInt(x -> x.get("uid").getAsInt()).max().orElse(0) + 1);
			u.addProperty("phone_No", phone);
			users.add(user(u));
		}
		if (u.get("isEnable").getAsInt() == 0)
			throw new Refused("该用户已被停用");
		return u.deepCopy();
	}

	/** Fills the User fields a seed or new user lacks. */
	private static JsonObject user(JsonObject u) {
		JsonObject defaults = obj("userName", u.get("phone_No").getAsString(), "password", "", "wid", "", "userPhoto", "",
				"isChecked", 2, "ticket", "", "isEnable", 1, "vehicle_ID", 0, "auth", UUID.randomUUID().toString().replace("-", ""));
		defaults.entrySet().forEach(e -> {
			if (!u.has(e.getKey()))
				u.add(e.getKey(), e.getValue());
		});
		return u;
	}

	/** Free taxis (state 0) within radius metres, nearest first. */
	private List<JsonObject> freeNear(double lng, double lat, double radius) {
		return taxis.values().stream().filter(t -> t.get("state").getAsInt() == 0 && distance(t, lng, lat) <= radius)
				.sorted(Comparator.comparingDouble(t -> distance(t, lng, lat))).collect(Collectors.toList());
	}

	private JsonElement dispatch(JsonObject p, int vehicleID) {
		double lng = number(p, "longitude"), lat = number(p, "latitude");
		String phone = str(p, "phoneNO").trim();
		if (phone.isEmpty())
			throw new Refused("手机号不能为空");
		JsonObject taxi;
		if (vehicleID == -1) {
			List<JsonObject> near = freeNear(lng, lat, number(p, "radius"));
			taxi = near.isEmpty() ? null : near.get(0);
		} else {
			taxi = taxis.get(vehicleID);
			if (taxi != null && taxi.get("state").getAsInt() != 0)
				taxi = null;
		}
		String taskID = String.valueOf(nextOrder++);
		JsonObject o = obj("taskID", taskID, "phoneNO", phone, "name", optional(p, "name"), "adress", optional(p, "adress"),
				"longitude", lng, "latitude", lat, "createDate", LocalDateTime.now().format(TIME));
		assign(o, taxi);
		orders.put(taskID, o);
		if (taxi != null) {
			taxi.addProperty("state", 1);
			JsonObject driver = taxi.getAsJsonObject("driver");
			driver.addProperty("orderCount", driver.get("orderCount").getAsInt() + 1);
		}
		JsonObject push = obj("longitude", taxi == null ? "" : taxi.get("longitude").getAsString(),
				"latitude", taxi == null ? "" : taxi.get("latitude").getAsString(), "passengerPhoneNO", phone);
		for (String key : new String[] { "taskID", "driverPhoneNO", "registrationNO", "vehicleID", "state", "driverID" })
			push.add(key, o.get(key));
		pushes.computeIfAbsent(phone, k -> new ArrayDeque<>()).add(GSON.toJson(push));
		return obj("taskID", taskID);
	}

	/** Puts the taxi and its driver on an order (state 2), or none (state -1). */
	private static void assign(JsonObject o, JsonObject taxi) {
		JsonObject d = taxi == null ? null : taxi.getAsJsonObject("driver");
		o.addProperty("state", taxi == null ? -1 : 2);
		o.addProperty("vehicleID", taxi == null ? 0 : taxi.get("vehicleID").getAsInt());
		o.addProperty("registrationNO", taxi == null ? "" : taxi.get("registrationNO").getAsString());
		o.addProperty("driverPhoneNO", d == null ? "" : d.get("phoneNO").getAsString());
		o.addProperty("driverID", d == null ? "" : d.get("driverID").getAsString());
	}

	/** The phone's dispatched orders, newest first. */
	private JsonElement history(String phone) {
		List<JsonObject> mine = orders.values().stream()
				.filter(o -> phone.equals(o.get("phoneNO").getAsString()) && o.get("state").getAsInt() == 2)
				.collect(Collectors.toList());
		Collections.reverse(mine);
		mine.sort(Comparator.comparing((JsonObject o) -> o.get("createDate").getAsString()).reversed());
		return toArray(mine, o -> {
			JsonObject h = new JsonObject();
			for (String key : new String[] { "taskID", "vehicleID", "registrationNO", "driverPhoneNO", "driverID", "createDate" })
				h.addProperty(key, o.get(key).getAsString());
			h.addProperty("location", o.get("adress").getAsString());
			h.addProperty("appraiseState", o.has("evaluation") ? 1 : 0);
			h.addProperty("complainState", o.has("reason") ? 1 : 0);
			return h;
		});
	}

	/** Records an appraisal (evaluation) or a complaint (reason) on a dispatched order, once. */
	private JsonElement review(JsonObject p, String key, int min, int max, String prefix, String already) {
		JsonObject o = dispatchedOrder(p);
		if (o.has(key))
			throw new Refused(already);
		int value = integer(p, key);
		if (value < min || value > max)
			throw new Refused("参数错误 " + key);
		o.addProperty(key, value);
		o.addProperty(prefix + "Content", optional(p, "content"));
		o.addProperty(prefix + "Time", LocalDateTime.now().format(TIME));
		return JsonNull.INSTANCE;
	}

	/** The order named by taskId that a taxi took, checked against driverID when one is given. */
	private JsonObject dispatchedOrder(JsonObject p) {
		JsonObject o = orders.get(str(p, "taskId").trim());
		if (o == null || o.get("state").getAsInt() != 2)
			throw new Refused("订单不存在");
		String driverID = optional(p, "driverID");
		if (!driverID.isEmpty() && !driverID.equals(o.get("driverID").getAsString()))
			throw new Refused("司机与订单不符");
		return o;
	}

	private JsonObject taxi(JsonObject p) {
		JsonObject t = taxi(str(p, "vehicleId"));
		if (t == null)
			throw new Refused("车辆不存在");
		return t;
	}

	private JsonObject taxi(String id) {
		try {
			return taxis.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JsonObject location(JsonObject t) {
		JsonObject l = new JsonObject();
		for (String key : new String[] { "vehicleID", "longitude", "latitude", "heading" })
			l.add(key, t.get(key));
		return l;
	}

	private static JsonObject taxiInfo(JsonObject t) {
		JsonObject info = location(t), d = t.getAsJsonObject("driver");
		info.add("registrationNO", t.get("registrationNO"));
		info.add("phoneNO", d.get("phoneNO"));
		for (String key : new String[] { "driverID", "name", "credit", "starLevel", "orderCount" })
			info.add(key, d.get(key));
		return info;
	}

	private static JsonObject vehicleSummary(JsonObject t) {
		JsonObject d = t.getAsJsonObject("driver");
		return obj("vehicleID", t.get("vehicleID"), "registrationNO", t.get("registrationNO"), "state", t.get("state"),
				"driverName", d.get("name"), "phoneNO", d.get("phoneNO"));
	}

	private static JsonObject vehicleInfo(JsonObject t) {
		JsonObject v = location(t);
		v.add("registrationNO", t.get("registrationNO"));
		v.add("state", t.get("state"));
		v.add("driver", t.getAsJsonObject("driver").deepCopy());
		return v;
	}

	private static JsonObject device(JsonObject t) {
		JsonObject d = t.getAsJsonObject("device").deepCopy();
		d.add("vehicleID", t.get("vehicleID"));
		return d;
	}

	private JsonElement distribute() {
		int[] count = new int[3];
		taxis.values().forEach(t -> count[Math.min(2, Math.max(0, t.get("state").getAsInt()))]++);
		return obj("total", taxis.size(), "free", count[0], "busy", count[1], "offline", count[2]);
	}

	/** A new query task holding the items whose time field lies within [startTime, endTime]. */
	private JsonElement task(Map<String, JsonArray> tasks, String prefix, JsonArray items, String timeKey, JsonObject p) {
		LocalDateTime from = time(p, "startTime"), to = time(p, "endTime");
		JsonArray found = new JsonArray();
		for (JsonElement e : items == null ? new JsonArray() : items) {
			LocalDateTime at = LocalDateTime.parse(e.getAsJsonObject().get(timeKey).getAsString(), TIME);
			if (!at.isBefore(from) && !at.isAfter(to))
				found.add(e.deepCopy());
		}
		String id = prefix + nextQuery++;
		tasks.put(id, found);
		return new JsonPrimitive(id);
	}

	private static JsonElement page(Map<String, JsonArray> tasks, JsonObject p) {
		JsonArray all = tasks.get(str(p, "taskId").trim());
		if (all == null)
			throw new Refused("查询任务不存在");
		int size = integer(p, "pageSize"), number = integer(p, "pageNumber");
		if (size < 1 || number < 1)
			throw new Refused("分页参数错误");
		JsonArray list = new JsonArray();
		for (long i = (long) (number - 1) * size; i < Math.min(all.size(), (long) number * size); i++)
			list.add(all.get((int) i).deepCopy());
		return obj("total", all.size(), "pageNumber", number, "list", list);
	}

	// ---------------------------------------------------------------- helpers

	/** A JSON object from key, value pairs. */
	private static JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2)
			o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
		return o;
	}

	private static JsonArray toArray(List<JsonObject> items, Function<JsonObject, JsonObject> view) {
		JsonArray a = new JsonArray();
		items.forEach(o -> a.add(view.apply(o)));
		return a;
	}

	/** Haversine distance in metres from (lng, lat) to the taxi's GPS position. */
	private static double distance(JsonObject t, double lng, double lat) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(t.get("latitude").getAsDouble());
		double dl = Math.toRadians(t.get("longitude").getAsDouble() - lng);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	private static String str(JsonObject p, String key) {
		JsonElement e = p.get(key);
		if (e == null || e.isJsonNull())
			throw new Refused("缺少参数 " + key);
		return e.getAsString();
	}

	private static String optional(JsonObject p, String key) {
		JsonElement e = p.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
	}

	private static double number(JsonObject p, String key) {
		try {
			double d = Double.parseDouble(str(p, key).trim());
			if (Double.isFinite(d))
				return d;
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new Refused("参数错误 " + key);
	}

	private static int integer(JsonObject p, String key) {
		double d = number(p, key);
		if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE)
			throw new Refused("参数错误 " + key);
		return (int) d;
	}

	private static LocalDateTime time(JsonObject p, String key) {
		try {
			return LocalDateTime.parse(str(p, key).trim(), TIME);
		} catch (DateTimeParseException e) {
			throw new Refused("时间格式错误 " + key);
		}
	}
}
