package com.example.webview;

import static com.example.webview.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private HttpServer server;
    private String config = "{}";
    /** Holds /web.zip back until counted down. */
    private CountDownLatch zipGate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        server = server();
        server.createContext("/config.json", ex -> reply(ex, 200, config.getBytes("UTF-8")));
        RuntimeEnvironment.getApplication().getSharedPreferences("web_source", Context.MODE_PRIVATE)
                .edit().putString("config_url", url(server, "/config.json")).commit();
    }

    @After
    public void tearDown() {
        zipGate.countDown();
        server.stop(0);
    }

    private SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private WebSourceManager wsm() {
        return new WebSourceManager(RuntimeEnvironment.getApplication());
    }

    private void assertStartedMain(SplashActivity a) {
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    private Intent nextStarted(SplashActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private View decor(SplashActivity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void countdownThenSkipReachesMainOnce() throws Exception {
        SplashActivity a = start();
        assertNotNull(find(decor(a), "跳过 5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(decor(a), "跳过 4").performClick();
        assertStartedMain(a);
        assertTrue(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(nextStarted(a));

        ActivityController<SplashActivity> back = Robolectric.buildActivity(SplashActivity.class).setup();
        back.get().onBackPressed();
        back.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(nextStarted(back.get()));
    }

    @Test
    public void splashImageFromConfigIsShownAndCached() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 7, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger hits = new AtomicInteger();
        server.createContext("/splash.png", ex -> {
            hits.incrementAndGet();
            reply(ex, 200, png.toByteArray());
        });
        config = "{\"splashImage\":\"" + url(server, "/splash.png") + "\"}";
        start();
        waitFor(() -> wsm().resolveSplashImage().endsWith("/splash.png"));

        SplashActivity a = start();
        ViewGroup root = (ViewGroup) find(decor(a), "跳过 5").getParent();
        ImageView iv = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 3);
        waitFor(() -> new File(a.getFilesDir(), "splash_cache/splash_img").exists());

        start();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hits.get());
    }

    @Test
    public void appUpdateOpensBrowserThenMain() throws Exception {
        config = "{\"app\":{\"version\":\"1.1\",\"url\":\"http://example.com/app.apk\"}}";
        SplashActivity a = start();
        waitFor(() -> find(decor(a), "立即更新") != null);
        assertNotNull(find(decor(a), "v1.0  →  v1.1"));
        find(decor(a), "立即更新").performClick();
        assertStartedMain(a);
        Intent browser = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/app.apk", browser.getDataString());
    }

    @Test
    public void forcedAppUpdateClosesSplash() throws Exception {
        config = "{\"app\":{\"version\":\"2\",\"force\":true,\"url\":\"http://example.com/app.apk\"}}";
        SplashActivity a = start();
        waitFor(() -> find(decor(a), "立即更新") != null);
        assertNull(find(decor(a), "稍后再说"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(nextStarted(a));
        find(decor(a), "立即更新").performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted(a).getAction());
        assertNull(nextStarted(a));
        assertTrue(a.isFinishing());
    }

    private SplashActivity updateResources(byte[] zip, String sha256) throws Exception {
        server.createContext("/web.zip", ex -> {
            try {
                zipGate.await();
            } catch (InterruptedException ignored) {
            }
            reply(ex, 200, zip);
        });
        config = "{\"web\":{\"version\":2,\"url\":\"" + url(server, "/web.zip")
                + "\",\"sha256\":\"" + sha256 + "\"}}";
        SplashActivity a = start();
        waitFor(() -> find(decor(a), "v2") != null);
        find(decor(a), "立即更新").performClick();
        return a;
    }

    @Test
    public void resourceUpdateInstallsVerifiedZip() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buf);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("v2".getBytes("UTF-8"));
        zip.close();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(buf.toByteArray())) {
            sha.append(String.format("%02x", b));
        }
        zipGate = new CountDownLatch(1);
        SplashActivity a = updateResources(buf.toByteArray(), sha.toString());
        // Neither the timeout nor a tap on the image leaves while the zip downloads.
        View image = ((ViewGroup) find(decor(a), "跳过 5").getParent()).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        image.performClick();
        assertNull(nextStarted(a));
        zipGate.countDown();
        waitFor(() -> "更新完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("v2", new String(Files.readAllBytes(new File(wsm().webDir(), "index.html").toPath()), "UTF-8"));
        assertEquals(2, wsm().getLocalVersion());
        assertStartedMain(a);
    }

    @Test
    public void wrongChecksumKeepsOldVersion() throws Exception {
        SplashActivity a = updateResources("not the zip".getBytes("UTF-8"), "00");
        waitFor(() -> "更新失败，将使用旧版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, wsm().getLocalVersion());
        assertStartedMain(a);
    }

    @Test
    public void unreachableConfigTimesOutIntoMain() throws Exception {
        server.stop(0);
        SplashActivity a = start();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(nextStarted(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStartedMain(a);
    }

    @Test
    public void builtinPagesAreSeededOnce() throws Exception {
        start();
        File index = new File(wsm().webDir(), "index.html");
        assertTrue(index.exists());
        index.delete();
        start();
        assertFalse(index.exists());
    }

    @Test
    public void configRules() throws Exception {
        assertTrue(WebSourceManager.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, WebSourceManager.compareVersions("1.0", "1.0.0"));
        assertTrue(WebSourceManager.compareVersions("1.0", "1.0.1") < 0);

        config = "{broken";
        WebSourceManager.RemoteConfigResult r = wsm().fetchRemoteConfig();
        assertFalse(r.ok);
        assertNotNull(r.error);

        server.removeContext("/config.json");
        r = wsm().fetchRemoteConfig();
        assertFalse(r.ok);
        assertTrue(r.error, r.error.contains("HTTP 404"));
    }
}
