/*
 * Unit-tests TiandiApi against RecordingTransport, which records each request as method and path,
 * keeps the last headers, replays queued replies, or an empty 200 when none are queued, and can
 * run a hook during one request. Tests cover the write allow-list, choosing the session cookie,
 * CSRF on writes, generations across 401s and logouts, agent-only login, and session refresh
 * returning another user. logIn queues a valid agent reply and logs in where a test needs a
 * session.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class TiandiApiTest {
    /**
     * A session cookie of the accepted shape: the name, then 64 lowercase hex characters.
     */
    private static final String COOKIE = "tiandi_session=" + "ab".repeat(32);
    /**
     * Long enough to pass login's check, unlike the five-character token used later.
     */
    private static final String CSRF = "csrf_token_0123456789";
    /**
     * Session refresh compares agent_id and id; changing either clears the session.
     */
    private static final String AGENT = "{\"role\":\"agent\",\"agent_id\":\"a1\",\"id\":7}";

    private static final class RecordingTransport implements TiandiApi.Transport {
        final List<String> requests = new ArrayList<>();
        final ArrayDeque<TiandiApi.Response> replies = new ArrayDeque<>();
        Map<String, String> lastHeaders;
        Runnable duringNextRequest;

        @Override
        public TiandiApi.Response execute(String method, String url, Map<String, String> headers, String body) {
            // Only the part after BASE is kept, so assertions read like "POST /api/logout"; every
            // url must start with BASE.
            requests.add(method + " " + url.substring(TiandiApi.BASE.length()));
            lastHeaders = headers;
            // Cleared before it runs, so the hook fires for one request even if it makes requests
            // itself.
            Runnable during = duringNextRequest;
            duringNextRequest = null;
            if (during != null) {
                during.run();
            }
            return replies.isEmpty() ? new TiandiApi.Response(200, "{}", null) : replies.remove();
        }

        /**
         * Builds a body of user and csrf; any cookies go into the Response's cookie list.
         */
        void reply(int status, String user, String csrf, String... cookies) {
            replies.add(new TiandiApi.Response(status, "{\"user\":" + user + ",\"csrf\":\"" + csrf + "\"}", Arrays.asList(cookies)));
        }
    }

    private final RecordingTransport transport = new RecordingTransport();
    /**
     * JUnit makes a new instance per test, so each test gets a fresh transport and api.
     */
    private final TiandiApi api = new TiandiApi(transport);

    @Test
    public void writesOutsideTheAllowListAreRefusedBeforeSending() throws Exception {
        logIn();
        api.saveShopPrice("P-1", new JSONObject());
        // Request 0 is the login, so the save is request 1.
        assertEquals("POST /api/shop-prices/P-1", transport.requests.get(1));
        // A slash in the product id is refused before sending.
        assertThrows(IllegalArgumentException.class, () -> api.saveShopPrice("P/1", new JSONObject()));
        // No package-level method POSTs outside the list, so the private request() is called directly.
        for (String[] write : new String[][] {{"POST", "/api/actions/withdraw"}, {"PUT", "/api/shop-prices/P-1"}}) {
            // Both an unlisted POST path and a PUT to a listed path come back as 403
            // READ_ONLY_APP.
            TiandiApi.ApiException refused = privateRequest(write[0], write[1]);
            assertEquals(403, refused.status);
            assertEquals("READ_ONLY_APP", refused.code);
        }
        // Only the login and the one allowed save reached the transport.
        assertEquals(2, transport.requests.size());
    }

    @Test
    public void lastValidTiandiSessionCookieWins() throws Exception {
        String other = "tiandi_session=" + "cd".repeat(32);
        // The uppercase-hex value and the other-named cookie are passed over, so the last valid
        // tiandi_session, the cd value with its attributes cut, wins.
        transport.reply(200, AGENT, CSRF, COOKIE, other + "; Path=/", "tiandi_session=" + "EF".repeat(32), "other=" + "ab".repeat(32));
        api.login("agent", "secret");
        assertEquals(other, api.cookieForWebTools());
    }

    @Test
    public void csrfHeaderIsSentOnlyOnWrites() throws Exception {
        logIn();
        // A GET sends the cookie but no CSRF header; the announcement write adds the token.
        api.get("/api/orders");
        assertEquals(COOKIE, transport.lastHeaders.get("Cookie"));
        assertFalse(transport.lastHeaders.containsKey("X-CSRF-Token"));
        api.announcement("read", new JSONObject());
        assertEquals(CSRF, transport.lastHeaders.get("X-CSRF-Token"));
    }

    @Test
    public void unauthorizedReplyClearsTheSessionUnderANewGeneration() throws Exception {
        logIn();
        long loggedIn = api.generation();
        // A 500 keeps the session and tags the error with the current generation.
        transport.replies.add(new TiandiApi.Response(500, "{}", null));
        assertEquals(loggedIn, assertThrows(TiandiApi.ApiException.class, () -> api.get("/api/orders")).generation);
        assertTrue(api.isAgent());
        // A 401 clears the session, moves the generation forward and tags the error with the new
        // one, passing the server's code through.
        transport.replies.add(new TiandiApi.Response(401, "{\"error\":{\"code\":\"EXPIRED\"}}", null));
        TiandiApi.ApiException expired = assertThrows(TiandiApi.ApiException.class, () -> api.get("/api/orders"));
        assertEquals("EXPIRED", expired.code);
        assertTrue(expired.generation > loggedIn);
        assertEquals(api.generation(), expired.generation);
        assertNull(api.cookieForWebTools());
    }

    @Test
    public void responsesCarryTheGenerationTheyWereFetchedUnder() throws Exception {
        JSONObject login = logIn();
        assertEquals(api.generation(), api.responseGeneration(login));
        // A response without a recorded generation is refused.
        assertThrows(IllegalArgumentException.class, () -> api.responseGeneration(new JSONObject()));
        // Logging out during the request bumps the generation, so its reply throws
        // SESSION_CHANGED.
        transport.duringNextRequest = api::logout;
        assertEquals("SESSION_CHANGED", assertThrows(TiandiApi.ApiException.class, () -> api.get("/api/orders")).code);
    }

    @Test
    public void loginRevokesNonAgentSessionsAndRejectsBadCsrf() throws Exception {
        // The server accepted an admin, so the client posts /api/logout with that new cookie and
        // token to end the session, then throws 403 AGENT_APP_ONLY.
        transport.reply(200, "{\"role\":\"admin\",\"agent_id\":\"a1\"}", CSRF, COOKIE);
        TiandiApi.ApiException admin = assertThrows(TiandiApi.ApiException.class, () -> api.login("admin", "secret"));
        assertEquals(403, admin.status);
        assertEquals("AGENT_APP_ONLY", admin.code);
        assertEquals("POST /api/logout", transport.requests.get(1));
        assertEquals(COOKIE, transport.lastHeaders.get("Cookie"));
        assertEquals(CSRF, transport.lastHeaders.get("X-CSRF-Token"));
        // A too-short CSRF token makes the login a broken session, 502 SESSION_INVALID.
        transport.reply(200, AGENT, "short", COOKIE);
        TiandiApi.ApiException badCsrf = assertThrows(TiandiApi.ApiException.class, () -> api.login("agent", "secret"));
        assertEquals(502, badCsrf.status);
        assertEquals("SESSION_INVALID", badCsrf.code);
    }

    @Test
    public void sessionRefreshForAnotherAgentOrUserClearsTheSession() throws Exception {
        // Each refresh returns another agent_id or id and must fail with 401 and drop the session;
        // the same user afterwards keeps it.
        for (String user : new String[] {AGENT.replace("a1", "a2"), AGENT.replace("7", "8")}) {
            logIn();
            transport.reply(200, user, CSRF);
            assertEquals(401, assertThrows(TiandiApi.ApiException.class, api::session).status);
            assertFalse(api.isAgent());
        }
        logIn();
        transport.reply(200, AGENT, CSRF);
        api.session();
        assertTrue(api.isAgent());
    }

    private JSONObject logIn() throws Exception {
        // Attributes follow the cookie; the Cookie header assertions show they are stripped to
        // COOKIE.
        transport.reply(200, AGENT, CSRF, COOKIE + "; Path=/; HttpOnly");
        return api.login("agent", "secret");
    }

    private TiandiApi.ApiException privateRequest(String method, String path) throws Exception {
        Field auth = TiandiApi.class.getDeclaredField("auth");
        auth.setAccessible(true);
        // findFirst takes the first method named request, so this relies on there being one.
        Method request = Arrays.stream(TiandiApi.class.getDeclaredMethods())
            .filter(candidate -> candidate.getName().equals("request")).findFirst().get();
        request.setAccessible(true);
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () ->
            request.invoke(api, method, path, new JSONObject(), false, ((AtomicReference<?>) auth.get(api)).get()));
        return (TiandiApi.ApiException) thrown.getCause();
    }
}
