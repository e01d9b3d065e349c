package cn.belrono.tiandi.mobile;

final class WelcomeCopy {

  private WelcomeCopy() {}

  // "legacy" is an agent moved in from 号卡先锋; every other kind is a new agent.
  static String title(String kind) {
    return "legacy".equals(kind) ? "欢迎回归" : "欢迎加入";
  }

  static String message(String kind) {
    return "legacy".equals(kind) ? "原号卡先锋账号已迁入通信●天帝，业务资料继续使用同一账号。"
        : "欢迎加入通信●天帝，商品、订单和佣金都在代理工作台。";
  }
}
