/*
 * Stand-in for the app's account server (which cannot be had here), and for its SMS gateway:
 * each SMS code is printed as "SMS <phone>: <code>". JDK only, users kept in memory.
 * Start: java stubs/MomoServer.java [port]   (default 18089)
 * Form-encoded POST to /<script>; replies are JSON, errors as {"error":..., "dialog":{...}}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MomoServer {
	static final String USER_REX = "^[A-Za-z][A-Za-z0-9_]{5,15}$";
	static final String PHONE_REX = "^1[3-9]\\d{9}$";
	static final String PASS_REX = "^[0-9A-Za-z_]{6,16}$";
	static final String MESSAGE_REX = "^\\d{6}$";

	static class User {
		String uid, username, phone, pass, session, setting = "0";
	}

	static final List<User> users = new ArrayList<>();
	static final Map<String, User> testUsers = new HashMap<>();
	/** randcode -> {phone, SMS code} */
	static final Map<String, String[]> sms = new HashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MomoServer::handle);
		server.start();
		System.out.println("MomoServer listening on http://localhost:" + port + "/");
	}

	static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> p = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath().substring(1), p);
		} catch (Failure f) {
			reply = "{\"error\":" + q(f.getMessage()) + (f.dialog == null ? "" : ",\"dialog\":" + f.dialog) + "}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	static class Failure extends RuntimeException {
		final String dialog;

		Failure(String message, String dialog) {
			super(message);
			this.dialog = dialog;
		}
	}

	static String answer(String script, Map<String, String> p) {
		String username = p.get("username"), phone = p.get("phone"), pass = p.get("pass");
		User user;
		if (p.get("duid") == null) throw new Failure("缺少设备标识", null);
		switch (script) {
		case "getreginfo":
			return "{\"user_rex\":" + q(USER_REX) + ",\"phone_rex\":" + q(PHONE_REX) + ",\"pass_rex\":" + q(PASS_REX)
					+ ",\"message_rex\":" + q(MESSAGE_REX) + ",\"user_hint\":\"用户名：字母开头，6-16位字母、数字或下划线\""
					+ ",\"phone_hint\":\"请输入11位手机号\",\"pass_hint\":\"密码：6-16位字母、数字或下划线\""
					+ ",\"message_hint\":\"请输入短信中的6位验证码\"}";
		case "regcheck":
			if (username != null) {
				check(username, USER_REX, "用户名格式错误");
				if (find(username) != null) throw new Failure("用户名已被注册", null);
			}
			if (phone != null) {
				check(phone, PHONE_REX, "手机号格式错误");
				if (find(phone) != null) throw new Failure("手机号已被注册", null);
			}
			return "{}";
		case "register":
			check(username, USER_REX, "用户名格式错误");
			check(phone, PHONE_REX, "手机号格式错误");
			check(pass, PASS_REX, "密码格式错误");
			if (find(username) != null || find(phone) != null) throw new Failure("用户名或手机号已被注册", null);
			if (p.get("randcode") == null) return sendSms(phone);
			checkSms(p);
			user = new User();
			user.uid = String.valueOf(10001 + users.size());
			user.username = username;
			user.phone = phone;
			user.pass = pass;
			users.add(user);
			return session(user);
		case "login":
			user = username == null ? null : find(username);
			if (user == null) {
				throw new Failure("用户不存在", "{\"title\":\"提示\",\"hint\":\"用户不存在，是否注册？\",\"confirm\":\"注册\",\"cancel\":\"取消\",\"register\":1}");
			}
			if (!user.pass.equals(pass)) throw new Failure("密码错误", null);
			return session(user);
		case "gettestid":
			user = testUsers.get(p.get("duid"));
			if (user == null) {
				user = new User();
				user.uid = String.valueOf(10001 + users.size());
				user.username = "test" + token(3);
				user.pass = token(4);
				users.add(user);
				testUsers.put(p.get("duid"), user);
			}
			return "{\"username\":" + q(user.username) + ",\"password\":" + q(user.pass) + "}";
		case "forgetpasscheck":
		case "forgetpass":
			user = phone == null ? null : find(phone);
			if (user == null) throw new Failure("该手机号未注册", null);
			if (script.equals("forgetpasscheck")) return "{}";
			check(pass, PASS_REX, "密码格式错误");
			if (p.get("randcode") == null) return sendSms(phone);
			checkSms(p);
			user.pass = pass;
			return "{}";
		case "setting":
			user = find(p.get("uid"), p.get("session"));
			if (p.get("value") != null) user.setting = p.get("value");
			return "{\"value\":" + q(user.setting) + "}";
		case "pay":
			find(p.get("uid"), p.get("session"));
			throw new Failure("支付未完成：计费服务不可用", null);
		default:
			throw new Failure("未知的接口：" + script, null);
		}
	}

	static void check(String value, String rex, String message) {
		if (value == null || !value.matches(rex)) throw new Failure(message, null);
	}

	/** by username or phone */
	static User find(String name) {
		for (User user : users) {
			if (name.equals(user.username) || name.equals(user.phone)) return user;
		}
		return null;
	}

	/** the logged-in user, or a failure that sends to log-in */
	static User find(String uid, String session) {
		for (User user : users) {
			if (user.uid.equals(uid) && user.session != null && user.session.equals(session)) return user;
		}
		throw new Failure("登录已失效", "{\"title\":\"提示\",\"hint\":\"登录已失效，请重新登录\",\"confirm\":\"登录\",\"cancel\":\"取消\",\"login\":1}");
	}

	static String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		String randcode = token(8);
		sms.put(randcode, new String[] { phone, code });
		System.out.println("SMS " + phone + ": " + code);
		return "{\"captcha\":true,\"randcode\":" + q(randcode) + "}";
	}

	static void checkSms(Map<String, String> p) {
		String[] sent = sms.get(p.get("randcode"));
		if (sent == null || !sent[0].equals(p.get("phone")) || !sent[1].equals(p.get("message"))) {
			throw new Failure("验证码错误", null);
		}
		sms.remove(p.get("randcode"));
	}

	static String session(User user) {
		user.session = token(16);
		return "{\"uid\":" + q(user.uid) + ",\"session\":" + q(user.session) + "}";
	}

	static String token(int bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes; i++) hex.append(String.format("%02x", random.nextInt(256)));
		return hex.toString();
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
