package cn.belrono.tiandi.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.EditText;
import android.widget.TextView;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Runs MainActivity under Robolectric as a user would, against the server stand-in that Maven
 * starts: waits on the io thread, finds views by their text and does the window manager's part
 * for dialogs.
 */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppDriver() {
        waitForServer();
        // Device animations off, as a user can: NativeWelcomeView then draws a still frame.
        ValueAnimator.setDurationScale(0f);
        // NativeSession.api lives for the whole process; each run starts logged out.
        NativeSession.api.logout();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void waitForServer() {
        long end = System.currentTimeMillis() + 90_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) throw new AssertionError("server stand-in is not up on 443");
                sleep(200);
            }
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The activity's window, then every dialog still showing, latest last. */
    List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    private void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        for (View root : windows()) collect(root, out);
        return out;
    }

    /** The last visible view whose text or hint is exactly this, or null. */
    TextView find(String text) {
        TextView found = null;
        for (TextView view : texts()) if (text.equals(view.getText().toString()) || (view instanceof EditText && text.equals(String.valueOf(view.getHint())))) found = view;
        return found;
    }

    /** True when some visible text contains this fragment. */
    boolean shows(String fragment) {
        for (TextView view : texts()) if (view.getText().toString().contains(fragment)) return true;
        return false;
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        for (TextView view : texts()) if (view.getText().length() > 0) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** Lets the io thread and the main looper run until the fragment shows. */
    void await(String fragment) { await(fragment, true); }

    void awaitGone(String fragment) { await(fragment, false); }

    private void await(String fragment, boolean shown) {
        long end = System.currentTimeMillis() + 30_000;
        while (shows(fragment) != shown) {
            if (System.currentTimeMillis() > end) fail((shown ? "never showed: " : "never went: ") + fragment + "\n--- screen ---\n" + screen());
            idle();
            sleep(20);
        }
        idle();
    }

    void click(String text) {
        await(text);
        TextView view = find(text);
        if (view == null) fail("no view reads exactly: " + text + "\n--- screen ---\n" + screen());
        if (!view.isEnabled()) fail("disabled: " + text);
        view.performClick();
        idle();
    }

    void type(String hint, String value) {
        TextView field = find(hint);
        if (!(field instanceof EditText)) fail("no field: " + hint);
        field.setText(value);
        idle();
    }

    /** Types the mobile and lets the 450 ms lookup run and answer. */
    void lookup(String mobile) {
        type("手机号 / 代理登录账号", mobile);
        answerLookup();
    }

    void answerLookup() {
        idleFor(450);
        long end = System.currentTimeMillis() + 30_000;
        while (shows("正在识别手机号")) {
            if (System.currentTimeMillis() > end) fail("lookup never answered");
            idle();
            sleep(20);
        }
    }

    void passwordLogin(String mobile, String password) {
        lookup(mobile);
        type("密码", password);
        click("密码登录");
    }

    /** The newest SMS code the stand-in sent to this mobile. */
    static String smsCode(String mobile) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(Paths.get("target/sms-outbox.txt"))) if (line.startsWith(mobile + " ")) code = line.substring(mobile.length() + 1).trim();
        return code;
    }

    void smsLogin(String mobile) throws Exception {
        lookup(mobile);
        click("验证码登录");
        click("获取短信验证码");
        await("秒后重发");
        type("6位短信验证码", smsCode(mobile));
        click("验证码登录");
    }

    /** The window manager's part: the dialog's window becomes visible and focused. */
    static void showWindow(Dialog dialog) {
        ViewRootImpl root = dialog.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
    }

    /** Sits through the welcome ceremony, if the server prepares one, into the workbench. */
    void enterWorkbench() {
        long end = System.currentTimeMillis() + 30_000;
        while (!shows("通信●天帝 · 代理工作台")) {
            if (System.currentTimeMillis() > end) fail("never reached the workbench\n--- screen ---\n" + screen());
            if (shows("欢迎来到通信●天帝")) {
                showWindow(ShadowDialog.getLatestDialog());
                idle();
                idleFor(1250);
                click("进入代理工作台");
            }
            idle();
            sleep(20);
        }
        idle();
    }

    /** Logs in by password from a fresh start and enters the workbench. */
    static AppDriver workbench(String mobile, String password) {
        AppDriver app = new AppDriver();
        app.passwordLogin(mobile, password);
        app.enterWorkbench();
        return app;
    }
}
