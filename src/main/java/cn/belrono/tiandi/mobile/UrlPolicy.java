package cn.belrono.tiandi.mobile;

import java.net.URI;

final class UrlPolicy {

  private UrlPolicy() {}

  // True only for https on the API host or the web tools host, with no user info and no explicit
  // port.
  static boolean isTrusted(String url) {
    if (url == null) return false;
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      // An authority that is the host alone has no user info and no port, not even an empty one.
      return "https".equals(uri.getScheme()) && host != null && host.equals(uri.getRawAuthority())
          && (host.equals(URI.create(TiandiApi.BASE).getHost()) || host.equals(URI.create(BuildConfig.TIANDI_URL).getHost()));
    } catch (Exception error) {
      return false;
    }
  }
}
