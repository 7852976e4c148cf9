/*
 * Reads the launch settings from system properties, opens the chosen activity through AppHost,
 * then hands each step to the matching AppHost action and calls report after it. report prints the
 * top activity and either MainActivity's display state or the texts of any other screen, then
 * AppHost's news and the clipboard. The loop and report both check AppHost's stack so a closed app
 * is still reported.
 */
package com.pridelin.calculate;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pridelin.calculate.view.SpecialButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches an activity of the app and plays the steps in
 * -Dapp.steps, separated by '|', printing what the user sees after each and a PNG at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The qualifier is set before AppHost creates the first activity, so that launch already
        // uses landscape resources.
        if ("land".equals(System.getProperty("app.orientation"))) RuntimeEnvironment.setQualifiers("+land");
        // The property is a name relative to this package, so "activitys.AboutActivity" loads
        // com.pridelin.calculate.activitys.AboutActivity.
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName("com.pridelin.calculate."
                + System.getProperty("app.activity", "MainActivity"));
        AppHost host = new AppHost(first);
        report(host, "launch " + first.getSimpleName());
        // split takes a regex, so the pipe is escaped; an unset property gives one empty string,
        // which the isEmpty check skips.
        for (String step : System.getProperty("app.steps", "").split("\\|")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            // arg is the text after the first colon, for example "500" from "wait:500"; with no
            // colon indexOf gives -1 and arg is the whole step.
            String arg = step.substring(step.indexOf(':') + 1);
            // Whole words are matched first, then prefixes; any other step is taken as a view id
            // to tap. "type:" splits at the first '=', so "type:a=b=c" types "b=c" into "a".
            if (step.equals("rotate")) host.rotate();
            else if (step.equals("back")) host.back();
            else if (step.equals("relaunch")) host.relaunch(first);
            else if (step.startsWith("wait:")) host.settle(Long.parseLong(arg));
            else if (step.startsWith("long:")) host.longPress(arg);
            else if (step.startsWith("swipe:")) host.swipe(arg);
            else if (step.startsWith("text:")) host.tapText(arg);
            else if (step.startsWith("type:")) host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else host.tap(step);
            report(host, step);
        }
        // After a step such as "back" empties the stack there is no window, so no screenshot is
        // taken.
        if (!host.stack.isEmpty()) {
            host.screenshot(System.getProperty("app.png", "target/screen.png"));
            System.out.println("screenshot: " + System.getProperty("app.png", "target/screen.png"));
        }
    }

    private static void report(AppHost host, String step) {
        System.out.println("> " + step + "   [" + (host.stack.isEmpty() ? "app closed" : host.top().getClass().getName()) + "]");
        if (!host.stack.isEmpty() && host.top() instanceof MainActivity) {
            System.out.println("  display: " + host.text("tv_display") + "   expression: " + host.text("tv_show_exp")
                    + "   gear: " + (((ViewGroup) host.find("rl_setting")).getChildAt(0).isShown() ? "shown" : "hidden")
                    + "   lit:" + litKeys(host.find("tb_keybord")));
        } else if (!host.stack.isEmpty()) {
            System.out.println("  screen: " + AppHost.texts(host.top().getWindow().getDecorView()));
        }
        for (String line : host.news()) System.out.println("  " + line);
        ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip.hasPrimaryClip()) System.out.println("  clipboard: " + clip.getPrimaryClip().getItemAt(0).getText());
    }

    /**
     * Walks the tree depth first and collects " name" for each SpecialButtonView whose
     * startTransition() returns true, without descending into it; names come in child order.
     */
    private static String litKeys(View v) {
        if (v instanceof SpecialButtonView && ((SpecialButtonView) v).startTransition()) {
            return " " + v.getResources().getResourceEntryName(v.getId());
        }
        String lit = "";
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lit += litKeys(((ViewGroup) v).getChildAt(i));
        }
        return lit;
    }
}
