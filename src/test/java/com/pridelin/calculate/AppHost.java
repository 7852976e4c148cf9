/*
 * Drives the app under Robolectric the way the system and a user would. The constructor fakes the
 * device first (a MediaStore audio table with the tick sound, a connected Wi-Fi network and a
 * bindable PlayServer) and then launches the first activity. stack models the back stack, with its
 * last controller as the top activity: launch pushes onto it, and settle pops activities that are
 * finishing and resumes the one below. Every user action (tap, swipe, press, type, back, rotate)
 * ends with settle, which alternates main-looper time with real sleeps until background threads
 * are done. news reports only what appeared since its last call, tracked by the seen counters.
 */
package com.pridelin.calculate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.policy.DecorView;
import com.pridelin.calculate.Service.PlayServer;
import com.pridelin.update.UpdateVersionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: starts activities and services as the system would,
 * delivers touches, runs the main looper and background work, and reports what a user sees.
 */
public class AppHost {
    /**
     * The Robolectric Application of this run; every system service below is taken from it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order; the last one is the top activity, which gets touches and the
     * back key.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents for components outside the app's package, kept for the test to inspect instead of
     * being started.
     */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Created on the first started service intent and reused for all later ones.
     */
    private UpdateVersionService updateService;
    /**
     * Each counter marks how far news has reported its list; ticksPlayed is raised by the media
     * callback in the constructor.
     */
    private int toastsSeen, dialogsSeen, notificationsSeen, ticksPlayed, ticksSeen;
    /**
     * Start time of the last tick play already counted, so repeated callbacks for one play count
     * only once.
     */
    private long tickStart;
    /** How long each step lets the app work before the next one. */
    public long stepMillis = 300;
    private final List<View> popupsSeen = new ArrayList<>();

    /** Starts the app at the given activity, with PlayServer ready to be bound and the device's tick sound. */
    public AppHost(Class<? extends Activity> first) {
        // Registering under the "media" authority makes the app's MediaStore queries reach
        // DeviceSounds.
        Robolectric.setupContentProvider(DeviceSounds.class, "media");
        // A 100 ms sound with no preparation delay; its event at 1 ms marks each play.
        ShadowMediaPlayer.MediaInfo tick = new ShadowMediaPlayer.MediaInfo(100, 0);
        // Runs once or more as each play passes into the sound; a play is told by its start time.
        tick.scheduleEventAtOffset(1, (player, shadow) -> {
            long start = ReflectionHelpers.getField(shadow, "startTime");
            if (start != tickStart) ticksPlayed++;
            tickStart = start;
        });
        // Ties this media info to the file path DeviceSounds reports, so the app's MediaPlayer can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DeviceSounds.TICK), tick);
        // Granted up front, so code that checks this permission finds it given.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection so that getTypeName, and with it NetworkUtils.getNetworkType, returns
        // "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // The service is created once here, and its binder is handed to every bindService for
        // PlayServer, as if the service were running.
        ServiceController<PlayServer> play = Robolectric.buildService(PlayServer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayServer.class),
                play.get().onBind(new Intent(app, PlayServer.class)));
        // Launched last, once the sounds, network and service are in place.
        launch(new Intent(app, first));
    }

    /** MediaStore's audio table of a device, with the key tick sound in it. */
    public static class DeviceSounds extends ContentProvider {
        static final String TICK = "/system/media/audio/ui/Effect_Tick.ogg";

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the query and always returns the same single row, in the title and _data columns
         * of MediaStore audio.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"title", "_data"});
            cursor.addRow(new Object[]{"Effect_Tick", TICK});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Throws IndexOutOfBoundsException once every activity has ended.
     */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public void launch(Intent intent) {
        // The activity class comes from the intent's component, so only explicit intents can be
        // launched.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        // The current top is paused before the new activity is set up, in the order Android uses.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        stack.add(c);
        // setup runs create, start, post-create and resume, and makes the activity visible.
        c.setup();
        // A full second lets the new screen's first posted work and background starts run.
        settle(1000);
        awaitStart();
    }

    /** Waits, however slow the machine, until MainActivity's InitTask and the refresh it posts have run. */
    private void awaitStart() {
        // Loops only while the top is MainActivity, so for other activities it returns at once.
        // Each round settles 50 ms more, for at most 120 s of wall time.
        for (long end = System.currentTimeMillis() + 120_000; !stack.isEmpty() && top() instanceof MainActivity; settle(50)) {
            // initTask, handler and refreshTask are private fields of MainActivity read by name,
            // so renaming them there breaks this wait.
            AsyncTask<?, ?, ?> init = ReflectionHelpers.getField(top(), "initTask");
            Handler handler = ReflectionHelpers.getField(top(), "handler");
            // Starting counts as done when the InitTask has finished and the refresh it posts is
            // no longer pending on the handler.
            if (init.getStatus() == AsyncTask.Status.FINISHED
                    && !handler.hasCallbacks(ReflectionHelpers.getField(top(), "refreshTask"))) return;
            if (System.currentTimeMillis() > end) throw new IllegalStateException("MainActivity did not finish starting");
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Destroys the activity and takes its window away, as the system does. */
    private static void end(ActivityController<? extends Activity> c) {
        // The decor view is taken before destroy, while the window still holds it.
        View decor = c.get().getWindow().getDecorView();
        c.pause().stop().destroy();
        // A window still attached after destroy is removed at once, so windows() and find() never
        // reach an ended screen.
        if (decor.isAttachedToWindow()) WindowManagerGlobal.getInstance().removeView(decor, true);
    }

    /**
     * Runs due main-thread work for at least the given wall time, advancing the clock, and on
     * until the app's background threads (a check, a send, a download) have finished.
     */
    public void settle(long millis) {
        // At least 50 ms even when less is asked for, so settle(0) still lets due work run.
        long end = System.currentTimeMillis() + Math.max(millis, 50);
        // Background work can extend the wait by at most 60 s past the requested end.
        long cap = end + 60_000;
        do {
            // Each 20 ms slice of main-looper time is matched by a 20 ms real sleep, so the
            // looper's clock and background threads move forward together; settle(300) takes about
            // 15 slices.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Intents are followed inside the loop, so activities and services started by a tap
            // run within the same step.
            followIntents();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end || (appWorking() && System.currentTimeMillis() < cap));
        // Runs whatever is due at the final clock time, including work posted by background
        // threads that have just finished.
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing activities are ended from the top down, and each one newly exposed is
        // restarted and resumed, as when the user returns to it.
        while (!stack.isEmpty() && top().isFinishing()) {
            end(stack.remove(stack.size() - 1));
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Whether a thread other than this one is running the app's code. */
    private static boolean appWorking() {
        // A thread counts as working when any frame of its stack is in a com.pridelin. class, so a
        // thread that only waits inside app code also keeps settle running until the cap.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : t.getValue()) if (frame.getClassName().startsWith("com.pridelin.")) return true;
        }
        return false;
    }

    /** Starts the app's own activities and services the code asked for; others are recorded. */
    private void followIntents() {
        Intent intent;
        // Service starts are handled first, and all of them go to the single UpdateVersionService
        // instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // UpdateVersionService is the only service the app starts; it lives on like a started one.
            if (updateService == null) updateService = Robolectric.buildService(UpdateVersionService.class).create().get();
            // Every delivery passes flags 0 and start id 1, as a fresh start would.
            updateService.onStartCommand(intent, 0, 1);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Explicit intents for this package are launched; each launch settles and may follow
            // further intents in turn.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else {
                external.add(intent);
                // Printed with its data URI, so the log shows where an outside app would have been
                // sent.
                System.out.println("started: " + intent + (intent.getData() != null ? " data=" + intent.getData() : ""));
            }
        }
    }

    public View find(String idName) {
        // getIdentifier returns 0 for an unknown name, which finds nothing and ends in the
        // exception below.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // Windows are searched newest first, so a dialog's view wins over a view with the same id
        // behind it; hidden views are skipped.
        for (View root : windows()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no view " + idName);
    }

    /** Root views of the shown windows: popups and dialogs, newest first, then the top activity's. */
    public List<View> windows() {
        List<View> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) activities.add(c.get().getWindow().getDecorView());
        List<View> roots = new ArrayList<>();
        // WindowManagerGlobal's private mViews holds the root of every attached window, in the
        // order the windows were added.
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Inserting at the front reverses that order, so the newest popup or dialog comes first;
        // activity windows are left out here.
        for (View v : all) if (!activities.contains(v) && v.isShown()) roots.add(0, v);
        // Only the top activity's window is added, never those of paused activities below it.
        if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** A tap at the view's centre, delivered to its window as a finger would. */
    public void tap(String idName) {
        View v = find(idName);
        // Views in the top activity get a real down and up 50 ms apart, so touch listeners and
        // gesture detectors see them; views in dialogs and popups are clicked directly.
        if (v.getRootView() == top().getWindow().getDecorView()) {
            touch(v, MotionEvent.ACTION_DOWN, 0, 0);
            touch(v, MotionEvent.ACTION_UP, 0, 50);
        } else {
            v.performClick();
        }
        settle(stepMillis);
    }

    /** Taps the shown view, in any window, whose text is the given one (dialog buttons). */
    public void tapText(String text) {
        for (View root : windows()) {
            View v = withText(root, text);
            if (v != null) {
                // List rows such as single-choice dialog items are handled by their AdapterView,
                // so the item click goes through the list as a real tap would.
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                settle(stepMillis);
                return;
            }
        }
        throw new IllegalArgumentException("no view with text " + text);
    }

    private static View withText(View v, String text) {
        // A hidden view hides its whole subtree, so the search stops there; text must match
        // exactly.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void longPress(String idName) {
        View v = find(idName);
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        // A full second of looper time between down and up lets the long-press timeout fire while
        // the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(v, MotionEvent.ACTION_UP, 0, 1000);
        settle(stepMillis);
    }

    public void swipe(String idName) {
        View v = find(idName);
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        // Five moves of width/12 each to the left, 10 ms apart: on a 1080-pixel view the finger
        // ends 450 pixels to the left after 60 ms, well fast enough for a fling.
        for (int i = 1; i <= 5; i++) touch(v, MotionEvent.ACTION_MOVE, -v.getWidth() * i / 12f, i * 10);
        touch(v, MotionEvent.ACTION_UP, -v.getWidth() * 5 / 12f, 60);
        settle(stepMillis);
    }

    /**
     * Shared by every event of one gesture: it is set on ACTION_DOWN and reused by the later
     * events.
     */
    private long downTime;

    private void touch(View v, int action, float dx, long dt) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downTime, downTime + dt, action,
                at[0] + v.getWidth() / 2f + dx, at[1] + v.getHeight() / 2f, 0);
        v.getRootView().dispatchTouchEvent(e);
        // The event is returned to the pool once it has been dispatched.
        e.recycle();
    }

    public void type(String idName, String text) {
        EditText edit = (EditText) find(idName);
        // Focus comes first, as a user's tap would give it; the text is then set whole, so text
        // watchers see one change and no key events are sent.
        edit.requestFocus();
        edit.setText(text);
        settle(stepMillis);
    }

    public void back() {
        // A screen that finishes on back is ended by the settle that follows.
        top().onBackPressed();
        settle(stepMillis);
    }

    /** Turns the device, handing the calculation over as Android does. */
    public void rotate() {
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // "+port" or "+land" flips only the orientation and keeps the other qualifiers.
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        // Only the top activity gets the change, and it is recreated unless it handles orientation
        // changes itself; awaitStart then waits for a recreated MainActivity to finish starting.
        stack.get(stack.size() - 1).configurationChange(app.getResources().getConfiguration()).visible();
        settle(stepMillis);
        awaitStart();
    }

    /** Ends the task and starts the launcher activity again in the same process. */
    public void relaunch(Class<? extends Activity> first) {
        while (!stack.isEmpty()) end(stack.remove(stack.size() - 1));
        // The Application and static state survive, as in a process that was kept alive.
        launch(new Intent(app, first));
    }

    /** Taps keys written as characters (0-9 . + - * / = % n for +/-, A for AC or C); returns the display. */
    public String press(String keys) {
        // Each entry is the key character followed by its view id, such as "5btn_five", and
        // entries are separated by spaces.
        String ids = "0btn_linear_zero 1btn_one 2btn_two 3btn_three 4btn_four 5btn_five 6btn_six 7btn_seven "
                + "8btn_eight 9btn_nine .btn_dot +btn_plus -btn_sub *btn_muliti /btn_div =btn_equal %btn_percent "
                + "nbtn_add_sub Abtn_ac";
        for (char key : keys.toCharArray()) {
            // Looking up the character plus "btn_" finds its entry, and the id runs from after the
            // character to the next space or the end, so '5' taps btn_five and 'A' taps btn_ac.
            int at = ids.indexOf(key + "btn_");
            tap(ids.substring(at + 1, ids.indexOf(' ', at) < 0 ? ids.length() : ids.indexOf(' ', at)));
        }
        // The display's text after the last key and its settle.
        return text("tv_display");
    }

    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    /** What appeared since the last call: toasts, dialogs and popups, notifications, the tick sound. */
    public List<String> news() {
        List<String> out = new ArrayList<>();
        // Each tick counted by the media callback since the last call becomes one line.
        for (; ticksSeen < ticksPlayed; ticksSeen++) out.add("sound: tick played");
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            // The toast's text is read from the shadow's private text field.
            out.add("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toastsSeen)), "text"));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            View decor = dialogs.get(dialogsSeen).getWindow().getDecorView();
            // Remembered, so the popup scan below does not report the same dialog window again.
            popupsSeen.add(decor);
            boolean open = dialogs.get(dialogsSeen).isShowing();
            StringBuilder sb = new StringBuilder();
            // An open dialog lists only the views shown on screen; a closed one lists its views by
            // their own visibility, since nothing in it is shown any more.
            collect(decor, sb, open);
            out.add("dialog: " + sb.toString().trim() + (open ? "" : " (closed)"));
        }
        for (View root : windows()) {
            // Windows that are not a DecorView, such as PopupWindows, are reported once each.
            if (!popupsSeen.contains(root) && !(root instanceof DecorView)) {
                popupsSeen.add(root);
                out.add("popup: " + texts(root));
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> ns = shadowOf(nm).getAllNotifications();
        for (; notificationsSeen < ns.size(); notificationsSeen++) {
            // Only the title extra of each notification is reported.
            out.add("notification: " + ns.get(notificationsSeen).extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        return out;
    }

    /** The texts of all toasts shown so far. */
    public List<String> toastsNow() {
        // Unlike news, this lists every toast each time and leaves the counters alone.
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(app).getShownToasts()) out.add(ReflectionHelpers.getField(shadowOf(t), "text"));
        return out;
    }

    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb, true);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb, boolean shownOnly) {
        if (shownOnly ? !v.isShown() : v.getVisibility() != View.VISIBLE) return;
        // A WebView is shown by the URL it loaded.
        if (v instanceof WebView) sb.append("[page ").append(((WebView) v).getUrl()).append("] ");
        // Text views with empty text add nothing; the output looks like "[OK] [on] ".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append("] ");
        }
        // Checkable views add "[on]" or "[off]", so switch and checkbox states appear in the text.
        if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? "[on] " : "[off] ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb, shownOnly);
        }
    }

    /** Draws the top activity's window into a PNG file. */
    public void screenshot(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
