/*
 * Stand-in for the campus server behind http://campus.example/api (the @Endpoint of Api) and for
 * its login page, the sign-in service. It keeps devices, logins, reports, comments and votes in
 * memory and reads the casino menu from a text file on each request (one "name: dish" pair a
 * line). It listens on 127.0.0.1 and serves requests by their path, so the app reaches it through
 * the proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort).
 */
package campus;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CampusServer {
	public static final int PAGE_SIZE = 10;
	public File m_menuFile = new File("stubs/campus/menu_casino.txt");

	/**
	 * loginUrl and httpAuth are the app's url_login and http_auth ("user:password:key").
	 */
	public CampusServer(String loginUrl, String httpAuth) {
		m_loginPath = URI.create(loginUrl).getPath();
		m_auth = httpAuth.split(":");
	}

	/** Starts on the given port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this::handle);
		m_server.start();
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	private static class Failure extends Exception {
		Failure(int status, String msg) {
			super(msg);
			m_status = status;
		}

		final int m_status;
	}

	private static class Comment {
		int m_id, m_report, m_score, m_replyTo, m_replyCount;
		long m_date;
		String m_content, m_name;
		final Map<String, Integer> m_votes = new HashMap<String, Integer>();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
			form.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.equals(m_loginPath))
				login(ex, form);
			else if (path.equals("/api/register.json"))
				reply(ex, 200, "application/json", m_gson.toJson(register(form)));
			else if (!path.startsWith("/api/"))
				throw new Failure(404, "not found: " + path);
			else if (!m_logged.contains(form.get("aid")))
				throw new Failure(403, "Debe iniciar sesión");
			else
				reply(ex, 200, "application/json", m_gson.toJson(api(path.substring(5), form)));
		} catch (Failure e) {
			reply(ex, e.m_status, "text/plain", e.getMessage());
		} catch (RuntimeException e) {
			reply(ex, 400, "text/plain", "bad request: " + e);
		}
	}

	private Object register(Map<String, String> form) throws Failure {
		String aid = form.get("aid");
		if (aid == null || aid.isEmpty())
			throw new Failure(400, "aid required");
		if (!m_devices.containsKey(aid))
			m_devices.put(aid, m_devices.size() + 1);
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("logged", m_logged.contains(aid));
		res.put("id", m_devices.get(aid));
		return res;
	}

	private void login(HttpExchange ex, Map<String, String> form) throws IOException, Failure {
		String expected = "Basic " + Base64.getEncoder().encodeToString(
			(m_auth[0] + ":" + m_auth[1]).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"campus\"");
			throw new Failure(401, "authorization required");
		}
		String aid = form.get("aid");
		if (!m_auth[2].equals(form.get("key")) || !m_devices.containsKey(aid))
			throw new Failure(403, "login refused");
		m_logged.add(aid);
		ex.getResponseHeaders().set("Location", "expucsc://loginOK");
		reply(ex, 302, "text/plain", "expucsc://loginOK");
	}

	private Object api(String name, Map<String, String> form) throws IOException, Failure {
		String aid = form.get("aid");
		switch (name) {
		case "logout.json":
			m_logged.remove(aid);
			return "Sesión cerrada";
		case "exp_avg.json": {
			double[] sum = new double[3];
			int[] count = new int[3];
			for (int[] rep : m_reports)
				for (int i = 1; i < rep.length; i++)
					if (rep[i] > 0) {
						sum[rep[0] - 1] += rep[i];
						count[rep[0] - 1]++;
					}
			Map<String, Object> res = new HashMap<String, Object>();
			for (int c = 0; c < 3; c++)
				res.put("r" + c, count[c] == 0 ? 0 : sum[c] / count[c]);
			return res;
		}
		case "exp_report.json": {
			int categ = Integer.parseInt(form.get("category"));
			if (categ < 1 || categ > 3)
				throw new Failure(400, "unknown category");
			List<Integer> rep = new ArrayList<Integer>(Arrays.asList(categ));
			Matcher m = Pattern.compile("\\((\\d+),(\\d+)\\)").matcher(form.get("score"));
			while (m.find())
				rep.add(Math.min(5, Integer.parseInt(m.group(2))));
			if (rep.size() == 1)
				throw new Failure(400, "no score");
			m_reports.add(rep.stream().mapToInt(Integer::intValue).toArray());
			String text = form.getOrDefault("comment", "").trim();
			Comment cmt = text.isEmpty() ? null
				: addComment(Integer.parseInt(form.get("menu_id")), 0, text, aid);
			return result("Gracias por su evaluación", cmt, aid);
		}
		case "exp_comments.json": {
			int report = Integer.parseInt(form.get("id"));
			int replyTo = Integer.parseInt(form.get("reply_to"));
			int pos = Integer.parseInt(form.get("pos"));
			List<Object> page = new ArrayList<Object>();
			for (Comment c : (pos > 0 ? m_comments.headMap(pos, false) : m_comments).descendingMap().values())
				if (c.m_replyTo == replyTo && (replyTo != 0 || c.m_report == report) && page.size() < PAGE_SIZE)
					page.add(wire(c, aid));
			return page;
		}
		case "exp_reply.json": {
			Comment parent = comment(form.get("reply_to"));
			String text = form.getOrDefault("text", "").trim();
			if (text.isEmpty())
				throw new Failure(400, "empty reply");
			parent.m_replyCount++;
			return result("Respuesta enviada", addComment(parent.m_report, parent.m_id, text, aid), aid);
		}
		case "exp_vote.json": {
			Comment cmt = comment(form.get("id"));
			int vote = Integer.parseInt(form.get("vote"));
			if (vote != 1 && vote != -1)
				throw new Failure(400, "vote must be 1 or -1");
			if (cmt.m_votes.containsKey(aid))
				throw new Failure(409, "Ya votó por este comentario");
			cmt.m_votes.put(aid, vote);
			cmt.m_score += vote;
			return "Voto registrado";
		}
		case "menu_casino.json": {
			List<Map<String, String>> menu = new ArrayList<Map<String, String>>();
			for (String line : Files.readAllLines(m_menuFile.toPath(), StandardCharsets.UTF_8)) {
				String[] pair = line.split(":", 2);
				if (pair.length == 2) {
					Map<String, String> item = new HashMap<String, String>();
					item.put("k", pair[0].trim());
					item.put("v", pair[1].trim());
					menu.add(item);
				}
			}
			return menu;
		}
		default:
			throw new Failure(404, "not found: " + name);
		}
	}

	private Comment comment(String id) throws Failure {
		Comment cmt = m_comments.get(Integer.parseInt(id));
		if (cmt == null)
			throw new Failure(404, "no comment " + id);
		return cmt;
	}

	private Comment addComment(int report, int replyTo, String text, String aid) {
		Comment cmt = new Comment();
		cmt.m_id = m_comments.isEmpty() ? 1 : m_comments.lastKey() + 1;
		cmt.m_report = report;
		cmt.m_replyTo = replyTo;
		cmt.m_content = text;
		cmt.m_name = "Usuario " + m_devices.get(aid);
		cmt.m_date = System.currentTimeMillis() / 1000;
		m_comments.put(cmt.m_id, cmt);
		return cmt;
	}

	/** A comment as the app reads it: [id, content, score, date, vote, name, reply_to, replies]. */
	private static Object[] wire(Comment c, String aid) {
		return new Object[] {c.m_id, c.m_content, c.m_score, c.m_date,
			c.m_votes.getOrDefault(aid, 0), c.m_name, c.m_replyTo, c.m_replyCount};
	}

	private static Map<String, Object> result(String msg, Comment cmt, String aid) {
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("msg", msg);
		res.put("cmt", cmt == null ? null : wire(cmt, aid));
		return res;
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new HashMap<String, String>();
		if (text != null)
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		return form;
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private final String m_loginPath;
	private final String[] m_auth;
	private final Gson m_gson = new Gson();
	private HttpServer m_server;
	private final Map<String, Integer> m_devices = new HashMap<String, Integer>();
	private final Set<String> m_logged = new HashSet<String>();
	/** Each report: its category (1..3), then the values of its scores. */
	private final List<int[]> m_reports = new ArrayList<int[]>();
	private final TreeMap<Integer, Comment> m_comments = new TreeMap<Integer, Comment>();
}
