/*
 * Client for a JSON-over-HTTPS agent API that keeps one immutable auth snapshot (generation,
 * session cookie, CSRF token, user) in an atomic reference. Every synchronized call goes through
 * request, which checks the path against a write allowlist and confirms the caller's snapshot is
 * still current. It then sends through the injected Transport, rechecks the snapshot, and returns
 * a ScopedJson tagged with that snapshot's generation. Login flows clear state first and install
 * the new session only if nothing changed meanwhile. Logout and invalidation swap in an empty
 * snapshot without taking the lock, so in-flight calls fail with SESSION_CHANGED.
 */
package cn.belrono.tiandi.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class TiandiApi {

  static final String BASE = "https://tiandi-api.example/tiandi";
  /**
   * Source of generation numbers, incremented for each cleared snapshot, so every invalidation
   * gets a value above all earlier ones: the initial snapshot has 0 and the first clear yields 1.
   */
  private final AtomicLong sequence = new AtomicLong();
  /**
   * Snapshots are replaced whole and never mutated, so identity comparison and compareAndSet
   * detect any concurrent logout or re-login.
   */
  private final AtomicReference<AuthState> auth = new AtomicReference<>(new AuthState(0, null, null, null));
  private final Transport transport;

  TiandiApi(Transport transport) { this.transport = transport; }

  JSONObject user() { return auth.get().user; }
  boolean isAgent() { return auth.get().isAgent(); }
  long generation() { return auth.get().generation; }
  /**
   * Lets a caller holding a value from responseGeneration tell whether that reply still belongs to
   * the live session.
   */
  boolean isCurrentGeneration(long generation) { return auth.get().generation == generation; }

  String cookieForWebTools() {
    AuthState current = auth.get();
    // Yields null once the snapshot is not an agent session, for example right after logout.
    return current.isAgent() ? current.cookie : null;
  }

  boolean matches(long generation, String cookie) {
    AuthState current = auth.get();
    // True only if the snapshot is still an agent session with both the same generation and the
    // same cookie text.
    return current.isAgent() && current.generation == generation && Objects.equals(current.cookie, cookie);
  }

  /**
   * Swaps in an empty snapshot with a new generation in one atomic step and returns the old cookie
   * and token, so the server session can be ended after the local state is already gone.
   */
  Revocation invalidateForLogout() {
    AuthState previous = auth.getAndSet(new AuthState(sequence.incrementAndGet(), null, null, null));
    return new Revocation(previous.cookie, previous.csrf);
  }

  void clear() { invalidateForLogout(); }

  void revoke(Revocation revocation) {
    // Best effort: skipped unless both cookie and token are present, and any failure is swallowed;
    // it calls the transport directly because the session it ends is no longer the current
    // snapshot.
    if (revocation == null || revocation.cookie == null || revocation.csrf == null) return;
    try {
      transport.execute("POST", BASE + "/api/logout", headers(revocation.cookie, revocation.csrf, true), "{}");
    } catch (Exception ignored) { }
  }

  synchronized JSONObject login(String username, String password) throws Exception {
    return authenticate("/api/login", new JSONObject().put("username", username).put("password", password));
  }

  synchronized JSONObject legacyPublic(String step, JSONObject body) throws Exception {
    // Only these two steps are accepted; for example step "login" fails with ACTION_INVALID before
    // any network call.
    if (!Arrays.asList("lookup", "send-code").contains(step)) {
      throw new ApiException(400, "ACTION_INVALID", "登录操作无效。");
    }
    // Public step, so no login is required, but any cookie and token in the current snapshot are
    // still sent.
    return request("POST", "/api/auth/legacy-upgrade/" + step, body, false, auth.get()).json;
  }

  synchronized JSONObject legacyLogin(String mobile, String challengeId, String code) throws Exception {
    return authenticate("/api/auth/legacy-upgrade/login",
        new JSONObject().put("mobile", mobile).put("challenge_id", challengeId).put("code", code));
  }

  synchronized JSONObject unifiedPublic(String step, JSONObject body) throws Exception {
    if (!Arrays.asList("lookup", "send-code").contains(step))
      throw new ApiException(400, "ACTION_INVALID", "登录操作无效。");
    return request("POST", "/api/auth/unified-login/" + step, body, false, auth.get()).json;
  }

  synchronized JSONObject unifiedLogin(String mobile, String challengeId, String code) throws Exception {
    return authenticate("/api/auth/unified-login/login",
        new JSONObject().put("mobile", mobile).put("code", code).put("challenge_id", challengeId == null ? JSONObject.NULL : challengeId));
  }


  /**
   * The reply must carry an agent user with a usable agent_id, a tiandi_session cookie and a 20 to
   * 128 character URL-safe CSRF token. Any rejection revokes whatever the server issued and
   * installs a fresh empty snapshot, or throws SESSION_CHANGED if the state moved during the call.
   */
  private JSONObject authenticate(String path, JSONObject body) throws Exception {
    // The returned Revocation is discarded here, so the previous session is not posted to
    // /api/logout by this step.
    clear();
    AuthState started = auth.get();
    Reply reply = request("POST", path, body, false, started);
    JSONObject response = reply.json;
    JSONObject user = response.optJSONObject("user");
    String csrf = response.optString("csrf", "");
    String cookie = reply.cookie;
    // optString turns a JSON null agent_id into the text "null", which is rejected alongside the
    // empty string.
    if (user == null || !"agent".equals(user.optString("role")) || user.optString("agent_id").isEmpty()
        || "null".equals(user.optString("agent_id"))) {
      revoke(new Revocation(cookie, csrf));
      AuthState cleared = new AuthState(sequence.incrementAndGet(), null, null, null);
      // If a logout or another login replaced the state during the request, that newer state is
      // left untouched.
      if (!auth.compareAndSet(started, cleared)) throw changed();
      throw new ApiException(403, "AGENT_APP_ONLY", "此 App 供代理使用。总站管理员请使用天帝网页后台。", cleared.generation);
    }
    // Example: a token "abc" fails the length bound, while a 32-character hex token passes.
    if (cookie == null || !csrf.matches("[A-Za-z0-9_-]{20,128}")) {
      revoke(new Revocation(cookie, csrf));
      AuthState cleared = new AuthState(sequence.incrementAndGet(), null, null, null);
      if (!auth.compareAndSet(started, cleared)) throw changed();
      throw new ApiException(502, "SESSION_INVALID", "登录会话无效，请重新登录。", cleared.generation);
    }
    // On success the generation of the clear at the start is kept, so the login reply (tagged with
    // that generation) counts as belonging to the new session.
    if (!auth.compareAndSet(started, new AuthState(started.generation, cookie, csrf, user))) {
      // The session the server just created is ended because it can no longer be stored.
      revoke(new Revocation(cookie, csrf));
      throw changed();
    }
    return response;
  }

  /**
   * Refreshes the stored user and CSRF token while keeping the cookie and generation, so replies
   * fetched earlier in this session stay current.
   */
  synchronized JSONObject session() throws Exception {
    AuthState current = auth.get();
    if (!current.isAgent()) throw new ApiException(401, "LOGIN_REQUIRED", "请先登录代理账号。");
    JSONObject response = request("GET", "/api/session", null, false, current).json;
    JSONObject user = response.optJSONObject("user");
    if (user == null || !"agent".equals(user.optString("role"))
        || !user.optString("agent_id").equals(current.user.optString("agent_id"))
        || !Objects.equals(user.opt("id"), current.user.opt("id"))) {
      AuthState cleared = new AuthState(sequence.incrementAndGet(), null, null, null);
      if (!auth.compareAndSet(current, cleared)) throw changed();
      throw new ApiException(401, "LOGIN_REQUIRED", "登录已过期，请重新登录。", cleared.generation);
    }
    String csrf = response.optString("csrf", "");
    if (!csrf.matches("[A-Za-z0-9_-]{20,128}")) {
      AuthState cleared = new AuthState(sequence.incrementAndGet(), null, null, null);
      if (!auth.compareAndSet(current, cleared)) throw changed();
      throw new ApiException(401, "SESSION_INVALID", "会话已过期，请重新登录。", cleared.generation);
    }
    // Fails if state changed while the request was in flight, instead of overwriting a newer
    // snapshot.
    if (!auth.compareAndSet(current, new AuthState(current.generation, current.cookie, csrf, user))) throw changed();
    return response;
  }

  synchronized JSONObject get(String path) throws Exception {
    // Any GET path is accepted here; request enforces the /api/ prefix and trust check.
    return request("GET", path, null, true, auth.get()).json;
  }

  synchronized JSONObject saveShopPrice(String productId, JSONObject body) throws Exception {
    // Characters in this set pass URLEncoder unchanged, so the encoded path still matches the
    // shop-price pattern in request.
    if (productId == null || !productId.matches("[A-Za-z0-9_-]{1,200}"))
      throw new IllegalArgumentException("商品编号无效");
    return request("POST", "/api/shop-prices/" + query(productId), body, true, auth.get()).json;
  }

  synchronized JSONObject welcome(String action, JSONObject body) throws Exception {
    if (!Arrays.asList("prepare", "ack").contains(action))
      throw new ApiException(400, "ACTION_INVALID", "欢迎操作无效。");
    return request("POST", "/api/agent-welcome/" + action, body, true, auth.get()).json;
  }

  synchronized void legacySetPassword(String password, String confirmation) throws Exception {
    AuthState current = auth.get();
    request("POST", "/api/auth/legacy-upgrade/set-password", new JSONObject()
            .put("new_password", password).put("confirm_password", confirmation), true, current);
    // Runs only after the server accepted the change, since request throws otherwise; the user is
    // copied through toString so the old snapshot's object is not modified.
    JSONObject user = new JSONObject(current.user.toString()).put("must_change_password", false);
    if (!auth.compareAndSet(current, new AuthState(current.generation, current.cookie, current.csrf, user))) throw changed();
  }

  synchronized JSONObject announcement(String action, JSONObject body) throws Exception {
    if (!Arrays.asList("start", "read", "dismiss", "dismiss-all").contains(action))
      throw new ApiException(400, "ACTION_INVALID", "公告操作无效。");
    return request("POST", "/api/announcement-prompts/" + action, body, true, auth.get()).json;
  }

  synchronized void changePassword(String oldPassword, String newPassword) throws Exception {
    AuthState current = auth.get();
    request("POST", "/api/actions/change-password", new JSONObject()
            .put("old_password", oldPassword).put("new_password", newPassword), true, current);
    JSONObject user = new JSONObject(current.user.toString()).put("must_change_password", false);
    if (!auth.compareAndSet(current, new AuthState(current.generation, current.cookie, current.csrf, user))) throw changed();
  }

  /**
   * Not synchronized: local state is invalidated first, then the old credentials are revoked on
   * the server.
   */
  void logout() { revoke(invalidateForLogout()); }

  private static ApiException changed() {
    return new ApiException(401, "SESSION_CHANGED", "账号会话已退出，请重新登录。");
  }

  private static String failureMessage(JSONObject payload) {
    String message = payload.optString("message", "操作未完成，请稍后重试。");
    Object requestValue = payload.opt("request_id");
    // The request id is appended only when it is a lowercase version-4 UUID string; any other
    // value, or a non-string, leaves the message as is.
    if (requestValue instanceof String && ((String) requestValue)
        .matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
      return message + "\n请求编号：" + requestValue;
    }
    return message;
  }
  private static Map<String, String> headers(String cookie, String csrf, boolean write) {
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Accept", "application/json");
    headers.put("Content-Type", "application/json; charset=utf-8");
    headers.put("Origin", "https://tiandi-api.example");
    headers.put("User-Agent", "TiandiNativeAgent/1.31 Android");
    if (cookie != null) headers.put("Cookie", cookie);
    // The CSRF header goes only on writes, so GET requests carry just the cookie.
    if (write && csrf != null) headers.put("X-CSRF-Token", csrf);
    return headers;
  }

  /**
   * expected is the snapshot the caller read; every exit checks it against the live snapshot by
   * identity, so a session change at any point turns the result into SESSION_CHANGED.
   */
  private Reply request(String method, String path, JSONObject body, boolean authRequired, AuthState expected) throws Exception {
    if (authRequired && !expected.isAgent()) throw new ApiException(401, "LOGIN_REQUIRED", "请先登录代理账号。");
    if (path == null || !path.startsWith("/api/") || !UrlPolicy.isTrusted(BASE + path))
      throw new ApiException(400, "API_PATH_INVALID", "接口地址无效。");
    // Only these write endpoints and a shop price POST (/api/shop-prices/ and the product id) are
    // allowed; every other non-GET request is refused.
    if (!method.equals("GET") && !(method.equals("POST") && path.matches("/api/shop-prices/[A-Za-z0-9_-]{1,200}")) && !Arrays.asList("/api/login", "/api/logout", "/api/actions/change-password",
        "/api/announcement-prompts/start", "/api/announcement-prompts/read",
        "/api/announcement-prompts/dismiss", "/api/announcement-prompts/dismiss-all",
        "/api/auth/unified-login/lookup", "/api/auth/unified-login/send-code", "/api/auth/unified-login/login",
        "/api/auth/legacy-upgrade/lookup", "/api/auth/legacy-upgrade/send-code", "/api/auth/legacy-upgrade/login",
        "/api/auth/legacy-upgrade/set-password", "/api/agent-welcome/prepare", "/api/agent-welcome/ack").contains(path)) {
      throw new ApiException(403, "READ_ONLY_APP", "此版本不提供资金写入接口。");
    }
    if (auth.get() != expected) throw changed();
    Map<String, String> headers = headers(expected.cookie, expected.csrf, !method.equals("GET"));
    // Welcome endpoints additionally announce the schema they expect.
    if (path.startsWith("/api/agent-welcome/")) headers.put("X-Tiandi-Welcome-Schema", "unified-v1");
    Response response;
    try {
      response = transport.execute(method, BASE + path, headers, body == null ? null : body.toString());
    } catch (Exception error) {
      // A session change takes precedence over the transport failure; otherwise the failure is
      // rethrown tagged with the caller's generation.
      if (auth.get() != expected) throw changed();
      if (error instanceof ApiException) {
        ApiException apiError = (ApiException) error;
        throw new ApiException(apiError.status, apiError.code, apiError.getMessage(), expected.generation);
      }
      throw new ApiException(502, "NETWORK_ERROR", "网络连接暂时失败，请检查网络后重试。", expected.generation);
    }
    String cookie = null;
    // Only the name=value part before the first ';' is kept, the value must be 64 lowercase hex
    // characters, and the last matching header wins. Example: "tiandi_session=<64 hex>; Path=/;
    // HttpOnly" becomes "tiandi_session=<64 hex>".
    for (String header : response.cookies) {
      String candidate = header.split(";", 2)[0].trim();
      if (candidate.startsWith("tiandi_session=") && candidate.substring("tiandi_session=".length()).matches("[a-f0-9]{64}")) {
        cookie = candidate;
      }
    }
    JSONObject json;
    try {
      json = new JSONObject(response.body);
    } catch (Exception error) {
      if (auth.get() != expected) throw changed();
      throw new ApiException(502, "INVALID_RESPONSE", "服务器回复暂时无法识别，请重试。", expected.generation);
    }
    if (auth.get() != expected) {
      // If the state changed during a login call, the session the server just created is revoked
      // before failing.
      if (path.equals("/api/login") || path.equals("/api/auth/legacy-upgrade/login")
          || path.equals("/api/auth/unified-login/login")) {
        revoke(new Revocation(cookie, json.optString("csrf", null)));
      }
      throw changed();
    }
    if (response.status < 200 || response.status >= 300) {
      JSONObject error = json.optJSONObject("error");
      String code = error == null ? "REQUEST_FAILED" : error.optString("code", "REQUEST_FAILED");
      String message = failureMessage(json);
      long failureGeneration = expected.generation;
      // Only a 401 clears local state, giving the error the new generation; other failures keep
      // the session and carry the caller's generation.
      if (response.status == 401) {
        AuthState cleared = new AuthState(sequence.incrementAndGet(), null, null, null);
        if (!auth.compareAndSet(expected, cleared)) throw changed();
        failureGeneration = cleared.generation;
      }
      throw new ApiException(response.status, code, message, failureGeneration);
    }
    // The body is copied into a ScopedJson so callers can later check which session it came from.
    return new Reply(new ScopedJson(json, expected.generation), cookie);
  }

  long responseGeneration(JSONObject response) {
    // Throws for any JSONObject not produced by request, such as one built or copied by the
    // caller.
    if (!(response instanceof ScopedJson)) throw new IllegalArgumentException("Unscoped API response");
    return ((ScopedJson) response).generation;
  }

  static String query(String value) {
    try { return URLEncoder.encode(value, StandardCharsets.UTF_8.name()); }
    catch (Exception error) { throw new IllegalArgumentException("Invalid query"); }
  }

  interface Transport { Response execute(String method, String url, Map<String, String> headers, String body) throws Exception; }

  static final class Response {
    final int status; final String body; final List<String> cookies;
    /**
     * A null cookie list becomes an empty list, so request can loop over it without a null check.
     */
    Response(int status, String body, List<String> cookies) { this.status = status; this.body = body; this.cookies = cookies == null ? Collections.emptyList() : cookies; }
  }

  static final class HttpsTransport implements Transport {
    @Override public Response execute(String method, String url, Map<String, String> headers, String body) throws Exception {
      // The URL is checked again here, since any caller can use this transport directly.
      if (!UrlPolicy.isTrusted(url)) throw new IOException("Unexpected API address");
      HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
      // Redirects are not followed; a 3xx status is raised below as UNEXPECTED_REDIRECT.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(20_000);
      connection.setRequestMethod(method);
      for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
      try {
        if (body != null) {
          connection.setDoOutput(true);
          byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
          connection.setFixedLengthStreamingMode(bytes.length);
          try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        }
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          throw new ApiException(status, "UNEXPECTED_REDIRECT", "连接地址异常，请稍后重试。");
        }
        String contentType = connection.getContentType();
        // Error statuses must also be JSON; otherwise INVALID_RESPONSE is raised with the status
        // attached.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
          throw new ApiException(status, "INVALID_RESPONSE", "服务器回复暂时无法识别，请刷新重试。");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The error stream can be null, in which case the body stays empty and request fails to
        // parse it.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input != null) {
          try (InputStream active = input) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = active.read(buffer)) != -1) {
              // The check runs before each write, so a reply of exactly 8 MiB is accepted and one
              // byte more fails.
              if (output.size() + read > 8 * 1024 * 1024) throw new IOException("Reply too large");
              output.write(buffer, 0, read);
            }
          }
        }
        List<String> cookies = new ArrayList<>();
        // The status line appears under a null key and is skipped; header names are matched
        // case-insensitively.
        for (Map.Entry<String, List<String>> headerGroup : connection.getHeaderFields().entrySet())
          if (headerGroup.getKey() != null && headerGroup.getKey().equalsIgnoreCase("Set-Cookie")) cookies.addAll(headerGroup.getValue());
        return new Response(status, output.toString(StandardCharsets.UTF_8.name()), cookies);
      } finally { connection.disconnect(); }
    }
  }

  static final class ApiException extends Exception {
    final int status; final String code; final long generation;
    /**
     * Generation -1 marks an error not tied to any session snapshot.
     */
    ApiException(int status, String code, String message) { this(status, code, message, -1); }
    ApiException(int status, String code, String message, long generation) { super(message); this.status = status; this.code = code; this.generation = generation; }
  }

  private static final class AuthState {
    final long generation; final String cookie; final String csrf; final JSONObject user;
    AuthState(long generation, String cookie, String csrf, JSONObject user) { this.generation = generation; this.cookie = cookie; this.csrf = csrf; this.user = user; }
    /**
     * A cookie is required too, so a user object alone does not count as logged in.
     */
    boolean isAgent() { return user != null && "agent".equals(user.optString("role")) && !user.optString("agent_id").isEmpty() && cookie != null; }
  }
  static final class Revocation { final String cookie; final String csrf; Revocation(String cookie, String csrf) { this.cookie = cookie; this.csrf = csrf; } }

  // Tags a response with the auth generation it was fetched under.
  private static final class ScopedJson extends JSONObject {
    final long generation;
    /**
     * The payload is copied through its text form; later changes to the source object do not reach
     * this copy.
     */
    ScopedJson(JSONObject payload, long generation) throws JSONException { super(payload.toString()); this.generation = generation; }
  }

  private static final class Reply {
    final JSONObject json;
    final String cookie;

    Reply(JSONObject json, String cookie) { this.json = json; this.cookie = cookie; }
  }
}
