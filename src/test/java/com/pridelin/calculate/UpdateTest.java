package com.pridelin.calculate;

import android.content.Intent;

import com.pridelin.calculate.activitys.AboutActivity;
import com.pridelin.update.UpdateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Update check, download and install against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "PK\u0003\u0004 placeholder package of version 1.1".getBytes();

    private static String lastDialog() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : "";
    }

    private AppHost about() {
        AppHost host = new AppHost(AboutActivity.class);
        assertEquals("v1.0", host.text("tv_version"));
        return host;
    }

    @Test
    public void aHigherServedVersionOffersTheUpdateThatDownloadsAndInstalls() throws Exception {
        try (Stub stub = new Stub("1.1", APK)) {
            AppHost host = about();
            host.tap("btn_check");
            host.settle(1000);
            assertTrue(lastDialog().contains(host.app.getString(R.string.find_new_version)));
            host.tapText(host.app.getString(R.string.update_now));
            host.settle(1500);
            Intent install = host.external.get(host.external.size() - 1);
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
            assertTrue(install.getData().getPath().startsWith(UpdateUtils.basePath));
        }
    }

    @Test
    public void aForcedUpdateShowsItsProgress() throws Exception {
        try (Stub stub = new Stub("1.1", APK, true)) {
            AppHost host = about();
            host.tap("btn_check");
            host.settle(1000);
            assertTrue(lastDialog().contains(host.app.getString(R.string.force_update_msg)));
            host.tapText(host.app.getString(R.string.update_now));
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.progress) != null);
            host.settle(1500);
            assertEquals("application/vnd.android.package-archive", host.external.get(host.external.size() - 1).getType());
        }
    }

    @Test
    public void cancellingAForcedUpdateClosesTheScreen() throws Exception {
        try (Stub stub = new Stub("1.1", APK, true)) {
            AppHost host = about();
            host.tap("btn_check");
            host.settle(1000);
            host.tapText(host.app.getString(R.string.update_cancel));
            assertTrue(host.stack.isEmpty());
        }
    }

    @Test
    public void anEqualServedVersionIsTheNewest() throws Exception {
        try (Stub stub = new Stub("1.0", APK)) {
            AppHost host = about();
            host.tap("btn_check");
            host.settle(1000);
            assertEquals(Arrays.asList(host.app.getString(R.string.newest_version)), host.toastsNow());
            assertEquals("", lastDialog());
        }
    }

    @Test
    public void withTheServerDownTheCheckingDialogJustCloses() throws Exception {
        new Stub("1.1", APK).close();
        AppHost host = about();
        host.tap("btn_check");
        host.settle(1000);
        assertEquals("", lastDialog());
        assertTrue(host.toastsNow().isEmpty());
    }

    @Test
    public void theLaunchCheckShowsANewVersionOncePerInterval() throws Exception {
        try (Stub stub = new Stub("1.1", APK)) {
            AppHost host = new AppHost(MainActivity.class);
            host.settle(1000);
            assertTrue(lastDialog().contains(host.app.getString(R.string.find_new_version)));
            host.tapText(host.app.getString(R.string.update_cancel));
            host.relaunch(MainActivity.class);
            host.settle(1000);
            assertFalse(lastDialog().contains(host.app.getString(R.string.find_new_version)));
        }
    }
}
