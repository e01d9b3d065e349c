/*
 * Checks that ExactMoney.display turns whole cents, given as a long, an int or a digit string,
 * into a yuan amount with sign and two decimals, and shows the to-be-checked text otherwise.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class ExactMoneyTest {
    @Test
    public void formatsIntegerCentsWithSignAndPaddedCents() {
        assertEquals("¥123.45", ExactMoney.display(12345L));
        assertEquals("-¥0.05", ExactMoney.display(-5));
        assertEquals("¥90071992547409.91", ExactMoney.display("9007199254740991"));
    }

    @Test
    public void showsToBeCheckedForAnythingElse() {
        assertEquals("待核对", ExactMoney.display(null));
        assertEquals("待核对", ExactMoney.display(new BigDecimal("500")));
        assertEquals("待核对", ExactMoney.display("1.5"));
        // 9007199254740992 is 2^53, one past the largest cent count accepted.
        assertEquals("待核对", ExactMoney.display(9007199254740992L));
    }
}
