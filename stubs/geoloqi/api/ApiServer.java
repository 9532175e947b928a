/*
 * Stand-in for the Geoloqi web API, which can't be had here: a small working server written from
 * what this module sends. It knows one client id and secret, keeps users, tokens and locations in
 * memory and speaks JSON on 127.0.0.1.
 */
package geoloqi.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API under http://127.0.0.1:port/1/: user/create, user/create_anon, oauth/token,
 * account/profile, location/update and location/history.
 */
public class ApiServer implements HttpHandler
{
	// A refused call: its status and {error, error_description}
	private static class Refusal extends Exception
	{
		final int status;
		final HashMap<String, String> answer = new HashMap<>();

		Refusal(int status, String error, String description)
		{
			this.status = status;
			answer.put("error", error);
			answer.put("error_description", description);
		}
	}

	private final String clientId;
	private final String clientSecret;
	private final HttpServer server;
	private final HashMap<String, JSONObject> users = new HashMap<>();
	private final HashMap<String, String> passwords = new HashMap<>();
	private final HashMap<String, String> tokens = new HashMap<>();
	private final HashMap<String, JSONArray> locations = new HashMap<>();

	public ApiServer(int port, String clientId, String clientSecret) throws IOException
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/1/", this);
		server.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/1/";
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		Object answer;
		try {
			try {
				answer = answer(exchange);
			} catch (JSONException e) {
				throw new Refusal(400, "invalid_request", e.getMessage());
			}
		} catch (Refusal refusal) {
			status = refusal.status;
			answer = new JSONObject(refusal.answer);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object answer(HttpExchange exchange) throws Refusal, JSONException, IOException
	{
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(3);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		switch (call) {
			case "POST user/create":
			case "POST user/create_anon":
			case "POST oauth/token":
				return account(call.substring(5), new JSONObject(body));
			case "GET account/profile":
				return user(exchange);
			case "POST account/profile": {
				JSONObject user = user(exchange);
				JSONObject fields = new JSONObject(body);
				for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
					String key = keys.next();
					user.put(key, fields.get(key));
				}
				return user;
			}
			case "POST location/update": {
				JSONArray stored = locations.get(user(exchange).getString("user_id"));
				JSONArray points = new JSONArray(body);
				for (int i = 0; i < points.length(); i++) {
					stored.put(points.get(i));
				}
				return new JSONObject().put("result", "ok").put("count", points.length());
			}
			case "GET location/history": {
				JSONArray stored = locations.get(user(exchange).getString("user_id"));
				String query = exchange.getRequestURI().getQuery();
				int count = stored.length();
				for (String param : query == null ? new String[0] : query.split("&")) {
					if (param.startsWith("count=")) {
						count = (int) Double.parseDouble(param.substring(6));
					}
				}
				JSONArray points = new JSONArray();
				for (int i = Math.max(0, stored.length() - count); i < stored.length(); i++) {
					points.put(stored.get(i));
				}
				return points;
			}
			default:
				throw new Refusal(404, "not_found", "No such call: " + call);
		}
	}

	// The user of the call's OAuth token
	private JSONObject user(HttpExchange exchange) throws Refusal
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		JSONObject user = authorization == null ? null : users.get(tokens.get(authorization.replaceFirst("^OAuth ", "")));
		if (user == null) {
			throw new Refusal(401, "invalid_token", "A valid access token is required");
		}
		return user;
	}

	// Makes a user or signs one in, and answers a new token for it
	private JSONObject account(String path, JSONObject fields) throws Refusal, JSONException
	{
		if (!clientId.equals(fields.optString("client_id")) || !clientSecret.equals(fields.optString("client_secret"))) {
			throw new Refusal(401, "invalid_client", "Unknown client id or secret");
		}
		fields.remove("client_id");
		fields.remove("client_secret");
		String username = fields.optString("username");
		String password = fields.optString("password");
		fields.remove("password");
		if (path.equals("oauth/token")) {
			if (!users.containsKey(username) || !password.equals(passwords.get(username))) {
				throw new Refusal(401, "invalid_grant", "Wrong username or password");
			}
		} else {
			boolean anonymous = path.equals("user/create_anon");
			if (anonymous) {
				username = "anonymous" + (users.size() + 1);
			} else if (username.isEmpty() || password.isEmpty() || fields.optString("email").isEmpty()) {
				throw new Refusal(400, "invalid_request", "username, email and password are required");
			} else if (users.containsKey(username)) {
				throw new Refusal(400, "username_taken", "The username " + username + " is taken");
			}
			String userId = UUID.randomUUID().toString().substring(0, 8);
			users.put(username, fields.put("user_id", userId).put("username", username).put("is_anonymous", anonymous));
			passwords.put(username, anonymous ? null : password);
			locations.put(userId, new JSONArray());
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, username);
		JSONObject user = users.get(username);
		return new JSONObject().put("access_token", token).put("user_id", user.get("user_id"))
			.put("username", username).put("is_anonymous", user.get("is_anonymous"));
	}
}
