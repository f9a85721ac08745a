/*
 * Stand-in for Jira with Zephyr for Jira, which can't be had here: not the real servers. It keeps
 * issues, links and executions in memory and answers only the REST calls that the
 * post-execution-updates goal makes, computed from what it was sent. Credentials are checked only
 * after login() names the one account to let in.
 */
package com.alleza.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraZephyrStub implements HttpHandler {
	private static final String JIRA = "/rest/api/2";
	private static final String ZEPHYR = "/rest/zapi/latest";
	private static final Pattern ISSUE = Pattern.compile("(GET|PUT) " + JIRA + "/issue/([^/]+)");
	private static final Pattern TRANSITION = Pattern.compile("POST " + JIRA + "/issue/([^/]+)/transitions");
	private static final Pattern EXECUTE = Pattern.compile("PUT " + ZEPHYR + "/execution/(\\d+)/execute");
	private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)");
	private static final Gson STRICT_JSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

	private final HttpServer server;
	private final Set<String> deniedPermissions = new HashSet<String>();
	private final Map<String, JsonObject> issues = new HashMap<String, JsonObject>();
	private final Map<String, Integer> lastIssueNumbers = new HashMap<String, Integer>();
	private final List<JsonObject> executions = new ArrayList<JsonObject>();
	private int lastIssueId = 10000;
	private String authorization;

	/** Starts serving on localhost; port 0 takes a free one. */
	public JiraZephyrStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--deny")) {
				denied.add(args[++i]);
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		JiraZephyrStub stub = new JiraZephyrStub(port);
		for (String permission : denied) {
			stub.deny(permission);
		}
		System.out.println("Jira and Zephyr stand-in listening on http://localhost:" + stub.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The permission is answered with havePermission false from now on. */
	public synchronized void deny(String permission) {
		deniedPermissions.add(permission);
	}

	/** From now on only requests with this account's basic credentials are answered; others get 401. */
	public synchronized void login(String username, String password) {
		authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Creates an issue in the project that the fields name and gives its key. */
	public synchronized String createIssue(JsonObject fields) {
		String project = fields.getAsJsonObject("project").get("key").getAsString();
		Integer number = lastIssueNumbers.containsKey(project) ? lastIssueNumbers.get(project) + 1 : 1;
		lastIssueNumbers.put(project, number);
		JsonObject issue = new JsonObject();
		issue.addProperty("id", Integer.toString(++lastIssueId));
		issue.addProperty("key", project + "-" + number);
		fields.add("issuelinks", new JsonArray());
		issue.add("fields", fields);
		issues.put(issue.get("key").getAsString(), issue);
		return issue.get("key").getAsString();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		Reply reply;
		try {
			reply = authorization == null || authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))
					? answer(route, exchange.getRequestURI().getQuery(), readBody(exchange)) : error(401, "Not logged in");
		} catch (RuntimeException e) {
			// a body that is not valid JSON, or lacks what the call needs
			reply = error(400, "Bad request: " + e.getMessage());
		}
		if (reply.body == null) {
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(reply.status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private Reply answer(String route, String query, String body) {
		Matcher matcher;
		if (route.equals("GET " + JIRA + "/mypermissions")) {
			JsonObject permissions = new JsonObject();
			// This stub reports only these two keys, each with havePermission alone, and ignores
			// any query. Jira's mypermissions reply also gives each permission's id, name, type
			// and description.
			for (String key : new String[] { "CREATE_ISSUES", "EDIT_ISSUES" }) {
				JsonObject permission = new JsonObject();
				permission.addProperty("havePermission", !deniedPermissions.contains(key));
				permissions.add(key, permission);
			}
			JsonObject reply = new JsonObject();
			reply.add("permissions", permissions);
			return new Reply(200, reply);
		}
		if (route.equals("POST " + JIRA + "/issue")) {
			String key = createIssue(parse(body).getAsJsonObject("fields"));
			// This reply has only id and key, whereas Jira's reply to creating an issue also
			// carries a self link to the new issue.
			JsonObject reply = new JsonObject();
			reply.add("id", issues.get(key).get("id"));
			reply.addProperty("key", key);
			return new Reply(201, reply);
		}
		if ((matcher = ISSUE.matcher(route)).matches()) {
			JsonObject issue = issues.get(matcher.group(2));
			if (issue == null) {
				return error(404, "Issue does not exist: " + matcher.group(2));
			}
			if (matcher.group(1).equals("GET")) {
				return new Reply(200, issue);
			}
			// Sent fields are stored as given with no check, whereas Jira rejects a field that is
			// unknown or not on the issue's edit screen.
			for (Map.Entry<String, JsonElement> field : parse(body).getAsJsonObject("fields").entrySet()) {
				issue.getAsJsonObject("fields").add(field.getKey(), field.getValue());
			}
			return new Reply(204, null);
		}
		if (route.equals("POST " + JIRA + "/issueLink")) {
			JsonObject link = parse(body);
			String testKey = link.getAsJsonObject("inwardIssue").get("key").getAsString();
			String storyKey = link.getAsJsonObject("outwardIssue").get("key").getAsString();
			if (!issues.containsKey(testKey) || !issues.containsKey(storyKey)) {
				return error(404, "Issue does not exist: " + testKey + " or " + storyKey);
			}
			addLink(storyKey, link.get("type"), "inwardIssue", testKey);
			addLink(testKey, link.get("type"), "outwardIssue", storyKey);
			return new Reply(201, null);
		}
		if ((matcher = TRANSITION.matcher(route)).matches()) {
			JsonObject issue = issues.get(matcher.group(1));
			if (issue == null) {
				return error(404, "Issue does not exist: " + matcher.group(1));
			}
			// Here the issue's status id becomes the transition id itself. In Jira a transition
			// moves the issue to that transition's target status, whose id is in general a
			// different number.
			JsonObject status = new JsonObject();
			status.add("id", parse(body).getAsJsonObject("transition").get("id").getAsJsonPrimitive());
			issue.getAsJsonObject("fields").add("status", status);
			return new Reply(204, null);
		}
		if (route.equals("POST " + ZEPHYR + "/execution/addTestsToCycle")) {
			JsonObject request = parse(body);
			List<JsonObject> tests = new ArrayList<JsonObject>();
			for (JsonElement key : request.getAsJsonArray("issues")) {
				if (!issues.containsKey(key.getAsString())) {
					return error(404, "Issue does not exist: " + key.getAsString());
				}
				tests.add(issues.get(key.getAsString()));
			}
			for (JsonObject test : tests) {
				JsonObject execution = new JsonObject();
				execution.addProperty("id", executions.size() + 1);
				execution.addProperty("issueId", test.get("id").getAsInt());
				execution.addProperty("cycleId", request.get("cycleId").getAsInt());
				execution.addProperty("executionStatus", "-1");
				executions.add(execution);
			}
			return new Reply(200, new JsonObject());
		}
		if (route.equals("GET " + ZEPHYR + "/execution")) {
			JsonArray found = new JsonArray();
			for (JsonObject execution : executions) {
				if (("issueId=" + execution.get("issueId").getAsString()).equals(query)) {
					found.add(execution);
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("executions", found);
			return new Reply(200, reply);
		}
		if ((matcher = EXECUTE.matcher(route)).matches()) {
			int id = Integer.parseInt(matcher.group(1));
			if (id < 1 || id > executions.size()) {
				return error(404, "Execution does not exist: " + id);
			}
			JsonObject execution = executions.get(id - 1);
			execution.add("executionStatus", new JsonPrimitive(parse(body).get("status").getAsString()));
			return new Reply(200, execution);
		}
		return error(404, "No such call: " + route);
	}

	private void addLink(String issueKey, JsonElement type, String direction, String otherKey) {
		JsonObject other = new JsonObject();
		other.addProperty("key", otherKey);
		JsonObject link = new JsonObject();
		link.add("type", type);
		link.add(direction, other);
		issues.get(issueKey).getAsJsonObject("fields").getAsJsonArray("issuelinks").add(link);
	}

	private static JsonObject parse(String body) {
		return STRICT_JSON.fromJson(body, JsonObject.class);
	}

	private static Reply error(int status, String message) {
		JsonArray messages = new JsonArray();
		messages.add(message);
		JsonObject reply = new JsonObject();
		reply.add("errorMessages", messages);
		return new Reply(status, reply);
	}

	/** The request body, decoded with the charset its Content-Type names, UTF-8 if none. */
	private static String readBody(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher charset = CHARSET.matcher(contentType == null ? "" : contentType);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, read);
		}
		return new String(bytes.toByteArray(), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
	}

	private static final class Reply {
		final int status;
		final JsonElement body;

		Reply(int status, JsonElement body) {
			this.status = status;
			this.body = body;
		}
	}
}
