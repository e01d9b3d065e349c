/*
 * Checks that UrlPolicy.isTrusted passes https URLs under TiandiApi.BASE and
 * BuildConfig.TIANDI_URL. It must reject null, a bad percent escape, plain http, look-alike hosts,
 * user info, and an explicit or empty port.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void trustsHttpsOnTheApiAndWebToolsHosts() {
        assertTrue(UrlPolicy.isTrusted(TiandiApi.BASE + "/api/session"));
        assertTrue(UrlPolicy.isTrusted(BuildConfig.TIANDI_URL));
    }

    @Test
    public void rejectsEverythingElse() {
        String[] rejected = {null, "https://tiandi-api.example/%zz", "http://tiandi-api.example/tiandi",
            "https://evil-tiandi-api.example/", "https://tiandi-api.example.evil.com/", "https://user@tiandi-api.example/",
            "https://tiandi-api.example:443/", "https://tiandi-api.example:/"};
        for (String url : rejected) {
            assertFalse(url, UrlPolicy.isTrusted(url));
        }
    }
}
