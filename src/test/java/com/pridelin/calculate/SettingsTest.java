/*
 * Covers MainActivity beyond arithmetic: the gear, the rows it opens, the expression panel's
 * slide, the delete key, the decimal comma, the touch tone, copy and paste, rotation, the kept
 * result and the help page. Settings are changed as a user would change them: open the screen
 * through the gear, tap a row and go back. Each test then sees the preference take effect in
 * MainActivity. Private fields are read with ReflectionHelpers where no view shows the state.
 */
package com.pridelin.calculate;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.pridelin.calculate.activitys.SettingActivity;
import com.pridelin.calculate.activitys.WebActivity;
import com.pridelin.calculate.view.SpecialButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calculator's other jobs: gear and settings, delete key, copy and paste, rotation, saved result. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;

    /**
     * Starts MainActivity in a fresh host and stores it in the field that the helpers below read.
     */
    private AppHost launch() {
        host = new AppHost(MainActivity.class);
        host.stepMillis = 60;
        return host;
    }

    private boolean gearShown() {
        // Reads the first child of rl_setting; whether it is shown is taken as the gear being out.
        return ((ViewGroup) host.find("rl_setting")).getChildAt(0).isShown();
    }

    /**
     * Opens settings through the gear, checks that they came up, taps one row and returns to
     * MainActivity.
     */
    private void setting(String row) {
        host.tap("rl_setting");
        assertTrue(host.top() instanceof SettingActivity);
        host.tap(row);
        host.back();
    }

    @Test
    public void theGearOpensSettingsAndClosesItselfWhenAutoCloseIsOn() {
        launch();
        setting("rl_auto_close");
        assertTrue(gearShown());
        // With auto close on, the gear hides itself once 3600 ms pass. The first tap then only
        // brings it back, and the second tap opens settings.
        host.settle(3600);
        assertFalse(gearShown());
        host.tap("rl_setting");
        assertTrue(gearShown());
        assertTrue(host.top() instanceof MainActivity);
        host.tap("rl_setting");
        assertTrue(host.top() instanceof SettingActivity);
        assertEquals(View.GONE, host.top().findViewById(R.id.rl_touch_vibrator).getVisibility());
    }

    @Test
    public void theExpressionPanelSlidesBackEvenly() {
        launch();
        View panel = host.find("rl_exp");
        Object layout = panel.getParent();
        int expanded = ReflectionHelpers.getField(layout, "expandedMargin");
        int collapsed = ReflectionHelpers.getField(layout, "collapsedMargin");
        ReflectionHelpers.callInstanceMethod(layout, "animateCollapse");
        Animation slide = panel.getAnimation();
        // The call at 0 ms fixes the animation's start time, so the call at 150 ms lands halfway
        // through.
        slide.getTransformation(0, new Transformation());
        slide.getTransformation(150, new Transformation());
        // Halfway through the 300 ms slide, the margin is halfway between its two ends.
        assertEquals((expanded + collapsed) / 2f, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).leftMargin, 1f);
    }

    @Test
    public void showExpressionTurnsTheExpressionLineOnAndOff() {
        launch();
        setting("rl_show_exp");
        host.press("2+3*");
        assertEquals("2+3×", host.text("tv_show_exp"));
        setting("rl_show_exp");
        // Turned off again, the line is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.tv_show_exp).getVisibility());
    }

    @Test
    @Config(qualifiers = "w740dp-h300dp-land")
    public void showExpressionIsGreyedWithoutRoomForTheLine() {
        launch();
        // The display has no room for the line, and in landscape it hides its gear as well.
        assertFalse(host.top().findViewById(R.id.rl_setting).isShown());
        // With the gear hidden, settings are opened by Intent instead.
        host.launch(new Intent(host.app, SettingActivity.class));
        assertFalse(host.find("rl_show_exp").isEnabled());
    }

    @Test
    public void showBackSplitsTheZeroKeyAndAddsADeleteKeyThatSurvivesARelaunch() {
        launch();
        setting("rl_show_back");
        host.press("123");
        host.tap("btn_id_delete");
        assertEquals("12", host.text("tv_display"));
        // The relaunch shows that the delete key is still there. The sign and percent keys still
        // work on the split layout, and deleting the only digit leaves 0.
        host.relaunch(MainActivity.class);
        host.stepMillis = 60;
        assertEquals("-5", host.press("AA5n"));
        assertEquals("0.5", host.press("A50%"));
        host.press("A7");
        host.tap("btn_id_delete");
        assertEquals("0", host.text("tv_display"));
        setting("rl_show_back");
        // With the row turned off again, the sign key still works.
        assertEquals("-40", host.press("A40n"));
    }

    @Test
    public void commaFlagMakesTheDecimalMarkAComma() {
        launch();
        setting("rl_comma_flag");
        // With the comma on, 2.5 shows as 2,5, and the thousands mark turns from a comma to a dot.
        assertEquals("2,5", host.press("1.5+1="));
        assertEquals("1.234,5", host.press("A1234.5"));
    }

    @Test
    public void touchTonePlaysTheTickSoundFromMediaStore() {
        launch();
        host.tap("rl_setting");
        assertTrue(host.find("rl_touch_tone").isShown());
        host.tap("rl_touch_tone");
        host.back();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        host.press("7");
        Object server = ReflectionHelpers.getField(host.top(), "playServer");
        // The player is reached through the playServer field and its backend, since no view shows
        // whether a tick is playing.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "backend"), "player");
        assertTrue(player.isPlaying());
        // The tick follows the ringer level, as a share of its top.
        assertEquals(3f / audio.getStreamMaxVolume(AudioManager.STREAM_RING), shadowOf(player).getLeftVolume(), 0.001f);
    }

    @Test
    public void withoutATickSoundTheTouchToneRowIsHidden() {
        launch();
        // The media provider is removed after the first launch, so the relaunched screen starts
        // without it.
        ShadowContentResolver.registerProviderInternal("media", null);
        host.relaunch(MainActivity.class);
        host.tap("rl_setting");
        assertFalse(host.top().findViewById(R.id.rl_touch_tone).isShown());
    }

    @Test
    public void longPressCopiesTheResultAndPastesANumber() {
        launch();
        View display = host.find("rl_display_view");
        host.press("2/8=");
        host.longPress("tv_display");
        // A long press marks the display with the pressed color, and copying restores the normal
        // background.
        assertEquals(host.app.getResources().getColor(R.color.color_press_display),
                ((ColorDrawable) display.getBackground()).getColor());
        host.tap("rl_copy");
        ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0.25", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.app.getResources().getColor(R.color.color_bg),
                ((ColorDrawable) display.getBackground()).getColor());
        host.press("AA");
        host.longPress("tv_display");
        host.tap("rl_paster");
        assertEquals("0.25", host.text("tv_display"));
        // A pasted number stays open for typing, so 3 is appended to 0.25 and does not start a new
        // number.
        assertEquals("0.253", host.press("3"));
    }

    @Test
    public void rotationKeepsTheCalculationAndTheLitOperator() {
        launch();
        host.press("2+");
        host.rotate();
        // The plus key is still lit after rotation and 2+ is still pending, so 3= gives 5.
        assertTrue(((SpecialButtonView) host.find("btn_plus")).startTransition());
        assertEquals("5", host.press("3="));
    }

    @Test
    public void theResultIsShownAgainAtTheNextLaunch() {
        launch();
        host.press("123=");
        host.relaunch(MainActivity.class);
        // The last result comes back after a relaunch. After all clear, the value kept is 0.
        assertEquals("123", host.text("tv_display"));
        host.press("AA");
        host.relaunch(MainActivity.class);
        assertEquals("0", host.text("tv_display"));
        // A number being typed is kept when the app goes away, 1 like any other digit.
        host.press("A1");
        host.relaunch(MainActivity.class);
        assertEquals("1", host.text("tv_display"));
    }

    @Test
    public void instructionsShowTheBundledHelpPage() {
        launch();
        host.tap("rl_setting");
        host.tap("btn_instructions");
        assertTrue(host.top() instanceof WebActivity);
        // The WebView is the first child of main_content. Its URL shows the page is loaded from
        // the app's assets.
        WebView web = (WebView) ((ViewGroup) host.find("main_content")).getChildAt(0);
        assertEquals("file:///android_asset/read.html", web.getUrl());
    }
}
