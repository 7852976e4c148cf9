package com.pridelin.calculate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    private static String press(AppHost host, String... keys) {
        for (String key : keys) host.tap(key);
        return host.text("tv_display");
    }

    @Test
    public void launchesAndAdds() {
        AppHost host = new AppHost(MainActivity.class);
        assertEquals("3", press(host, "btn_one", "btn_plus", "btn_two", "btn_equal"));
    }
}
