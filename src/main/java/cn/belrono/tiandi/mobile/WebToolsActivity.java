package cn.belrono.tiandi.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web tools, opened with the app's session cookie. Finishes once that session has ended.
 */
public final class WebToolsActivity extends Activity {
    private SessionLease lease;
    private WebView web;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        lease = new SessionLease(NativeSession.api);
        if (!lease.active()) { finish(); return; }
        CookieManager.getInstance().setCookie(BuildConfig.TIANDI_URL, lease.cookie);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A navigation to an address outside the app's own hosts is not loaded in the view.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !UrlPolicy.isTrusted(request.getUrl().toString());
            }
        });
        setContentView(web);
        web.loadUrl(BuildConfig.TIANDI_URL);
    }

    @Override protected void onResume() {
        super.onResume();
        // Logout, or another login since, ends the lease.
        if (!lease.active()) finish();
    }

    @Override protected void onDestroy() {
        lease.close();
        if (web != null) {
            CookieManager.getInstance().setCookie(BuildConfig.TIANDI_URL, "tiandi_session=; Max-Age=0");
            web.destroy();
        }
        super.onDestroy();
    }
}
