/*
 * Converts typed price text to whole cents, rejecting negatives, more than two decimals, and
 * totals above ExactMoney.MAX.
 */
package cn.belrono.tiandi.mobile;

import java.math.BigInteger;

final class ShopPriceInput {
  
  private ShopPriceInput() {}
  
  // Parses a non-negative amount with up to two decimals into cents.
  static long cents(String text) {
    // The length cap limits the size of the BigInteger parse.
    if (text == null || text.length() > 32 || !text.matches("[0-9]+(?:\\.[0-9]{1,2})?"))
      throw new IllegalArgumentException("金额最多两位小数，不能为负数"); 
    String[] parts = text.split("\\.", -1);
    String fraction;
    // A single decimal digit counts as tens of cents: "3.5" gives 300 + 50 = 350, and text with no
    // dot gets "00".
    if (parts.length == 1) {
      fraction = "00";
    } else if (parts[1].length() == 1) {
      fraction = parts[1] + "0";
    } else {
      fraction = parts[1];
    } 
    BigInteger total = (new BigInteger(parts[0])).multiply(BigInteger.valueOf(100L)).add(new BigInteger(fraction));
    if (total.compareTo(ExactMoney.MAX) > 0)
      throw new IllegalArgumentException("金额超出可处理范围"); 
    // The value is at most 2^53 - 1, so longValue is exact.
    return total.longValue();
  }
}
