/*
 * Reads tracking fields from an order's delivery object, and returns an empty string when that
 * object or the field is missing or JSON null.
 */
package cn.belrono.tiandi.mobile;

import org.json.JSONObject;

final class OrderViewData {
  
  static String trackingCompany(JSONObject order) {
    return deliveryText(order, "tracking_company");
  }
  
  static String trackingNumber(JSONObject order) {
    return deliveryText(order, "tracking_number");
  }
  
  private static String deliveryText(JSONObject order, String key) {
    JSONObject delivery = order.optJSONObject("delivery");
    return (delivery != null && !delivery.isNull(key)) ? delivery.optString(key) : "";
  }
}
