/*
 * Stand-in for the app's data web service (the protocol of data.JSONHelper: GET, query
 * parameters, JSON answers whose keys are the model field names). Every answer is computed from
 * the JSON files in stubs/server/data/service/ and from the request: lists, look-ups by id,
 * filters, counts, per-model picks and hit counters. An unknown id answers {}, an unknown path or
 * a bad request 404.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ServiceHandler implements HttpHandler {
	public static final File DIR = new File(StubServer.DATA, "service");
	/** Items sent in full in the first answer of a paged list (the app asks for 10 at a time). */
	static final int PAGE = 10;
	/** Hits per "path id" key, e.g. "ad/hit 2" or "weixin/hit". */
	public static final Map<String, Integer> HITS = new ConcurrentHashMap<String, Integer>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Object answer;
		try {
			answer = answer(exchange.getRequestURI().getPath().substring("/service/".length()),
					query(exchange.getRequestURI().getRawQuery()), exchange);
		} catch (Exception e) {
			answer = null;
			e.printStackTrace();
		}
		byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static JSONArray load(String name) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(new File(DIR, name + ".json").toPath()), StandardCharsets.UTF_8));
	}

	private static JSONArray filter(JSONArray items, Predicate<JSONObject> keep) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++)
			if (keep.test(items.optJSONObject(i)))
				out.put(items.optJSONObject(i));
		return out;
	}

	private static JSONObject list(JSONArray items) throws Exception {
		return new JSONObject().put("total", items.length()).put("items", items);
	}

	/**
	 * The whole list with only its first page in full ("current" items); the later items carry
	 * just their ids, for the app to fetch page by page through byids.
	 */
	private static JSONObject page(JSONArray items) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++)
			out.put(i < PAGE ? items.getJSONObject(i) : new JSONObject().put("id", items.getJSONObject(i).getInt("id")));
		return list(out).put("current", Math.min(PAGE, items.length()));
	}

	/** The item with this id, or {} when there is none. */
	private static JSONObject byId(JSONArray items, String id) {
		JSONArray found = filter(items, o -> String.valueOf(o.optInt("id")).equals(id));
		return found.length() > 0 ? found.optJSONObject(0) : new JSONObject();
	}

	/** The items with the space-separated ids, in the order the ids were sent. */
	private static JSONObject byIds(JSONArray items, String ids) throws Exception {
		JSONArray out = new JSONArray();
		for (String id : ids.trim().split("\\s+"))
			if (byId(items, id).length() > 0)
				out.put(byId(items, id));
		return new JSONObject().put("items", out);
	}

	/** The item meant for this model, else the first one that names no model. */
	private static JSONObject pick(JSONArray items, String model) {
		JSONArray own = filter(items, o -> model != null && model.equals(o.optString("model")));
		return own.length() > 0 ? own.optJSONObject(0) : filter(items, o -> !o.has("model")).optJSONObject(0);
	}

	private static JSONObject hit(String key) throws Exception {
		return new JSONObject().put("hits", HITS.merge(key, 1, Integer::sum));
	}

	private static Object answer(String path, Map<String, String> q, HttpExchange exchange) throws Exception {
		String id = q.get("id"), model = q.get("model");
		switch (path) {
		case "announce/list":
			return page(load("announce"));
		case "evaluation/list":
		case "ad/list":
		case "app/list":
		case "bbs/activities":
			return list(load(path.substring(0, path.indexOf('/'))));
		case "acc/list":
			return page(load("acc"));
		case "announce/byids":
		case "acc/byids":
		case "faq/byids":
			return byIds(load(path.substring(0, path.indexOf('/'))), q.get("ids"));
		case "announce/detail":
		case "acc/detail":
		case "app/detail":
			return byId(load(path.substring(0, path.indexOf('/'))), id);
		case "ad/content":
			return new JSONObject().put("content", byId(load("ad"), id).opt("content"));
		case "announce/newcount":
			return new JSONObject().put("count", filter(load("announce"), o -> o.optInt("id") > Integer.parseInt(id)).length());
		case "ad/hit":
		case "acc/hit":
		case "bbs/hit":
		case "evaluation/hit":
			return hit(path + " " + id);
		case "weixin/hit":
			return hit(path);
		case "station/list":
			return new JSONObject().put("items", filter(load("station"), o -> o.optString("province").equals(q.get("province"))
					&& o.optString("city").contains(q.getOrDefault("city", ""))));
		case "faq/search":
			return list(filter(load("faq"), o -> (o.optString("title") + o.optString("content")).contains(q.getOrDefault("keyword", ""))));
		case "faq/hot":
			return list(filter(load("faq"), o -> o.optBoolean("hot")));
		case "faq/keywords":
			JSONArray faqs = load("faq"), keywords = new JSONArray();
			for (int i = 0; i < faqs.length(); i++)
				if (!keywords.toString().contains("\"" + faqs.getJSONObject(i).getString("keyword") + "\""))
					keywords.put(faqs.getJSONObject(i).getString("keyword"));
			return new JSONObject().put("items", keywords);
		case "forum":
		case "policy":
		case "firmware":
			return pick(load(path), model);
		case "chat/queue":
			JSONObject queue = pick(load("chat"), model);
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			return new JSONObject().put("queueID", queue.optInt("queueID")).put("isOpen", queue.optBoolean("isOpen"))
					.put("closeMsg", queue.opt("closeMsg")).put("isWorkingTime",
							hour >= queue.optInt("startHour") && hour < queue.optInt("endHour"));
		case "apk/version":
			JSONArray versions = load("apk");
			JSONObject latest = versions.getJSONObject(0);
			for (int i = 1; i < versions.length(); i++)
				if (versions.getJSONObject(i).getInt("versionCode") > latest.getInt("versionCode"))
					latest = versions.getJSONObject(i);
			return latest;
		case "ip/address":
			return new JSONObject().put("address", exchange.getRemoteAddress().getAddress().getHostAddress());
		default:
			return null;
		}
	}
}
