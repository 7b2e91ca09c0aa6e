/*
 * Every server call goes through get(), which builds a GET from the base address, the path, the
 * encoded name/value pairs and the device model, unless the caller supplied one. fill maps the
 * JSON reply into model beans by pairing setters with keys reflectively, and toModel and toList
 * wrap it for single objects and "items" arrays. In-flight connections are tracked in two sets
 * guarded by the running set's lock. This lets abortRequest, called from another thread,
 * disconnect them, so each interrupted get reports an abort rather than a network error.
 */
package com.lenovo.service.tablet.data;

import android.content.Context;
import android.os.Build;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAccessory;
import com.lenovo.service.tablet.model.ModelAccessoryList;
import com.lenovo.service.tablet.model.ModelAd;
import com.lenovo.service.tablet.model.ModelAnnounce;
import com.lenovo.service.tablet.model.ModelAnnounceList;
import com.lenovo.service.tablet.model.ModelApkVersion;
import com.lenovo.service.tablet.model.ModelBBSActivity;
import com.lenovo.service.tablet.model.ModelChatQueue;
import com.lenovo.service.tablet.model.ModelEvaluation;
import com.lenovo.service.tablet.model.ModelFAQ;
import com.lenovo.service.tablet.model.ModelFAQSearchResult;
import com.lenovo.service.tablet.model.ModelFirmwareVersion;
import com.lenovo.service.tablet.model.ModelForum;
import com.lenovo.service.tablet.model.ModelRecommendApp;
import com.lenovo.service.tablet.model.ModelServicePolicy;
import com.lenovo.service.tablet.model.ModelStation;
import com.pelsavex.framework.PelsavexApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 访问数据服务：GET 请求（地址取自设置 service_base_url，每个请求都带 model），应答为 JSON，键名即模型字段名。
 * 网络或应答出错抛出 SocketNotConnectException；abortRequest 断开所有进行中的请求，被断开的调用抛出 AbortRequestException。
 */
public class JSONHelper {
	/**
	 * Holds the connections currently inside get; every access, including access to aborted, locks
	 * this set.
	 */
	private final Set<HttpURLConnection> running = new HashSet<HttpURLConnection>();
	/**
	 * Holds the connections cut by abortRequest; get checks membership to choose which exception
	 * to throw and removes its entry when done.
	 */
	private final Set<HttpURLConnection> aborted = new HashSet<HttpURLConnection>();

	/**
	 * 请求 path，params 为成对的参数名和值
	 */
	private JSONObject get(Context context, String path, Object... params)
			throws SocketNotConnectException, AbortRequestException {
		// A null context falls back to the application context, which getAccByIds and
		// getAddressByIP rely on.
		Context ctx = context != null ? context : PelsavexApplication.getContext();
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder(ctx.getString(R.string.service_base_url)).append(path).append('?');
			boolean hasModel = false;
			// Pairs are read two at a time, and an odd trailing value is ignored; for example
			// ("id", 5, "title", "a b") appends id=5&title=a+b&.
			for (int i = 0; i + 1 < params.length; i += 2) {
				// Tracks whether the caller passed its own model, as getFirmwareVersion does, so
				// the device model is not added a second time.
				hasModel |= "model".equals(params[i]);
				url.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8")).append('&');
			}
			if (!hasModel)
				url.append("model=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			// The connection is registered before the response is awaited, so abortRequest can
			// disconnect a request that is still connecting or reading.
			synchronized (running) {
				running.add(conn);
			}
			// Allows 10 seconds to connect and 30 to read. A timeout reaches the generic catch and
			// becomes SocketNotConnectException, unless the call was aborted.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The whole body is buffered before decoding, so a multi-byte UTF-8 character split
			// across reads is decoded intact.
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			if (isAborted(conn))
				throw new AbortRequestException();
			return json;
		} catch (AbortRequestException e) {
			// Rethrown as is, so the generic handler below does not turn it into a network error.
			throw e;
		} catch (Exception e) {
			// Disconnecting from abortRequest makes the blocked call fail; membership in aborted
			// tells that case apart from a real network failure.
			if (conn != null && isAborted(conn))
				throw new AbortRequestException();
			throw new SocketNotConnectException();
		} finally {
			// Removes this connection from both sets whatever the outcome, so neither set keeps
			// finished requests, and then releases the connection.
			if (conn != null) {
				synchronized (running) {
					running.remove(conn);
					aborted.remove(conn);
				}
				conn.disconnect();
			}
		}
	}

	private boolean isAborted(HttpURLConnection conn) {
		synchronized (running) {
			return aborted.contains(conn);
		}
	}

	/**
	 * Marks every running connection as aborted while holding the lock, then disconnects outside
	 * it, so a slow disconnect does not hold up get threads waiting for the lock.
	 */
	public void abortRequest() {
		List<HttpURLConnection> list;
		synchronized (running) {
			aborted.addAll(running);
			list = new ArrayList<HttpURLConnection>(running);
		}
		for (HttpURLConnection conn : list)
			conn.disconnect();
	}

	/**
	 * 把 JSON 的键值写进模型同名的 set 方法（布尔键可带 is 前缀）
	 */
	private static <T> T fill(JSONObject json, T model) throws SocketNotConnectException {
		try {
			// getMethods includes public inherited setters. A setter whose key is missing or JSON
			// null leaves its field unchanged.
			for (Method m : model.getClass().getMethods()) {
				if (!m.getName().startsWith("set") || m.getParameterTypes().length != 1)
					continue;
				String name = m.getName().substring(3);
				// Keys are tried in this order: is+Name, then Name, then name with a lower-case
				// first letter. For example, setMatch reads isMatch if present, else Match, else
				// match.
				String key = json.has("is" + name) ? "is" + name : json.has(name) ? name
						: Character.toLowerCase(name.charAt(0)) + name.substring(1);
				if (!json.has(key) || json.isNull(key))
					continue;
				// Only int, long, boolean, double and String parameters are filled; setters of any
				// other type, such as lists, are skipped.
				Class<?> type = m.getParameterTypes()[0];
				if (type == int.class)
					m.invoke(model, json.getInt(key));
				else if (type == long.class)
					m.invoke(model, json.getLong(key));
				else if (type == boolean.class)
					m.invoke(model, json.getBoolean(key));
				else if (type == double.class)
					m.invoke(model, json.getDouble(key));
				else if (type == String.class)
					m.invoke(model, json.getString(key));
			}
			return model;
		} catch (Exception e) {
			// A value of the wrong JSON type or a failing setter aborts the whole mapping as
			// SocketNotConnectException.
			throw new SocketNotConnectException();
		}
	}

	private static <T> T toModel(JSONObject json, Class<T> type) throws SocketNotConnectException {
		// An empty object maps to null rather than a bean of defaults; for example, {} from policy
		// makes getServicePolicy return null.
		if (json.length() == 0)
			return null;
		try {
			// The model class needs a public no-argument constructor; otherwise creation fails as
			// SocketNotConnectException.
			return fill(json, type.newInstance());
		} catch (InstantiationException e) {
			throw new SocketNotConnectException();
		} catch (IllegalAccessException e) {
			throw new SocketNotConnectException();
		}
	}

	private static <T> List<T> toList(JSONObject json, Class<T> type) throws SocketNotConnectException {
		List<T> list = new ArrayList<T>();
		// A reply without an items array yields an empty list, never null.
		JSONArray items = json.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++)
			list.add(toModel(items.optJSONObject(i), type));
		return list;
	}

	/**
	 * 首页列表至少要两项，不足时返回 null，由界面显示默认内容
	 */
	private static <T> List<T> atLeastTwo(List<T> list) {
		return list.size() < 2 ? null : list;
	}

	public ModelFAQSearchResult getFAQInfo(Context context, String keyword)
			throws SocketNotConnectException, AbortRequestException {
		return toFAQResult(get(context, "faq/search", "keyword", keyword));
	}

	public ModelFAQSearchResult getHotFAQ(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return toFAQResult(get(context, "faq/hot"));
	}

	private static ModelFAQSearchResult toFAQResult(JSONObject json) throws SocketNotConnectException {
		ModelFAQSearchResult result = new ModelFAQSearchResult();
		result.setFaqList(toList(json, ModelFAQ.class));
		// total falls back to the list size, while currentSize always equals the number of items
		// actually received; for example, 10 items with total 57 give current 10 and total 57.
		result.setTotalSize(json.optInt("total", result.getFaqList().size()));
		result.setCurrentSize(result.getFaqList().size());
		return result;
	}

	public List<ModelFAQ> getFAQByIds(Context context, String ids) throws SocketNotConnectException {
		try {
			// ids must not be null because it is trimmed. An abort is reported as
			// SocketNotConnectException, so callers handle a single exception type.
			return toList(get(context, "faq/byids", "ids", ids.trim()), ModelFAQ.class);
		} catch (AbortRequestException e) {
			throw new SocketNotConnectException();
		}
	}

	public List<ModelStation> getStationInfo(Context context, String province, String city)
			throws SocketNotConnectException, AbortRequestException {
		return toList(get(context, "station/list", "province", province, "city", city), ModelStation.class);
	}

	public ModelServicePolicy getServicePolicy(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return toModel(get(context, "policy"), ModelServicePolicy.class);
	}

	public ModelAccessory getAccessory(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		return toModel(get(context, "acc/detail", "id", id), ModelAccessory.class);
	}

	public ModelAccessoryList getAccessoryList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		JSONObject json = get(context, "acc/list");
		ModelAccessoryList list = new ModelAccessoryList();
		list.setAccList(toList(json, ModelAccessory.class));
		// Unlike the FAQ result, current comes from the server when present. Setting total before
		// current means hasMore is computed from both final values.
		list.setTotalSize(json.optInt("total", list.getAccList().size()));
		list.setCurrentSize(json.optInt("current", list.getAccList().size()));
		return list;
	}

	public List<ModelAccessory> getAccByIds(String ids) throws SocketNotConnectException {
		try {
			return toList(get(null, "acc/byids", "ids", ids.trim()), ModelAccessory.class);
		} catch (AbortRequestException e) {
			throw new SocketNotConnectException();
		}
	}

	public ModelFirmwareVersion getFirmwareVersion(Context context, String model)
			throws SocketNotConnectException, AbortRequestException {
		return toModel(get(context, "firmware", "model", model), ModelFirmwareVersion.class);
	}

	public String getAddressByIP() {
		try {
			// Every failure, including an abort, returns null, as does a reply without an address.
			return get(null, "ip/address").optString("address", null);
		} catch (Exception e) {
			return null;
		}
	}

	public List<String> getFAQKeyword(Context context)
			throws SocketNotConnectException, AbortRequestException {
		JSONArray items = get(context, "faq/keywords").optJSONArray("items");
		List<String> list = new ArrayList<String>();
		for (int i = 0; items != null && i < items.length(); i++)
			list.add(items.optString(i));
		return list;
	}

	public ModelApkVersion getApkVersion(Context context)
			throws SocketNotConnectException, AbortRequestException {
		// Sends the installed version code from Util.getVersionCode; the result is null when the
		// server returns an empty object.
		return toModel(get(context, "apk/version", "versionCode", Util.getVersionCode(context)), ModelApkVersion.class);
	}

	public ModelAnnounce getAnnounce(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		return toModel(get(context, "announce/detail", "id", id), ModelAnnounce.class);
	}

	public ModelAnnounceList getAnnounceList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		JSONObject json = get(context, "announce/list");
		ModelAnnounceList list = new ModelAnnounceList();
		list.setAnnounceList(toList(json, ModelAnnounce.class));
		list.setTotalSize(json.optInt("total", list.getAnnounceList().size()));
		list.setCurrentSize(json.optInt("current", list.getAnnounceList().size()));
		// Takes the largest id among the received announcements, starting from the list's own
		// initial maximum; for example, ids 4, 9 and 7 give 9 when that starting value is lower.
		for (ModelAnnounce announce : list.getAnnounceList())
			list.setCurrentMaxID(Math.max(list.getCurrentMaxID(), announce.getId()));
		return list;
	}

	public List<ModelAnnounce> getAnnounceByIds(Context context, String ids) throws SocketNotConnectException {
		try {
			return toList(get(context, "announce/byids", "ids", ids.trim()), ModelAnnounce.class);
		} catch (AbortRequestException e) {
			throw new SocketNotConnectException();
		}
	}

	public int getNewAnnounceNumber(Context context, int readId)
			throws SocketNotConnectException, AbortRequestException {
		// optInt gives 0 when count is missing, so a reply without it reads as no new
		// announcements.
		return get(context, "announce/newcount", "id", readId).optInt("count");
	}

	public ModelChatQueue getChatQueue(Context context)
			throws SocketNotConnectException, AbortRequestException {
		// Uses fill directly, so an empty reply gives a ModelChatQueue of defaults rather than
		// null.
		return fill(get(context, "chat/queue"), new ModelChatQueue());
	}

	public void hitAccLink(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		get(context, "acc/hit", "id", id);
	}

	public ModelForum getForum(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return toModel(get(context, "forum"), ModelForum.class);
	}

	public void hitAd(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		get(context, "ad/hit", "id", id);
	}

	public List<ModelAd> getAdList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return toList(get(context, "ad/list"), ModelAd.class);
	}

	public List<ModelRecommendApp> getRecommendAppList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return atLeastTwo(toList(get(context, "app/list"), ModelRecommendApp.class));
	}

	public List<ModelBBSActivity> getBBSActivityList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return toList(get(context, "bbs/activities"), ModelBBSActivity.class);
	}

	public ModelRecommendApp getRecommendAppContent(Context context, ModelRecommendApp app)
			throws SocketNotConnectException, AbortRequestException {
		// Fills the passed app in place and returns that same object, so fields missing from the
		// reply keep their earlier values.
		return fill(get(context, "app/detail", "id", app.getId()), app);
	}

	public void hitBBSActivity(Context context, int id, String title)
			throws SocketNotConnectException, AbortRequestException {
		get(context, "bbs/hit", "id", id, "title", title);
	}

	public void hitWeixin(Context context)
			throws SocketNotConnectException, AbortRequestException {
		get(context, "weixin/hit");
	}

	public String getAdContent(Context context, int id)
			throws SocketNotConnectException, AbortRequestException {
		return get(context, "ad/content", "id", id).optString("content", null);
	}

	public void hitEvaluation(Context context, int id, String title)
			throws SocketNotConnectException, AbortRequestException {
		get(context, "evaluation/hit", "id", id, "title", title);
	}

	public List<ModelEvaluation> getEvaluationList(Context context)
			throws SocketNotConnectException, AbortRequestException {
		return atLeastTwo(toList(get(context, "evaluation/list"), ModelEvaluation.class));
	}
}
