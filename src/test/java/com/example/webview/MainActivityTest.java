package com.example.webview;

import static com.example.webview.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    /** As in a new process: no download list is held yet. */
    private static void newProcess() throws Exception {
        Field f = DownloadManagerHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
        server = server();
        server.createContext("/report", ex -> reply(ex, 200, "hello".getBytes("UTF-8"),
                "Content-Disposition", "attachment; filename=\"report.txt\""));
        server.createContext("/missing", ex -> reply(ex, 404, new byte[0]));
        // Sends one byte, then the rest once released.
        server.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, 100000);
            OutputStream out = ex.getResponseBody();
            out.write(0);
            out.flush();
            try {
                release.await();
                out.write(new byte[99999]);
            } catch (Exception ignored) {
            }
            out.close();
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView webView(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private void download(MainActivity a, String path) {
        shadowOf(webView(a)).getDownloadListener().onDownloadStart(
                path.startsWith("/") ? url(server, path) : path, "test", null, null, 0);
    }

    private View decor(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    @Test
    public void loadsHomePage() {
        MainActivity a = start();
        File index = new File(a.getFilesDir(), "web/index.html");
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(webView(a)).getLastLoadedUrl());

        a.getSharedPreferences("web_source", Context.MODE_PRIVATE).edit()
                .putString("home_url", "http://example.com/").commit();
        assertEquals("http://example.com/", shadowOf(webView(start())).getLastLoadedUrl());
    }

    @Test
    public void downloadTakesContentDispositionNameAndKeepsExistingFile() throws Exception {
        MainActivity a = start();
        download(a, "/report");
        assertEquals("已加入下载", ShadowToast.getTextOfLatestToast());
        download(a, "/report");
        File dir = a.getExternalFilesDir("Download");
        waitFor(() -> find(decor(a), "下载中 0 · 已完成 2") != null);
        assertTrue(new File(dir, "report.txt").exists() && new File(dir, "report(1).txt").exists());
        assertNotNull(find(decor(a), "report(1).txt"));
    }

    @Test
    public void dataUriIsSavedAndBlobAnd404Fail() throws Exception {
        MainActivity a = start();
        download(a, "data:image/png;base64,iVBORw0KGgo=");
        DownloadManagerHelper.Task t = DownloadManagerHelper.getInstance(a).getTasks().get(0);
        waitFor(() -> t.status == DownloadManagerHelper.STATUS_DONE);
        assertTrue(t.fileName, t.fileName.matches("download_\\d+\\.png"));
        assertEquals(8, new File(t.path).length());

        download(a, "blob:http://example.com/x");
        waitFor(() -> find(decor(a), "失败：不支持 blob 下载") != null);
        download(a, "/missing");
        waitFor(() -> find(decor(a), "失败：HTTP 404") != null);
    }

    @Test
    public void panelCancelsRetriesRemovesAndClears() throws Exception {
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(1));
        download(a, "/slow");
        waitFor(() -> find(decor(a), "取消") != null);
        find(decor(a), "取消").performClick();
        release.countDown();
        waitFor(() -> find(decor(a), "已取消") != null);
        find(decor(a), "重试").performClick();
        waitFor(() -> find(decor(a), "已完成") != null);
        assertNotNull(find(decor(a), "下载中 0 · 已完成 1"));
        find(decor(a), "清除已完成").performClick();
        waitFor(() -> find(decor(a), "下载中 0 · 已完成 0") != null);
        assertNull(find(decor(a), "slow"));

        download(a, "/report");
        waitFor(() -> find(decor(a), "已完成") != null);
        File file = new File(a.getExternalFilesDir("Download"), "report.txt");
        assertTrue(file.exists());
        find(decor(a), "删除").performClick();
        waitFor(() -> find(decor(a), "report.txt") == null);
        assertFalse(file.exists());
    }

    @Test
    public void runningTaskShowsInterruptedAfterRestart() throws Exception {
        MainActivity a = start();
        download(a, "/slow");
        newProcess();
        MainActivity b = start();
        waitFor(() -> find(decor(b), "失败：下载已中断") != null);
        assertNotNull(find(decor(b), "重试"));
    }
}
