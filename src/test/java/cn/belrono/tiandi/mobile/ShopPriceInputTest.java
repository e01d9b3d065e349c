/*
 * Pins how ShopPriceInput.cents turns a yuan amount into cents: whole and one-decimal inputs scale
 * by 100, and bad input throws IllegalArgumentException.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ShopPriceInputTest {
    @Test
    public void convertsWholeAndDecimalAmountsToCents() {
        assertEquals(1200L, ShopPriceInput.cents("12"));
        assertEquals(150L, ShopPriceInput.cents("1.5"));
        assertEquals(9007199254740991L, ShopPriceInput.cents("90071992547409.91"));
    }

    @Test
    public void rejectsMalformedTooLongAndOutOfRangeAmounts() {
        // Leading zeros still count toward the length limit, and .92 is one cent past the accepted
        // .91.
        String[] rejected = {null, "-1", "1.", "1.234", "0".repeat(32) + "1", "90071992547409.92"};
        for (String text : rejected) {
            assertThrows(text, IllegalArgumentException.class, () -> ShopPriceInput.cents(text));
        }
    }
}
