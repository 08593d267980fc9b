/*
 * A plain stand-in for the sign-in and billing server that HYGameWebApi talks to. It listens on
 * 127.0.0.1 only and keeps everything in memory: accounts it registered, codes it issued (printed
 * to its log), tokens it gave and orders it created. Every order stays unpaid. The app finds it
 * through the GGOD_HOST_URL meta-data setting.
 */
package com.zendatra.nordevik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

public class HYGameBackend {

    private static class Account {
        String username, passwordMd5, userId, phone;
    }

    private final String appKey;
    private final JSONObject update;
    private final Random random = new Random();
    private HttpServer server;
    private int nextUserId = 100001;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();     // access_token -> username
    private final Map<String, String> linked = new HashMap<>();     // "wx:"code / "box:"user id -> username
    private final Map<String, String> captchas = new HashMap<>();   // uuid -> captcha
    final Map<String, String> codes = new HashMap<>();              // phone or e-mail + "#" + type -> code
    final Map<String, String> boxCodes = new HashMap<>();           // code the box client issued -> its user id
    final Map<String, Boolean> orders = new HashMap<>();            // order id -> paid
    final List<String> events = new ArrayList<>();                  // data uploads received

    /* update: {title, content, update_url} to announce, or null for none */
    public HYGameBackend(String appKey, JSONObject update) {
        this.appKey = appKey;
        this.update = update;
    }

    /* Starts on the given port (0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        try {
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath().substring(1), params).toString();
            }
        } catch (JSONException e) {
            answer = "{\"success\":false,\"code\":500,\"msg\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        if (p.containsKey("sign") && !sign(p).equals(p.get("sign"))) {
            return fail("签名错误");
        }
        Account account;
        switch (path) {
            case "personal/code_image":
                String captcha = digits(4);
                captchas.put(p.get("uuid"), captcha);
                String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"80\" height=\"30\"><text x=\"10\" y=\"22\">" + captcha + "</text></svg>";
                return ok(new JSONObject().put("image", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8))));
            case "user/random_account":
                return ok(new JSONObject().put("username", freeUsername()).put("password", digits(8)));
            case "user/register":
                if (empty(p.get("username")) || empty(p.get("password"))) return fail("账号或密码不能为空");
                if (accounts.containsKey(p.get("username"))) return fail("账号已存在");
                if (!captchaOk(p)) return fail("图形验证码错误");
                account = create(p.get("username"), p.get("password"));
                return ok(new JSONObject().put("user_id", account.userId));
            case "sms/send":
                if (p.get("phone") == null || !p.get("phone").matches("1\\d{10}")) return fail("手机号格式不正确");
                if (!captchaOk(p)) return fail("图形验证码错误");
                return issue(p.get("phone") + "#" + p.get("type"));
            case "email/send":
                if (p.get("email") == null || !p.get("email").contains("@")) return fail("邮箱格式不正确");
                return issue(p.get("email") + "#" + p.get("type"));
            case "user/judge_phone":
                return p.get("phone") != null && p.get("phone").matches("1\\d{10}") ? ok(new JSONObject()) : fail("不是手机号");
            case "user/login":
                return login(p);
            case "user/phone_code_login":
                if (!takeCode(p.get("phone") + "#1", p.get("verify_code"))) return fail("验证码错误");
                return phoneLogin(p.get("phone"));
            case "user/carrier_login":
                String phone = carrierPhone(p.get("code"));
                return phone == null ? fail("运营商token无效") : phoneLogin(phone);
            case "box/verify":
                String bbsUserId = boxCodes.remove(String.valueOf(p.get("code")));
                if (bbsUserId == null || !bbsUserId.equals(p.get("bbs_user_id"))) return fail("盒子登录码无效");
                return linkedLogin("box:" + bbsUserId);
            case "user/bind_phone_info":
                account = accounts.get(String.valueOf(p.get("username")));
                if (account == null) return fail("账号不存在");
                return ok(new JSONObject().put("phone", account.phone == null ? "" : account.phone));
            case "user/device_verify":
                account = accounts.get(String.valueOf(p.get("username")));
                if (account == null || !takeCode(account.phone + "#4", p.get("code"))) return fail("验证码错误");
                return ok(new JSONObject(), "验证成功");
            case "user/refresh_token":
                String username = tokens.remove(String.valueOf(p.get("access_token")));
                if (username == null) return fail("登录已失效，请重新登录");
                return ok(new JSONObject().put("access_token", token(username)));
            case "user/me":
                account = byToken(p);
                if (account == null) return fail("登录已失效，请重新登录");
                return ok(new JSONObject().put("username", account.username).put("user_id", account.userId).put("is_show_phone_popup", account.phone == null));
            case "user/bind_phone":
                account = byToken(p);
                if (account == null) return fail("登录已失效，请重新登录");
                if (!takeCode(p.get("phone") + "#2", p.get("code"))) return fail("验证码错误");
                return bind(account, p.get("phone"));
            case "user/carrier_bind":
                account = byToken(p);
                phone = carrierPhone(p.get("code"));
                if (account == null || phone == null) return fail(account == null ? "登录已失效，请重新登录" : "运营商token无效");
                return bind(account, phone);
            case "pay/create_order":
                account = byToken(p);
                if (account == null || !account.userId.equals(p.get("user_id"))) return fail("登录已失效，请重新登录");
                if (empty(p.get("money")) || empty(p.get("goods_id"))) return fail("订单参数不完整");
                String orderId = "ND" + System.currentTimeMillis() + digits(4);
                orders.put(orderId, false);
                return ok(new JSONObject().put("order_id", orderId));
            case "pay/check_order":
                Boolean paid = orders.get(String.valueOf(p.get("order_id")));
                if (paid == null) return fail(404, "订单不存在");
                return paid ? ok(new JSONObject(), "支付成功").put("code", 201) : fail(202, "订单未支付");
            case "version/check":
                return update == null ? fail("已是最新版本") : ok(update);
            default:
                if (path.startsWith("data/")) {
                    events.add(path + " " + new JSONObject(p));
                    return ok(new JSONObject());
                }
                return fail(404, "接口不存在");
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        Account account = null;
        switch (String.valueOf(p.get("login_type"))) {
            case "1":
                account = accounts.get(String.valueOf(p.get("username")));
                break;
            case "2":
                account = byPhone(p.get("phone"));
                break;
            case "4":
                return empty(p.get("wx_code")) ? fail("微信授权码为空") : linkedLogin("wx:" + p.get("wx_code"));
        }
        if (account == null || !account.passwordMd5.equals(p.get("password"))) return fail("账号或密码错误");
        return loginData(account, false, account.passwordMd5);
    }

    /* Logs in the account bound to this phone, or makes one named by the phone. */
    private JSONObject phoneLogin(String phone) throws JSONException {
        Account account = byPhone(phone);
        if (account != null) return loginData(account, false, account.passwordMd5);
        String password = digits(8);
        account = create(phone, md5(password));
        account.phone = phone;
        return loginData(account, true, password);
    }

    /* Logs in the account made for a WeChat code or a box user; the first time makes one. */
    private JSONObject linkedLogin(String key) throws JSONException {
        Account account = accounts.get(String.valueOf(linked.get(key)));
        if (account != null) return loginData(account, false, account.passwordMd5);
        String username = freeUsername();
        String password = digits(8);
        account = create(username, md5(password));
        linked.put(key, username);
        return loginData(account, true, password);
    }

    private JSONObject loginData(Account account, boolean isNew, String password) throws JSONException {
        return ok(new JSONObject().put("username", account.username).put("password", password).put("user_id", account.userId)
                .put("access_token", token(account.username)).put("isbindphone", account.phone == null ? "0" : "1")
                .put("isidentity", "0").put("is_new", isNew));
    }

    private JSONObject bind(Account account, String phone) throws JSONException {
        Account owner = byPhone(phone);
        if (owner != null && owner != account) return fail("该手机号已绑定其他账号");
        account.phone = phone;
        return ok(new JSONObject(), "绑定成功");
    }

    private String freeUsername() {
        String username;
        do {
            username = "nd" + digits(8);
        } while (accounts.containsKey(username));
        return username;
    }

    private Account create(String username, String passwordMd5) {
        Account account = new Account();
        account.username = username;
        account.passwordMd5 = passwordMd5;
        account.userId = String.valueOf(nextUserId++);
        accounts.put(username, account);
        return account;
    }

    private Account byPhone(String phone) {
        for (Account account : accounts.values()) {
            if (phone != null && phone.equals(account.phone)) return account;
        }
        return null;
    }

    private Account byToken(Map<String, String> p) {
        return accounts.get(String.valueOf(tokens.get(String.valueOf(p.get("access_token")))));
    }

    private String token(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    private String carrierPhone(String token) {
        try {
            String phone = new String(Base64.getDecoder().decode(String.valueOf(token)), StandardCharsets.UTF_8);
            return phone.matches("1\\d{10}") ? phone : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private boolean captchaOk(Map<String, String> p) {
        return empty(p.get("captcha")) || p.get("captcha").equals(captchas.remove(String.valueOf(p.get("uuid"))));
    }

    private JSONObject issue(String key) throws JSONException {
        String code = digits(6);
        codes.put(key, code);
        System.out.println("[backend] code for " + key + ": " + code);
        return ok(new JSONObject(), "验证码已发送");
    }

    private boolean takeCode(String key, String code) {
        if (code == null || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    private String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(p).entrySet()) {
            if (!entry.getKey().equals("sign")) sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return md5(sb.append("key=").append(appKey).toString());
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return ok(data, "成功");
    }

    private static JSONObject ok(JSONObject data, String msg) throws JSONException {
        return new JSONObject().put("success", true).put("code", 200).put("msg", msg).put("data", data);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return fail(400, msg);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("success", false).put("code", code).put("msg", msg);
    }
}
