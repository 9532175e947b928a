/*
 * Every account call (create, anonymous create, password sign-in) goes through account, which adds
 * the client id and secret, posts the fields and, on success, stores the returned token, user id,
 * username and anonymous flag before calling onSuccess and firing onValidate on the module. All
 * HTTP work happens in send, synchronously on the caller's thread: it builds the URL from the base
 * given at construction, attaches whatever token was last stored, and turns the JSON reply into
 * HashMaps and Object arrays through toJava. Authenticated calls therefore need a successful
 * account call first, and every failure reaches the script through onFailure while send answers
 * null.
 */
package ti.geoloqi.proxy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ti.geoloqi.GeoloqiModule;

/**
 * The session with the Geoloqi API: makes and signs in users, keeps the token of the last one
 * accepted, and sends API calls with it.
 */
public class LQSessionProxy extends KrollProxy
{
	private static final String TAG = "LQSessionProxy";

	public static final String API_URL_BASE = "https://api.geoloqi.com/1/";
	/**
	 * SimpleDateFormat pattern used by the tracker for fix dates; Z prints the zone as a numeric
	 * offset such as +0000.
	 */
	public static final String ISO_8601_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String API_PATH_OAUTH_TOKEN = "oauth/token";
	public static final String API_PATH_USER_CREATE = "user/create";
	public static final String API_PATH_USER_CREATE_ANON = "user/create_anon";
	public static final String API_PATH_LOCATION_UPDATE = "location/update";
	public static final String EXTRA_GRANT_TYPE = "grant_type";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_IS_ANONYMOUS = "is_anonymous";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_ERROR_DESCRIPTION = "error_description";
	private static final String EXTRA_USER_ID = "user_id";

	private final GeoloqiModule module;
	private final String clientId;
	private final String clientSecret;
	private final String apiUrl;
	/**
	 * Null until an account call succeeds; while null, send adds no Authorization header and the
	 * server answers as for an anonymous caller.
	 */
	private String accessToken;
	private String userId;
	private String username;
	private boolean anonymous;

	public LQSessionProxy(GeoloqiModule module, String clientId, String clientSecret, String apiUrl)
	{
		this.module = module;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.apiUrl = apiUrl;
	}

	/**
	 * The {error, error_description} that onFailure receives.
	 */
	public static HashMap<String, Object> error(String error, String description)
	{
		HashMap<String, Object> result = new HashMap<>();
		result.put(EXTRA_ERROR, error);
		result.put(EXTRA_ERROR_DESCRIPTION, description);
		return result;
	}

	public void createUser(HashMap<String, Object> args, Object callbacks)
	{
		account(API_PATH_USER_CREATE, args, callbacks);
	}

	public void createAnonymousUser(HashMap<String, Object> args, Object callbacks)
	{
		account(API_PATH_USER_CREATE_ANON, args, callbacks);
	}

	public void authenticateUser(String username, String password, Object callbacks)
	{
		HashMap<String, Object> fields = new HashMap<>();
		fields.put(EXTRA_GRANT_TYPE, "password");
		fields.put(EXTRA_USERNAME, username);
		fields.put(EXTRA_PASSWORD, password);
		account(API_PATH_OAUTH_TOKEN, fields, callbacks);
	}

	// Posts an account call with the client's id and secret; the user it accepts becomes the
	// session's user
	@SuppressWarnings("unchecked")
	private void account(String path, HashMap<String, Object> fields, Object callbacks)
	{
		// The credentials are put into the map the caller passed, so for createUser the map handed
		// in from the module gains client_id and client_secret.
		fields.put("client_id", clientId);
		fields.put("client_secret", clientSecret);
		HashMap<String, Object> answer = (HashMap<String, Object>) send("POST", path, fields, callbacks);
		// Null means send has already called onFailure; the stored token and user fields keep the
		// previous user's values.
		if (answer == null) {
			return;
		}
		accessToken = (String) answer.get(EXTRA_ACCESS_TOKEN);
		userId = (String) answer.get(EXTRA_USER_ID);
		username = (String) answer.get(EXTRA_USERNAME);
		// A missing or non-Boolean is_anonymous counts as false.
		anonymous = Boolean.TRUE.equals(answer.get(EXTRA_IS_ANONYMOUS));
		// onSuccess gets the server's whole answer before onValidate fires with only user_id,
		// username and is_anonymous.
		GeoloqiModule.callback(callbacks, "onSuccess", answer);
		HashMap<String, Object> user = new HashMap<>();
		user.put(EXTRA_USER_ID, userId);
		user.put(EXTRA_USERNAME, username);
		user.put(EXTRA_IS_ANONYMOUS, anonymous);
		module.fireEvent(GeoloqiModule.ON_VALIDATE, user);
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUsername()
	{
		return username;
	}

	public boolean isAnonymous()
	{
		return anonymous;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void getRequest(String path, Object params, Object callbacks)
	{
		apiRequest("GET", path, params, callbacks);
	}

	public void postRequest(String path, Object data, Object callbacks)
	{
		apiRequest("POST", path, data, callbacks);
	}

	public void apiRequest(String method, String path, Object data, Object callbacks)
	{
		Object answer = send(method, path, data, callbacks);
		// send answers null after calling onFailure, so onSuccess runs only for a non-null answer.
		if (answer != null) {
			GeoloqiModule.callback(callbacks, "onSuccess", answer);
		}
	}

	/**
	 * Sends one call under the API base with the session's token: a GET's data goes in the query,
	 * any other method's as JSON. Answers what the server sent back, or calls
	 * callbacks.onFailure and answers null.
	 */
	public Object send(String method, String path, Object data, Object callbacks)
	{
		if (module.isDebug()) {
			Log.d(TAG, method + " " + path);
		}
		HashMap<?, ?> refusal;
		try {
			StringBuilder url = new StringBuilder(apiUrl).append(path);
			// Only a GET with Map data gets a query string, and a GET never sends a body. Example:
			// path location/history with {count: "5"} gives apiUrl + "location/history?count=5".
			if (method.equals("GET") && data instanceof Map) {
				// The first pair follows '?', each later pair follows '&'.
				char separator = '?';
				for (Map.Entry<?, ?> param : ((Map<?, ?>) data).entrySet()) {
					url.append(separator).append(URLEncoder.encode(param.getKey().toString(), "UTF-8"))
						.append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
					separator = '&';
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod(method);
			if (accessToken != null) {
				// The token goes in the form "OAuth <token>", which is the form the server side
				// strips before looking up the user.
				connection.setRequestProperty("Authorization", "OAuth " + accessToken);
			}
			// JSONObject.wrap turns a Map into a JSON object and an array, such as the tracker's
			// Object[] of points, into a JSON array; a non-GET with null data sends no body.
			if (!method.equals("GET") && data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.getOutputStream().write(JSONObject.wrap(data).toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and up carry their JSON error in the error stream, not the input
			// stream.
			InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// The whole body is read before parsing; an empty or non-JSON body makes the tokener
			// throw, which the catch below reports as request_failed.
			Object answer = toJava(new JSONTokener(new String(body.readAllBytes(), StandardCharsets.UTF_8)).nextValue());
			if (status < 400) {
				return answer;
			}
			// A refusal is expected to be a JSON object; any other body throws ClassCastException
			// here, still inside the try, so it also ends as request_failed.
			refusal = (HashMap<?, ?>) answer;
		} catch (Exception e) {
			// Any exception (refused connection, bad URL, parse error) becomes request_failed with
			// the exception's text as the description.
			refusal = error("request_failed", e.toString());
		}
		// onFailure always gets a fresh map with just error and error_description; other fields of
		// the server's refusal are dropped and missing ones become null.
		GeoloqiModule.callback(callbacks, "onFailure", error((String) refusal.get(EXTRA_ERROR), (String) refusal.get(EXTRA_ERROR_DESCRIPTION)));
		return null;
	}

	// JSON from the server as maps and arrays
	private static Object toJava(Object json) throws Exception
	{
		// Converts recursively: an object becomes a HashMap, an array an Object[], JSON null
		// becomes null and strings, numbers and booleans pass through. Example: {"a":[1,null]}
		// gives a map whose "a" is Object[]{1, null}.
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			HashMap<String, Object> result = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				result.put(key, toJava(object.get(key)));
			}
			return result;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			Object[] result = new Object[array.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = toJava(array.get(i));
			}
			return result;
		}
		return json == JSONObject.NULL ? null : json;
	}
}
