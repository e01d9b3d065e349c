/*
 * Holds one static TiandiApi built on its HTTPS transport.
 */
package cn.belrono.tiandi.mobile;

final class NativeSession {
  
  static final TiandiApi api = new TiandiApi(new TiandiApi.HttpsTransport());
  
  private NativeSession() {}
}
