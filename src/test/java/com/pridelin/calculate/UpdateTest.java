package com.pridelin.calculate;

import android.content.Context;
import android.content.Intent;

import com.pridelin.calculate.activitys.AboutActivity;
import com.pridelin.update.UpdateUtils;
import com.pridelin.update.UpdateVersionService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void onlyTheAppsOwnBroadcastsReachTheUpdateDialogs() {
        AppHost host = about();
        int found = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.pridelin_calculate_install_new_version")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                found++;
            }
        }
        assertEquals(1, found);
    }

    @Test
    public void versionsCompareByNumberPerPart() throws Exception {
        try (Stub stub = new Stub("1.10", APK)) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
            AppHost host = new AppHost(AboutActivity.class);
            host.tap("btn_check");
            host.settle(1000);
            assertTrue(lastDialog().contains(host.app.getString(R.string.find_new_version)));
        }
    }

    /** A body sent without its length is kept; a server that stops sending ends the download as failed. */
    @Test
    public void downloadsWithoutALengthAndGivesUpOnAStalledServer() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chunked.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/stalled.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK, 0, 4);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            UpdateVersionService service = Robolectric.setupService(UpdateVersionService.class);
            File dest = new File(UpdateUtils.basePath + "update/test.apk");
            dest.getParentFile().mkdirs();
            assertTrue(service.downloadFile(base + "/chunked.apk", dest.getPath(), true, true, false, 2));
            assertArrayEquals(APK, Files.readAllBytes(dest.toPath()));
            boolean[] result = {true};
            Thread download = new Thread(() -> result[0] = service.downloadFile(base + "/stalled.apk", dest.getPath(), true, true, false, 2));
            download.setDaemon(true);
            download.start();
            download.join(20000);
            assertFalse(download.isAlive());
            assertFalse(result[0]);
        } finally {
            release.countDown();
            server.stop(0);
        }
    }
}
