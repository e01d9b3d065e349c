/*
 * Turns an integer amount of cents into a yuan string, and shows the "to be checked" text for any
 * value that is not a whole number within the range a double holds exactly.
 */
package cn.belrono.tiandi.mobile;

import java.math.BigInteger;

final class ExactMoney {
  
  // Largest integer a double holds exactly (2^53 - 1).
  static final BigInteger MAX = new BigInteger("9007199254740991");
  
  private ExactMoney() {}
  
  // Formats an integer amount of cents as yuan; anything else shows as "to be checked".
  static String display(Object value) {
    if (value == null || (
      !(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer) && !(value instanceof Long) && !(value instanceof BigInteger) && !(value instanceof String)))
      return "待核对"; 
    String text = value.toString();
    // The 16-digit limit keeps the parse small, but 16 digits can still exceed MAX (up to
    // 9999999999999999), so the range check below is still needed.
    if (!text.matches("-?[0-9]{1,16}"))
      return "待核对"; 
    BigInteger amount = new BigInteger(text);
    BigInteger magnitude = amount.abs();
    if (magnitude.compareTo(MAX) > 0)
      return "待核对"; 
    // The sign is taken from the amount and the digits from its magnitude, so -5 gives "-¥0.05"
    // and 12345 gives "¥123.45"; a remainder below 10 gets a leading zero.
    BigInteger[] parts = magnitude.divideAndRemainder(BigInteger.valueOf(100L));
    StringBuilder builder = new StringBuilder();
    builder.append(amount.signum() < 0 ? "-" : "").append("¥").append(parts[0]).append(".");
    return builder.append(parts[1].intValue() < 10 ? "0" : "").append(parts[1]).toString();
  }
}
