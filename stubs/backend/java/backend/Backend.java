package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's web service (a server this build can't have): one small program on the JDK's
 * HTTP server, on loopback. It serves the /ws/... paths the app calls from its own state in memory,
 * seeded from backend-data.json (the app content of this build), and the images that content names.
 * The paths are grouped by area in the *Paths classes. Every path that takes money answers unpaid
 * (declined), unless test code calls setPaid(true).
 */
public class Backend
{
	/** One path: answers the request's parameters (query and JSON body together) with a JSONObject or JSONArray. */
	public interface Path
	{
		Object answer(JSONObject params) throws Exception;
	}

	/** A part of the app content that follows from the backend's state for the asking user. */
	public interface ContentPart
	{
		void addTo(JSONObject content, JSONObject params) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, Path> paths = new HashMap<>();
	final List<ContentPart> contentParts = new ArrayList<>();
	final SharedPaths sharedPaths;
	private final List<JSONObject> requests = new ArrayList<>();
	private final AtomicInteger idCounter = new AtomicInteger(1000);
	private boolean paid = false;

	/** The app content and catalogues of this build, as seeded from the data file. */
	public final JSONObject data;
	/** Devices by device id, and users by email. */
	public final Map<String, JSONObject> devices = new HashMap<>();
	public final Map<String, JSONObject> users = new HashMap<>();

	public Backend(int port) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);

		try (InputStream in = Backend.class.getResourceAsStream("/backend-data.json"))
		{
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{backend}", url()));
		}

		JSONArray seededUsers = data.getJSONArray("users");
		for (int i = 0; i < seededUsers.length(); i++)
		{
			users.put(seededUsers.getJSONObject(i).getString("email"), seededUsers.getJSONObject(i));
		}

		new AppPaths(this);
		sharedPaths = new SharedPaths(this);
		new AccountPaths(this);
		new PurchasePaths(this);
		new MemberClubPaths(this);
		new MembershipPaths(this);
		new FleetPaths(this);
		new BalancePaths(this);
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Backend listening at " + backend.url());
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Billing answers paid only when test code sets it. */
	public synchronized void setPaid(boolean paid)
	{
		this.paid = paid;
	}

	synchronized boolean isPaid()
	{
		return paid;
	}

	/** The parameters of every request made to a path (e.g. "/ws/mobile/processnfctag.php"), oldest first. */
	public synchronized List<JSONObject> requests(String path)
	{
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject request : requests)
		{
			if (request.optString("path").equals(path))
			{
				found.add(request.optJSONObject("params"));
			}
		}
		return found;
	}

	void on(String path, Path answer)
	{
		paths.put(path, answer);
	}

	String newId(String prefix)
	{
		return prefix + idCounter.incrementAndGet();
	}

	/** The user of that email, made on first use. */
	public JSONObject user(String email) throws Exception
	{
		JSONObject user = users.get(email);
		if (user == null)
		{
			user = new JSONObject().put("email", email).put("balance", 0.0);
			users.put(email, user);
		}
		return user;
	}

	/** The error answer the app reads: error true, with the message to show. */
	static JSONObject fail(String errorMessage) throws Exception
	{
		return new JSONObject().put("error", true).put("errorMessage", errorMessage);
	}

	static JSONObject answer(boolean error, String message) throws Exception
	{
		return new JSONObject().put("error", error).put("message", message);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		String contentType = "application/json";
		try
		{
			if (path.startsWith("/images/"))
			{
				// a background in one colour, every other image in one that shows against it
				String image = path.endsWith("background.png") ? "/backend-background.png" : "/backend-image.png";
				try (InputStream in = Backend.class.getResourceAsStream(image))
				{
					body = in.readAllBytes();
				}
				contentType = "image/png";
			}
			else
			{
				JSONObject params = params(exchange);
				Path answer = paths.get(path);
				Object response;
				synchronized (this)
				{
					requests.add(new JSONObject().put("path", path).put("params", params));
					response = answer == null ? null : answer.answer(params);
				}
				if (response == null)
				{
					status = 404;
					response = answer(true, "Unknown path " + path);
				}
				body = response.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			contentType = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static JSONObject params(HttpExchange exchange) throws Exception
	{
		JSONObject params = new JSONObject();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int equalsIndex = pair.indexOf('=');
				String name = equalsIndex < 0 ? pair : pair.substring(0, equalsIndex);
				String value = equalsIndex < 0 ? "" : pair.substring(equalsIndex + 1);
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(content);
		String text = content.toString("UTF-8").trim();
		if (text.startsWith("{"))
		{
			JSONObject body = new JSONObject(text);
			for (Iterator<String> names = body.keys(); names.hasNext(); )
			{
				String name = names.next();
				params.put(name, body.get(name));
			}
		}
		return params;
	}

	static JSONArray copy(JSONArray array) throws Exception
	{
		return new JSONArray(array.toString());
	}

	static JSONObject copy(JSONObject object) throws Exception
	{
		return new JSONObject(object.toString());
	}
}
