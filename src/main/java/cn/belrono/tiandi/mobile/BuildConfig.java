package cn.belrono.tiandi.mobile;

public final class BuildConfig {
  
  public static final String APPLICATION_ID = "cn.belrono.tiandi.mobile";
  
  public static final String BUILD_TYPE = "debug";
  
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  
  public static final String TIANDI_URL = "https://tx.shop.example/app/";
  
  public static final int VERSION_CODE = 13;
  
  public static final String VERSION_NAME = "1.31";
  
  public static final String WECHAT_APP_ID = "";
  
  public static final boolean WECHAT_ENABLED = Boolean.parseBoolean("false");
}
