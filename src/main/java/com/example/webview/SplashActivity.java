/*
 * Runs a full-screen splash that shows a configured image and counts down to MainActivity. At the
 * same time it fetches a remote config on a worker thread. The main-thread handler carries the
 * countdown, the timeout, and the results posted back by worker threads. When an update is
 * reported, an in-window overlay dialog holds the splash open until the user acts, and the update
 * either opens a browser or downloads web resources. Every exit path goes through jumpToMain,
 * which enforces a single transition guarded by the jumped and dialogShowing flags.
 */
package com.example.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    /**
     * Bound to the main looper so worker threads can post UI work here; jumpToMain clears every
     * callback and message on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once the transition to MainActivity has started; later taps, timeouts and config results
     * check it and do nothing.
     */
    private boolean jumped = false;
    /**
     * True while the update overlay is attached or a resource update installs; the timeout keeps
     * retrying and jumpToMain refuses to leave while it is set.
     */
    private boolean dialogShowing = false;
    /**
     * Whole seconds left on the skip label; the countdown only decrements it and stops reposting
     * once it is no longer positive.
     */
    private int remainingSec;
    private TextView skipButton;

    private WebSourceManager wsm;
    /**
     * The config result whose dialog is pending or on screen, together with which kind it is; both
     * buttons clear it before leaving so jumpToMain does not show the dialog again.
     */
    private WebSourceManager.RemoteConfigResult pendingUpdate;
    private boolean pendingIsAppUpdate;

    private static final int DARK_BG = 0xff0a0a14;
    private static final int CYAN = 0xff00f0ff;
    private static final int MAGENTA = 0xffff00ff;

    private static final String SPLASH_CACHE_PREF = "splash_img_cache";
    private static final String SPLASH_CACHE_KEY_URL = "url";

    /**
     * Ticks once per second. With remainingSec = 5 the label reads 跳过 4 after one second and plain
     * 跳过 after five, and the runnable then stops reposting itself.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            remainingSec--;
            if (skipButton == null) return;
            if (remainingSec > 0) {
                skipButton.setText("跳过 " + remainingSec);
                handler.postDelayed(this, 1000);
            } else {
                skipButton.setText("跳过");
            }
        }
    };

    /**
     * Fires when the splash time ends. If a dialog is open it re-checks every second instead of
     * leaving, so the splash never closes underneath the overlay.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (jumped) return;
            if (dialogShowing) {
                handler.postDelayed(this, 1000);
                return;
            }
            jumpToMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Short-edges cutout mode exists only from Android P, so older devices keep the default
        // and the content may stay clear of a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars with sticky immersive mode, so a swipe shows them
        // only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff1a1a2e);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView splashImg = new ImageView(this);
        splashImg.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        splashImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        content.addView(splashImg);

        root.addView(content);

        // The skip button is added after the content so it draws on top, in the top-end corner
        // with a 16dp inset.
        skipButton = buildSkipButton();
        FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        skipLp.gravity = Gravity.END | Gravity.TOP;
        skipLp.topMargin = dp(16);
        skipLp.rightMargin = dp(16);
        skipButton.setLayoutParams(skipLp);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!jumped) jumpToMain();
            }
        });
        root.addView(skipButton);

        setContentView(root);

        // Runs after setContentView so the ImageView is already attached when a background load
        // posts a bitmap to it.
        loadSplashImage(splashImg);

        // Tapping anywhere on the image also skips, the same as the skip button.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!jumped) jumpToMain();
            }
        });

        // The timeout is at least 800 ms. For 5000 ms it stays 5000, and ceil(5000 / 1000.0) gives
        // a 5-second label.
        int splashTime = 5000;
        int timeout = Math.max(splashTime, 800);
        remainingSec = (int) Math.ceil(timeout / 1000.0);
        if (skipButton != null) {
            skipButton.setText(remainingSec > 0 ? "跳过 " + remainingSec : "跳过");
            handler.postDelayed(countdownRunnable, 1000);
        }

        // Scheduled before the config fetch starts, so the splash leaves on time even when the
        // network never answers.
        handler.postDelayed(timeoutRunnable, timeout);

        // wsm is assigned before checkUpdateAsync starts its thread, which reads the field.
        wsm = new WebSourceManager(this);
        wsm.seedBuiltinIfNeeded();

        checkUpdateAsync();
    }

    /**
     * Leaving by back latches jumped too, so the timeout and late worker posts open nothing.
     */
    @Override
    protected void onDestroy() {
        jumped = true;
        handler.removeCallbacks(countdownRunnable);
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    private void seedAndJump() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                wsm = new WebSourceManager(SplashActivity.this);
                wsm.seedBuiltinIfNeeded();
                jumpToMain();
            }
        });
    }

    /**
     * The network call runs off the main thread. Its result is always handled back on the handler,
     * so the flags and views are touched only from the UI thread.
     */
    private void checkUpdateAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WebSourceManager.RemoteConfigResult r = wsm.fetchRemoteConfig();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleConfigResult(r);
                    }
                });
            }
        }, "ConfigFetch").start();
    }

    /**
     * A failed fetch is only logged and the splash carries on to its timeout. An app update takes
     * priority over a resource (zip) update, and no dialog appears once the transition has
     * started.
     */
    private void handleConfigResult(WebSourceManager.RemoteConfigResult r) {
        if (!r.ok) {
            Log.i(TAG, "远程配置不可用：" + (r.error != null ? r.error : "无网络"));
            return;
        }
        if (r.homeUrlChanged) Log.i(TAG, "主页 URL 已远程更新");
        if (r.splashChanged) Log.i(TAG, "启动屏图已远程更新");

        if (jumped) return;

        if (r.hasAppUpdate) {
            pendingUpdate = r;
            pendingIsAppUpdate = true;
            showUpdateDialog(r, true);
            // A forced app update cancels the timeout, so nothing but the dialog's button can move
            // on from the splash.
            if (r.appUpdateForce) {
                handler.removeCallbacks(timeoutRunnable);
            }
            return;
        }

        if (!r.hasZipUpdate) return;

        pendingUpdate = r;
        pendingIsAppUpdate = false;
        showUpdateDialog(r, false);
    }

    /**
     * Builds the dialog as a dimmed overlay added straight to the window's decor view, not as a
     * system dialog. For a forced update the later button is omitted and the update button takes
     * the full row width.
     */
    private void showUpdateDialog(final WebSourceManager.RemoteConfigResult r,
                                  final boolean isAppUpdate) {
        String title;
        String versionLine;
        String desc;
        final boolean force;
        final String url;

        if (isAppUpdate) {
            title = (r.appUpdateTitle != null && !r.appUpdateTitle.isEmpty())
                    ? r.appUpdateTitle : "发现新版本";
            // Shows the step from the local to the remote app version, for example v1.2  →  v1.3.
            // A resource update shows only the remote version.
            versionLine = "v" + r.localAppVersion + "  →  v" + r.appVersion;
            desc = r.appUpdateDesc != null ? r.appUpdateDesc : "";
            force = r.appUpdateForce;
            url = r.appUpdateUrl;
        } else {
            title = "发现资源更新";
            versionLine = "v" + r.remoteVersion;
            desc = r.description != null ? r.description : "";
            force = r.force;
            // Resource updates have no browser URL; their button downloads r.downloadUrl instead.
            url = null;
        }

        // Adding to the decor view places the overlay over the whole splash, skip button included,
        // and each button removes it again by the same reference.
        final FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        final FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xCC000000);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xffffffff);
        cardBg.setCornerRadius(dp(16));
        card.setBackground(cardBg);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int cardMargin = dp(32);
        // The top margin is double the side and bottom margins, so the card sits a little lower
        // than the top edge.
        cardLp.setMargins(cardMargin, cardMargin * 2, cardMargin, cardMargin);
        card.setLayoutParams(cardLp);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextColor(0xff222222);
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        card.addView(tvTitle);

        TextView tvVer = new TextView(this);
        tvVer.setText(versionLine);
        tvVer.setTextColor(0xff666666);
        tvVer.setTextSize(13);
        LinearLayout.LayoutParams verLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        verLp.topMargin = dp(6);
        tvVer.setLayoutParams(verLp);
        card.addView(tvVer);

        View divider = new View(this);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        divLp.topMargin = dp(14);
        divLp.bottomMargin = dp(12);
        divider.setLayoutParams(divLp);
        GradientDrawable divBg = new GradientDrawable();
        divBg.setColor(0xffeeeeee);
        divider.setBackground(divBg);
        card.addView(divider);

        ScrollView sv = new ScrollView(this);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        svLp.bottomMargin = dp(16);
        sv.setLayoutParams(svLp);
        TextView tvDesc = new TextView(this);
        // An empty description is replaced with a prompt to tap the button below.
        tvDesc.setText(desc == null || desc.isEmpty() ? "点击下方按钮开始更新" : desc);
        tvDesc.setTextColor(0xff444444);
        tvDesc.setTextSize(14);
        tvDesc.setLineSpacing(dp(4), 1.0f);
        sv.addView(tvDesc);
        card.addView(sv);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView btnLater = null;
        if (!force) {
            btnLater = new TextView(this);
            btnLater.setText("稍后再说");
            btnLater.setTextColor(0xff666666);
            btnLater.setTextSize(15);
            btnLater.setTypeface(Typeface.DEFAULT_BOLD);
            btnLater.setPadding(dp(0), dp(12), dp(0), dp(12));
            btnLater.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams blLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            blLp.rightMargin = dp(8);
            btnLater.setLayoutParams(blLp);
            GradientDrawable blBg = new GradientDrawable();
            blBg.setColor(0xfff5f5f5);
            blBg.setCornerRadius(dp(8));
            btnLater.setBackground(blBg);
            btnRow.addView(btnLater);
        }

        TextView btnTrigger = new TextView(this);
        btnTrigger.setText("立即更新");
        btnTrigger.setTextColor(0xffffffff);
        btnTrigger.setTextSize(15);
        btnTrigger.setTypeface(Typeface.DEFAULT_BOLD);
        btnTrigger.setPadding(dp(0), dp(12), dp(0), dp(12));
        btnTrigger.setGravity(Gravity.CENTER);
        // Without force, the later and update buttons split the row equally with weight 1 and zero
        // width. With force, the update button alone fills the row.
        LinearLayout.LayoutParams btLp = new LinearLayout.LayoutParams(
                force ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                force ? 0f : 1f);
        if (!force) btLp.leftMargin = dp(8);
        btnTrigger.setLayoutParams(btLp);
        GradientDrawable btBg = new GradientDrawable();
        btBg.setColor(0xff1a73e8);
        btBg.setCornerRadius(dp(8));
        btnTrigger.setBackground(btBg);
        btnRow.addView(btnTrigger);

        card.addView(btnRow);

        // A final copy for the anonymous listener. It is null exactly when force is true, which
        // the check below mirrors.
        final TextView finalBtnLater = btnLater;
        if (!force && finalBtnLater != null) {
            finalBtnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the overlay, clearing dialogShowing and clearing pendingUpdate must
                    // all happen before jumpToMain, or jumpToMain would refuse to leave or show
                    // the dialog again.
                    decor.removeView(overlay);
                    dialogShowing = false;
                    pendingUpdate = null;
                    jumpToMain();
                }
            });
        }
        btnTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decor.removeView(overlay);
                dialogShowing = false;
                pendingUpdate = null;
                // An app update opens its URL in an external browser and shows a toast if no
                // activity can open it. A forced update then closes the splash without starting
                // MainActivity.
                if (isAppUpdate) {
                    try {
                        Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        Toast.makeText(SplashActivity.this,
                                "无法打开浏览器：" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if (force) finish();
                    else jumpToMain();
                } else {
                    downloadAndEnter(r);
                }
            }
        });

        // 阻止点击穿透
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { /* consume */ }
        });

        overlay.addView(card);
        decor.addView(overlay);
        // Set after the overlay is attached so the timeout and jumpToMain hold still from here on.
        dialogShowing = true;

        // The skip button is hidden so it cannot be used while the dialog waits for an answer.
        if (skipButton != null) skipButton.setVisibility(View.GONE);

        // The card fades in while sliding up 20dp over 220 ms.
        card.setAlpha(0f);
        card.setTranslationY(dp(20));
        card.animate().alpha(1f).translationY(0f).setDuration(220).start();
    }

    /**
     * Downloads and installs on a worker thread and treats a thrown exception the same as a false
     * result. Only on success is the local version recorded, on the main thread, and the app
     * enters MainActivity either way.
     */
    private void downloadAndEnter(final WebSourceManager.RemoteConfigResult r) {
        Log.i(TAG, "开始下载 v" + r.remoteVersion + " ...");
        Toast.makeText(this, "正在更新网页资源...", Toast.LENGTH_SHORT).show();
        // Holds the splash until the install ends, so it never leaves before the new resources.
        dialogShowing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ok = wsm.downloadAndInstall(r.downloadUrl, r.expectedSha256);
                } catch (Exception e) {
                    Log.e(TAG, "更新异常：" + e.getMessage());
                }
                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            wsm.setLocalVersion(r.remoteVersion);
                            Toast.makeText(SplashActivity.this, "更新完成", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SplashActivity.this,
                                    "更新失败，将使用旧版本", Toast.LENGTH_LONG).show();
                        }
                        dialogShowing = false;
                        jumpToMain();
                    }
                });
            }
        }, "WebUpdate").start();
    }

    /**
     * A white bold label on a half-transparent black pill with 20dp corners, readable over any
     * splash image.
     */
    private TextView buildSkipButton() {
        TextView tv = new TextView(this);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x80000000);
        bg.setCornerRadius(dp(20));
        tv.setBackground(bg);
        return tv;
    }

    private void loadSplashImage(final ImageView iv) {
        // A separate manager instance is created here because wsm is assigned later in onCreate.
        String raw = new WebSourceManager(this).resolveSplashImage();
        if (raw == null || raw.isEmpty()) {
            iv.setVisibility(View.GONE);
            return;
        }
        if (raw.startsWith("res://drawable/")) {
            String name = raw.substring("res://drawable/".length());
            int id = getResources().getIdentifier(name, "drawable", getPackageName());
            if (id != 0) iv.setImageResource(id);
        } else if (raw.startsWith("file:///android_asset/")) {
            String assetPath = raw.substring("file:///android_asset/".length());
            try {
                InputStream is = getAssets().open(assetPath);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                // decodeStream returns null for data it cannot decode, and read errors are
                // swallowed, so a bad asset just leaves the image empty.
                if (bmp != null) iv.setImageBitmap(bmp);
            } catch (Exception ignored) {}
        } else if (raw.startsWith("http://") || raw.startsWith("https://")) {
            loadRemoteSplash(iv, raw);
        } else {
            int id = getResources().getIdentifier(raw, "drawable", getPackageName());
            if (id != 0) iv.setImageResource(id);
        }
    }

    /**
     * Only one cached splash exists: each new download overwrites the same file, and the
     * preference records which URL it came from.
     */
    private File splashCacheFile() {
        File dir = new File(getFilesDir(), "splash_cache");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "splash_img");
    }

    private void loadRemoteSplash(final ImageView iv, final String url) {
        final File cache = splashCacheFile();
        final SharedPreferences sp = getSharedPreferences(SPLASH_CACHE_PREF, MODE_PRIVATE);
        final String cachedUrl = sp.getString(SPLASH_CACHE_KEY_URL, null);
        // The cache counts as current only when the file exists and its recorded URL equals the
        // requested one; only a current cache skips the download.
        final boolean hasCache = cache.exists() && url.equals(cachedUrl);

        // Show any cached image right away, even if it belongs to an older URL
        if (cache.exists()) {
            // Decoding the file happens off the main thread, and only the setImageBitmap call is
            // posted back to the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap cached = BitmapFactory.decodeFile(cache.getAbsolutePath());
                    if (cached != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() { iv.setImageBitmap(cached); }
                        });
                    }
                }
            }).start();
        }

        // When the cache is stale or missing, the image is downloaded. The cached-decode thread
        // and this one are not ordered, so whichever posts last sets the image.
        if (!hasCache) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = downloadBitmap(url);
                    if (bmp == null) return;
                    boolean isPng = url.toLowerCase().contains(".png");
                    Bitmap.CompressFormat fmt = isPng
                            ? Bitmap.CompressFormat.PNG
                            : Bitmap.CompressFormat.JPEG;
                    int quality = isPng ? 100 : 92;
                    try {
                        FileOutputStream fos = new FileOutputStream(cache);
                        bmp.compress(fmt, quality, fos);
                        fos.flush();
                        fos.close();
                        // The URL is recorded only after the file is written and closed, so a
                        // failed write never marks the cache as current. The downloaded bitmap is
                        // still shown below.
                        sp.edit().putString(SPLASH_CACHE_KEY_URL, url).apply();
                    } catch (Exception ignored) {}
                    handler.post(new Runnable() {
                        @Override
                        public void run() { iv.setImageBitmap(bmp); }
                    });
                }
            }).start();
        }
    }

    /**
     * Connect and read timeouts are 8 seconds each. Any failure, including a non-image response,
     * yields null, and the caller then keeps whatever is already shown.
     */
    private Bitmap downloadBitmap(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.connect();
            InputStream is = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The single exit point. It refuses while a dialog is open, and it shows a pending update's
     * dialog again if one is set but not on screen. Otherwise it latches jumped, cancels every
     * queued callback (countdown, timeout and late posts from workers), and opens MainActivity
     * with a fade.
     */
    private void jumpToMain() {
        if (jumped) return;
        if (dialogShowing) return;
        if (pendingUpdate != null) {
            showUpdateDialog(pendingUpdate, pendingIsAppUpdate);
            return;
        }
        jumped = true;
        // Removes all callbacks and messages at once, so no countdown tick or delayed config
        // result touches views after finish.
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Converts dp to pixels, rounded to nearest. At density 2.75, dp(16) = 16 × 2.75 + 0.5 = 44.5,
     * which truncates to 44 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
