package cn.belrono.tiandi.mobile;

public final class R {
  
  private R() {}
  
  public static final class drawable {
    
    public static int ic_tiandi = 2130968582;
    
    private drawable() {}
  }
  
  public static final class style {
    
    public static int AppTheme = 2131296256;
    
    private style() {}
  }
  
  public static final class xml {
    
    public static int file_paths = 2131427328;
    
    public static int network_security_config = 2131427329;
    
    private xml() {}
  }
}
