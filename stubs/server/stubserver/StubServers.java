// Stand-in for the app's outside servers on 127.0.0.1: MGW gateway, push server and time server (HTTP here), OTP server (OtpServer).
package stubserver;

import com.alnolia.otp.Otp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import util.HexCodec;

/**
 * Starts one HTTP server (gateway: customer, img/CODE.png, policy; push: push/token, push/answer, push/send,
 * push/status; time) and one TCP OTP server on ephemeral ports, and points the app at them through the system
 * properties otp.mgw.url and otp.time.url (read by market/BuildConfig). Data: stubs/server/customers.txt and
 * policy.txt, read at each answer, and registrations.txt (another folder by -Dotp.stub.dir).
 */
public final class StubServers {

	/** The keys the app signs customer lookups with (CustomerCodeinputActivity, PushSettingActivity). */
	static final String[] SIGN_KEYS = { "SHA_KEY_PLACEHOLDER", "YOUR_API_SIGN_KEY" };
	/** Seconds from 1970 to the app's OTP epoch (OtpDataManager.OtpGenerateTask). */
	static final long OTP_EPOCH = 946652400L;

	/** code|ID -> code, ID, passcode[, OTP window code] */
	static final Map<String, String[]> registrations = new LinkedHashMap<>();
	/** code|ID -> the OTP data last issued (the text OtpDataManager.saveOtpData parses) */
	static final Map<String, String> issued = new ConcurrentHashMap<>();
	/** code|phone -> ID last registered from that device */
	static final Map<String, String> devices = new ConcurrentHashMap<>();
	/** code|ID -> push token */
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** tid -> code, ID of a push sent */
	static final Map<String, String[]> pushes = new ConcurrentHashMap<>();
	/** tid -> what the user answered: approved, wrong otp, rejected, expired */
	static final Map<String, String> answers = new ConcurrentHashMap<>();

	static String baseUrl;
	static int otpPort;
	static final Gson GSON = new Gson();

	private StubServers() {
	}

	/** Starts the servers once per JVM (a system property marks it, as class loaders may differ). */
	public static synchronized void start() {
		if (System.getProperty("otp.stub.started") != null) {
			return;
		}
		try {
			for (String[] r : read(dir() + "/registrations.txt")) {
				registrations.put(r[0] + "|" + r[1], r);
			}
			OtpServer otp = new OtpServer();
			otpPort = otp.port();
			daemon(otp).start();

			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", StubServers::handle);
			http.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
			Thread starter = daemon(http::start); // its dispatcher thread inherits daemon
			starter.start();
			starter.join();
			baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		} catch (Exception e) {
			throw new IllegalStateException("stub servers did not start", e);
		}
		System.setProperty("otp.mgw.url", baseUrl);
		System.setProperty("otp.time.url", baseUrl);
		System.setProperty("otp.stub.otp.port", String.valueOf(otpPort));
		System.setProperty("otp.stub.started", "true");
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("MGW gateway / push / time: " + baseUrl);
		System.out.println("OTP server: 127.0.0.1:" + otpPort);
		Thread.currentThread().join();
	}

	/** Has the push server send a push to the user: the FCM data payload, as a test hands it to the app. */
	public static Map<String, String> pushMessage(String customerCode, String userId) throws IOException {
		String json = fetch("push/send?code=" + URLEncoder.encode(customerCode, "UTF-8") + "&userId="
				+ URLEncoder.encode(userId, "UTF-8"));
		return GSON.fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
	}

	/** What the user answered to the push tid: approved, wrong otp, rejected, expired or none. */
	public static String pushAnswer(String tid) throws IOException {
		return fetch("push/status?tid=" + URLEncoder.encode(tid, "UTF-8"));
	}

	// over HTTP, so a test in another class loader reaches the state of the servers that run
	private static String fetch(String path) throws IOException {
		start();
		try (InputStream in = new URL(System.getProperty("otp.mgw.url") + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> p = params(x.getRequestURI().getRawQuery());
			if ("POST".equals(x.getRequestMethod())) {
				p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String type = "application/json; charset=utf-8";
			byte[] body;
			if (path.equals("/customer")) {
				body = json(customer(p));
			} else if (path.equals("/policy")) {
				body = json(policy());
			} else if (path.equals("/time")) {
				type = "application/octet-stream";
				body = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
			} else if (path.equals("/push/token")) {
				body = json(registerToken(p));
			} else if (path.equals("/push/answer")) {
				body = json(pushResult(p));
			} else if (path.equals("/push/send")) {
				body = json(sendPush(p.get("code"), p.get("userId")));
			} else if (path.equals("/push/status")) {
				type = "text/plain; charset=utf-8";
				body = answers.getOrDefault(p.get("tid"), "none").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/img/") && customers().containsKey(path.substring(5).replace(".png", ""))) {
				type = "image/png";
				body = png(path.substring(5).replace(".png", ""));
			} else {
				x.sendResponseHeaders(404, -1);
				return;
			}
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	/** GET customer: ME1002 bad signature, ME1001 unknown code, ME1003 customer not in service, ME0000 found. */
	static Map<String, Object> customer(Map<String, String> p) throws Exception {
		String code = p.get("code");
		boolean signed = false;
		for (String key : SIGN_KEYS) {
			signed |= sign(code + p.get("salt") + key).equals(p.get("signature"));
		}
		String[] c = customers().get(code);
		Map<String, Object> m = new LinkedHashMap<>();
		if (!signed) {
			m.put("retCode", "ME1002");
		} else if (c == null) {
			m.put("retCode", "ME1001");
		} else if (!"Y".equals(c[4])) {
			m.put("retCode", "ME1003");
		} else {
			m.put("retCode", "ME0000");
			m.put("name", c[1]);
			m.put("imgSrc", baseUrl + "img/" + code + ".png");
			m.put("ip", "127.0.0.1");
			m.put("port", String.valueOf(otpPort));
			m.put("svcType", c[2]);
			m.put("pushserviceyn", c[3]);
			if ("Y".equals(c[3])) {
				m.put("pushUrl", baseUrl + "push/token");
			}
		}
		return m;
	}

	/** The customers (customers.txt) as they stand now: code -> code, name, service type, push Y/N, active Y/N. */
	static Map<String, String[]> customers() throws IOException {
		Map<String, String[]> m = new LinkedHashMap<>();
		for (String[] c : read(dir() + "/customers.txt")) {
			m.put(c[0], c);
		}
		return m;
	}

	/** The policy published now (policy.txt): enable, number and the customer codes whose name and image to refresh. */
	static Map<String, Object> policy() throws IOException {
		String[] row = read(dir() + "/policy.txt").get(0);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("enable", row[0]);
		m.put("number", Integer.parseInt(row[1]));
		m.put("refreshCustomerCode", Arrays.asList(row).subList(2, row.length));
		return m;
	}

	static String dir() {
		return System.getProperty("otp.stub.dir", "stubs/server");
	}

	/** Base64 of the lowercase hex SHA-1 of the text, as the app signs. */
	static String sign(String text) throws Exception {
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(text.getBytes());
		return Base64.getEncoder().encodeToString(util.HexUtil.toHex(sha).toLowerCase().getBytes());
	}

	/** POST push/token (serviceId = user ID, tokenId, clientId = customer code): remembers the token. */
	static Map<String, String> registerToken(Map<String, String> p) throws IOException {
		String code = p.get("clientId");
		String user = p.get("serviceId");
		String token = p.get("tokenId");
		String[] c = customers().get(code);
		if (c == null || !"Y".equals(c[3])) {
			return result("9001", "customer " + code + " does not use the push service");
		}
		if (user == null || user.isEmpty() || token == null || token.isEmpty()) {
			return result("9002", "serviceId and tokenId are required");
		}
		tokens.put(code + "|" + user, token);
		return result("0000", "OK");
	}

	/** A push for the user (what would go to FCM with the user's token); its answer comes to push/answer. */
	static Map<String, String> sendPush(String code, String user) throws IOException {
		if (!tokens.containsKey(code + "|" + user)) {
			return result("9005", "no push token registered for " + user);
		}
		String tid = UUID.randomUUID().toString().replace("-", "");
		pushes.put(tid, new String[] { code, user });
		long now = System.currentTimeMillis();
		Map<String, String> m = new LinkedHashMap<>();
		m.put("title", "Sign-in request");
		m.put("message", "Approve the sign-in of " + user);
		m.put("apikey", "APIKEY" + code);
		m.put("customerCode", code);
		m.put("customerName", customers().get(code)[1]);
		m.put("serviceName", "Web sign-in");
		m.put("userId", user);
		m.put("userName", user);
		m.put("userno", "1");
		m.put("userIpAddress", "127.0.0.1");
		m.put("tid", tid);
		m.put("timeoutSec", "60");
		m.put("startTime", String.valueOf(now));
		m.put("endTime", String.valueOf(now + 60000));
		m.put("gptwrUrl", baseUrl + "push/answer");
		return m;
	}

	/** POST push/answer: resultCode 0 with the OTP (checked against the issued key), 1 rejected, 2 expired. */
	static Map<String, String> pushResult(Map<String, String> p) {
		String tid = p.get("tid");
		String[] push = tid == null ? null : pushes.get(tid);
		if (push == null || !push[1].equals(p.get("userId"))) {
			return result("9003", "unknown push " + tid);
		}
		String code = p.get("resultCode");
		if ("0".equals(code)) {
			boolean ok = otpMatches(issued.get(push[0] + "|" + push[1]), p.get("otp"));
			answers.put(tid, ok ? "approved" : "wrong otp");
			return ok ? result("0000", "OK") : result("9004", "wrong OTP");
		}
		answers.put(tid, "1".equals(code) ? "rejected" : "expired");
		return result("0000", "OK");
	}

	/** The OTP the app shows now (or one window before or after) for the issued OTP data. */
	static boolean otpMatches(String otpData, String otp) {
		if (otpData == null || otp == null) {
			return false;
		}
		String window = otpData.substring(52, 54).trim();
		int seconds = window.equals("1") ? 30 : window.equals("2") ? 15 : 60;
		int step = (int) (System.currentTimeMillis() / 1000 - OTP_EPOCH) / seconds;
		byte[] key = HexCodec.decode(otpData.substring(0, 40));
		for (int d = -1; d <= 1; d++) {
			byte[] out = new byte[8];
			new Otp().getOtp(out, 6, step + d, key);
			if (new String(out, 0, 6).equals(otp)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, String> result(String code, String msg) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("returnCode", code);
		m.put("msg", msg);
		return m;
	}

	/** A 64 x 64 PNG of one colour made from the customer code. */
	static byte[] png(String code) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = code.hashCode() * 40503;
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, rgb & 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static byte[] json(Object o) {
		return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	static Map<String, String> params(String text) throws IOException {
		Map<String, String> m = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				m.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	/** The lines of a data file split at '|', without blank lines and # comments. */
	static ArrayList<String[]> read(String file) throws IOException {
		ArrayList<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.trim().split("\\|"));
			}
		}
		return rows;
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	}
}
