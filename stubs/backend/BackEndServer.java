// Stands in for the app's back-end server (/localizator/*) and for Google's Directions and
// reverse Geocoding web services (/maps/api/*), all kept in memory.
package backend;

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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BackEndServer {
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final String[] ADDRESS = {"str", "rou", "nei", "sub", "loc", "ad3", "ad2", "ad1", "cou"};

	private final HttpServer server;
	private final Map<String, String> gcm = new LinkedHashMap<String, String>();		// user -> gcm code
	private final Map<String, JsonObject> locations = new HashMap<String, JsonObject>();	// user -> last location
	private final Set<String> friends = new HashSet<String>();	// "a b": a is a friend of b (kept both ways)
	private final Set<String> locks = new HashSet<String>();	// "a b": a hides its location from b
	private final Set<String> pending = new HashSet<String>();	// "a b": a asked b for friendship

	private BackEndServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static BackEndServer start(int port) {
		try {
			return new BackEndServer(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		BackEndServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("BackEndServer listening on port " + s.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
		Object answer;
		try {
			Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery() + "&" + body.toString("UTF-8"));
			if (path.startsWith("/localizator/")) answer = backEnd(path.substring(13), p);
			else if (path.equals("/maps/api/directions/json")) answer = directions(p);
			else if (path.equals("/maps/api/geocode/json")) answer = geocode(p);
			else answer = null;
		} catch (RuntimeException e) {
			answer = code(0);	// bad encoding, unparsable JSON arrays and the like
		}
		byte[] out = (answer == null ? "Not found" : GSON.toJson(answer)).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	// ---- back end ----

	private Object backEnd(String name, Map<String, String> p) {
		String me = user(p.get("telephone"));
		if (name.equals("register_gcm") || name.equals("send_location")) {
			String tel = p.get("telephone");
			if (tel == null || tel.isEmpty()) return code(0);
			if (name.equals("send_location")) {
				JsonObject loc = parseLocation(tel, p.get("location"));
				if (loc == null) return code(0);
				locations.put(tel, loc);
			}
			if (name.equals("register_gcm")) gcm.put(tel, p.get("gcm_code"));
			else gcm.putIfAbsent(tel, null);
			return code(1);
		} else if (name.equals("check_contacts")) {
			JsonArray found = new JsonArray();
			for (JsonElement e : JsonParser.parseString(p.get("contacts")).getAsJsonArray())
				if (user(e.getAsString()) != null) found.add(e.getAsString());
			JsonObject r = code(1);
			r.add("arrayListCheckContacts", found);
			return r;
		} else if (name.equals("friendship_request")) {
			String t = user(p.get("transmitter")), r = user(p.get("receiver"));
			if (t == null || r == null) return code(0);
			if (friends.contains(t + " " + r)) return code(2);
			pending.add(t + " " + r);
			return code(1);
		} else if (name.equals("accept_friendship_request")) {
			if (me == null) return code(0);
			for (JsonElement e : JsonParser.parseString(p.get("telephones")).getAsJsonArray()) {
				String other = user(e.getAsString());
				if (other == null || other.equals(me)) continue;
				friends.add(me + " " + other);
				friends.add(other + " " + me);
				pending.remove(other + " " + me);
			}
			return code(1);
		} else if (name.equals("delete_friend") || name.equals("lock_friend") || name.equals("unlock_friend")) {
			String f = user(p.get("telephone_friend"));
			if (me == null || f == null || !friends.contains(me + " " + f)) return code(0);
			if (name.equals("lock_friend")) locks.add(me + " " + f);
			else if (name.equals("unlock_friend")) locks.remove(me + " " + f);
			else {
				friends.remove(me + " " + f);
				friends.remove(f + " " + me);
				locks.remove(me + " " + f);
				locks.remove(f + " " + me);
			}
			return code(1);
		} else if (name.equals("get_locations")) {
			if (me == null) return code(0);
			JsonArray list = new JsonArray();
			if (locations.containsKey(me)) list.add(locations.get(me));
			for (String u : gcm.keySet()) {
				JsonObject loc = locations.get(u);
				if (loc == null || u.equals(me) || !friends.contains(u + " " + me) || locks.contains(u + " " + me)) continue;
				loc = loc.deepCopy();
				loc.addProperty("lock", locks.contains(me + " " + u));
				list.add(loc);
			}
			JsonObject r = code(1);
			r.add("arrayListUsersLocation", list);
			return r;
		}
		return null;
	}

	/** The user that is this number, or whose number ends with it; null if none. */
	private String user(String number) {
		if (number == null || number.isEmpty()) return null;
		if (gcm.containsKey(number)) return number;
		for (String u : gcm.keySet())
			if (u.endsWith(number)) return u;
		return null;
	}

	private static JsonObject code(int code) {
		JsonObject r = new JsonObject();
		r.addProperty("code", code);
		return r;
	}

	/** Parses UserLocation.getLocation() text; null when it does not fit. */
	private static JsonObject parseLocation(String tel, String text) {
		if (text == null) return null;
		String[] halves = text.split("%", -1);
		if (halves.length != 2) return null;
		String[] pos = halves[0].split("\\$", -1), addr = halves[1].split("\\$", -1);
		if (pos.length != 6 || addr.length != ADDRESS.length) return null;
		JsonObject loc = new JsonObject();
		loc.addProperty("tel", tel);
		try {
			loc.addProperty("lat", Double.parseDouble(pos[0]));
			loc.addProperty("lon", Double.parseDouble(pos[1]));
			loc.addProperty("acc", Double.parseDouble(pos[2]));
		} catch (NumberFormatException e) {
			return null;
		}
		loc.addProperty("sys", nullable(pos[3]));
		loc.addProperty("dat", nullable(pos[4]));
		loc.addProperty("lock", false);	// get_locations fills in the viewer's lock
		for (int i = 0; i < ADDRESS.length; i++) loc.addProperty(ADDRESS[i], nullable(addr[i]));
		return loc;
	}

	private static String nullable(String s) {
		return s.equals("null") ? null : s;
	}

	// ---- Google Directions and Geocoding ----

	private static Object directions(Map<String, String> p) {
		// Unlike Google's Directions service, which also accepts place names and addresses as
		// origin and destination, only "lat,lng" text within range is read here; anything else
		// gives INVALID_REQUEST with an empty routes array.
		double[] from = latLng(p.get("origin")), to = latLng(p.get("destination"));
		JsonObject r = new JsonObject();
		JsonArray routes = new JsonArray();
		r.addProperty("status", from == null || to == null ? "INVALID_REQUEST" : "OK");
		r.add("routes", routes);
		if (from == null || to == null) return r;
		// Google routes along roads, while this distance is the straight great-circle line and the
		// speed is 5 km/h for walking or 50 km/h for any other mode. For example, 1500 m walking
		// gives 1080 s, shown as "18 mins".
		double metres = distance(from, to);
		long seconds = Math.round(metres / ("walking".equals(p.get("mode")) ? 5 / 3.6 : 50 / 3.6));
		JsonObject step = new JsonObject();
		step.add("distance", textValue(metres < 1000 ? Math.round(metres) + " m"
				: String.format(Locale.US, metres < 100000 ? "%.1f km" : "%.0f km", metres / 1000), Math.round(metres)));
		long mins = Math.max(1, Math.round(seconds / 60.0));
		String m = (mins % 60) + (mins % 60 == 1 ? " min" : " mins");
		String h = (mins / 60) + (mins / 60 == 1 ? " hour" : " hours");
		step.add("duration", textValue(mins < 60 ? m : mins % 60 == 0 ? h : h + " " + m, seconds));
		step.add("start_location", point(from));
		step.add("end_location", point(to));
		JsonObject leg = step.deepCopy();
		String[] compass = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
		double bearing = Math.toDegrees(Math.atan2((to[1] - from[1]) * Math.cos(Math.toRadians(from[0])), to[0] - from[0]));
		// The route always has one leg with a single straight step and no overview_polyline, where
		// Google's routes carry polylines and many turn-by-turn steps.
		step.addProperty("html_instructions", "Head <b>" + compass[(int) Math.round((bearing + 360) / 45) % 8] + "</b> to <b>destination</b>");
		step.addProperty("maneuver", "straight");
		JsonArray steps = new JsonArray();
		steps.add(step);
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject route = new JsonObject();
		route.add("legs", legs);
		routes.add(route);
		return r;
	}

	private static JsonObject textValue(String text, long value) {
		JsonObject o = new JsonObject();
		o.addProperty("text", text);
		o.addProperty("value", value);
		return o;
	}

	private static JsonObject point(double[] ll) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", ll[0]);
		o.addProperty("lng", ll[1]);
		return o;
	}

	private static double[] latLng(String s) {
		try {
			String[] parts = s.split(",");
			double[] ll = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
			return parts.length == 2 && Math.abs(ll[0]) <= 90 && Math.abs(ll[1]) <= 180 ? ll : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in metres (haversine). */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static final String[] TYPES = {"street_number", "route", "neighborhood", "sublocality", "locality",
			"administrative_area_level_2", "administrative_area_level_1", "country"};
	// lat, lng, then one name per TYPES entry, then the country code
	private static final String[][] PLACES = {
			{"40.4169", "-3.7035", "7", "Puerta del Sol", "Sol", "Centro", "Madrid", "Madrid", "Comunidad de Madrid", "Spain", "ES"},
			{"41.3870", "2.1701", "14", "La Rambla", "El Raval", "Ciutat Vella", "Barcelona", "Barcelona", "Catalonia", "Spain", "ES"},
			{"51.5080", "-0.1281", "5", "Trafalgar Square", "St. James's", "Westminster", "London", "Greater London", "England", "United Kingdom", "GB"},
			{"40.7580", "-73.9855", "1560", "Broadway", "Midtown", "Manhattan", "New York", "New York County", "New York", "United States", "US"},
			{"-34.6037", "-58.3816", "1020", "Avenida Corrientes", "San Nicolas", "Comuna 1", "Buenos Aires", "Comuna 1", "Ciudad Autonoma de Buenos Aires", "Argentina", "AR"},
			{"19.4326", "-99.1332", "1", "Plaza de la Constitucion", "Centro Historico", "Cuauhtemoc", "Mexico City", "Cuauhtemoc", "Ciudad de Mexico", "Mexico", "MX"}};

	private static Object geocode(Map<String, String> p) {
		double[] ll = latLng(p.get("latlng"));
		JsonObject r = new JsonObject();
		JsonArray results = new JsonArray();
		r.addProperty("status", ll == null ? "INVALID_REQUEST" : "OK");
		r.add("results", results);
		if (ll == null) return r;
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		// Google reverse geocoding describes the point itself, but here the nearest of the six
		// fixed PLACES is always chosen, however far away. So a point in mid-ocean still gets
		// status OK rather than ZERO_RESULTS.
		for (String[] place : PLACES) {
			double d = distance(ll, new double[] {Double.parseDouble(place[0]), Double.parseDouble(place[1])});
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		JsonArray components = new JsonArray();
		for (int i = 0; i < TYPES.length; i++) {
			JsonObject c = new JsonObject();
			c.addProperty("long_name", best[i + 2]);
			c.addProperty("short_name", TYPES[i].equals("country") ? best[i + 3] : best[i + 2]);
			JsonArray types = new JsonArray();
			types.add(TYPES[i]);
			if (i > 1) types.add("political");
			c.add("types", types);
			components.add(c);
		}
		// Only address_components is filled. Google's results also carry formatted_address,
		// geometry and place_id, and usually several results, not one.
		JsonObject result = new JsonObject();
		result.add("address_components", components);
		results.add(result);
		return r;
	}
}
