/*
 * Covers what follows login through AppDriver and the local test server: the welcome dialog and
 * its single ack, announcement reading and dismissal, the web tools activity with the session
 * cookie, restore after the server revokes a session, server rules shown as messages, and logout
 * ending the server session. Tests that log in twice destroy the first activity before the second
 * AppDriver starts a fresh one.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.util.Collections;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7, 18 to 21 and 25: welcome, announcements, web tools, logout, session restore, server rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private AppDriver app;

    @After public void close() { if (app != null) app.controller.pause().stop().destroy(); }

    @Test public void welcomeAcksAfterRealVisibilityThenNotAgain() {
        app = new AppDriver();
        app.passwordLogin("13800000008", "Agent2026");
        app.await("欢迎来到通信●天帝");
        // Showing the dialog's window starts WelcomeVisibility's clock; 1200 ms of looper time is
        // under MINIMUM_VISIBLE_MS of 1250, so the heading view must still be disabled, and the
        // real sleep lets io-thread work land first.
        AppDriver.showWindow(ShadowDialog.getLatestDialog());
        app.idle();
        app.idleFor(1200);
        AppDriver.sleep(300);
        app.idle();
        assertFalse(app.find("欢迎来到通信●天帝").isEnabled());
        // 50 ms more makes 1250, which meets the minimum because ready compares with >=.
        app.idleFor(50);
        app.click("进入代理工作台");
        app.await("通信●天帝 · 代理工作台");
        app.click("退出");
        // The same account logs in again after logout; the welcome was acknowledged, so it must
        // not return.
        app.passwordLogin("13800000008", "Agent2026");
        app.await("通信●天帝 · 代理工作台");
        assertFalse(app.shows("欢迎来到通信●天帝"));
    }

    @Test public void mandatoryAnnouncementIsReadableOnlyAfterItsCountdown() {
        app = AppDriver.workbench("13800000005", "Agent2026");
        app.await("我已阅读");
        assertFalse(app.find("我已阅读").isEnabled());
        // The read button starts disabled; waiting 8 s of both real and looper time covers
        // whichever clock the countdown uses.
        AppDriver.sleep(8_000);
        app.idleFor(8_000);
        app.click("我已阅读");
        app.awaitGone("代理不得留存或转发客户身份证照片");
    }

    @Test public void normalAnnouncementsCanBeReadDismissedOrAllDismissed() {
        app = AppDriver.workbench("13800000007", "Agent2026");
        app.await("春节期间物流安排");
        // Reading one normal announcement brings up the next, and dismiss-all clears the rest.
        app.click("我已阅读");
        app.await("香港 eSIM 流量卡已上架");
        app.click("关闭全部普通公告");
        app.awaitGone("香港 eSIM 流量卡已上架");
        app.controller.pause().stop().destroy();
        // A second account closes each announcement singly until no close button remains.
        app = AppDriver.workbench("13800000004", "Agent2026");
        app.await("春节期间物流安排");
        app.click("关闭本条");
        app.await("香港 eSIM 流量卡已上架");
        app.click("关闭本条");
        app.awaitGone("关闭本条");
    }

    @Test public void webToolsOpenWithTheSessionCookieAndCloseAfterLogout() {
        app = AppDriver.workbench("13800000001", "Agent2026");
        app.click("全部功能（网页工具）");
        app.click("进入全部功能");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // WebToolsActivity is built from the workbench's intent, then checked for the loaded URL
        // and for the cookie manager holding the same session cookie TiandiApi keeps.
        ActivityController<WebToolsActivity> tools = Robolectric.buildActivity(WebToolsActivity.class, intent).setup();
        WebView web = (WebView) ((android.view.ViewGroup) tools.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(BuildConfig.TIANDI_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(NativeSession.api.cookieForWebTools(), CookieManager.getInstance().getCookie(BuildConfig.TIANDI_URL));
        // True blocks the load: an outside host is refused, a path under the web tools host passes
        // UrlPolicy.isTrusted.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://evil.example/")));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(BuildConfig.TIANDI_URL + "orders")));
        // Logout while the tools are paused is only noticed on resume, when the lease is no longer
        // active and the activity finishes.
        tools.pause();
        app.click("退出");
        tools.resume();
        assertTrue(tools.get().isFinishing());
        tools.stop().destroy();
    }

    /**
     * A main-frame GET request; the client reads only getUrl.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void sessionRestoreReturnsToLoginWhenTheServerEndedIt() throws Exception {
        app = AppDriver.workbench("13800000001", "Agent2026");
        String cookie = NativeSession.api.cookieForWebTools();
        String csrf = NativeSession.api.session().getString("csrf");
        // The server session is ended with its own cookie and CSRF token; pausing and resuming
        // must bring back the login screen and clear the agent session.
        NativeSession.api.revoke(new TiandiApi.Revocation(cookie, csrf));
        app.controller.pause().resume();
        app.await("通信●天帝 · 代理 App");
        assertFalse(NativeSession.api.isAgent());
    }

    @Test public void serverRulesShowTheirMessageAndWayOut() {
        app = AppDriver.workbench("13800000004", "Agent2026");
        // This account lacks real-name verification and contract, so orders show the server's
        // message and a way into the web tools.
        app.click("订单");
        app.await("请先完成实名认证和合同签署");
        assertTrue(app.shows("提交实名与合同（网页工具）"));
        app.controller.pause().stop().destroy();
        // An account with an unread mandatory announcement is blocked by that rule, and the
        // announcement itself shows.
        app = AppDriver.workbench("13800000006", "Agent2026");
        app.await("请先阅读强制公告");
        app.await("客户实名信息保护须知");
    }

    @Test public void logoutEndsTheServerSession() throws Exception {
        app = AppDriver.workbench("13800000001", "Agent2026");
        String cookie = NativeSession.api.cookieForWebTools();
        app.click("退出");
        app.await("通信●天帝 · 代理 App");
        // The server may end the session after the screen has changed, so the old cookie is polled
        // for up to 10 s until /api/session answers 401.
        long end = System.currentTimeMillis() + 10_000;
        int status;
        do {
            AppDriver.sleep(100);
            status = new TiandiApi.HttpsTransport().execute("GET", TiandiApi.BASE + "/api/session",
                    Collections.singletonMap("Cookie", cookie), null).status;
        } while (status != 401 && System.currentTimeMillis() < end);
        assertEquals(401, status);
    }
}
