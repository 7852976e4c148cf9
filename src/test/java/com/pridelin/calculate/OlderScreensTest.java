/*
 * Opens SettingActivity, SuggestActivity and AboutActivity directly by class and checks their
 * rows, links and server calls. Taps that leave the app are read back as Intents from
 * host.external, and screens opened inside the app through host.top(). A screen that closes itself
 * shows as an empty host.stack. The suggestion and about tests talk to a Stub whose first argument
 * is the version it reports.
 */
package com.pridelin.calculate;

import android.content.Intent;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridelin.calculate.Utils.CalcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The older settings, feedback and about screens, each started by class. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * Returns the newest Intent sent outside the app. With none recorded, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static Intent lastExternal(AppHost host) {
        return host.external.get(host.external.size() - 1);
    }

    @Test
    public void settingsToggleMusicAndTheDecimalMarkAndOpenTheOtherScreens() {
        AppHost host = new AppHost(SettingActivity.class);
        CheckBox music = (CheckBox) host.find("is_on_music_checkbox");
        // Tapping the row, not the box itself, unchecks music and stores the off state where
        // CalcUtils reads it.
        host.tap("is_on_music");
        assertEquals(false, music.isChecked());
        assertEquals(false, CalcUtils.isMusicOn(host.app));
        host.tap("lin_point_method");
        host.tapText(host.app.getString(R.string.point_method_contant_comma));
        assertEquals(host.app.getString(R.string.point_method_contant_comma), host.text("point_contan"));
        assertTrue(CalcUtils.isCommaFlag(host.app));
        host.tap("give_good");
        // Each outward row is checked right after its tap, since lastExternal sees only the most
        // recent Intent.
        assertEquals("market://details?id=com.pridelin.calculate", lastExternal(host).getDataString());
        host.tap("btn_share_app");
        assertEquals(Intent.ACTION_CHOOSER, lastExternal(host).getAction());
        host.tap("btn_feedback");
        assertTrue(host.top() instanceof SuggestActivity);
        host.back();
        host.tap("btn_about");
        assertTrue(host.top() instanceof AboutActivity);
        host.back();
        host.tap("btn_seting_back");
        assertTrue(host.stack.isEmpty());
    }

    @Test
    public void suggestionsAreCheckedSentAndAnswered() throws Exception {
        try (Stub stub = new Stub("1.0", new byte[0])) {
            AppHost host = new AppHost(SuggestActivity.class);
            host.tap("suggest_send");
            // An empty suggestion is stopped with a toast before anything is sent.
            assertEquals(host.app.getString(R.string.null_content), host.toastsNow().get(0));
            host.type("suggest_input", "Please add a history");
            host.tap("suggest_send");
            // The LoadingDialog is up as soon as the send starts, before settle lets the request
            // finish.
            assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
            host.settle(1000);
            assertTrue(stub.feedback().contains("\"intro\":\"Please add a history\""));
            assertTrue(host.toastsNow().contains(host.app.getString(R.string.feeeback_toast_send_suggess)));
            assertTrue(host.stack.isEmpty());
        }
    }

    @Test
    public void theSuggestionLayoutAdaptsToTheRoomLeftByTheKeyboard() {
        AppHost host = new AppHost(SuggestActivity.class);
        ResizeRelativeLayout layout = (ResizeRelativeLayout) host.find("suggest_contain");
        EditText input = (EditText) host.find("suggest_input");
        // At 400 px high the input is limited to 100 characters with no top padding. At 700 px the
        // limit becomes 200 and the background gains top padding. The check reads the first filter
        // set on the input.
        layout.layout(0, 0, 360, 400);
        assertEquals(100, ((InputFilter.LengthFilter) input.getFilters()[0]).getMax());
        assertEquals(0, host.find("sug_bg").getPaddingTop());
        layout.layout(0, 0, 360, 700);
        assertEquals(200, ((InputFilter.LengthFilter) input.getFilters()[0]).getMax());
        assertTrue(host.find("sug_bg").getPaddingTop() > 0);
    }

    @Test
    public void aboutChecksTheVersionOnceAtATimeAndOpensItsLinks() throws Exception {
        try (Stub stub = new Stub("1.1", new byte[0])) {
            AppHost host = new AppHost(AboutActivity.class);
            assertEquals(host.app.getString(R.string.app_version, "1.0"), host.text("app_version"));
            host.find("btn_check_version").performClick();
            // Two clicks before settling still give just one toast, so a second check does not
            // start while one is running. The stub's 1.1 is newer than the app's 1.0, which brings
            // the new-version message.
            host.find("btn_check_version").performClick();
            host.settle(1000);
            assertEquals(1, host.toastsNow().size());
            assertEquals(host.app.getString(R.string.find_new_version), host.toastsNow().get(0));
            host.tap("wallpaper");
            assertEquals("http://app.vendor.example/view/4182.htm", lastExternal(host).getDataString());
            host.tap("more_our_app");
            assertEquals(Intent.ACTION_VIEW, lastExternal(host).getAction());
            host.tap("lin_about_back");
            assertTrue(host.stack.isEmpty());
        }
    }
}
