package tv.quarito.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's web site, which can't be had here: a small working site on the JDK's own HTTP server,
 * on localhost. Accounts and sessions live in memory. It answers what the app calls: site/ajaxLogin and
 * site/ajaxRegister (GET opens the PHPSESSID session; POST logs in or signs up, answering a redirect on success
 * and JSON messages otherwise), the pages appIndex, appFavorite and appLook... of the logged-in account, and restore.
 */
public class Site implements HttpHandler {
	private final HttpServer server;
	/** email -> name, password, age, country id, language id */
	private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
	/** PHPSESSID -> email of the account logged in on it, "" for none */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	private Site(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static Site start(int port) throws IOException {
		return new Site(port);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String session = session(ex);
		Map<String, String> form = form(ex);
		String path = ex.getRequestURI().getPath();
		String email = sessions.get(session);
		if (path.equals("/site/ajaxLogin")) {
			if (form.isEmpty()) {
				send(ex, 200, "text/html", "<p>Log in</p>");
			} else if (login(session, form.get("LoginForm[username]"), form.get("LoginForm[password]"))) {
				redirect(ex, "/appIndex");
			} else {
				String message = "Incorrect email or password for \"" + form.get("LoginForm[username]") + "\".";
				send(ex, 200, "application/json", "{\"LoginForm_password\":" + quote(html(message)) + "}");
			}
		} else if (path.equals("/site/ajaxRegister")) {
			if (form.isEmpty()) {
				send(ex, 200, "text/html", "<p>Sign up</p>");
				return;
			}
			Map<String, String> errors = validate(form);
			if (errors.isEmpty() && !form.containsKey("ajax")) {
				accounts.put(form.get("User[email]"), new String[] { form.get("User[name]"), form.get("User[password]"),
						form.get("User[age]"), form.get("User[country_id]"), form.get("User[lang_id]") });
				sessions.put(session, form.get("User[email]"));
				redirect(ex, "/appIndex");
				return;
			}
			StringBuilder json = new StringBuilder();
			for (Map.Entry<String, String> error : errors.entrySet()) {
				json.append(json.length() == 0 ? "{" : ",").append(quote(error.getKey())).append(":[")
						.append(quote(error.getValue())).append("]");
			}
			send(ex, 200, "application/json", errors.isEmpty() ? "[]" : json.append("}").toString());
		} else if (path.equals("/restore")) {
			send(ex, 200, "text/html", "<h1>Restore your password</h1><form method=\"post\"><input name=\"email\"></form>");
		} else if (!path.matches("/(appIndex|appFavorite|appLook).*")) {
			send(ex, 404, "text/html", "<p>Not found</p>");
		} else if (email == null || email.isEmpty()) {
			send(ex, 403, "text/html", "<p>Log in first</p>");
		} else if (path.startsWith("/appIndex")) {
			send(ex, 200, "text/html", "<h1>Hello, " + html(accounts.get(email)[0]) + "</h1>"
					+ "<a href=\"/appLook/1\">Look 1</a> <a href=\"/appLook/2\">Look 2</a>");
		} else if (path.startsWith("/appFavorite")) {
			send(ex, 200, "text/html", "<h1>Favourites of " + html(accounts.get(email)[0]) + "</h1>");
		} else {
			send(ex, 200, "text/html", "<h1>Look " + html(path.substring("/appLook".length()).replace("/", "")) + "</h1>");
		}
	}

	private boolean login(String session, String email, String password) {
		String[] account = email == null ? null : accounts.get(email);
		if (account == null || !account[1].equals(password)) {
			return false;
		}
		sessions.put(session, email);
		return true;
	}

	private Map<String, String> validate(Map<String, String> form) {
		Map<String, String> errors = new LinkedHashMap<String, String>();
		String[][] required = { { "name", "Name" }, { "email", "Email" }, { "password", "Password" }, { "age", "Age" } };
		for (String[] field : required) {
			String value = form.get("User[" + field[0] + "]");
			if (value == null || value.trim().isEmpty()) {
				errors.put("User_" + field[0], field[1] + " cannot be blank.");
			}
		}
		String email = form.get("User[email]");
		if (!errors.containsKey("User_email") && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.put("User_email", "Email is not a valid email address.");
		} else if (!errors.containsKey("User_email") && accounts.containsKey(email)) {
			errors.put("User_email", "Email \"" + email + "\" has already been taken.");
		}
		if (!errors.containsKey("User_age") && !form.get("User[age]").trim().matches("\\d+")) {
			errors.put("User_age", "Age must be an integer.");
		}
		return errors;
	}

	/** The request's PHPSESSID session, opened with a cookie when it has none the site knows. */
	private String session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith("PHPSESSID=") && sessions.containsKey(cookie.substring(10))) {
					return cookie.substring(10);
				}
			}
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, "");
		ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
		return session;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/html", "");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#039;");
	}

	private static String quote(String text) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return json.append('"').toString();
	}
}
