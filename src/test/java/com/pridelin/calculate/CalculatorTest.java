/*
 * Drives MainActivity's portrait keypad through AppHost and checks the display text after each key
 * string. In these strings, digits and operators are keys, A is the clear key and n flips the
 * sign. One A clears the entry and two clear everything.
 */
package com.pridelin.calculate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The portrait keypad: arithmetic keys through the keypad's own touch path. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private AppHost host;

    @Before
    public void launch() {
        host = new AppHost(MainActivity.class);
        host.stepMillis = 40;
    }

    @Test
    public void launchesAndAdds() {
        assertEquals("3", host.press("1+2="));
    }

    @Test
    public void multiplicationBindsTighterAndEqualPrioritiesChainLeftToRight() {
        // 3*4 is worked first, giving 12, and then 2+12 gives 14. The last line here checks that
        // 9-3-2 is (9-3)-2 = 4, not 9-(3-2) = 8.
        assertEquals("14", host.press("2+3*4="));
        assertEquals("8", host.press("A1+2+5="));
        assertEquals("4", host.press("A9-3-2="));
    }

    @Test
    public void repeatedEqualsReplaysTheLastOperation() {
        assertEquals("6", host.press("2*3="));
        // The lone equals repeats ×3 on the shown 6, giving 18. With no second operand, 5* and
        // then equals squares 5 to 25.
        assertEquals("18", host.press("="));
        assertEquals("25", host.press("A5*="));
        // After a replay the shown result, not the typed operand, goes on.
        assertEquals("13", host.press("A2+3=10="));
        assertEquals("14", host.press("+1="));
    }

    @Test
    public void anOperatorRightAfterAnotherReplacesIt() {
        assertEquals("12", host.press("3+*4="));
    }

    @Test
    public void aNumberTypedAfterAResultStartsANewCalculation() {
        assertEquals("3", host.press("1+2="));
        assertEquals("5", host.press("4+1="));
    }

    @Test
    public void divisionByZeroShowsTheErrorText() {
        assertEquals(host.app.getString(R.string.error_name), host.press("7/0="));
    }

    @Test
    public void decimalsDigitLimitAndSign() {
        assertEquals("2.5", host.press("1.5+1="));
        // The tenth digit is dropped at the nine-digit limit, and the shown number is grouped in
        // threes.
        assertEquals("123,456,789", host.press("A1234567891"));
        assertEquals("-5", host.press("A5n"));
    }

    @Test
    public void percentStandsAloneOrTakesAShareOfThePendingOperand() {
        assertEquals("0.5", host.press("50%"));
        // With 200+ pending, 10% becomes 10% of 200, which is 20, so equals then gives 220.
        assertEquals("20", host.press("A200+10%"));
        assertEquals("220", host.press("="));
    }

    @Test
    public void clearEntryKeepsThePendingOperationAndAllClearDropsIt() {
        assertEquals("0", host.press("12+34A"));
        assertEquals("17", host.press("5="));
        assertEquals("0", host.press("AA12+3AA"));
        assertEquals("4", host.press("4="));
    }

    @Test
    public void aSwipeOnTheDisplayDeletesTheLastDigit() {
        host.press("123");
        host.swipe("tv_display");
        assertEquals("12", host.text("tv_display"));
    }
}
