/*
 * Drives the login screen end to end through AppDriver: each test builds a fresh MainActivity
 * against the local test server, with the shared NativeSession.api logged out first, and asserts
 * only on visible text. It covers lookup choosing SMS or password mode, password and SMS login,
 * the first-login password step before the welcome, back pressed mid-login, and the WeChat and
 * browser links.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 6 and 22 to 24: the login screen, through MainActivity and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private static final String NO_ACCOUNT = "此手机号没有代理账号";
    private AppDriver app;

    /**
     * Pause, stop and destroy run the activity's teardown so the next test's activity starts
     * alone; app stays null only if the AppDriver constructor threw.
     */
    @After public void close() { if (app != null) app.controller.pause().stop().destroy(); }

    @Test public void startOpensOnTheLoginScreen() {
        app = new AppDriver();
        assertTrue(app.shows("通信●天帝 · 代理 App"));
        assertTrue(app.shows("新老代理统一登录"));
    }

    @Test public void lookupShowsTheAccountCopyAndPicksTheMode() {
        app = new AppDriver();
        // This mobile gets the SMS-code field and no password field, so lookup picked SMS mode for
        // it.
        app.lookup("13800000009");
        assertNotNull(app.find("6位短信验证码"));
        assertNull(app.find("密码"));
        // Seven digits are not an 11-digit mobile, so SMS login is refused with a hint.
        app.lookup("1380000");
        assertTrue(app.shows("验证码登录请使用11位手机号"));
        app.lookup("13800009999");
        app.await(NO_ACCOUNT);
        // Retrying must show the waiting text again before the same answer returns, so the lookup
        // really reran.
        app.click("重新识别账号");
        assertTrue(app.shows("正在识别手机号，请稍候…"));
        app.answerLookup();
        assertTrue(app.shows(NO_ACCOUNT));
    }

    @Test public void passwordLoginByLoginNameEntersTheWorkbench() {
        // A login name instead of a mobile works for password login.
        app = AppDriver.workbench("tiandi_std", "Agent2026");
        assertTrue(NativeSession.api.isAgent());
    }

    @Test public void passwordLoginRefusesEmptyWrongAndAdmin() {
        app = new AppDriver();
        app.lookup("13800000001");
        app.click("密码登录");
        app.await("请填写账号和密码。");
        app.type("密码", "wrong-password");
        app.click("密码登录");
        app.await("账号或密码错误");
        // An admin's correct password still ends logged out, since only agent sessions are
        // accepted.
        app.type("手机号 / 代理登录账号", "admin");
        app.type("密码", "Admin2026");
        app.click("密码登录");
        app.await("此 App 供代理使用");
        assertFalse(NativeSession.api.isAgent());
    }

    @Test public void smsLoginWithTheCodeFromTheOutbox() throws Exception {
        app = new AppDriver();
        app.lookup("13800000007");
        app.click("验证码登录");
        // Five digits get the six-digit prompt before the real code is read from the outbox file.
        app.type("6位短信验证码", "12345");
        app.click("验证码登录");
        app.await("请输入短信中的6位验证码。");
        app.smsLogin("13800000007");
        app.enterWorkbench();
    }

    @Test public void legacyFirstLoginSetsAPasswordThenWelcomes() throws Exception {
        app = new AppDriver();
        // This account must set a new password after SMS login; a mismatched repeat brings the
        // rules text, and matching ones lead to the legacy welcome title.
        app.smsLogin("13800000002");
        app.await("手机号验证成功，请设置新密码");
        app.type("新密码，至少 6 位", "Legacy2026");
        app.type("再次填写新密码", "Legacy2027");
        app.click("保存新密码");
        app.await("新密码至少 6 位，不能使用初始密码，且两次输入须一致。");
        app.type("再次填写新密码", "Legacy2026");
        app.click("保存新密码");
        app.await("欢迎回归");
    }

    @Test public void initialPasswordMustBeChangedBeforeTheWelcome() {
        app = new AppDriver();
        // The initial password forces a change that needs the current password, then the new-agent
        // welcome.
        app.passwordLogin("13800000003", "123456");
        app.await("请先更换初始密码");
        app.type("当前密码", "123456");
        app.type("新密码，至少 6 位", "Changed2026");
        app.type("再次填写新密码", "Changed2026");
        app.click("保存新密码");
        app.await("欢迎加入");
    }

    @Test public void backDuringALoginInFlightLogsOut() {
        app = new AppDriver();
        app.lookup("13800000001");
        app.type("密码", "Agent2026");
        // performClick without AppDriver.click's idle leaves the login request running.
        app.find("密码登录").performClick();
        // The request is under way on the io thread; its result is not yet applied on the UI.
        AppDriver.sleep(50);
        // Back mid-request must leave the login screen and no agent session even once the request
        // returns; 1500 ms gives it time to finish.
        app.activity.onBackPressed();
        AppDriver.sleep(1500);
        app.idle();
        assertTrue(app.shows("通信●天帝 · 代理 App"));
        assertFalse(NativeSession.api.isAgent());
    }

    @Test public void wechatExplainsItIsNotSetUpAndShowsAHandedResult() {
        app = new AppDriver();
        app.click("微信 App 登录尚未接通");
        app.await("移动应用微信登录尚未配置");
        // An empty result handed to WechatAuth reaches the running activity only because it
        // attached itself, and it still shows the not-connected text.
        WechatAuth.deliver(new JSONObject());
        app.await("微信 App 授权尚未接通，请使用账号密码登录。");
    }

    @Test public void webLoginHelpOpensTheBrowser() {
        app = new AppDriver();
        app.click("网页登录帮助（浏览器）");
        // The help link leaves the app as an ACTION_VIEW intent rather than loading inside it.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example/tiandi/login", intent.getDataString());
    }
}
