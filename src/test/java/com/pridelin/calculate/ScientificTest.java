/*
 * Runs MainActivity in landscape through AppHost and checks the scientific keys by id, mixing
 * keys() taps with press() strings. Some keys set modes that last across later keys. The
 * second-function key changes what log, ln, e^x and cos do until it is pressed again, and btn_rad
 * switches the angle unit. The last test also turns on the expression line in settings and checks
 * tv_show_exp.
 */
package com.pridelin.calculate;

import com.pridelin.calculate.view.SpecialButtonView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The landscape keypad: scientific keys, angle mode, memory and constants. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+land")
public class ScientificTest {
    private AppHost host;

    @Before
    public void launch() {
        host = new AppHost(MainActivity.class);
        host.stepMillis = 40;
    }

    /**
     * Taps each id in order and returns the display text after the last one, so a chain of
     * one-operand keys can be checked in one call.
     */
    private String keys(String... ids) {
        for (String id : ids) host.tap(id);
        return host.text("tv_display");
    }

    private String error() {
        return host.app.getString(R.string.error_name);
    }

    @Test
    public void bracketsGroupFirst() {
        keys("btn_left_bracket");
        host.press("2+3");
        keys("btn_right_bracket");
        // The bracketed 2+3 becomes 5 before the multiplication, so 5*4 gives 20, not 2+12.
        assertEquals("20", host.press("*4="));
    }

    @Test
    public void powersAndRoots() {
        host.press("9");
        assertEquals("3", keys("btn_square_root"));
        host.press("27");
        assertEquals("3", keys("btn_cube_root"));
        host.press("3");
        assertEquals("9", keys("btn_square"));
        host.press("2");
        assertEquals("8", keys("btn_cube"));
        host.press("2");
        keys("btn_x_pow_y");
        // 2 to the 10th is 1024, shown grouped. The next two steps give the 3rd root of 8, which
        // is 2, and 1 with exponent 3, which is 1000.
        assertEquals("1,024", host.press("10="));
        host.press("8");
        keys("btn_x_pow_root_y");
        assertEquals("2", host.press("3="));
        host.press("1");
        keys("btn_EE");
        assertEquals("1,000", host.press("3="));
        keys("btn_secon_function");
        host.press("2");
        keys("btn_e_pow_x");
        // With the second function on, 2, this key, 3 and equals give 9.
        assertEquals("9", host.press("3="));
    }

    @Test
    public void oneOperandFunctionsAndLogarithms() {
        host.press("5");
        assertEquals("120", keys("btn_factorial"));
        host.press("4");
        assertEquals("0.25", keys("btn_x_cent_one"));
        host.press("100");
        assertEquals("2", keys("btn_log_ten"));
        host.press("1");
        assertEquals("0", keys("btn_ln"));
        // Pressed once, the second function stays on for both keys that follow. 8 on the log key
        // gives 3, and 8, ln, 2 and equals also give 3.
        keys("btn_secon_function");
        host.press("8");
        assertEquals("3", keys("btn_log_ten"));
        host.press("8");
        keys("btn_ln");
        assertEquals("3", host.press("2="));
        host.press("0");
        assertEquals("1", keys("btn_factorial"));
    }

    @Test
    public void trigonometryInDegreesAndItsErrors() {
        keys("btn_rad");
        host.press("30");
        assertEquals("0.5", keys("btn_sin"));
        keys("btn_secon_function");
        host.press("1");
        // Arccos of 1 is 0. Pressing the second function again switches it off, so the next key is
        // a plain tan, and tan 90° has no value.
        assertEquals("0", keys("btn_cos", "btn_secon_function"));
        host.press("90");
        assertEquals(error(), keys("btn_tan"));
        host.press("1n");
        // 1 then n makes -1, whose square root shows the error text.
        assertEquals(error(), keys("btn_square_root"));
    }

    @Test
    public void memoryKeysAndTheLitMemoryKey() {
        SpecialButtonView mr = (SpecialButtonView) host.find("btn_mem_read");
        host.press("5");
        keys("btn_mem_plus");
        // startTransition reports true while memory holds a value and false once it is cleared.
        assertTrue(mr.startTransition());
        host.press("A");
        assertEquals("5", keys("btn_mem_read"));
        host.press("3");
        keys("btn_mem_sub");
        assertEquals("2", keys("btn_mem_read"));
        // 5 minus 3 leaves 2 in memory. After clearing, reading memory back shows 0.
        assertEquals("0", keys("btn_mem_clean", "btn_mem_read"));
        assertFalse(mr.startTransition());
    }

    @Test
    public void constantsAndRandom() {
        assertTrue(keys("btn_pi").startsWith("3.14159"));
        assertTrue(keys("btn_e").startsWith("2.71828"));
        double random = Double.parseDouble(keys("btn_rand"));
        assertTrue(random >= 0 && random < 1);
    }

    @Test
    public void theExpressionLineShowsTheCalculationWithLogBasesAsSpans() {
        host.tap("rl_setting");
        host.tap("rl_show_exp");
        host.back();
        host.press("2+3*");
        assertEquals("2+3×", host.text("tv_show_exp"));
        host.press("AA14+8");
        // Under the second function, ln adds a log whose base is still to come. It is shown as
        // Logx and marked by one LogxSpan.
        keys("btn_secon_function", "btn_ln");
        android.text.Spanned exp = (android.text.Spanned) ((android.widget.TextView) host.find("tv_show_exp")).getText();
        assertEquals("14+Logx(8)", exp.toString());
        assertEquals(1, exp.getSpans(0, exp.length(), com.pridelin.calculate.Utils.LogxSpan.class).length);
        // A base worked on by functions changes in its place alone, not in the 14 before it.
        host.press("2");
        keys("btn_square", "btn_square");
        assertEquals("14+Log16(8)", host.text("tv_show_exp"));
    }
}
