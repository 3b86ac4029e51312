/*
 * Runs an in-memory HTTP API on the loopback address: start() binds the port and url() gives the
 * base address, while stop() ends the server and deletes the uploaded files from the temporary
 * folder. Each request goes through handle(), which parses a form or multipart body and passes it
 * to the synchronized call(); call() answers with JSON status "100", or "101" with a message when
 * it throws Fail. Signup or login issues the access_token that every other call except explore
 * needs. A clip video is built in three calls: createpkg, uploadclip for each clip, then
 * readypackage, which joins the clips in clip-number order with ffmpeg. A Vello appears in explore
 * and feeds only once one of its contributions is completed, and the asset paths then serve its
 * image or video.
 */
package com.jalrotra.vello.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's own HTTP API server (VelloApi), which can't be had here: every call the
 * app makes, plus the preview images and joined videos, kept in memory (uploaded files in a
 * temporary folder) for tests and local runs. Joining clips uses Debian's ffmpeg.
 * Alone: java -cp CLASSES:gson.jar com.jalrotra.vello.stubserver.StubServer PORT (0 = any free port).
 */
public class StubServer {

	static class Account { String id, name, email, password; }
	static class Greet {
		String id, originator, title = "";
		long created;
		final Map<String, Long> likes = new LinkedHashMap<>();
		final List<Contribution> contributions = new ArrayList<>();
	}
	static class Contribution { String id, greetId, originator; long completed = -1; File image, video; }
	static class Pkg { String id, contributionId; final TreeMap<Integer, File> clips = new TreeMap<>(); }

	/** A refused call: replied with status "101" and this message. */
	static class Fail extends RuntimeException { Fail(String msg) { super(msg); } }

	private final HttpServer http;
	private final ExecutorService executor;
	private final File dir;
	private final Map<String, Account> accounts = new HashMap<>(), tokens = new HashMap<>();
	private final Map<String, Greet> greets = new LinkedHashMap<>();
	private final Map<String, Contribution> contributions = new HashMap<>();
	private final Map<String, Pkg> packages = new HashMap<>();
	private long nextId = 1;
	private static final List<String> TOKEN_CALLS = List.of("/getmyfeed", "/like", "/unlike", "/getgreetdata",
			"/removecontribution", "/deletegreet", "/creategreet", "/createcontribution", "/createpkg", "/uploadimage",
			"/uploadclip", "/readypackage", "/uploadtitle", "/completecontribution");

	private StubServer(int port) throws IOException {
		dir = Files.createTempDirectory("vello-stubserver").toFile();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) f.delete();
		dir.delete();
	}

	public static void main(String[] args) {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println(server.url());
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.endsWith("-asset/getpreviewimage") || path.endsWith("-asset/getvideo")) {
				File f = asset(path, parseForm(ex.getRequestURI().getRawQuery()));
				if (f == null) send(ex, 404, "text/plain", "Not found.".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, path.endsWith("getvideo") ? "video/mp4" : "image/jpeg", Files.readAllBytes(f.toPath()));
				return;
			}
			Map<String, String> fields = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, fields, files);
			else fields = parseForm(new String(body, StandardCharsets.ISO_8859_1));
			JsonObject reply;
			int code = 200;
			try {
				reply = call(path, fields, files);
				reply.addProperty("status", "100");
				reply.addProperty("statusmsg", "OK");
			} catch (Fail f) {
				reply = new JsonObject();
				reply.addProperty("status", "101");
				reply.addProperty("statusmsg", f.getMessage());
				if (f.getMessage().startsWith("Unknown call")) code = 404;
			}
			send(ex, code, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	/** application/x-www-form-urlencoded text (also a query string), UTF-8. */
	private static Map<String, String> parseForm(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null) return map;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** multipart/form-data: parts with a filename go to files, the others (UTF-8 text) to fields. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			String name = param(headers, "name"), filename = param(headers, "filename");
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
			if (name != null) {
				if (filename != null) files.put(name, data);
				else fields.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}

	/** The value of key="..." in a Content-Disposition header, or null. */
	private static String param(String headers, String key) {
		for (String piece : headers.split("[;\r\n]")) {
			piece = piece.trim();
			if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- The calls ----

	private synchronized JsonObject call(String path, Map<String, String> f, Map<String, byte[]> files) throws IOException {
		JsonObject r = new JsonObject();
		switch (path) {
			case "/signuprequest": {
				String email = f.getOrDefault("email", "").trim();
				if (email.isEmpty() || f.getOrDefault("name", "").isEmpty() || f.getOrDefault("password", "").isEmpty())
					throw new Fail("Name, email and password are required.");
				if (accountByEmail(email) != null) throw new Fail("Email already registered.");
				Account a = new Account();
				a.id = newId();
				a.name = f.get("name");
				a.email = email;
				a.password = f.get("password");
				accounts.put(a.id, a);
				return session(r, a);
			}
			case "/loginrequest": {
				Account a = accountByEmail(f.getOrDefault("email", "").trim());
				if (a == null || !a.password.equals(f.get("password"))) throw new Fail("Invalid email or password.");
				return session(r, a);
			}
			case "/getexplore": {
				List<Greet> visible = visibleGreets();
				visible.sort(byRecency());
				JsonObject data = new JsonObject();
				data.add("greetsbyrecency", greetsJson(visible, null));
				visible.sort(Comparator.comparing((Greet g) -> -g.likes.size()).thenComparing(byRecency()));
				data.add("greetsbylikes", greetsJson(visible, null));
				r.add("data", data);
				return r;
			}
		}
		Account me = tokens.get(f.get("access_token"));
		if (me == null) throw new Fail(TOKEN_CALLS.contains(path) ? "Invalid access token." : "Unknown call " + path);
		switch (path) {
			case "/creategreet": {
				Greet g = new Greet();
				g.id = newId();
				g.originator = me.id;
				g.created = now();
				greets.put(g.id, g);
				r.addProperty("greetid", g.id);
				r.addProperty("contributionid", newContribution(g, me).id);
				return r;
			}
			case "/createcontribution":
				r.addProperty("contributionid", newContribution(greet(f.get("greetid")), me).id);
				return r;
			case "/createpkg": {
				Pkg p = new Pkg();
				p.id = newId();
				p.contributionId = ownContribution(f.get("contributionid"), me).id;
				packages.put(p.id, p);
				r.addProperty("packageid", p.id);
				return r;
			}
			case "/uploadimage": {
				Contribution c = ownContribution(f.get("contributionid"), me);
				c.image = store(files.get("image"), "image-" + c.id + ".jpg");
				return r;
			}
			case "/uploadclip": {
				Pkg p = ownPackage(f.get("packageid"), me);
				int n;
				try {
					n = Integer.parseInt(f.getOrDefault("clipnumber", ""));
				} catch (NumberFormatException e) {
					throw new Fail("Invalid clip number.");
				}
				p.clips.put(n, store(files.get("clip"), "clip-" + p.id + "-" + n + ".mp4"));
				return r;
			}
			case "/readypackage": {
				Pkg p = ownPackage(f.get("packageid"), me);
				if (p.clips.isEmpty()) throw new Fail("The package has no clips.");
				Contribution c = contributions.get(p.contributionId);
				c.video = join(p);
				return r;
			}
			case "/uploadtitle": {
				Greet g = greet(f.get("greetid"));
				if (!g.originator.equals(me.id)) throw new Fail("Only the creator can title this Vello.");
				g.title = f.getOrDefault("title", "");
				return r;
			}
			case "/completecontribution": {
				Contribution c = ownContribution(f.get("contributionid"), me);
				if (c.completed < 0) c.completed = now();
				JsonObject data = new JsonObject();
				data.addProperty("shareurl", shareUrl(c.greetId));
				r.add("data", data);
				return r;
			}
			case "/getmyfeed":
				r.add("data", feed(me, f.get("velloaccountids")));
				return r;
			case "/like":
				greet(f.get("greetid")).likes.putIfAbsent(me.id, now());
				return r;
			case "/unlike":
				greet(f.get("greetid")).likes.remove(me.id);
				return r;
			case "/getgreetdata":
				r.add("data", greetJson(greet(f.get("greetid")), me));
				return r;
			case "/removecontribution": {
				Contribution c = ownContribution(f.get("contributionid"), me);
				greets.get(c.greetId).contributions.remove(c);
				contributions.remove(c.id);
				return r;
			}
			case "/deletegreet": {
				Greet g = greet(f.get("greetid"));
				if (!g.originator.equals(me.id)) throw new Fail("Only the creator can delete this Vello.");
				greets.remove(g.id);
				for (Contribution c : g.contributions) contributions.remove(c.id);
				return r;
			}
		}
		throw new Fail("Unknown call " + path);
	}

	private JsonObject session(JsonObject r, Account a) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, a);
		r.addProperty("access_token", token);
		r.addProperty("name", a.name);
		r.addProperty("password", a.password);
		r.addProperty("username", a.email);
		r.addProperty("userid", a.id);
		return r;
	}

	/** The caller's own and joined Vellos plus those created by the listed e-mails, with their revellos and likes. */
	private JsonObject feed(Account me, String accountIds) {
		List<String> emails = new ArrayList<>();
		String[] list;
		try {
			list = accountIds == null ? null : new Gson().fromJson(accountIds, String[].class);
		} catch (JsonParseException e) {
			throw new Fail("velloaccountids is not a JSON list of e-mail addresses.");
		}
		if (list != null) for (String e : list) if (e != null) emails.add(e.trim().toLowerCase());
		List<Greet> listed = new ArrayList<>();
		for (Greet g : visibleGreets()) {
			boolean joined = g.contributions.stream().anyMatch(c -> c.originator.equals(me.id));
			if (g.originator.equals(me.id) || joined || emails.contains(accounts.get(g.originator).email.toLowerCase())) listed.add(g);
		}
		listed.sort(byRecency());
		List<long[]> revellos = new ArrayList<>(), actions = new ArrayList<>();
		for (Greet g : listed) {
			boolean first = true;
			for (Contribution c : g.contributions) {
				if (c.completed < 0) continue;
				if (!first) revellos.add(new long[] { Long.parseLong(g.id), c.completed });
				first = false;
			}
			for (long time : g.likes.values()) actions.add(new long[] { Long.parseLong(g.id), time });
		}
		JsonObject data = new JsonObject();
		data.add("greets", greetsJson(listed, me));
		data.add("revellos", times(revellos));
		data.add("actions", times(actions));
		return data;
	}

	/** {greet_id, time} entries, oldest first, so the newest one of a Vello comes last. */
	private static JsonArray times(List<long[]> entries) {
		entries.sort(Comparator.comparingLong(e -> e[1]));
		JsonArray array = new JsonArray();
		for (long[] e : entries) {
			JsonObject o = new JsonObject();
			o.addProperty("greet_id", String.valueOf(e[0]));
			o.addProperty("time", String.valueOf(e[1]));
			array.add(o);
		}
		return array;
	}

	private File asset(String path, Map<String, String> q) {
		synchronized (this) {
			Contribution c = null;
			if (path.equals("/greet-asset/getpreviewimage")) {
				Greet g = greets.get(q.get("greetid"));
				if (g != null) for (Contribution each : g.contributions)
					if (each.completed >= 0 && each.image != null && (c == null || each.completed >= c.completed)) c = each;
			} else {
				c = contributions.get(q.get("contributionid"));
			}
			if (c == null) return null;
			return path.endsWith("getvideo") ? c.video : c.image;
		}
	}

	/** Joins the package's clips in clip order with ffmpeg's concat demuxer and stream copy. */
	private File join(Pkg p) throws IOException {
		StringBuilder list = new StringBuilder();
		for (File clip : p.clips.values()) list.append("file '").append(clip.getAbsolutePath().replace("'", "'\\''")).append("'\n");
		File listFile = new File(dir, "list-" + p.id + ".txt"), out = new File(dir, "video-" + p.contributionId + ".mp4");
		Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
		Process proc = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "concat", "-safe", "0",
				"-i", listFile.getAbsolutePath(), "-c", "copy", out.getAbsolutePath()).redirectErrorStream(true).start();
		String output = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		try {
			if (!proc.waitFor(60, TimeUnit.SECONDS)) proc.destroyForcibly();
		} catch (InterruptedException e) {
			proc.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		if (proc.isAlive() || proc.exitValue() != 0 || !out.isFile()) throw new Fail("Could not join the clips. " + output);
		return out;
	}

	// ---- State helpers ----

	private JsonArray greetsJson(List<Greet> list, Account caller) {
		JsonArray array = new JsonArray();
		for (Greet g : list) array.add(greetJson(g, caller));
		return array;
	}

	private JsonObject greetJson(Greet g, Account caller) {
		JsonObject o = new JsonObject();
		o.addProperty("id", g.id);
		o.addProperty("title", g.title);
		o.addProperty("time_created", String.valueOf(g.created));
		o.addProperty("updated", String.valueOf(updated(g)));
		o.addProperty("originatorid", g.originator);
		o.addProperty("originator_name", accounts.get(g.originator).name);
		o.addProperty("shareurl", shareUrl(g.id));
		o.addProperty("likes", String.valueOf(g.likes.size()));
		o.addProperty("liked", caller != null && g.likes.containsKey(caller.id) ? "1" : "0");
		JsonArray array = new JsonArray();
		for (Contribution c : g.contributions) {
			if (c.completed < 0) continue;
			JsonObject co = new JsonObject();
			co.addProperty("id", c.id);
			co.addProperty("originator_name", accounts.get(c.originator).name);
			array.add(co);
		}
		o.add("contributions", array);
		return o;
	}

	/** The completion time of the Vello's latest completed contribution, or its creation time. */
	private static long updated(Greet g) {
		long t = -1;
		for (Contribution c : g.contributions) t = Math.max(t, c.completed);
		return t < 0 ? g.created : t;
	}

	private static Comparator<Greet> byRecency() {
		return Comparator.comparingLong((Greet g) -> -updated(g)).thenComparingLong(g -> -Long.parseLong(g.id));
	}

	private List<Greet> visibleGreets() {
		List<Greet> list = new ArrayList<>();
		for (Greet g : greets.values()) if (g.contributions.stream().anyMatch(c -> c.completed >= 0)) list.add(g);
		return list;
	}

	private String shareUrl(String greetId) { return url() + "/v/" + greetId; }

	private Account accountByEmail(String email) {
		for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
		return null;
	}

	private Greet greet(String id) {
		Greet g = id == null ? null : greets.get(id);
		if (g == null) throw new Fail("Unknown Vello.");
		return g;
	}

	private Contribution newContribution(Greet g, Account me) {
		Contribution c = new Contribution();
		c.id = newId();
		c.greetId = g.id;
		c.originator = me.id;
		g.contributions.add(c);
		contributions.put(c.id, c);
		return c;
	}

	private Contribution ownContribution(String id, Account me) {
		Contribution c = id == null ? null : contributions.get(id);
		if (c == null) throw new Fail("Unknown contribution.");
		if (!c.originator.equals(me.id)) throw new Fail("Only its creator can change this contribution.");
		return c;
	}

	private Pkg ownPackage(String id, Account me) {
		Pkg p = id == null ? null : packages.get(id);
		if (p == null || !contributions.containsKey(p.contributionId)) throw new Fail("Unknown package.");
		ownContribution(p.contributionId, me);
		return p;
	}

	private File store(byte[] data, String name) throws IOException {
		if (data == null || data.length == 0) throw new Fail("No file uploaded.");
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	private String newId() { return String.valueOf(nextId++); }

	private static long now() { return System.currentTimeMillis() / 1000; }
}
