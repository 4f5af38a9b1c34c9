/*
 * The start, not a test (mvn test skips it): plays Android's part for the app under Robolectric.
 * It starts the launcher activity, runs the main looper in real time, prints the texts on screen
 * and the toasts as they change, starts each activity of the app that is asked for, prints other
 * intents (the browser) and what a WebView loads, and taps once the text given in the system property tap.
 */
package com.example.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Launcher.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The text to tap comes as a system property: the sandbox loads its own copy of this class.
        String tap = System.getProperty("tap", "");
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String shown = "";
        String toast = null;
        int mainAt = -1;
        // Runs 30 s at most, and 3 s once the main screen is up.
        for (int i = 0; i < 600 && (mainAt < 0 || i - mainAt < 60); i++) {
            String texts = current.getClass().getSimpleName() + ":" + texts(current.getWindow().getDecorView());
            if (!texts.equals(shown)) System.out.println(shown = texts);
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                System.out.println("toast: " + (toast = ShadowToast.getTextOfLatestToast()));
            }
            TextView button = tap.isEmpty() ? null : TestSupport.find(current.getWindow().getDecorView(), tap);
            if (button != null) {
                System.out.println("tap: " + tap);
                tap = "";
                button.performClick();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(current).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    current = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                    mainAt = i;
                } else {
                    System.out.println("opens " + next.getAction() + " " + next.getDataString());
                }
            }
            if (current.isFinishing()) break;
        }
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof WebView) return " [WebView " + shadowOf((WebView) v).getLastLoadedUrl() + "]";
        if (v instanceof TextView) return " [" + ((TextView) v).getText() + "]";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
