package cn.belrono.tiandi.mobile;

import org.json.JSONObject;

/**
 * Holds the activity that a WeChat authorization result goes to. The WeChat SDK itself is not part
 * of this build (BuildConfig.WECHAT_ENABLED is false).
 */
final class WechatAuth {

  private static MainActivity activity;

  private WechatAuth() {}

  static synchronized void attach(MainActivity target) {
    activity = target;
  }

  // Forgets the activity only if it is the attached one, so a late onDestroy of an old activity
  // keeps the new one.
  static synchronized void detach(MainActivity target) {
    if (activity == target) activity = null;
  }

  static synchronized void deliver(JSONObject result) {
    if (activity != null) activity.authResult(result);
  }
}
