// Stand-in for the Tiandi server, used for local runs and tests only (not the real server). It answers
// the app's calls under https://tiandi-api.example/tiandi/api/ from in-memory data built from
// stubs/seed.json at every start; nothing is persisted. Run from the project root:
// java -cp <android-all jar> stubs/TiandiStandIn.java <keystore password>

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;
import org.json.*;

public final class TiandiStandIn {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyMMdd");
    static final SecureRandom RANDOM = new SecureRandom();
    static final List<String> OPEN = List.of("pending", "processing", "awaiting_dispatch");
    static final List<String> REFUNDS = List.of("refunding", "refunded", "refund_review");
    static final long RETRY_MS = 60_000, VALID_MS = 300_000;
    static final String NO_ACCOUNT = "此手机号没有代理账号，请核对号码或联系上级开通。";

    final JSONObject seed;
    final List<Account> accounts = new ArrayList<>();
    final List<JSONObject> products = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();

    record Session(Account account, String csrf) { }

    record Challenge(String id, String code, long sentAt) { }

    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static final class Account {
        int id;
        String agentId, role, kind, name, mobile, loginName, password, payoutHold, ticket;
        boolean verified, mustChange, welcomed;
        final List<JSONObject> orders = new ArrayList<>(), allocations = new ArrayList<>(),
                commissions = new ArrayList<>(), margins = new ArrayList<>(), ledger = new ArrayList<>();
        final Map<String, JSONObject> shopRules = new HashMap<>();
        final Set<String> read = new HashSet<>(), dismissed = new HashSet<>();
        final Map<String, Long> readingSince = new HashMap<>();

        Account(JSONObject s) throws JSONException {
            id = s.getInt("id");
            agentId = s.optString("agent_id", null);
            role = s.optString("role", "agent");
            kind = s.optString("kind", "standard");
            name = s.getString("name");
            mobile = s.getString("mobile");
            loginName = s.getString("login_name");
            password = s.optString("password", null);
            verified = s.optBoolean("verified", true);
            mustChange = s.optBoolean("must_change_password");
            payoutHold = s.optString("payout_hold_reason", null);
        }

        boolean setupPending() { return password == null; }

        JSONObject user() throws JSONException {
            return json("id", id, "agent_id", agentId, "role", role, "name", name, "mobile", mobile,
                    "must_change_password", mustChange || setupPending());
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[0].toCharArray();
        TiandiStandIn standIn = new TiandiStandIn(new JSONObject(Files.readString(Path.of("stubs/seed.json"))));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs/tls.p12"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (IOException error) {
            System.err.println("Tiandi stand-in: cannot listen on 127.0.0.1:443: " + error);
            System.exit(1);
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/tiandi/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Tiandi stand-in listening on https://127.0.0.1:443/tiandi/");
    }

    // An object from name, value pairs; a Java null becomes JSON null.
    static JSONObject json(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        }
        return object;
    }

    TiandiStandIn(JSONObject seed) throws Exception {
        this.seed = seed;
        for (int i = 0; i < seed.getInt("product_count"); i++) products.add(product(i));
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Account a = new Account(s);
            for (int k = 0; k < s.optInt("order_count"); k++) addOrder(a, k, s.getInt("order_count"));
            settle(a);
            replayLedger(a, s.optJSONArray("ledger"));
            accounts.add(a);
        }
    }

    // Product i is made from template i % n; its expected commission is split over the seed's tiers.
    JSONObject product(int i) throws JSONException {
        JSONArray templates = seed.getJSONArray("product_templates"), tiers = seed.getJSONArray("commission_tiers");
        JSONArray rows = new JSONArray();
        JSONObject t = templates.getJSONObject(i % templates.length());
        int series = i / templates.length() + 1;
        long commission = t.getLong("commission_cents") + series % 4 * 500, left = commission;
        for (int k = 0; k < tiers.length(); k++) {
            JSONObject tier = tiers.getJSONObject(k);
            long amount = k == tiers.length() - 1 ? left : commission * tier.getInt("share") / 100;
            left -= amount;
            rows.put(json("name", tier.getString("name"), "amount_cents", amount,
                    "condition", tier.getString("condition")));
        }
        return json("id", String.format("P%04d", i + 1), "name", t.getString("name") + "（第" + series + "批）",
                "source_code", String.format("%s-%03d", t.getString("code"), series),
                "can_order", t.getBoolean("can_order"), "catalog_kind", t.getString("catalog_kind"),
                "price_cents", t.opt("price_cents"), "shipping_fee_cents", t.getLong("shipping_fee_cents"),
                "commission_display", json("label", "本人预计佣金", "amount_cents", commission,
                        "reason", t.getString("reason"), "tiers", rows));
    }

    // Order i of count (0 = newest, one every 173 minutes) cycles through statuses, products and customers.
    void addOrder(Account a, int i, int count) throws Exception {
        LocalDateTime base = LocalDateTime.parse(seed.getString("base_time"), TIME), created = base.minusMinutes(173L * i);
        JSONArray statuses = seed.getJSONArray("order_statuses"), customers = seed.getJSONArray("customers");
        JSONArray templates = seed.getJSONArray("product_templates"), couriers = seed.getJSONArray("couriers");
        JSONObject status = statuses.getJSONObject(i % statuses.length());
        JSONObject courier = couriers.getJSONObject(i % couriers.length());
        int p = i * 7 % products.size(), number = count - i, every = seed.getInt("history_every");
        JSONObject product = products.get(p);
        // An overseas product has no price; its order costs the template's package.
        long amount = product.optLong("price_cents", templates.getJSONObject(p % templates.length()).optLong("package_cents"));
        String key = status.getString("key"), no = created.format(DAY) + String.format("%d%05d", a.id, number);
        String id = "TD" + no;
        boolean shipped = status.optBoolean("shipped");
        JSONObject order = json("id", id, "client_order_id", "XS" + no,
                "source_api_order_id", i % 4 == 0 ? null : "API" + no,
                "upstream_order_id", key.equals("pending") ? null : "UP" + no,
                "status", key, "order_status_label", status.getString("label"),
                "activation_status_label", status.getString("activation"),
                "activation_date", status.optBoolean("activated") ? created.toLocalDate().plusDays(2).toString() : null,
                "order_message", status.getString("message"), "created_at", created.format(TIME),
                "product_name", product.getString("name"), "amount_cents", amount,
                "customer", new JSONObject(customers.getJSONObject(i % customers.length()).toString())
                        .put("mobile", String.format("137%08d", a.id * 1_000_000 + number)),
                "delivery", json("tracking_company", shipped ? courier.getString("name") : null,
                        "tracking_number", shipped ? courier.getString("prefix") + no : null),
                "readonly_history", i % every == every * 3 / 4);
        if (order.getBoolean("readonly_history")) {
            order.put("source_label", seed.getString("history_label")).put("source_order_no", "HK" + no);
        }
        a.orders.add(order);
        if (i % 6 == 0 && List.of("processing", "awaiting_dispatch", "shipped", "success").contains(key)) {
            String state = !key.equals("success") ? "pending" : created.isBefore(base.minusDays(30)) ? "credited" : "ready";
            a.margins.add(json("order_id", id, "product_name", product.getString("name"),
                    "amount_cents", 300 + number % 5 * 100, "status", state,
                    "reason", seed.getJSONObject("margin_reasons").getString(state)));
        }
    }

    // Successful orders, oldest first, are settled in batches: one allocation per order (every fourth
    // one an upline reward from a downline's sale) plus a volume bonus; each batch is a commission row.
    void settle(Account a) throws Exception {
        List<JSONObject> success = new ArrayList<>();
        for (JSONObject order : a.orders) if (order.getString("status").equals("success")) success.add(0, order);
        Map<String, JSONObject> byName = new HashMap<>();
        for (JSONObject product : products) byName.put(product.getString("name"), product);
        int size = seed.getInt("commission_batch_size");
        long bonus = seed.getLong("batch_bonus_cents");
        for (int start = 0; start < success.size(); start += size) {
            List<JSONObject> group = success.subList(start, Math.min(success.size(), start + size));
            LocalDate day = LocalDate.parse(group.get(group.size() - 1).getString("activation_date")).plusDays(3);
            String imported = day + " 10:00:00";
            String batch = "CB" + day.format(DAY) + "-" + a.id + String.format("%02d", start / size + 1);
            long sum = bonus;
            for (int k = 0; k < group.size(); k++) {
                String orderId = group.get(k).getString("id");
                JSONObject product = byName.get(group.get(k).getString("product_name"));
                boolean upline = k % 4 == 3;
                long amount = product.getJSONObject("commission_display").getLong("amount_cents") / (upline ? 5 : 1);
                a.allocations.add(0, json("product_name", product.getString("name"),
                        "order_id", upline ? null : orderId,
                        "source_reference", upline ? "下级代理成交 · " + product.getString("source_code") : null,
                        "role", upline ? "upline" : "seller", "amount_cents", amount,
                        "batch_id", batch, "imported_at", imported));
                sum += amount;
            }
            a.allocations.add(0, json("product_name", "月度达量奖励", "order_id", null,
                    "source_reference", "达量奖励 · " + batch, "role", "seller", "amount_cents", bonus,
                    "batch_id", batch, "imported_at", imported));
            a.commissions.add(0, json("batch_id", batch, "amount_cents", sum, "created_at", imported));
        }
    }

    // Replays the seed's account events and the commission batches in time order. A credit first
    // pays off debt; a clawback larger than the available balance becomes debt.
    void replayLedger(Account a, JSONArray events) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; events != null && i < events.length(); i++) {
            rows.add(new JSONObject(events.getJSONObject(i).toString()));
        }
        for (JSONObject batch : a.commissions) {
            rows.add(json("type", "commission_credit", "amount_cents", batch.get("amount_cents"),
                    "note", "佣金结算批次 " + batch.getString("batch_id"), "created_at", batch.get("created_at"),
                    "batch", batch));
        }
        rows.sort(Comparator.comparing(row -> row.optString("created_at")));
        long available = 0, debt = 0;
        for (JSONObject row : rows) {
            long amount = row.getLong("amount_cents"), da = 0, df = 0, dd = 0;
            switch (row.getString("type")) {
                case "commission_credit":
                    dd = -Math.min(debt, amount);
                    da = amount + dd;
                    ((JSONObject) row.remove("batch")).put("debt_offset_cents", -dd).put("credited_cents", da);
                    break;
                case "withdrawal_requested": da = -amount; df = amount; break;
                case "withdrawal_paid": df = -amount; break;
                case "commission_clawback": da = -Math.min(available, amount); dd = amount + da; break;
                case "offline_recovery": dd = -amount; break;
                default: df = -amount; da = amount; // a withdrawal given back to the available balance
            }
            available += da;
            debt += dd;
            a.ledger.add(0, row.put("available_delta", da).put("frozen_delta", df).put("debt_delta", dd));
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath().substring(7);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                reply = route(exchange, call, query, body).toString();
            }
        } catch (Exception error) {
            Fail fail = error instanceof Fail ? (Fail) error
                    : error instanceof JSONException || error instanceof IllegalArgumentException
                    ? new Fail(400, "BAD_REQUEST", "请求内容无效。")
                    : new Fail(500, "SERVER_ERROR", "服务器处理失败，请稍后重试。");
            if (fail.status == 500) error.printStackTrace();
            status = fail.status;
            reply = "{\"error\":{\"code\":" + JSONObject.quote(fail.code) + "},\"message\":"
                    + JSONObject.quote(fail.getMessage()) + ",\"request_id\":\"" + UUID.randomUUID() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static String decode(String text) { return URLDecoder.decode(text, StandardCharsets.UTF_8); }

    static JSONObject ok() throws JSONException { return json("ok", true); }

    JSONObject route(HttpExchange exchange, String call, Map<String, String> query, JSONObject body) throws Exception {
        switch (call) {
            case "POST /api/auth/unified-login/lookup": return lookup(body.optString("mobile").trim());
            case "POST /api/auth/unified-login/send-code": return sendCode(body.optString("mobile").trim());
            case "POST /api/auth/unified-login/login": return smsLogin(exchange, body);
            case "POST /api/login": return passwordLogin(exchange, body);
            default: break;
        }
        Session session = session(exchange, call.startsWith("GET "));
        Account a = session.account();
        String schema = exchange.getRequestHeaders().getFirst("X-Tiandi-Welcome-Schema");
        if (call.contains(" /api/agent-welcome/") && !"unified-v1".equals(schema))
            throw new Fail(400, "WELCOME_SCHEMA_INVALID", "欢迎信息版本不受支持，请升级 App。");
        switch (call) {
            case "GET /api/session": return json("user", a.user(), "csrf", session.csrf());
            case "POST /api/logout":
                sessions.values().remove(session);
                return ok();
            case "GET /api/auth/legacy-upgrade/session": return json("requires_password_setup", a.setupPending());
            case "POST /api/auth/legacy-upgrade/set-password":
                if (!a.setupPending()) throw new Fail(400, "PASSWORD_ALREADY_SET", "此账号已设置密码。");
                if (!body.optString("new_password").equals(body.optString("confirm_password")))
                    throw new Fail(400, "PASSWORD_MISMATCH", "两次输入的新密码不一致。");
                return setPassword(a, body.optString("new_password"));
            case "POST /api/actions/change-password":
                if (a.setupPending() || !a.password.equals(body.optString("old_password")))
                    throw new Fail(400, "OLD_PASSWORD_INVALID", "当前密码不正确。");
                return setPassword(a, body.optString("new_password"));
            case "POST /api/agent-welcome/prepare":
                if (a.welcomed) return json("show", false);
                a.ticket = "wt_" + token(18);
                return json("show", true, "ticket_id", a.ticket, "welcome_kind", a.kind);
            case "POST /api/agent-welcome/ack":
                if (a.ticket == null || !a.ticket.equals(body.optString("ticket_id")))
                    throw new Fail(409, "WELCOME_TICKET_STALE", "欢迎信息已更新，请重新进入。");
                a.welcomed = true;
                return ok();
            default: break;
        }
        // The workbench: the password must be set, then a mandatory announcement read first.
        boolean prompts = call.contains(" /api/announcement-prompts");
        if (a.setupPending() || a.mustChange)
            throw new Fail(403, "PASSWORD_CHANGE_REQUIRED", "请先设置新的登录密码。");
        if (prompts) return announcement(a, call, body);
        for (JSONObject notice : notices(a)) {
            if (notice.getBoolean("mandatory") && !a.read.contains(notice.getString("id")))
                throw new Fail(403, "MANDATORY_ANNOUNCEMENT_REQUIRED", "请先阅读强制公告：" + notice.getString("title"));
        }
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        String q = query.getOrDefault("q", "").trim();
        String[] path = call.split("[ /]");
        switch (call) {
            case "GET /api/dashboard": return dashboard(a);
            case "GET /api/data/products": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject p : products) if (matches(q, p.getString("name"), p.getString("source_code"))) rows.add(p);
                return page(rows, offset, 1000);
            }
            case "GET /api/data/orders": return orders(a, q, query.getOrDefault("order_status", ""), offset);
            case "GET /api/data/commissions": return page(a.commissions, offset, 1000);
            case "GET /api/commission-program-allocations": {
                long total = 0;
                for (JSONObject row : a.allocations) total += row.getLong("amount_cents");
                int limit = Math.min(1000, Math.max(1, Integer.parseInt(query.getOrDefault("limit", "100"))));
                return page(a.allocations, offset, limit).put("total_cents", total);
            }
            case "GET /api/sale-margins": return json("rows", new JSONArray(a.margins));
            case "GET /api/finance-account":
                return json("balances", balances(a), "payout_hold_reason", a.payoutHold,
                        "description", seed.getString("finance_description"), "rows", new JSONArray(a.ledger));
            default: break;
        }
        // path is {method, "", "api", resource, id, ...}
        if (call.matches("GET /api/products/[^/]+/promotion")) {
            String id = product(path[4]).getString("id");
            return json("url", "https://tx.shop.example/app/products/" + id + "?agent=" + a.agentId);
        }
        if (call.matches("(GET|POST) /api/shop-prices/[^/]+")) {
            if (path[0].equals("POST")) saveShopPrice(a, product(path[4]), body);
            return shopPrice(a, product(path[4]));
        }
        throw new Fail(404, "NOT_FOUND", "接口不存在。");
    }

    Account byMobile(String mobile) {
        for (Account a : accounts) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    JSONObject lookup(String mobile) throws Exception {
        if (!mobile.matches("1[3-9][0-9]{9}")) throw new Fail(400, "MOBILE_INVALID", "请输入11位手机号。");
        Account a = byMobile(mobile);
        boolean smsFirst = a != null && a.kind.equals("legacy") && a.setupPending();
        String message = a == null ? NO_ACCOUNT
                : smsFirst ? "欢迎回归！首次登录请验证原预留手机号。"
                : a.kind.equals("legacy") ? "欢迎回来，可使用密码或验证码登录。"
                : "欢迎加入通信●天帝，可选择密码或验证码登录。";
        return json("account_kind", a == null ? "standard" : a.kind, "requires_sms_first", smsFirst,
                "login_available", a != null, "sms_configured", seed.getBoolean("sms_configured"), "message", message);
    }

    JSONObject sendCode(String mobile) throws Exception {
        if (byMobile(mobile) == null) throw new Fail(400, "ACCOUNT_NOT_FOUND", NO_ACCOUNT);
        long now = System.currentTimeMillis();
        Challenge previous = challenges.get(mobile);
        if (previous != null && now - previous.sentAt() < RETRY_MS) {
            long wait = (RETRY_MS - now + previous.sentAt() + 999) / 1000;
            throw new Fail(429, "SMS_TOO_FREQUENT", "验证码发送过于频繁，请 " + wait + " 秒后再试。");
        }
        Challenge challenge = new Challenge(token(18), String.format("%06d", RANDOM.nextInt(1_000_000)), now);
        challenges.put(mobile, challenge);
        Files.createDirectories(Path.of("target"));
        Files.writeString(Path.of("target", "sms-outbox.txt"), mobile + " " + challenge.code() + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("SMS " + mobile + " " + challenge.code());
        String masked = mobile.substring(0, 3) + "****" + mobile.substring(7);
        return json("challenge_id", challenge.id(), "retry_after", RETRY_MS / 1000,
                "message", "验证码已发送至 " + masked + "，5 分钟内有效。");
    }

    JSONObject smsLogin(HttpExchange exchange, JSONObject body) throws Exception {
        String mobile = body.optString("mobile").trim();
        Challenge challenge = challenges.get(mobile);
        if (challenge == null || challenge.code() == null || System.currentTimeMillis() - challenge.sentAt() > VALID_MS
                || !body.isNull("challenge_id") && !challenge.id().equals(body.optString("challenge_id")))
            throw new Fail(400, "SMS_CODE_EXPIRED", "验证码已失效，请重新获取。");
        if (!challenge.code().equals(body.optString("code").trim()))
            throw new Fail(400, "SMS_CODE_INVALID", "验证码错误，请核对后重试。");
        // The code is used up; the send time stays, so retry_after still applies.
        challenges.put(mobile, new Challenge(challenge.id(), null, challenge.sentAt()));
        Account a = byMobile(mobile);
        JSONObject reply = startSession(exchange, a);
        return a.kind.equals("legacy") && a.setupPending() ? reply.put("requires_password_setup", true) : reply;
    }

    JSONObject passwordLogin(HttpExchange exchange, JSONObject body) throws Exception {
        String username = body.optString("username").trim();
        for (Account a : accounts) {
            if (!a.mobile.equals(username) && !a.loginName.equals(username)) continue;
            if (a.setupPending())
                throw new Fail(403, "SMS_VERIFICATION_REQUIRED", "此账号首次登录需要先验证手机号，请使用验证码登录。");
            if (a.password.equals(body.optString("password"))) return startSession(exchange, a);
        }
        throw new Fail(400, "LOGIN_FAILED", "账号或密码错误。");
    }

    JSONObject startSession(HttpExchange exchange, Account a) throws Exception {
        StringBuilder cookie = new StringBuilder();
        while (cookie.length() < 64) cookie.append(String.format("%02x", RANDOM.nextInt(256)));
        Session session = new Session(a, token(32));
        sessions.put(cookie.toString(), session);
        exchange.getResponseHeaders().add("Set-Cookie", "tiandi_session=" + cookie + "; Path=/; Secure; HttpOnly");
        return json("user", a.user(), "csrf", session.csrf());
    }

    static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    Session session(HttpExchange exchange, boolean read) {
        Session session = null;
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("tiandi_session=")) session = sessions.get(part.trim().substring(15));
            }
        }
        if (session == null) throw new Fail(401, "LOGIN_REQUIRED", "请先登录代理账号。");
        if (!read && !session.csrf().equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
            throw new Fail(403, "CSRF_INVALID", "页面已过期，请刷新后重试。");
        return session;
    }

    JSONObject setPassword(Account a, String password) throws Exception {
        if (password.length() < 6 || password.equals("123456"))
            throw new Fail(400, "PASSWORD_WEAK", "新密码至少 6 位，且不能使用 123456。");
        a.password = password;
        a.mustChange = false;
        return ok();
    }

    JSONObject balances(Account a) throws JSONException {
        long available = 0, frozen = 0, debt = 0;
        for (JSONObject row : a.ledger) {
            available += row.getLong("available_delta");
            frozen += row.getLong("frozen_delta");
            debt += row.getLong("debt_delta");
        }
        return json("available_cents", available, "frozen_cents", frozen, "debt_cents", debt);
    }

    JSONObject dashboard(Account a) throws JSONException {
        int open = 0, refunds = 0, review = 0, orderable = 0;
        for (JSONObject order : a.orders) {
            String status = order.getString("status");
            open += OPEN.contains(status) ? 1 : 0;
            refunds += REFUNDS.contains(status) ? 1 : 0;
            review += status.equals("review") ? 1 : 0;
        }
        for (JSONObject product : products) orderable += product.getBoolean("can_order") ? 1 : 0;
        return json("counts", json("orders", a.orders.size(), "pending_orders", open, "refund_orders", refunds,
                "review_orders", review, "available_products", orderable), "balances", balances(a));
    }

    static JSONObject page(List<JSONObject> rows, int offset, int limit) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + limit); i++) out.put(rows.get(i));
        return json("rows", out, "total", rows.size(), "has_more", offset + limit < rows.size());
    }

    static boolean matches(String q, String... values) {
        for (String value : values) if (value.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    // The agent's orders (kept newest first since loading); "refunds" takes the three refund statuses.
    JSONObject orders(Account a, String q, String status, int offset) throws JSONException {
        if (!a.verified) throw new Fail(403, "VERIFICATION_REQUIRED", "请先完成实名认证和合同签署，再查看订单。");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject o : a.orders) {
            String s = o.getString("status");
            JSONObject c = o.getJSONObject("customer");
            if ((status.isEmpty() || status.equals(s) || status.equals("refunds") && REFUNDS.contains(s))
                    && matches(q, o.getString("id"), o.getString("client_order_id"), o.getString("product_name"),
                    c.getString("name"), c.getString("mobile"))) rows.add(o);
        }
        return page(rows, offset, 1000);
    }

    JSONObject product(String id) {
        for (JSONObject product : products) if (product.optString("id").equals(decode(id))) return product;
        throw new Fail(404, "PRODUCT_NOT_FOUND", "商品不存在或已下架。");
    }

    // The supply price is the product's price; overseas products have none (priced per package).
    JSONObject shopPrice(Account a, JSONObject product) throws JSONException {
        JSONObject rule = a.shopRules.get(product.getString("id"));
        Long supply = product.isNull("price_cents") ? null : product.getLong("price_cents"), sale = supply;
        long margin = 0;
        if (rule != null && rule.has("sale_price_cents")) {
            sale = rule.getLong("sale_price_cents");
            margin = sale - supply;
        } else if (rule != null) {
            margin = rule.getLong("markup_cents");
            sale = supply == null ? null : supply + margin;
        }
        return json("supply_price_cents", supply, "sale_price_cents", sale, "margin_cents", margin,
                "rule", rule == null ? null : json("mode", rule.getString("mode")),
                "invalid_reason", product.getBoolean("can_order") ? null : "商品暂停办理，本店售价暂不生效。");
    }

    void saveShopPrice(Account a, JSONObject product, JSONObject body) throws JSONException {
        String mode = body.optString("mode"), field = mode.equals("fixed") ? "sale_price_cents" : "markup_cents";
        if (mode.equals("inherit")) {
            a.shopRules.remove(product.getString("id"));
            return;
        }
        if (!mode.equals("fixed") && !mode.equals("markup")) throw new Fail(400, "PRICE_MODE_INVALID", "售价方式无效。");
        long amount = body.getLong(field), supply = product.optLong("price_cents", -1);
        if (mode.equals("fixed") && supply < 0)
            throw new Fail(400, "FIXED_PRICE_UNSUPPORTED", "海外商品按套餐定价，不能设置固定零售价，请使用统一加价。");
        if (mode.equals("fixed") && amount < supply)
            throw new Fail(400, "PRICE_BELOW_SUPPLY",
                    String.format("本店售价不能低于上级供货价 ¥%d.%02d。", supply / 100, supply % 100));
        if (amount < 0) throw new Fail(400, "MARKUP_NEGATIVE", "加价金额不能为负数。");
        a.shopRules.put(product.getString("id"), json("mode", mode, field, amount));
    }

    // The announcements addressed to the agent: all agents, or those whose id is in "agents".
    List<JSONObject> notices(Account a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = seed.getJSONArray("announcements");
        for (int i = 0; i < all.length(); i++) {
            JSONArray to = all.getJSONObject(i).optJSONArray("agents");
            boolean addressed = to == null;
            for (int k = 0; !addressed && k < to.length(); k++) addressed = to.getInt(k) == a.id;
            if (addressed) list.add(all.getJSONObject(i));
        }
        return list;
    }

    // Next: the unread mandatory notice first, then normal ones neither read nor dismissed. The
    // cutoff token names the normal ones pending now, as "id:version,id:version".
    JSONObject announcement(Account a, String call, JSONObject body) throws Exception {
        JSONObject next = null, notice = null;
        List<String> pending = new ArrayList<>();
        for (JSONObject n : notices(a)) {
            String id = n.getString("id");
            if (id.equals(body.optString("id"))) notice = n;
            if (a.read.contains(id) || a.dismissed.contains(id)) continue;
            if (!n.getBoolean("mandatory")) pending.add(id + ":" + n.getInt("version"));
            if (next == null || n.getBoolean("mandatory") && !next.getBoolean("mandatory")) next = n;
        }
        if (call.equals("GET /api/announcement-prompts")) {
            return json("next", next == null ? null : json("id", next.getString("id"), "version", next.getInt("version")),
                    "dismiss_cutoff_token", pending.isEmpty() ? null : String.join(",", pending));
        }
        if (call.endsWith("/dismiss-all")) {
            List<String> named = List.of(body.optString("cutoff_token").split(","));
            if (named.get(0).isEmpty()) throw new Fail(400, "CUTOFF_TOKEN_INVALID", "关闭凭据无效，请刷新后重试。");
            for (JSONObject n : notices(a)) {
                if (!n.getBoolean("mandatory") && named.contains(n.getString("id") + ":" + n.getInt("version")))
                    a.dismissed.add(n.getString("id"));
            }
            return ok();
        }
        if (notice == null) throw new Fail(404, "ANNOUNCEMENT_NOT_FOUND", "公告不存在或已撤回。");
        if (notice.getInt("version") != body.optInt("version", -1))
            throw new Fail(409, "ANNOUNCEMENT_STALE", "公告已更新，请重新打开。");
        String id = notice.getString("id");
        boolean active = notice.getBoolean("mandatory") && !a.read.contains(id);
        long now = System.currentTimeMillis(), minimum = active ? notice.getLong("minimum_seconds") : 0;
        switch (call) {
            case "POST /api/announcement-prompts/start": {
                long began = a.readingSince.computeIfAbsent(id, key -> now);
                return json("data", json("id", id, "version", notice.getInt("version"), "title", notice.getString("title"),
                                "body", notice.getString("body"), "mandatory_active", active),
                        "minimum_seconds", minimum, "remaining_ms", Math.max(0, minimum * 1000 - (now - began)));
            }
            case "POST /api/announcement-prompts/read": {
                Long began = a.readingSince.get(id);
                if (active && (began == null || now - began < minimum * 1000))
                    throw new Fail(400, "ANNOUNCEMENT_READ_TOO_EARLY", "请完整阅读公告，打开 " + minimum + " 秒后再确认。");
                a.read.add(id);
                return ok();
            }
            case "POST /api/announcement-prompts/dismiss":
                if (notice.getBoolean("mandatory"))
                    throw new Fail(400, "ANNOUNCEMENT_MANDATORY", "强制公告不能关闭，请阅读后确认。");
                a.dismissed.add(id);
                return ok();
            default: throw new Fail(404, "NOT_FOUND", "接口不存在。");
        }
    }
}
