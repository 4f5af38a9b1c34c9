/*
 * Knows where the app's web content and splash image come from. The built-in pages in the assets'
 * web/ folder are copied once into the local web folder; a remote config, fetched with a plain
 * HTTP GET, may name a home URL, a splash image, a newer app version and a newer web-resource zip.
 * The zip is installed over the local web folder only when its SHA-256 matches the config. What
 * the config gave and the installed resource version are kept in shared preferences.
 */
package com.example.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class WebSourceManager {

    private static final String TAG = "WebSourceManager";

    /**
     * One preferences file; KEY_CONFIG_URL overrides the config_url string resource when set.
     */
    private static final String PREF = "web_source";
    private static final String KEY_CONFIG_URL = "config_url";
    private static final String KEY_HOME_URL = "home_url";
    private static final String KEY_SPLASH = "splash_image";
    private static final String KEY_LOCAL_VERSION = "local_version";
    private static final String KEY_SEEDED = "seeded";
    private static final String DEFAULT_SPLASH = "res://drawable/splash";
    private static final String ASSET_WEB = "web";

    private final Context ctx;
    private final SharedPreferences prefs;

    /**
     * What one fetch found. ok is false when the config could not be read, with error saying why;
     * the app-update fields are filled from the config's "app" object, the resource fields from
     * its "web" object.
     */
    public static class RemoteConfigResult {
        public boolean ok;
        public String error;
        public boolean homeUrlChanged;
        public boolean splashChanged;

        public boolean hasAppUpdate;
        public String appVersion;
        public String localAppVersion;
        public String appUpdateTitle;
        public String appUpdateDesc;
        public boolean appUpdateForce;
        public String appUpdateUrl;

        public boolean hasZipUpdate;
        public int remoteVersion;
        public String description;
        public boolean force;
        public String downloadUrl;
        public String expectedSha256;
    }

    public WebSourceManager(Context ctx) {
        this.ctx = ctx;
        prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public File webDir() {
        return new File(ctx.getFilesDir(), ASSET_WEB);
    }

    /**
     * The configured home URL, else the local web folder's index.html.
     */
    public String resolveHomeUrl() {
        String url = prefs.getString(KEY_HOME_URL, "");
        if (!url.isEmpty()) return url;
        return "file://" + new File(webDir(), "index.html").getAbsolutePath();
    }

    /**
     * The splash source the last config gave (an empty one hides the image), else the built-in
     * drawable.
     */
    public String resolveSplashImage() {
        return prefs.getString(KEY_SPLASH, DEFAULT_SPLASH);
    }

    public int getLocalVersion() {
        return prefs.getInt(KEY_LOCAL_VERSION, 0);
    }

    public void setLocalVersion(int version) {
        prefs.edit().putInt(KEY_LOCAL_VERSION, version).apply();
    }

    /**
     * Copies the built-in pages on the first start only; a failed copy is tried again next time.
     */
    public void seedBuiltinIfNeeded() {
        if (prefs.getBoolean(KEY_SEEDED, false)) return;
        try {
            copyAsset(ASSET_WEB, webDir());
            prefs.edit().putBoolean(KEY_SEEDED, true).apply();
        } catch (IOException e) {
            Log.e(TAG, "内置网页复制失败：" + e.getMessage());
        }
    }

    private void copyAsset(String path, File dest) throws IOException {
        String[] names = ctx.getAssets().list(path);
        if (names != null && names.length > 0) {
            dest.mkdirs();
            for (String name : names) copyAsset(path + "/" + name, new File(dest, name));
            return;
        }
        InputStream in = ctx.getAssets().open(path);
        try {
            copy(in, new FileOutputStream(dest));
        } finally {
            in.close();
        }
    }

    /**
     * Never throws: any failure comes back as ok == false with the error text.
     */
    public RemoteConfigResult fetchRemoteConfig() {
        RemoteConfigResult r = new RemoteConfigResult();
        HttpURLConnection conn = null;
        try {
            String configUrl = prefs.getString(KEY_CONFIG_URL, ctx.getString(R.string.config_url));
            conn = (HttpURLConnection) new URL(configUrl).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(conn.getInputStream(), body);
            JSONObject o = new JSONObject(body.toString("UTF-8"));

            SharedPreferences.Editor ed = prefs.edit();
            if (o.has("homeUrl")) {
                String home = o.getString("homeUrl");
                r.homeUrlChanged = !home.equals(prefs.getString(KEY_HOME_URL, ""));
                ed.putString(KEY_HOME_URL, home);
            }
            if (o.has("splashImage")) {
                String splash = o.getString("splashImage");
                r.splashChanged = !splash.equals(resolveSplashImage());
                ed.putString(KEY_SPLASH, splash);
            }
            ed.apply();

            JSONObject app = o.optJSONObject("app");
            if (app != null) {
                r.appVersion = app.getString("version");
                r.localAppVersion = ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0).versionName;
                r.hasAppUpdate = compareVersions(r.appVersion, r.localAppVersion) > 0;
                r.appUpdateTitle = app.optString("title", null);
                r.appUpdateDesc = app.optString("description", null);
                r.appUpdateForce = app.optBoolean("force");
                r.appUpdateUrl = app.optString("url", null);
            }
            JSONObject web = o.optJSONObject("web");
            if (web != null) {
                r.remoteVersion = web.getInt("version");
                r.description = web.optString("description", null);
                r.force = web.optBoolean("force");
                r.downloadUrl = web.optString("url", null);
                r.expectedSha256 = web.optString("sha256", null);
                r.hasZipUpdate = r.remoteVersion > getLocalVersion()
                        && !TextUtils.isEmpty(r.downloadUrl);
            }
            r.ok = true;
        } catch (Exception e) {
            r.ok = false;
            r.error = e.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0, so 1.10 is
     * newer than 1.9 and 1.0 equals 1.0.0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? versionPart(pa[i]) : 0;
            int y = i < pb.length ? versionPart(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int versionPart(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Downloads the zip to the cache, and only when its SHA-256 equals the expected one unpacks it
     * over the local web folder. A mismatch returns false; network and I/O errors throw.
     */
    public boolean downloadAndInstall(String url, String sha256) throws Exception {
        File zip = new File(ctx.getCacheDir(), "web_update.zip");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            copy(new DigestInputStream(conn.getInputStream(), md), new FileOutputStream(zip));
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(sha256)) {
                Log.w(TAG, "校验失败：" + hex);
                return false;
            }
            unzip(zip, webDir());
            return true;
        } finally {
            conn.disconnect();
            zip.delete();
        }
    }

    private static void unzip(File zip, File dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File f = new File(dest, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                copy(zin, new FileOutputStream(f));
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Copies the rest of in to out and closes out; in stays open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            out.close();
        }
    }
}
