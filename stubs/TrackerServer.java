/*
 * Stand-in for the tracker server, which can't be had here: a small working replacement that answers
 * the app's five requests from a plain data file (see trackers.txt) and keeps the alert zones it is
 * sent. It listens on 127.0.0.1 only: port 80 for http, and 443 for https with a certificate for
 * tracker-server.example and geoserver.example made at start with keytool and written to the key
 * store file given, which the app's JVM trusts through javax.net.ssl.trustStore (password "changeit").
 *
 * Run: java stubs/TrackerServer.java stubs/trackers.txt target/tracker-server.p12
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {
	static final String[] POSITION_FIELDS = {"code", "lat", "lng", "act", "d", "t", "battery", "speed", "azimuth",
			"altitude", "mcc", "mnc", "lac", "cellid"};
	static final String NO_ZONE = "0;0;0;0";
	static final char[] STORE_PASSWORD = "changeit".toCharArray();

	record Account(String login, String password, int cdev, double money, String phone) {}

	record Tracker(String code, String owner, String name, String model, List<String> shared) {
		boolean visibleTo(String login) {
			return owner.equals(login) || shared.contains(login);
		}
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Tracker> trackers = new LinkedHashMap<>();
	final Map<String, Map<String, String>> positions = new HashMap<>();
	final Map<String, String> zones = new ConcurrentHashMap<>();

	/** Reads "account|...", "tracker|..." and "position|..." lines; "#" starts a comment. */
	TrackerServer(Path data) throws Exception {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "account" -> accounts.put(f[1], new Account(f[1], f[2], Integer.parseInt(f[3]), Double.parseDouble(f[4]), f[5]));
			case "tracker" -> trackers.put(f[1], new Tracker(f[1], f[2], f[3], f[4],
					f[5].isEmpty() ? List.of() : Arrays.asList(f[5].split(","))));
			case "position" -> {
				Map<String, String> position = new LinkedHashMap<>();
				for (int i = 0; i < POSITION_FIELDS.length; i++)
					position.put(POSITION_FIELDS[i], f[i + 1]);
				positions.put(f[1], position);
			}
			default -> throw new IllegalArgumentException("unknown record: " + line);
			}
		}
	}

	/** The account whose password matches, or null. */
	Account login(Map<String, String> form) {
		Account account = accounts.get(form.getOrDefault("username", ""));
		return account != null && account.password().equals(form.get("pass")) ? account : null;
	}

	String answer(String path, Map<String, String> form) {
		switch (path) {
		case "/viewer_devices.php": {
			Account account = login(form);
			if (account == null)
				return "{\"result\":\"error\"}";
			List<String> data = new ArrayList<>();
			for (Tracker t : trackers.values())
				if (t.visibleTo(account.login()))
					data.add(json(Map.of("username", t.owner(), "devname", t.name(), "device", t.model(), "code", t.code())));
			return "{\"result\":\"ok\",\"Data\":[" + String.join(",", data) + "],\"cdev\":" + account.cdev() + "}";
		}
		case "/viewer_coo.php": {
			Map<String, String> position = positions.get(form.getOrDefault("code", ""));
			return position == null ? "{\"result\":\"empty\"}" : "{\"result\":\"ok\",\"Data\":[" + json(position) + "]}";
		}
		case "/viewer_coos_m.php": {
			Account account = accounts.get(form.getOrDefault("username", ""));
			List<String> data = new ArrayList<>();
			for (String code : form.getOrDefault("code", "").split(";")) {
				Tracker t = trackers.get(code);
				if (account != null && t != null && t.visibleTo(account.login()) && positions.containsKey(code))
					data.add(json(positions.get(code)));
			}
			if (data.isEmpty())
				return "{\"result\":\"empty\"}";
			return "{\"result\":\"ok\",\"Data\":[" + String.join(",", data) + "],\"cdev\":" + account.cdev() + "}";
		}
		case "/viewer_get_alarm.php": {
			Account account = login(form);
			if (account == null)
				return "1001";
			Tracker t = trackers.get(form.getOrDefault("code", ""));
			return t != null && t.visibleTo(account.login()) ? zones.getOrDefault(t.code(), NO_ZONE) : NO_ZONE;
		}
		case "/viewer_set_alarm.php": {
			Account account = login(form);
			if (account == null)
				return "1001";
			Tracker t = trackers.get(form.getOrDefault("code", ""));
			if (t == null || !t.visibleTo(account.login()))
				return "1002";
			String zone = form.getOrDefault("b", NO_ZONE);
			if (zone.equals(NO_ZONE)) {
				zones.remove(t.code());
				return "1000";
			}
			zones.put(t.code(), zone);
			if (account.money() <= 0)
				return "1003";
			if ("2".equals(form.get("type")) && account.phone().isEmpty())
				return "1004";
			return "1000";
		}
		default:
			return null;
		}
	}

	static String json(Map<String, String> fields) {
		StringBuilder s = new StringBuilder("{");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (s.length() > 1)
				s.append(',');
			s.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		return s.append('}').toString();
	}

	/** A JSON string, with every character outside ASCII escaped so the answer reads alike in any charset. */
	static String quote(String text) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				s.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				s.append(String.format("\\u%04x", (int) c));
			else
				s.append(c);
		}
		return s.append('"').toString();
	}

	static Map<String, String> parseForm(String body, Charset charset) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return form;
	}

	void handle(HttpExchange exchange) throws java.io.IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(type == null ? "" : type);
		Charset charset = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String answer = "POST".equals(exchange.getRequestMethod())
				? answer(exchange.getRequestURI().getPath(), parseForm(body, charset)) : null;
		byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Makes a fresh key pair and certificate for the https host names with the JDK's keytool. */
	static SSLContext makeCertificate(File store) throws Exception {
		Files.deleteIfExists(store.toPath());
		if (store.getAbsoluteFile().getParentFile() != null)
			store.getAbsoluteFile().getParentFile().mkdirs();
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
				"-storepass", new String(STORE_PASSWORD), "-alias", "tracker-server", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=tracker-server.example", "-ext", "san=dns:tracker-server.example,dns:geoserver.example")
				.inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java stubs/TrackerServer.java DATA_FILE KEY_STORE_FILE");
			System.exit(2);
		}
		TrackerServer server = new TrackerServer(Path.of(args[0]));
		SSLContext tls = makeCertificate(new File(args[1]));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer s : List.of(http, https)) {
			s.createContext("/", server::handle);
			s.setExecutor(Executors.newFixedThreadPool(4));
			s.start();
		}
		System.out.println("TrackerServer: answering on 127.0.0.1:80 and :443");
	}
}
