/*
 * Runs the whole agent app in one activity: a unified login (password or SMS, with a debounced
 * phone lookup), then an optional password setup, a full-screen welcome acknowledgement, and
 * finally a tabbed native workspace over JSON endpoints plus announcement prompts polled every
 * minute. Network work goes to the single-thread `io` executor, and results are posted back with
 * `runOnUiThread`. Every callback first compares counters captured at launch (`requestVersion`,
 * `authGeneration`, `lookupVersion`) and `api.generation()` against their current values, so
 * results from a replaced screen or session are dropped. Control flows from `onCreate` to
 * `loginScreen` or `restoreSession`, then `authenticated` to `passwordScreen` or `beginWelcome`,
 * then `finishWelcome` to `shell` and `renderTab`. Announcements are only read once the welcome is
 * over.
 */
package cn.belrono.tiandi.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Shared client taken from `NativeSession.api`. Its `generation()` value is captured before
     * each async call and checked again by `isCurrentGeneration`, so work started under a previous
     * session never reaches the UI.
     */
    private final TiandiApi api = NativeSession.api;
    /**
     * One worker thread serialises every lookup, load, welcome and announcement request, so a slow
     * call delays the ones queued behind it. `onDestroy` shuts it down with `shutdownNow`.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    private ProgressBar progress;
    private TextView message;
    private LinearLayout content;
    private CountDownTimer codeTimer;
    private UnifiedLoginState loginFlowState;
    /**
     * Bumped by each screen change and by each `load` call. `load` keeps the value it took and
     * applies its result only if nothing bumped it since, so leaving a tab while its list loads
     * discards that list.
     */
    private int requestVersion = 0;
    private int tab = 0;
    /**
     * Product, order and commission offsets move in steps of the page size (1000, or 100 for
     * commission details). They survive tab switches and reset to 0 only when a new search or mode
     * is chosen.
     */
    private int productOffset = 0;
    private int orderOffset = 0;
    private int commissionOffset = 0;
    private boolean loggedIn = false;
    private boolean openingTools = false;
    private boolean eye = false;
    private boolean firstResume = true;
    private boolean loginInProgress = false;
    /**
     * Bumped when the login screen is built, after authentication and in `onDestroy`. Login,
     * welcome and announcement callbacks compare their captured copy with it to tell whether their
     * screen is still the live one.
     */
    private int authGeneration = 0;
    /**
     * Volatile because `acknowledgeWelcome` reads it on the `io` thread, while the lifecycle
     * methods write it on the main thread.
     */
    private volatile boolean activityResumed = false;
    private boolean welcomeBusy = false;
    private boolean legacyPasswordSetup = false;
    /**
     * Each scheduled phone lookup takes a new value. Starting a login also bumps it, so a lookup
     * answer arriving mid-login is ignored.
     */
    private int lookupVersion = 0;
    private Runnable phoneLookup;
    private NativeWelcomeView welcomeView;
    private Dialog welcomeDialog;
    private Runnable welcomeAck;
    private WelcomeVisibility welcomeVisibility;
    private boolean checkingAnnouncement = false;
    private AlertDialog announcementDialog;
    private CountDownTimer announcementTimer;
    private TextView announcementCountdown;
    private boolean mandatoryDialog = false;
    private boolean announcementReadable = false;
    /**
     * Updated on each countdown tick. `onResume` restarts the mandatory-announcement timer from
     * this value (at least 5 s) after a pause cancelled it.
     */
    private long announcementRemainingMs = 0;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 60 s whether or not it checked. `onResume` starts the loop and
     * `onPause` stops it, so polling runs only while the activity is visible.
     */
    private final Runnable announcementPoll = new Runnable() {
        @Override public void run() {
            if (activityResumed && loggedIn && !welcomeBusy && api.user() != null
                    && !api.user().optBoolean("must_change_password")) {
                checkAnnouncements();
            }
            ui.postDelayed(this, 60000);
        }
    };
    private String productQuery = "";
    private String orderQuery = "";
    private String orderStatus = "";
    private boolean commissionDetails = false;
    /**
     * Parallel to `statusLabels`: index i of each array describes the same filter, both have 13
     * entries, and the empty key at index 0 means no status filter.
     */
    private final String[] statusKeys = {"", "pending", "processing", "awaiting_dispatch", "shipped", "success", "failed", "refunds", "refunding", "refunded", "refund_review", "cancelled", "review"};
    private final String[] statusLabels = {"全部状态", "待处理", "处理中", "待发货", "已发货", "已成功", "办理失败", "退款订单", "退款中", "已退款", "退款待核对", "已取消 / 终止", "异常待核对"};
    /**
     * `eye` selects the eye-care palette. Because `base` reads the colour only when it builds the
     * screen, a theme change needs the screen rebuilt.
     */
    private int bg() { return eye ? Color.rgb(231,239,218) : Color.rgb(241,247,244); }
    private int fg() { return Color.rgb(18,62,53); }
    /**
     * Converts dp to pixels with the screen density and rounds; for example, at density 2.75,
     * dp(12) = round(33.0) = 33 px.
     */
    private int dp(int v) { return Math.round(v*getResources().getDisplayMetrics().density); }

    /**
     * The saved theme is read before any screen is built. If `api.isAgent()` reports an existing
     * agent credential, a "verifying" screen with a logout button is shown while `restoreSession`
     * checks it; otherwise the login screen opens.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        eye = getPreferences(MODE_PRIVATE).getBoolean("eye", false);
        WechatAuth.attach(this);
        if (api.isAgent()) { loggedIn = true; base("通信●天帝 · 正在验证登录", true); restoreSession(); } else loginScreen();
    }

    /**
     * Rebuilds the whole view tree and replaces the `root`, `progress`, `message` and `content`
     * fields, so views captured from an earlier screen stop being attached. The layout from top to
     * bottom is header, progress bar, notice bar, weighted content area and footer.
     */
    private void base(String title, boolean logout) {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bg());
        // Pads the root by the system-bar insets and consumes them, so the header does not sit
        // under the status bar.
        root.setOnApplyWindowInsetsListener((v, di) -> { v.setPadding(di.getSystemWindowInsetLeft(), di.getSystemWindowInsetTop(), di.getSystemWindowInsetRight(), di.getSystemWindowInsetBottom()); return di.consumeSystemWindowInsets(); });
        LinearLayout h = new LinearLayout(this);
        h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(dp(8),0,dp(8),0); h.setBackgroundColor(fg());
        TextView t = text(title, 18); t.setTextColor(Color.WHITE); h.addView(t, new LinearLayout.LayoutParams(0, dp(52), 1));
        t.setGravity(Gravity.CENTER_VERTICAL);
        // Only screens reached after some authentication pass `logout` true; the login screen
        // itself has no exit button.
        if (logout) h.addView(button("退出", this::logout)); root.addView(h);
        progress = new ProgressBar(this); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
        message = text("", 14); message.setPadding(dp(12), dp(6), dp(12), dp(6)); message.setTextColor(Color.rgb(120,45,0)); message.setVisibility(View.GONE); root.addView(message);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12),dp(10),dp(12),dp(8));
        // A height of zero with weight 1 makes the content area take all the height the fixed rows
        // leave over.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        TextView v = text("版本 1.31 · 代理专用", 12); v.setGravity(Gravity.CENTER); root.addView(v);
        setContentView(root);
    }
    private TextView text(String s, int size) { TextView t=new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(fg()); t.setPadding(0,dp(5),0,dp(5)); return t; }
    private Button button(String s, Runnable r) { Button b=new Button(this); b.setText(s); b.setTextSize(13); b.setAllCaps(false); b.setOnClickListener(v->r.run()); return b; }
    /**
     * Disabling state saving keeps the framework from restoring typed text, including passwords,
     * into these fields when the view hierarchy is recreated.
     */
    private EditText input(String hint, boolean secure) { EditText e=new EditText(this); e.setHint(hint); e.setTextSize(16); e.setSingleLine(true); e.setSaveEnabled(false); e.setInputType(secure?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT); return e; }
    /**
     * An empty or null message hides the bar, which is why `load` and `renderTab` call
     * `notice("")` to clear old errors.
     */
    private void notice(String s){ message.setText(s); message.setVisibility(s==null||s.isEmpty()?View.GONE:View.VISIBLE); }

    /**
     * Closes any previous login flow and bumps all three counters, so every lookup, login or
     * welcome callback still in flight from an earlier screen fails its guard. Timers, pending
     * lookups, the welcome dialog and announcements are torn down before the new screen is built.
     */
    private void loginScreen() {
        closeLoginFlow();
        loginInProgress = false; loggedIn=false; authGeneration++; requestVersion++; lookupVersion++;
        clearWelcome(); clearAnnouncement(); cancelCodeTimer(); if (phoneLookup != null) ui.removeCallbacks(phoneLookup);
        base("通信●天帝 · 代理 App", false);
        final int sessionAuthGeneration = authGeneration;
        final UnifiedLoginState state = new UnifiedLoginState();
        this.loginFlowState = state;
        // Seeds the new flow with empty input before the text watcher is attached, so the first
        // keystroke is measured against an empty mobile.
        state.edit("");
        ScrollView scroll = new ScrollView(this); LinearLayout x = new LinearLayout(this);
        x.setOrientation(LinearLayout.VERTICAL); scroll.addView(x); content.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        x.addView(text("通信●天帝 · 号卡先锋升级版", 22));
        x.addView(text("新老代理统一登录", 20));
        x.addView(text("输入手机号后自动识别账号；商品、订单和佣金与网页使用同一套数据。", 14));
        EditText mobile = input("手机号 / 代理登录账号", false);
        EditText password = input("密码", true);
        EditText code = input("6位短信验证码", false); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView identity = text("代理请使用手机号，系统会自动识别原号卡先锋账号。", 14);
        // One-element arrays let the lambdas below both assign these values and refer to buttons
        // created later. `updateControls` dereferences all four buttons, so it must not run before
        // they are assigned at the end of this method.
        final boolean[] smsRequired = { false };
        final Button[] passwordButton = { null }, smsButton = { null };
        final Button[] sendButton = { null }, submitButton = { null };
        final Runnable[] refreshControls = { null };
        final Runnable[] scheduleLookup = { null };

        // In SMS mode, submit stays enabled while `canSend` holds or a countdown is running (a
        // code was just sent). In password mode it needs `passwordAllowed`. Nothing is enabled
        // while `loginInProgress` is set.
        Runnable updateControls = () -> {
            // 周期任务和异步结果都会刷新该界面；不能让已经关闭的登录流程重新点亮按钮。
            if (authGeneration != sessionAuthGeneration || !state.isOpen()) return;
            boolean sms = state.smsRequired();
            // Once the flow reports that SMS is required, `smsRequired[0]` stays true and any
            // typed password is wiped, so the password button cannot bring the password field back
            // for this account.
            if (sms) { smsRequired[0] = true; password.setText(""); }
            password.setVisibility(smsRequired[0] ? View.GONE : View.VISIBLE);
            code.setVisibility(smsRequired[0] ? View.VISIBLE : View.GONE);
            sendButton[0].setVisibility(smsRequired[0] ? View.VISIBLE : View.GONE);
            passwordButton[0].setEnabled(!loginInProgress && state.passwordAllowed());
            smsButton[0].setEnabled(!loginInProgress);
            // The send button stays disabled for the whole resend countdown, because `codeTimer`
            // is non-null until `onFinish` or `cancelCodeTimer` clears it.
            sendButton[0].setEnabled(!loginInProgress && state.canSend() && codeTimer == null);
            submitButton[0].setText(smsRequired[0] ? "验证码登录" : "密码登录");
            submitButton[0].setEnabled(!loginInProgress && !(smsRequired[0]
                    ? (!state.canSend() && codeTimer == null)
                    : !state.passwordAllowed()));
        };
        refreshControls[0] = updateControls;

        // Switching to password mode is refused when the flow says password login is not allowed
        // for this account. The notice explains that the phone must be verified first.
        passwordButton[0] = button("密码登录", () -> {
            if (!state.passwordAllowed()) { notice("此账号首次登录需要先验证手机号。"); return; }
            smsRequired[0] = false; refreshControls[0].run();
        });
        smsButton[0] = button("验证码登录", () -> { smsRequired[0] = true; refreshControls[0].run(); });
        LinearLayout modes = new LinearLayout(this);
        modes.addView(passwordButton[0],new LinearLayout.LayoutParams(0,dp(48),1));
        modes.addView(smsButton[0],new LinearLayout.LayoutParams(0,dp(48),1));
        x.addView(modes);
        x.addView(mobile);
        x.addView(identity);
        x.addView(password);
        x.addView(code);
        scheduleLookup[0] = () -> scheduleUnifiedLookup(mobile, state, identity, refreshControls[0], sessionAuthGeneration);
        // `beginSend` returns a snapshot of the request, or null when the lookup has not confirmed
        // that SMS is available. The worker re-checks the snapshot with `sendCurrent` before any
        // network call, so an edited number aborts with a 409 error. `finishSend` runs as the
        // after-callback on both success and failure.
        sendButton[0] = button("获取短信验证码", () -> {
            UnifiedLoginState.Send request = state.beginSend();
            if (request == null) { notice("请先完成当前手机号的账号识别，确认短信登录已开放。"); return; }
            sendButton[0].setEnabled(false);
            load(() -> {
                if (!state.sendCurrent(request)) throw new TiandiApi.ApiException(409,
                        "LOGIN_INPUT_CHANGED", "手机号已变化，请重新获取验证码。", api.generation());
                return api.unifiedPublic("send-code", new JSONObject().put("mobile", request.mobile));
            }, r -> {
                // 响应必须显式包含 challenge_id；其值为 null 表示没有验证码挑战。
                if (!r.has("challenge_id")) {
                    throw new IllegalStateException("Incomplete SMS response");
                }
                String challengeId = r.isNull("challenge_id") ? null
                        : r.optString("challenge_id", null);
                // `acceptSend` binds the returned challenge to the snapshot. A false result means
                // the input moved on, so no countdown starts.
                if (!state.acceptSend(request, challengeId)) {
                    notice("手机号已变化或验证码返回不完整，请重新获取。");
                    return;
                }
                notice(r.optString("message", "若账号符合登录条件，验证码将发到预留手机号。"));
                cancelCodeTimer();
                // Clamps the resend delay to 1–600 s: a missing `retry_after` gives 60, 0 gives 1,
                // and 900 gives 600.
                long retry = Math.min(600, Math.max(1,r.optLong("retry_after",60)));
                // The tick label rounds up, so 59,400 ms left shows (59400+999)/1000 = 60 s.
                // `onFinish` clears `codeTimer` before refreshing, which lets `updateControls`
                // re-enable sending.
                codeTimer = new CountDownTimer(retry * 1000,1000) { public void onTick(long ms){ sendButton[0].setText(Math.max(1,(ms+999)/1000)+" 秒后重发"); } public void onFinish(){ codeTimer=null; sendButton[0].setText("重新获取验证码"); refreshControls[0].run(); } }.start();
            }, () -> { state.finishSend(request); refreshControls[0].run(); });
        });
        x.addView(sendButton[0]);
        // SMS mode requires exactly six digits and a flow snapshot (mobile plus challenge) from
        // `beginSmsLogin`. Password mode uses the typed text directly, and a refused
        // `beginPasswordLogin` triggers a fresh lookup instead of a login.
        submitButton[0] = button("登录", () -> {
            String phone = mobile.getText().toString().trim();
            String secret = smsRequired[0] ? code.getText().toString().trim() : password.getText().toString();
            UnifiedLoginState.Login login;
            if (smsRequired[0]) {
                if (!secret.matches("[0-9]{6}")) { notice("请输入短信中的6位验证码。"); return; }
                login = state.beginSmsLogin(phone);
                if (login == null) { notice("请先为当前手机号获取验证码。"); return; }
            } else {
                if (phone.isEmpty() || secret.isEmpty()) { notice("请填写账号和密码。"); return; }
                if (!state.beginPasswordLogin(phone)) {
                    notice("请先完成账号识别；迁入账号首次登录必须验证手机号。");
                    scheduleLookup[0].run(); return;
                }
                login = null;
            }
            // Sets `loginInProgress` and bumps `lookupVersion` so a lookup reply landing during
            // the login is dropped. The whole form is then locked until the after-callback
            // releases it.
            loginInProgress = true; lookupVersion++; loginDisabled(x,true);
            UnifiedLoginState.Login snapshot = login;
            // A null snapshot means password login; otherwise the SMS login reuses the mobile and
            // challenge captured when the code was sent, not the current field text.
            load(() -> snapshot == null ? api.login(phone, secret)
                    : api.unifiedLogin(snapshot.mobile, snapshot.challenge, secret),
                r -> { password.setText(""); code.setText(""); loginInProgress = false; authenticated(r); },
                () -> { state.finishLogin(); loginInProgress = false;
                    // 登录期间界面已由 loginDisabled 锁定，结束后在这里恢复。
                    if (authGeneration == sessionAuthGeneration && state.isOpen()) {
                        loginDisabled(x,false); refreshControls[0].run();
                        // 输入是手机号时重新识别账号。
                        if (UnifiedLoginState.phone(phone)) scheduleLookup[0].run();
                    } });
        });
        x.addView(submitButton[0]);
        x.addView(button("重新识别账号", () -> scheduleLookup[0].run()));
        // The watcher fires on every change, including programmatic ones. When `state.edit`
        // reports the text as unchanged nothing happens; otherwise the SMS code, countdown and
        // send label reset and a debounced lookup is scheduled.
        mobile.addTextChangedListener(watcher(() -> {
            if (!state.edit(mobile.getText().toString())) return;
            code.setText(""); cancelCodeTimer(); sendButton[0].setText("获取短信验证码");
            refreshControls[0].run(); scheduleLookup[0].run();
        }));
        x.addView(button("微信 App 登录尚未接通", () -> new AlertDialog.Builder(this).setMessage("移动应用微信登录尚未配置，当前请使用手机号密码或验证码登录。").setPositiveButton("知道了",null).show()));
        x.addView(button("网页登录帮助（浏览器）", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/tiandi/login")))));
        x.addView(text("此 App 只供代理使用。零售客户直接使用下单链接。", 13));
        // First pass of the enablement rules, run only after all four buttons exist.
        updateControls.run();
    }

    /**
     * Walks the tree recursively and toggles only `Button` and `EditText` views. Re-enabling turns
     * every button on regardless of login rules, so callers run `refreshControls` right after
     * unlocking.
     */
    private void loginDisabled(View view, boolean disabled) {
        if (view instanceof Button || view instanceof EditText) {
            view.setEnabled(!disabled);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                loginDisabled(group.getChildAt(index), disabled);
            }
        }
    }

    /**
     * Only `onTextChanged` forwards to the task, once per edit.
     */
    private TextWatcher watcher(Runnable task) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                task.run();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Debounces lookups: each call cancels the pending runnable and posts a new one 450 ms later,
     * and that runnable hands the request to `io`. A null `beginLookup` means the input does not
     * qualify for a lookup, so only the hint text changes.
     */
    private void scheduleUnifiedLookup(EditText mobile, UnifiedLoginState loginState, TextView identity,
                                       Runnable refreshControls, int sessionAuthGeneration) {
        final int version = ++lookupVersion;
        final long sessionGeneration = api.generation();
        if (phoneLookup != null) ui.removeCallbacks(phoneLookup);
        UnifiedLoginState.Lookup request = loginState.beginLookup();
        if (request == null) {
            identity.setText("验证码登录请使用11位手机号；已绑定的代理账号也可使用密码登录。");
            refreshControls.run();
            return;
        }
        identity.setText("正在识别手机号，请稍候…");
        refreshControls.run();
        phoneLookup = () -> io.execute(() -> {
            try {
                // Re-checks the lookup number, session generation and flow snapshot on the worker
                // before the request, since the user may have typed again while the task waited in
                // the queue.
                if (version != lookupVersion || !api.isCurrentGeneration(sessionGeneration)
                        || !loginState.lookupCurrent(request)) return;
                JSONObject response = api.unifiedPublic("lookup",
                        new JSONObject().put("mobile", request.mobile));
                // `getString` and `getBoolean` throw on missing keys, so an incomplete reply goes
                // through the catch branch and ends in `failLookup` rather than a partial accept.
                String kind = response.getString("account_kind");
                // 只接受已知的账号类型。
                if (!kind.equals("legacy") && !kind.equals("standard")) {
                    throw new IllegalStateException("Unknown login policy");
                }
                boolean sms = response.getBoolean("requires_sms_first");
                boolean loginAvailable = response.getBoolean("login_available");
                boolean smsAvailable = response.getBoolean("sms_configured");
                String copy = response.optString("message", sms ? "欢迎回归！首次登录请验证原预留手机号。"
                        : "欢迎加入通信●天帝，可选择密码或验证码登录。");
                runOnUiThread(() -> {
                    // The UI thread re-checks everything, including `loggedIn` and
                    // `loginInProgress`, because a login may have started or finished after the
                    // request left.
                    if (version != lookupVersion || sessionAuthGeneration != authGeneration
                            || loggedIn || loginInProgress || isDestroyed()
                            || !api.isCurrentGeneration(sessionGeneration)) return;
                    // `acceptLookup` can still refuse a reply for an outdated snapshot. In that
                    // case the hint text and controls are left as they were.
                    if (loginState.acceptLookup(request, kind.equals("legacy"), sms,
                            loginAvailable, smsAvailable)) {
                        identity.setText(copy + (smsAvailable ? "" : "\n短信服务暂不可用，请联系总站。"));
                        refreshControls.run();
                    }
                });
            } catch (Exception exception) {
                // Failures mark the lookup as failed only when the same guards pass, so an error
                // from an abandoned lookup cannot overwrite the state of a newer one.
                runOnUiThread(() -> { if (version == lookupVersion
                        && sessionAuthGeneration == authGeneration && !loggedIn
                        && !isDestroyed() && api.isCurrentGeneration(sessionGeneration)) {
                    loginState.failLookup(request);
                    identity.setText("账号识别暂未完成，请点“重新识别账号”后再登录。");
                    refreshControls.run();
                } });
            }
        });
        ui.postDelayed(phoneLookup, 450);
    }

    /**
     * Clears the field as well as cancelling the timer, because `updateControls` treats a non-null
     * `codeTimer` as an active countdown.
     */
    private void cancelCodeTimer() {
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
    }

    /**
     * Closing the state makes `isOpen()` false, which turns every later `updateControls` run and
     * login after-callback from that screen into a no-op.
     */
    private void closeLoginFlow() {
        if (loginFlowState != null) loginFlowState.close();
        loginFlowState = null;
    }

    /**
     * Closes the login flow and bumps the counters first so leftover login-screen callbacks die.
     * Then it picks one of three next steps: a password setup required by the response, a server
     * check when the user must change the password, or the welcome ceremony.
     */
    private void authenticated(JSONObject r) throws Exception {
        closeLoginFlow(); loggedIn=true; authGeneration++; lookupVersion++; cancelCodeTimer();
        legacyPasswordSetup = r.optBoolean("requires_password_setup");
        if (legacyPasswordSetup) passwordScreen(true);
        else if (r.getJSONObject("user").optBoolean("must_change_password")) resolvePasswordMode();
        else beginWelcome();
    }

    /**
     * The setup kind comes from the server: `requires_password_setup` selects the phone-verified
     * setup form, and otherwise the form asks for the current password.
     */
    private void resolvePasswordMode() {
        // 由服务端会话判断是否需要首次设置密码。
        requestVersion++;
        base("通信●天帝 · 验证首次登录", true);
        load(() -> api.get("/api/auth/legacy-upgrade/session"),
            r -> passwordScreen(r.optBoolean("requires_password_setup")), null);
    }

    /**
     * Resets `welcomeBusy` and cancels the pending acknowledgement, the visibility tracker and the
     * view's host flag before dismissing the dialog. The welcome must be cleared this way before
     * the shell or another screen takes over.
     */
    private void clearWelcome() {
        welcomeBusy = false;
        if (welcomeAck != null) ui.removeCallbacks(welcomeAck);
        welcomeAck = null;
        if (welcomeVisibility != null) welcomeVisibility.cancel();
        welcomeVisibility = null;
        if (welcomeView != null) welcomeView.hostActive(false);
        welcomeView = null;
        if (welcomeDialog != null) {
            welcomeDialog.dismiss();
            welcomeDialog = null;
        }
    }

    /**
     * Returns early unless logged in and not already running a welcome. `welcomeBusy` also
     * suppresses announcement checks, the web-tools entry and session restore on resume until
     * `clearWelcome` resets it.
     */
    private void beginWelcome() {
        if (!loggedIn || welcomeBusy) return; clearAnnouncement(); welcomeBusy = true; requestVersion++;
        base("通信●天帝 · 欢迎仪式", true);
        final int sessionAuthGeneration = authGeneration;
        final long sessionGeneration = api.generation();
        progress.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                if (!api.isCurrentGeneration(sessionGeneration)) return;
                JSONObject w = api.welcome("prepare", new JSONObject());
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || !loggedIn || isDestroyed()
                            || !api.isCurrentGeneration(sessionGeneration)) return;
                    progress.setVisibility(View.GONE);
                    // A response without `show` or with an empty `ticket_id` skips the ceremony
                    // and goes straight to the workspace.
                    if (!w.optBoolean("show") || w.optString("ticket_id").isEmpty()) finishWelcome();
                    else showWelcome(w, sessionAuthGeneration, sessionGeneration);
                });
            } catch (Exception e) {
                // Uses the generation carried by an `ApiException` when it is 0 or more, and
                // otherwise the one captured at start, so an error raised under a newer session is
                // judged against that session.
                long failureGeneration = e instanceof TiandiApi.ApiException
                        && ((TiandiApi.ApiException) e).generation >= 0
                        ? ((TiandiApi.ApiException) e).generation : sessionGeneration;
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || isDestroyed()
                            || !api.isCurrentGeneration(failureGeneration)) return;
                    // A 401 means the session is gone, so the app returns to login. Other failures
                    // still open the workspace with a notice.
                    if (e instanceof TiandiApi.ApiException && ((TiandiApi.ApiException)e).status == 401) loginScreen();
                    else {
                        finishWelcome();
                        notice("欢迎信息暂未同步，业务资料仍使用同一账号。");
                    }
                });
            }
        });
    }

    /**
     * `clearWelcome` runs first so `welcomeBusy` is false by the time `checkAnnouncements` tests
     * it.
     */
    private void finishWelcome() {
        clearWelcome(); if (!loggedIn || isDestroyed()) return; shell();
        // 欢迎结束后才开始读取公告。
        if (activityResumed) checkAnnouncements();
    }

    /**
     * Builds a non-cancelable full-screen dialog whose entry button starts disabled. Each time
     * `NativeWelcomeView` reports a visible frame, the acknowledgement is rescheduled
     * `MINIMUM_VISIBLE_MS` later; a hidden frame only cancels the pending one. Tapping the button
     * finishes once acknowledged, and otherwise retries the acknowledgement by hand.
     */
    private void showWelcome(JSONObject w, int sessionAuthGeneration, long sessionGeneration) {
        final String ticket = w.optString("ticket_id");
        final WelcomeVisibility visibility = new WelcomeVisibility(sessionGeneration);
        welcomeVisibility = visibility;
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        welcomeDialog = dialog;
        dialog.setCancelable(false);
        FrameLayout root = new FrameLayout(this);
        // `enterButton(root)` finds the `doorway` button through its tag, so a manual retry
        // updates the same button as the automatic path.
        Runnable enter = () -> {
            if (visibility.isAcknowledged()) {
                finishWelcome();
                return;
            }
            acknowledgeWelcome(dialog, visibility, ticket, sessionAuthGeneration,
                    sessionGeneration, enterButton(root));
        };
        Button doorway = button("欢迎来到通信●天帝", enter);
        final NativeWelcomeView view = new NativeWelcomeView(this, visibleFrame -> {
            visibility.visible(visibleFrame, SystemClock.elapsedRealtime());
            if (welcomeAck != null) ui.removeCallbacks(welcomeAck);
            if (visibleFrame && !visibility.isAcknowledged()) {
                // Restart the acknowledgement delay whenever the view becomes visible.
                welcomeAck = () -> acknowledgeWelcome(dialog, visibility, ticket,
                        sessionAuthGeneration, sessionGeneration, doorway);
                ui.postDelayed(welcomeAck, WelcomeVisibility.MINIMUM_VISIBLE_MS);
            }
        });
        welcomeView = view;
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        TextView title = text("通信●天帝", 34); title.setTextColor(0xffffdb91); title.setGravity(Gravity.CENTER);
        panel.addView(title);
        TextView kind = text(WelcomeCopy.title(w.optString("welcome_kind")), 25); kind.setTextColor(Color.WHITE); kind.setGravity(Gravity.CENTER);
        panel.addView(kind);
        TextView sub = text(WelcomeCopy.message(w.optString("welcome_kind")), 16); sub.setTextColor(0xffd8e6df); sub.setGravity(Gravity.CENTER);
        panel.addView(sub);
        // The tag is what `enterButton` searches for. The button stays disabled until a successful
        // acknowledgement or a retryable failure enables it.
        doorway.setTag("welcome-enter"); doorway.setEnabled(false);
        panel.addView(doorway, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(root);
        // When the dialog shows, the view is told whether the host is currently resumed, in case a
        // pause happened between `show()` and the first frame.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            // 让对话框窗口铺满全屏。
            if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // 对话框显示后同步宿主的可见状态。
            view.hostActive(activityResumed);
        });
        dialog.show();
    }

    private Button enterButton(FrameLayout root) {
        return (Button) root.findViewWithTag("welcome-enter");
    }

    /**
     * Proceeds only if this dialog is still current, the activity is resumed, the view is really
     * on screen and `visibility.claim` accepts the current time and generation. The worker then
     * asks `maySend` again, because the state can change while the task is queued.
     */
    private void acknowledgeWelcome(Dialog dialog, WelcomeVisibility visibility, String ticket,
                                    int sessionAuthGeneration, long sessionGeneration,
                                    Button doorway) {
        if (dialog != welcomeDialog || !activityResumed) return;
        NativeWelcomeView view = welcomeView;
        if (view == null || !view.actuallyVisible() || !loggedIn || !api.isCurrentGeneration(sessionGeneration)
                || !visibility.claim(SystemClock.elapsedRealtime(), api.generation())) return;
        doorway.setEnabled(false);
        io.execute(() -> {
            try {
                if (!activityResumed || !visibility.maySend(SystemClock.elapsedRealtime(),
                        api.generation())) {
                    // Sending is no longer allowed; release the claim.
                    visibility.failed();
                    return;
                }
                api.welcome("ack", new JSONObject().put("ticket_id", ticket));
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || dialog != welcomeDialog
                            || isDestroyed() || !api.isCurrentGeneration(sessionGeneration)) return;
                    // After a successful acknowledgement, the button becomes the explicit way in;
                    // the workspace opens only when the user taps it.
                    visibility.acknowledged();
                    doorway.setText("进入代理工作台");
                    doorway.setEnabled(true);
                });
            } catch (Exception error) {
                visibility.failed();
                long failureGeneration = error instanceof TiandiApi.ApiException
                        && ((TiandiApi.ApiException)error).generation >= 0
                        ? ((TiandiApi.ApiException)error).generation : sessionGeneration;
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || dialog != welcomeDialog
                            || isDestroyed() || !api.isCurrentGeneration(failureGeneration)) return;
                    if (error instanceof TiandiApi.ApiException
                            && ((TiandiApi.ApiException)error).status == 401) loginScreen();
                    else if (error instanceof TiandiApi.ApiException
                            && ((TiandiApi.ApiException)error).status == 409) {
                        // 冲突时重新准备欢迎信息。
                        clearWelcome();
                        beginWelcome();
                    }
                    else {
                        // Other failures have already released the claim through `failed()`.
                        // Enabling the button lets the user retry through `enter`.
                        doorway.setText("重试并进入工作台");
                        doorway.setEnabled(true);
                    }
                });
            }
        });
    }
    /**
     * Rebuilds the screen and inserts the five-button nav at index 1, between the header and the
     * progress bar. Each button stores its index in `tab` and re-renders.
     */
    private void shell() {
        requestVersion++; base("通信●天帝 · 代理工作台", true);
        LinearLayout nav = new LinearLayout(this);
        String [] names={"首页","商品","订单","佣金","账户"};
        for(int i=0;i<5;i++){ int n=i; nav.addView(button(names[i], ()->{tab=n;renderTab();}), new LinearLayout.LayoutParams(0,dp(48),1)); }
        root.addView(nav,1); renderTab();
    }
    /**
     * Bumps `requestVersion` so the previous tab's pending load is discarded, then clears the
     * notice and the content before drawing the chosen tab. An unknown index falls back to home.
     */
    private void renderTab() {
        requestVersion++; notice(""); content.removeAllViews();
        switch(tab){case 1:products();break;case 2:orders();break;case 3:commissions();break;case 4:account();break;default:home();}
    }
    /**
     * Confirms the stored credential with the server. Success continues into password setup or the
     * welcome, and a 401 is turned into the login screen by `load`'s error branch.
     */
    private void restoreSession(){ load(api::session,r->{loggedIn=true; if(r.getJSONObject("user").optBoolean("must_change_password")) resolvePasswordMode(); else beginWelcome();},null); }
    /**
     * Counts and balances are drawn only when their objects are present, so a dashboard without
     * `balances` still shows the order summary.
     */
    private void home(){
        content.addView(text("通信●天帝 · 号卡先锋升级版", 20)); content.addView(text("我的业务", 23));
        content.addView(button("全部功能（网页工具）", this::openTools));
        content.addView(button("刷新首页", this::renderTab));
        load(()->api.get("/api/dashboard"),r->{
            JSONObject c=r.optJSONObject("counts"), b=r.optJSONObject("balances");
            if(c!=null){content.addView(text("本人订单："+c.optInt("orders")+"  ·  待办理："+c.optInt("pending_orders"),18));
            content.addView(text("退款订单："+c.optInt("refund_orders")+"  ·  异常："+c.optInt("review_orders"),16));content.addView(text("可办理商品："+c.optInt("available_products"),16));}
            if(b!=null){content.addView(text("可用余额  "+money(b,"available_cents"),22)); content.addView(text("提现冻结  "+money(b,"frozen_cents")+"  ·  待追回  "+money(b,"debt_cents"),15));}
            content.addView(text("返佣由总站确认入账；App 不会另增一份余额。",14));
            content.addView(button("资料、实名、合同与表格（网页工具）", this::openTools));
        },null);
    }
    /**
     * A new search stores the trimmed query and resets the offset to 0. The batch shown is
     * offset/1000+1, so offset 2000 is batch 3.
     */
    private void products(){content.addView(text("可见商品",23));EditText q=input("商品名称 / 编码",false);q.setText(productQuery);content.addView(q);content.addView(button("查找商品",()->{productQuery=q.getText().toString().trim();productOffset=0;renderTab();}));
        load(()->api.get("/api/data/products?view=summary&offset="+productOffset+"&q="+TiandiApi.query(productQuery)),r->{JSONArray a=r.optJSONArray("rows");content.addView(text("共 "+r.optInt("total")+" 款 · 当前批次 "+(productOffset/1000+1),13));list(a,o->{
            JSONObject display = o.optJSONObject("commission_display");
            // Overseas products show a per-plan price note instead of a single amount. A missing
            // `commission_display` shows a pending-check line.
            return o.optString("name","未命名商品")+"\n"+o.optString("source_code",o.optString("id"))+"  ·  "+(o.optBoolean("can_order")?"可办理":"暂不可办理")+"\n客户商品价："+("overseas".equals(o.optString("catalog_kind"))?"按所选套餐":money(o,"price_cents"))+"\n"+(display==null?"预计佣金待核对":display.optString("label","本人预计佣金")+"："+money(display,"amount_cents"));},this::productDetail);
            pagination(productOffset,r.optBoolean("has_more"),()->{productOffset=Math.max(0,productOffset-1000);renderTab();},()->{productOffset+=1000;renderTab();});},null);}
    /**
     * Bumps `requestVersion` so a list load still in flight cannot append rows under the detail
     * view.
     */
    private void productDetail(JSONObject o){requestVersion++;content.removeAllViews();content.addView(button("返回商品",this::renderTab));
        ScrollView s=new ScrollView(this);LinearLayout x=new LinearLayout(this);x.setOrientation(LinearLayout.VERTICAL);s.addView(x);content.addView(s,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));x.addView(text(o.optString("name"),21));x.addView(text("商品编码："+o.optString("source_code",o.optString("id")),16));x.addView(text("办理能力："+(o.optBoolean("can_order")?"可办理":"暂不可办理"),16));x.addView(text("客户商品价："+("overseas".equals(o.optString("catalog_kind"))?"请按具体套餐选择价格"
                :money(o,"price_cents"))+"；邮费："+money(o,"shipping_fee_cents"),16));
            JSONObject display = o.optJSONObject("commission_display");
            if (display != null) {
                x.addView(text(display.optString("label", "本人预计佣金") + "："
                        + money(display, "amount_cents"), 18));
                x.addView(text(display.optString("reason"), 14));
                JSONArray promotion = display.optJSONArray("tiers");
                if (promotion != null) {
                    for (int i = 0; i < promotion.length(); i++) {
                        JSONObject tier = promotion.optJSONObject(i);
                        if (tier != null) {
                            x.addView(text(tier.optString("name") + "："
                                    + money(tier, "amount_cents") + " · "
                                    + tier.optString("condition"), 15));
                        }
                    }
                }
            }
            x.addView(button("复制推广链接",()->load(()->api.get("/api/products/"+TiandiApi.query(o.optString("id"))+"/promotion"),p->{
                /* 写入剪贴板前先校验 API 下发的链接。 */
                String url=p.optString("url",p.optString("checkout_url"));
                if(UrlPolicy.isTrusted(url)){copy("推广链接",url);notice("推广链接已复制，客户无需安装 App。");}
                else notice("推广地址未返回，请到网页工具核对。");},null)));
            // 价格为空或大于 0 时才允许设置本店售价。
            if (o.isNull("price_cents") || o.optLong("price_cents", 0) > 0) {
                x.addView(button("设置本店售价",()->editShopPrice(o)));
            }
            x.addView(button("完整套餐、下单及海报（网页工具）",this::openTools));}
    /**
     * Fetches the current price rule first, then builds a dialog whose `keys` array lines up with
     * the spinner labels. Overseas products offer only markup and inherit. With no saved rule,
     * overseas defaults to markup and others to inherit.
     */
    private void editShopPrice(JSONObject product){
        final String id=product.optString("id");
        load(()->api.get("/api/shop-prices/"+TiandiApi.query(id)),price->{
            LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(28,12,28,12);
            panel.addView(text("上级供货价："+money(price,"supply_price_cents"),17));
            // 仅展示非空的 invalid_reason。
            if(!price.isNull("invalid_reason")&&!price.optString("invalid_reason").isEmpty())panel.addView(text(price.optString("invalid_reason"),14));
            boolean overseas="overseas".equals(product.optString("catalog_kind"));
            final String[] keys=overseas?new String[]{"markup","inherit"}:new String[]{"fixed","markup","inherit"};
            Spinner mode=new Spinner(this);mode.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,overseas?new String[]{"全部套餐按上级价统一加价","沿用上级售价"}:new String[]{"固定零售价","在上级供货价上加价","沿用上级售价"}));EditText amount=input("零售价或加价额（元）",false);amount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            JSONObject rule=price.optJSONObject("rule");String selected=rule==null?(overseas?"markup":"inherit"):rule.optString("mode");for(int i=0;i<keys.length;i++)if(keys[i].equals(selected))mode.setSelection(i);
            panel.addView(mode);panel.addView(amount);panel.addView(text("不能低于上级供货价。加价只形成销售差额，订单成功并经总站确认后入账；原订单价格不变。单独套餐的固定售价可在网页工具中设置。",13));
            // Choosing a mode refills the amount from `margin_cents` (markup) or
            // `sale_price_cents`, with a missing or null value shown as 0 and the currency sign
            // stripped. Inherit disables the field.
            mode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onItemSelected(android.widget.AdapterView<?> p,View v,int pos,long id){String key=keys[pos];amount.setEnabled(!"inherit".equals(key));Object raw="markup".equals(key)?price.opt("margin_cents"):price.opt("sale_price_cents");amount.setText(ExactMoney.display(raw==null||raw==JSONObject.NULL?0:raw).replace("¥",""));}public void onNothingSelected(android.widget.AdapterView<?> p){}});
            AlertDialog d=new AlertDialog.Builder(this).setTitle("设置本店售价").setView(panel).setNegativeButton("取消",null).setPositiveButton("保存",null).create();d.show();
            // The save listener is attached after `show()`, replacing the builder's auto-dismiss,
            // so the dialog closes only after a successful save. Inherit sends no amount, and
            // input that `ShopPriceInput.cents` rejects shows its exception message.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{String key=keys[mode.getSelectedItemPosition()];JSONObject body=new JSONObject().put("mode",key);if(!"inherit".equals(key))body.put("markup".equals(key)?"markup_cents":"sale_price_cents",ShopPriceInput.cents(amount.getText().toString()));
                load(()->api.saveShopPrice(id,body),r->{d.dismiss();renderTab();notice("本店售价已保存");},null);}catch(Exception e){notice(e.getMessage());}});
        },null);
    }
    /**
     * Like the detail views, this bumps `requestVersion` and replaces the tab content. Row status
     * maps `credited` and `ready` to their labels, and any other value to not yet qualified.
     */
    private void saleMargins(){
        requestVersion++;content.removeAllViews();content.addView(button("返回佣金",this::renderTab));content.addView(text("我的销售差价收益",23));
        content.addView(text("只展示自己实际赚到的差额；与上游返佣分开，总站确认后进入可提现余额。",14));
        load(()->api.get("/api/sale-margins"),r->list(r.optJSONArray("rows"),o->o.optString("order_id")+"\n"+o.optString("product_name")+"\n收益："+money(o,"amount_cents")+"  ·  "+("credited".equals(o.optString("status"))?"已入账":"ready".equals(o.optString("status"))?"待总站确认":"条件未达标")+"\n"+o.optString("reason",""),o->notice(o.optString("reason","以总站核验和原订单为准"))),null);
    }
    /**
     * The spinner is preselected by finding `orderStatus` in `statusKeys`. Querying stores the
     * text and status and resets the offset to 0.
     */
    private void orders(){content.addView(text("本人订单",23));EditText q=input("订单号 / 商品 / 收件人 / 手机",false);q.setText(orderQuery);content.addView(q);Spinner sp=new Spinner(this);sp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,statusLabels));for(int i=0;i<statusKeys.length;i++)if(statusKeys[i].equals(orderStatus))sp.setSelection(i);content.addView(sp);content.addView(button("查询订单",()->{orderQuery=q.getText().toString().trim();orderStatus=statusKeys[sp.getSelectedItemPosition()];orderOffset=0;renderTab();}));
        // The status parameter is omitted when the key is empty, which is the "all statuses"
        // entry.
        String route="/api/data/orders?offset="+orderOffset+"&order_scope=mine&q="+TiandiApi.query(orderQuery)+(orderStatus.isEmpty()?"":"&order_status="+orderStatus);
        // Rows flagged `readonly_history` are labelled with their source label and source order
        // number instead of the app order id.
        load(()->api.get(route),r->{content.addView(text("共 "+r.optInt("total")+" 单 · 当前批次 "+(orderOffset/1000+1),13));list(r.optJSONArray("rows"),o->new StringBuilder().append(o.optBoolean("readonly_history")?o.optString("source_label","历史订单")+" · "+o.optString("source_order_no",o.optString("client_order_id")):o.optString("id")).append("\n").append(o.optString("product_name")).append("\n").append(o.optString("order_status_label",o.optString("status"))).append("  ·  ").append(o.optString("activation_status_label")).append("\n").append(customer(o).optString("name")).append(" · ").append(o.optString("created_at")).toString(),this::orderDetail);pagination(orderOffset,r.optBoolean("has_more"),()->{orderOffset=Math.max(0,orderOffset-1000);renderTab();},()->{orderOffset+=1000;renderTab();});},null);}
    /**
     * The same label/value pairs feed the on-screen fields and the "copy all" text. An empty value
     * or the literal string "null" is shown as not provided.
     */
    private void orderDetail(JSONObject o){requestVersion++;content.removeAllViews();ScrollView s=new ScrollView(this);LinearLayout x=new LinearLayout(this);x.setOrientation(LinearLayout.VERTICAL);s.addView(x);content.addView(s,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));x.addView(button("返回订单",this::renderTab));x.addView(text(o.optString("product_name"),21));
        // 复制内容与逐项展示使用同一组字段。
        String[][] f={{o.optBoolean("readonly_history")?"历史记录编号":"天帝订单号",o.optString("id")},{"下游 / 来源订单号",o.optString("client_order_id")},{"原系统接口订单号",o.optString("source_api_order_id")},{"上游订单号",o.optString("upstream_order_id")},{"办理状态",o.optString("order_status_label")},{"激活状态",o.optString("activation_status_label")},{"实际激活日期",o.optString("activation_date")},{"客户说明",o.optString("order_message")},{"收件人",customer(o).optString("name")},{"收货手机",customer(o).optString("mobile")},{"收货地址",address(customer(o))},{"订单金额",money(o,"amount_cents")},{"物流公司",OrderViewData.trackingCompany(o)},{"快递单号",OrderViewData.trackingNumber(o)},{"下单时间",o.optString("created_at")},{"身份证号",customer(o).optString("id_num")}};for(String[] c:f)x.addView(text(c[0]+"："+(c[1].isEmpty()||c[1].equals("null")?"未提供":c[1]),16));
        x.addView(button("复制收件信息",()->copy("收件信息","收件人："+customer(o).optString("name")+"\n收货手机："+customer(o).optString("mobile")+"\n收货地址："+address(customer(o)))));x.addView(button("复制全部资料",()->{StringBuilder b=new StringBuilder();for(String[] c:f)b.append(c[0]).append("："+((c[1].isEmpty()||c[1].equals("null"))?"未提供":c[1])).append('\n');copy("订单资料",b.toString());}));x.addView(button("证件图片及订单维护（网页工具）",this::openTools));}
    /**
     * Two modes share one offset: allocation details page by 100 through an explicit limit, and
     * plain records page by 1000. Switching mode resets the offset.
     */
    private void commissions(){content.addView(text("本人佣金",23));content.addView(button("我的销售差价收益",this::saleMargins));LinearLayout toggle=new LinearLayout(this);toggle.addView(button("全部入账记录",()->{commissionDetails=false;commissionOffset=0;renderTab();}),new LinearLayout.LayoutParams(0,dp(48),1));toggle.addView(button("订单分账明细",()->{commissionDetails=true;commissionOffset=0;renderTab();}),new LinearLayout.LayoutParams(0,dp(48),1));content.addView(toggle);
        final int batch=commissionDetails?100:1000;String route=commissionDetails?"/api/commission-program-allocations?limit=100&offset="+commissionOffset:"/api/data/commissions?offset="+commissionOffset;
        load(()->api.get(route),r->{
            if(commissionDetails)content.addView(text("本人分账明细合计  "+money(r,"total_cents"),20));else content.addView(text("共 "+r.optInt("total")+" 条本人入账记录",18));content.addView(text("入账额可能先抵待追回款，实际可提现金额以账户余额为准。",13));
            // `safeText` falls back to `source_reference` when `order_id` is JSON null, which
            // `optString` alone would render as "null".
            if(commissionDetails)list(r.optJSONArray("rows"),o->(o.optString("product_name","佣金明细"))+"\n"+safeText(o,"order_id",o.optString("source_reference"))+"\n"+("upline".equals(o.optString("role"))?"分销奖励":"成交佣金")+"  "+money(o,"amount_cents")+"\n"+o.optString("imported_at"),o->new AlertDialog.Builder(this).setTitle("本人佣金明细").setMessage("结算批次："+o.optString("batch_id")+"\n本人金额："+money(o,"amount_cents")+"\n入账时间："+o.optString("imported_at")).setPositiveButton("关闭",null).show());
            else list(r.optJSONArray("rows"),o->"结算批次："+o.optString("batch_id")+"\n佣金金额："+money(o,"amount_cents")+" · 实际增加："+money(o,"credited_cents")+"\n"+o.optString("created_at"),o->new AlertDialog.Builder(this).setTitle("本人佣金明细").setMessage("结算批次："+o.optString("batch_id")+"\n本人金额："+money(o,"amount_cents")+"\n抵扣待追回："+money(o,"debt_offset_cents")+"\n可用余额增加："+money(o,"credited_cents")+"\n入账时间："+o.optString("created_at")).setPositiveButton("关闭",null).show());
            pagination(commissionOffset,r.optBoolean("has_more"),()->{commissionOffset=Math.max(0,commissionOffset-batch);renderTab();},()->{commissionOffset+=batch;renderTab();});content.addView(button("周期、秒返及完整结算记录（网页工具）",this::openTools));
        },null);
    }
    /**
     * The hold reason is shown only when it is non-empty and not the literal "null". Toggling the
     * theme saves it to preferences and rebuilds the shell, because `base` reads `bg()` only at
     * build time.
     */
    private void account(){content.addView(text("本人账户",23));content.addView(button("全部功能（网页工具）",this::openTools));load(()->api.get("/api/finance-account"),r->{JSONObject b=r.optJSONObject("balances");if(b!=null){field("可用余额",money(b,"available_cents"));field("提现冻结",money(b,"frozen_cents"));field("待追回",money(b,"debt_cents"));}String h=r.optString("payout_hold_reason");if(!h.isEmpty()&&!h.equals("null"))notice(h);content.addView(text(r.optString("description"),13));content.addView(button("提现、收款资料及导出（网页工具）",this::openTools));content.addView(button(eye?"切换普通主题":"切换护眼主题",()->{eye=!eye;getPreferences(MODE_PRIVATE).edit().putBoolean("eye",eye).apply();shell();}));
            list(r.optJSONArray("rows"),o->ledgerLabel(o.optString("type"))+"  "+money(o,"amount_cents")+"\n"+o.optString("created_at")+"\n"+o.optString("note",""),o->new AlertDialog.Builder(this).setTitle("本人账本记录").setMessage("可用余额变动："+money(o,"available_delta")+"\n冻结变动："+money(o,"frozen_delta")+"\n待追回变动："+money(o,"debt_delta")+"\n记录时间："+o.optString("created_at")).setPositiveButton("关闭",null).show());},null);}
    private void passwordScreen(){resolvePasswordMode();}
    /**
     * The legacy form hides the current-password field. New passwords must have at least 6
     * characters, must not be 123456 and must match the confirmation, so "abc12" is rejected.
     * After a save, the session is re-read before the welcome starts.
     */
    private void passwordScreen(boolean legacy){legacyPasswordSetup=legacy;clearWelcome();clearAnnouncement();requestVersion++;base("通信●天帝 · 首次设置密码",true);EditText old=input("当前密码",true),n=input("新密码，至少 6 位",true),c=input("再次填写新密码",true);content.addView(text(legacy?"手机号验证成功，请设置新密码":"请先更换初始密码",22));if(!legacy)content.addView(old);content.addView(n);content.addView(c);content.addView(button("保存新密码",()->{String oldP=old.getText().toString(),a=n.getText().toString(),b=c.getText().toString();if(a.length()<6||a.equals("123456")||!a.equals(b)){notice("新密码至少 6 位，不能使用初始密码，且两次输入须一致。");return;}load(()->{if(legacy)api.legacySetPassword(a,b);else api.changePassword(oldP,a);return api.session();},r->{old.setText("");n.setText("");c.setText("");legacyPasswordSetup=false;beginWelcome();},null);}));}
    /**
     * `Task` runs on the `io` thread. `Loaded` runs on the main thread, and any exception it
     * throws becomes a generic notice.
     */
    private interface Task { JSONObject run() throws Exception; }
    private interface Loaded { void accept(JSONObject j) throws Exception; }
    private interface RowLabel { String value(JSONObject row); }

    /**
     * Central async helper. It takes a new `requestVersion`, shows progress, runs the task on
     * `io`, then applies the result only if no newer load or screen change happened and the
     * response generation is still current. `after` runs on success and on handled errors, but not
     * when the result is discarded as stale.
     */
    private void load(Task task, Loaded done, Runnable after) {
        final int version = ++requestVersion;
        // 异步响应只在其发起时的会话代数仍有效时才处理。
        final long sessionGeneration = api.generation();
        progress.setVisibility(View.VISIBLE); notice("");
        io.execute(() -> {
            // 任务开始执行前拒绝过期会话。
            if (!api.isCurrentGeneration(sessionGeneration)) return;
            try {
                JSONObject r = task.run();
                // Success is judged against the generation the API reports for this response
                // rather than the captured one.
                final long responseGeneration = api.responseGeneration(r);
                runOnUiThread(() -> {
                    if (version != requestVersion || isFinishing() || isDestroyed()
                            || !api.isCurrentGeneration(responseGeneration)) return;
                    progress.setVisibility(View.GONE);
                    try { done.accept(r); } catch (Exception e) { notice("资料暂时无法显示，请刷新重试。"); }
                    if (after != null) after.run();
                });
            } catch (Exception e) {
                // 会话已变化时直接丢弃旧请求的错误。
                if (e instanceof TiandiApi.ApiException
                        && "SESSION_CHANGED".equals(((TiandiApi.ApiException) e).code)) return;
                long errorGeneration = e instanceof TiandiApi.ApiException
                        && ((TiandiApi.ApiException) e).generation >= 0
                        ? ((TiandiApi.ApiException) e).generation : sessionGeneration;
                runOnUiThread(()->{
                    if(version != requestVersion || isFinishing() || isDestroyed()
                            || !api.isCurrentGeneration(errorGeneration)) return;
                    progress.setVisibility(View.GONE);
                // Maps known errors to flows: 401 goes to login, a required password change to the
                // password screen, a required announcement to the announcement check, and a
                // required verification to a web-tools button. Anything else is shown as a notice.
                if(e instanceof TiandiApi.ApiException && ((TiandiApi.ApiException)e).status==401) loginScreen();
                // 需要改密时回到改密流程。
                else if(e instanceof TiandiApi.ApiException && "PASSWORD_CHANGE_REQUIRED".equals(((TiandiApi.ApiException)e).code)) passwordScreen();
                else if(e instanceof TiandiApi.ApiException && "MANDATORY_ANNOUNCEMENT_REQUIRED".equals(((TiandiApi.ApiException)e).code)) { notice(e.getMessage()); checkAnnouncements(); }
                else if(e instanceof TiandiApi.ApiException && "VERIFICATION_REQUIRED".equals(((TiandiApi.ApiException)e).code)) { notice(e.getMessage()); content.addView(button("提交实名与合同（网页工具）",this::openTools)); }
                else notice(e instanceof TiandiApi.ApiException?e.getMessage():"网络连接暂时失败，请检查网络后重试。");
                    if(after != null) after.run(); });
            }
        });
    }
    /**
     * Copies only the object entries into a new array, so null or non-object items are skipped.
     * With nothing left, a placeholder is shown instead of a list. The adapter reuses recycled
     * `TextView`s.
     */
    private void list(JSONArray a, RowLabel l, Consumer<JSONObject> click) {
        JSONArray rows=new JSONArray();if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null)rows.put(o);}
        if(rows.length()==0){content.addView(text("暂无记录",16));return;}
        ListView v=new ListView(this);int divider=eye?Color.rgb(164,182,151):Color.rgb(165,187,177);v.setDivider(new ColorDrawable(divider));v.setDividerHeight(dp(2));v.setAdapter(new BaseAdapter(){public int getCount(){return rows.length();}public Object getItem(int i){return rows.optJSONObject(i);}public long getItemId(int i){return i;}public View getView(int i,View x,ViewGroup p){TextView item=x instanceof TextView?(TextView)x:text("",15);item.setText(l.value(rows.optJSONObject(i)));item.setPadding(dp(10),dp(10),dp(10),dp(10));item.setBackgroundColor(eye?Color.rgb(240,245,232):Color.WHITE);return item;}});
        v.setOnItemClickListener((adapter,x,i,id)->click.accept(rows.optJSONObject(i)));content.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));}
    /**
     * "Previous" appears only when the offset is above 0 and "next" only when the server reports
     * `has_more`. With neither, no row is added.
     */
    private void pagination(int offset,boolean hasMore,Runnable prev,Runnable next){LinearLayout row=new LinearLayout(this);if(offset>0)row.addView(button("上一批",prev),new LinearLayout.LayoutParams(0,dp(44),1));if(hasMore)row.addView(button("下一批",next),new LinearLayout.LayoutParams(0,dp(44),1));if(row.getChildCount()>0)content.addView(row);}
    /**
     * Skips null, empty and literal "null" values so absent account fields leave no blank rows.
     */
    private void field(String name,String value){if(value!=null&&!value.isEmpty()&&!value.equals("null"))content.addView(text(name+"："+value,16));}
    // 字段为 JSON null 时使用 fallback。
    private String safeText(JSONObject source, String name, String fallback) { return source.isNull(name) ? fallback : source.optString(name, fallback); }
    /**
     * A missing customer object becomes an empty one, so callers' `optString` reads return "".
     */
    private JSONObject customer(JSONObject o){JSONObject customer=o.optJSONObject("customer");return customer==null?new JSONObject():customer;}
    /**
     * Joins province, city and district, skipping a part equal to the one before it, so
     * Shanghai/Shanghai/Pudong becomes Shanghai + Pudong. If the detail line already starts with
     * that prefix, the detail alone is returned; otherwise the prefix is added in front.
     */
    private String address(JSONObject c){StringBuilder b=new StringBuilder();String previous="";for(String k:new String[]{"province","city","district"}){String part=c.optString(k);if(!part.isEmpty()&&!part.equals(previous))b.append(part);previous=part;}String detail=c.optString("address");return detail.startsWith(b.toString())?detail:b.append(detail).toString();}
    // Amounts are integer cents; an absent or JSON-null amount shows 待核对.
    private String money(JSONObject o,String key){return ExactMoney.display(o.opt(key));}
    /**
     * Writes plain text to the system clipboard under the given label and confirms with a short
     * toast.
     */
    private void copy(String label,String value){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label,value));Toast.makeText(this,"已复制",Toast.LENGTH_SHORT).show();}
    /**
     * Any unrecognised ledger type falls back to a generic account-change label.
     */
    private String ledgerLabel(String type){switch(type){case"commission_credit":return"佣金入账";case"withdrawal_requested":return"申请提现并冻结";case"withdrawal_paid":return"提现完成";case"withdrawal_rejected":return"提现退回";case"commission_clawback":return"佣金追扣";case"offline_recovery":return"线下追回登记";case"withdrawal_payment_failed":return"打款失败解冻";case"withdrawal_payout_cancelled_unsent":return"撤销未发送打款";default:return"账户变动";}}
    /**
     * Offered only to a logged-in agent outside the welcome. `openingTools` is set before starting
     * `WebToolsActivity`, and `onResume` clears it when the user returns.
     */
    private void openTools(){if(loggedIn&&api.isAgent()&&!welcomeBusy)new AlertDialog.Builder(this).setTitle("全部功能（网页工具）").setMessage("将打开同账号通信●天帝网页，处理实名、合同、提现资料、完整套餐、海报或表格。首页、商品、订单、佣金和账户使用原生界面，复杂工具仍由网页提供。").setNegativeButton("取消",null).setPositiveButton("进入全部功能",(d,w)->{openingTools=true;startActivity(new Intent(this,WebToolsActivity.class));}).show();}

    /**
     * Resets every announcement field, including `checkingAnnouncement`, so a later
     * `checkAnnouncements` call can start fresh.
     */
    private void clearAnnouncement() {
        if (announcementTimer != null) { announcementTimer.cancel(); announcementTimer = null; }
        if (announcementDialog != null) { announcementDialog.dismiss(); announcementDialog = null; }
        announcementCountdown = null;
        mandatoryDialog = false; announcementReadable = false; checkingAnnouncement = false;
    }

    /**
     * `checkingAnnouncement` blocks overlapping checks. The worker fetches the prompt list, opens
     * its `next` entry with `start`, and shows it. With no `next`, it clears the flag so the
     * 60-second poll can try again.
     */
    private void checkAnnouncements() {
        // 仅在界面可见、已登录、欢迎结束且没有进行中的公告时读取。
        if (!activityResumed || !loggedIn || welcomeBusy || checkingAnnouncement || announcementDialog != null
                || api.user() == null || api.user().optBoolean("must_change_password")) return;
        checkingAnnouncement = true;
        int sessionAuthGeneration = authGeneration;
        long sessionGeneration = api.generation();
        io.execute(() -> {
            try {
                if (!api.isCurrentGeneration(sessionGeneration)) return;
                JSONObject prompts = api.get("/api/announcement-prompts");
                JSONObject current = prompts.optJSONObject("next");
                if (current == null) {
                    runOnUiThread(() -> {
                        // The flag is cleared only if the session is unchanged; otherwise
                        // `loginScreen` or `authenticated` has already reset the state.
                        if (sessionAuthGeneration == authGeneration && api.isCurrentGeneration(sessionGeneration)) checkingAnnouncement = false;
                    });
                    return;
                }
                // start 使用读取到的 id 和 version。
                JSONObject started = api.announcement("start", new JSONObject()
                        .put("id", current.getString("id"))
                        .put("version", current.get("version")));
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || !loggedIn || isFinishing() || isDestroyed()
                            || !api.isCurrentGeneration(sessionGeneration)) return;
                    // The flag is cleared before the visibility test, so a prompt skipped because
                    // of a pause or welcome can be fetched again on the next poll.
                    checkingAnnouncement = false;
                    // 展示前再次确认界面可见且欢迎未在进行。
                    if (!activityResumed || welcomeBusy) return;
                    showAnnouncement(prompts, started, sessionAuthGeneration, sessionGeneration);
                });
            } catch (Exception error) {
                if (error instanceof TiandiApi.ApiException
                        && "SESSION_CHANGED".equals(((TiandiApi.ApiException) error).code)) return;
                long errorGeneration = error instanceof TiandiApi.ApiException
                        && ((TiandiApi.ApiException) error).generation >= 0
                        ? ((TiandiApi.ApiException) error).generation : sessionGeneration;
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || !loggedIn || isDestroyed()
                            || !api.isCurrentGeneration(errorGeneration)) return;
                    checkingAnnouncement = false;
                    if (error instanceof TiandiApi.ApiException && ((TiandiApi.ApiException) error).status == 401) loginScreen();
                    else notice("公告读取未完成，请刷新首页重试。");
                });
            }
        });
    }

    /**
     * Mandatory notices offer only the read button, gated by a countdown. Optional ones add a
     * single-item dismiss and, when the prompts carry a non-null `dismiss_cutoff_token`, a
     * dismiss-all button. Listeners are replaced after `show()` so clicks do not auto-close the
     * dialog.
     */
    private void showAnnouncement(JSONObject prompts, JSONObject started, int sessionAuthGeneration, long sessionGeneration) {
        JSONObject notice = started.optJSONObject("data");
        if (notice == null) return;
        mandatoryDialog = notice.optBoolean("mandatory_active");
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(10), dp(16), dp(10));
        scroll.addView(panel);
        // 正文以纯文本展示。
        panel.addView(text(notice.optString("body"), 16));
        announcementCountdown = text("", 14);
        panel.addView(announcementCountdown);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(notice.optString("title", "公告")).setView(scroll)
                .setCancelable(false)
                .setPositiveButton("我已阅读", null);
        if (!mandatoryDialog) {
            builder.setNegativeButton("关闭本条", null);
            if (!prompts.isNull("dismiss_cutoff_token")) builder.setNeutralButton("关闭全部普通公告", null);
        }
        announcementDialog = builder.create();
        announcementDialog.setCanceledOnTouchOutside(false);
        announcementDialog.show();
        AlertDialog dialog = announcementDialog;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> completeAnnouncement(
                dialog, notice, "read", prompts, sessionAuthGeneration, sessionGeneration));
        if (!mandatoryDialog) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> completeAnnouncement(
                    dialog, notice, "dismiss", prompts, sessionAuthGeneration, sessionGeneration));
            if (!prompts.isNull("dismiss_cutoff_token")) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                    completeAnnouncement(dialog, notice, "dismiss-all", prompts, sessionAuthGeneration, sessionGeneration));
        }
        if (mandatoryDialog) {
            // The minimum read time is at least 5 s, and the remaining time never falls below it.
            // For example, `minimum_seconds` 3 gives 5000 ms, and `remaining_ms` 2000 becomes 5000
            // while 12000 stays 12000.
            long minimum = Math.max(5, started.optInt("minimum_seconds", 5)) * 1000L;
            startReadCountdown(dialog, announcementCountdown,
                    Math.max(minimum, started.optLong("remaining_ms", minimum)));
        } else {
            announcementCountdown.setText("普通公告可单条或批量关闭，之后新公告仍会提示。");
        }
    }

    /**
     * Disables confirmation and restarts the timer with 250 ms ticks. The label rounds up, so
     * 4,100 ms left reads 5 s. `onFinish` enables the button only if this dialog is still the
     * current one and is showing.
     */
    private void startReadCountdown(AlertDialog dialog, TextView label, long milliseconds) {
        announcementReadable = false; announcementRemainingMs = milliseconds;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        if (announcementTimer != null) announcementTimer.cancel();
        announcementTimer = new CountDownTimer(milliseconds, 250) {
            @Override public void onTick(long left) {
                announcementRemainingMs = left;
                label.setText("请独立阅读本条公告，" + Math.max(1, (left + 999) / 1000) + "秒后可以确认。");
            }
            @Override public void onFinish() {
                if (dialog != announcementDialog || !dialog.isShowing()) return;
                announcementReadable = true;
                label.setText("阅读时间已达标，请点击我已阅读。");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }.start();
    }

    /**
     * Disables all buttons, then sends either the cutoff token (dismiss-all) or the notice id and
     * version. On success, the next queued prompt is read. On other errors, buttons are
     * re-enabled, but read stays off for a mandatory notice whose countdown has not finished.
     */
    private void completeAnnouncement(AlertDialog dialog, JSONObject notice, String action,
                                      JSONObject prompts, int sessionAuthGeneration, long sessionGeneration) {
        if (!api.isCurrentGeneration(sessionGeneration)) { clearAnnouncement(); return; }
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button target = dialog.getButton(button);
            if (target != null) target.setEnabled(false);
        }
        io.execute(() -> {
            try {
                if (!api.isCurrentGeneration(sessionGeneration)) {
                    return;
                }
                JSONObject body = action.equals("dismiss-all")
                        ? new JSONObject().put("cutoff_token", prompts.get("dismiss_cutoff_token"))
                        : new JSONObject().put("id", notice.getString("id")).put("version", notice.get("version"));
                api.announcement(action, body);
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || isDestroyed()
                            || !api.isCurrentGeneration(sessionGeneration)) return;
                    clearAnnouncement(); checkAnnouncements();
                });
            } catch (Exception error) {
                if (error instanceof TiandiApi.ApiException && "SESSION_CHANGED".equals(((TiandiApi.ApiException)error).code)) return;
                long errorGeneration = error instanceof TiandiApi.ApiException
                        && ((TiandiApi.ApiException) error).generation >= 0
                        ? ((TiandiApi.ApiException) error).generation : sessionGeneration;
                runOnUiThread(() -> {
                    if (sessionAuthGeneration != authGeneration || isDestroyed()
                            || !api.isCurrentGeneration(errorGeneration)) return;
                    if (error instanceof TiandiApi.ApiException && ((TiandiApi.ApiException) error).status == 401) {
                        loginScreen(); return;
                    }
                    if (error instanceof TiandiApi.ApiException && ((TiandiApi.ApiException) error).status == 409) {
                        // 放弃过期版本，重新读取公告。
                        clearAnnouncement(); checkAnnouncements(); return;
                    }
                    Toast.makeText(this, "阅读记录尚未确认，请重试。", Toast.LENGTH_LONG).show();
                    for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        Button target = dialog.getButton(button);
                        if (target != null) target.setEnabled(button != AlertDialog.BUTTON_POSITIVE || !mandatoryDialog || announcementReadable);
                    }
                });
            }
        });
    }
    private void revokeInBackground(TiandiApi.Revocation revocation) {
        // Run outside the io executor so revocation does not wait behind other requests.
        new Thread(() -> api.revoke(revocation), "tiandi-session-revoke").start();
    }

    /**
     * `loginScreen` bumps the counters again, so any callback from the old session is dropped
     * while the revoke thread runs.
     */
    private void logout(){
        // 先使本地凭据失效，再在后台撤销服务端会话。
        requestVersion++; loggedIn=false; revokeInBackground(api.invalidateForLogout()); loginScreen();
    }
    /**
     * Authorization results only show a notice here; no login is attempted.
     */
    public void authResult(JSONObject result){ runOnUiThread(()->notice("微信 App 授权尚未接通，请使用账号密码登录。")); }

    /**
     * Starts a fresh 60-second announcement loop. On every resume after the first, a logged-in
     * user outside the welcome gets `restoreSession`, which goes through the welcome flow again
     * before the shell returns.
     */
    @Override protected void onResume(){
        super.onResume();
        activityResumed = true;
        if (welcomeView != null) welcomeView.hostActive(true);
        ui.removeCallbacks(announcementPoll);
        ui.postDelayed(announcementPoll,60000);
        if(firstResume)firstResume=false;
        else if(loggedIn&&!welcomeBusy){openingTools=false;restoreSession();}
        // 恢复可见后按剩余阅读时间（至少 5 秒）重新开始强制公告的阅读倒计时。
        if (mandatoryDialog && announcementDialog != null && announcementDialog.isShowing() && announcementCountdown != null) startReadCountdown(announcementDialog, announcementCountdown, Math.max(5000, announcementRemainingMs));
    }
    /**
     * Stops the host flag, the pending welcome acknowledgement, polling and a mandatory countdown.
     * `announcementRemainingMs` keeps the last tick so `onResume` can continue from it.
     */
    @Override protected void onPause() {
        activityResumed = false;
        if (welcomeView != null) welcomeView.hostActive(false);
        if (welcomeAck != null) ui.removeCallbacks(welcomeAck);
        ui.removeCallbacks(announcementPoll);
        // 暂停时停止强制公告的阅读倒计时。
        if (mandatoryDialog && announcementTimer != null) announcementTimer.cancel();
        super.onPause();
    }
    /**
     * Back during a login in progress logs out, which also revokes the pending session. On a
     * non-home tab it returns to home; otherwise the default behaviour applies.
     */
    @Override public void onBackPressed(){if(loginInProgress){logout();return;}if(loggedIn&&tab!=0){tab=0;shell();}else super.onBackPressed();}
    /**
     * Bumps every counter and clears `activityResumed` first, so queued callbacks fail their
     * guards. Then it removes posted runnables, timers and dialogs and interrupts the `io` thread
     * with `shutdownNow`.
     */
    @Override protected void onDestroy(){
        closeLoginFlow();
        requestVersion++; authGeneration++; lookupVersion++; activityResumed = false;
        // 登录仍在进行时被销毁，则撤销该会话。
        if (loginInProgress) revokeInBackground(api.invalidateForLogout());
        if (phoneLookup != null) ui.removeCallbacks(phoneLookup);
        ui.removeCallbacks(announcementPoll); cancelCodeTimer(); clearWelcome(); clearAnnouncement();WechatAuth.detach(this);io.shutdownNow();super.onDestroy();}
}
