/*
 * The calls run in a fixed order. Adjust is started from a saved attribution and polled until it
 * holds it, because FixupAttribution only edits an attribution the SDK already has. Each activity
 * indicator call is followed by idling the main looper, and printBar then reads the bar from the
 * content frame. The settings, clock, clipboard, locale, asset and memory calls come next, then
 * the font face is registered and a job is measured and rendered. killApplication runs last.
 */
package com.tordavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.tordavan.epsfont.FontJob;
import com.tordavan.nativeplugin.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Plays the Unity host's part under Robolectric: builds the player activity, starts Adjust as the
 * game does, creates the plugin and calls each job once, printing what it returns. Not a test.
 * Run: mvn -B test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the content
        // frame that findViewById looks up further down already exists.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        // Adjust's attribution server is an ad service and is not rebuilt. Its stand-in is an
        // attribution that the SDK holds from an earlier run, stored where the SDK keeps it; the SDK
        // reads it on start, on its own thread.
        AdjustAttribution stored = new AdjustAttribution();
        stored.trackerToken = "abc123";
        stored.network = "Organic";
        // Mode 0 is Context.MODE_PRIVATE. The file must be in place before Adjust.onCreate, since
        // that start is when the SDK reads it.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("AdjustAttribution", 0))) {
            out.writeObject(stored);
        }
        // Offline mode is set before onCreate so the SDK sends nothing.
        Adjust.setOfflineMode(true);
        Adjust.onCreate(new AdjustConfig(activity, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
        // Polls at most 100 × 50 ms = 5 s for the SDK's thread to load the stored attribution. On
        // timeout the run goes on, and both attribution prints further down show null.
        for (int i = 0; i < 100 && Adjust.getAttribution() == null; i++) {
            Thread.sleep(50);
        }

        // The plugin is handed the activity, so the calls below act on its window, clipboard and
        // package.
        NativePlugin plugin = new NativePlugin(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        System.out.println("content: " + content.getWidth() + "x" + content.getHeight());
        // The centre of the content at scale 1. The looper is idled after each indicator call so
        // that work posted to the main thread has run before the frame is read.
        plugin.startActivityIndicator(0.5f, 0.5f, 0, 1.0f);
        shadowOf(Looper.getMainLooper()).idle();
        printBar(content);
        // A second start moves and rescales the existing bar rather than adding one, and the child
        // count printed by printBar shows this.
        plugin.startActivityIndicator(0.25f, 0.75f, 0, 2.0f);
        shadowOf(Looper.getMainLooper()).idle();
        printBar(content);
        plugin.stopActivityIndicator();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after stop, children: " + content.getChildCount());

        plugin.openAppSettings();
        // getNextStartedActivity gives null if nothing was started, and the print below would then
        // throw.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("openAppSettings started: " + settings.getAction() + " " + settings.getDataString());
        System.out.println("getUptime: " + plugin.getUptime() + " us");
        byte[] text = "Grüße, 世界".getBytes(StandardCharsets.UTF_8);
        System.out.println("setClipboard: " + plugin.setClipboard(text));
        System.out.println("getClipboard: " + new String(plugin.getClipboard(), StandardCharsets.UTF_8));
        // The same keys NativePluginTest checks. The answers follow the JVM's default locale of
        // this run.
        for (int key : new int[]{89, 90, 103, 104, 21}) {
            System.out.println("getLocaleInfo(" + key + "): " + plugin.getLocaleInfo(key));
        }
        System.out.println("getInfoState: " + NativePlugin.getInfoState());
        // The asset name goes in as UTF-8 bytes. A missing asset gives null, which the String
        // constructor below would not accept.
        byte[] asset = plugin.loadFromAssets("hello.txt".getBytes(StandardCharsets.UTF_8));
        System.out.println("loadFromAssets(hello.txt): " + new String(asset, StandardCharsets.UTF_8).trim());
        // Level 1 fills the free, threshold and total memory slots of the returned array.
        System.out.println("getMemStats(1): " + Arrays.toString(plugin.getMemStats(1)));

        System.out.println("attribution before FixupAttribution: " + Adjust.getAttribution());
        // The null fields of the held attribution become empty strings, so the second print
        // differs from the first in those fields.
        NativePlugin.FixupAttribution();
        System.out.println("attribution after FixupAttribution: " + Adjust.getAttribution());

        // Registers the system DejaVu file under a name, and the job below asks for the face by
        // its family name.
        FontJob.addFontCache("DejaVuSans.ttf", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", 0);
        // Argument positions as in FontJobTest's helper: white ink, no packing, outline, shadow or
        // distance field, width limit 1024 and texture alignment 4.
        FontJob job = new FontJob("Hello, Unity".getBytes(StandardCharsets.UTF_8), "DejaVuSans", 32, 0,
                false, false, false, 0f, 0f, 1.0f, 0, 0, 0, 1024, 1024, 4, 1);
        float[] metrics = job.getGlyphMetrics();
        System.out.println("FontJob glyph metrics: " + Arrays.toString(metrics));
        // One int per texel with alpha in the top byte, and any non-zero value is counted as ink.
        int[] pixels = job.render(0, 0);
        int ink = 0;
        for (int p : pixels) {
            if (p != 0) ink++;
        }
        // metrics[4] and metrics[5] are the texture width and height, so the printed pixel count
        // can be compared with their product.
        System.out.println("render: " + pixels.length + " pixels (" + (int) metrics[4] + "x" + (int) metrics[5]
                + "), " + ink + " with ink");
        System.out.println("getCapHeight(DejaVuSans, 32): " + FontJob.getCapHeight("DejaVuSans", 32, 0));

        // Kept last. Under Robolectric the kill is only recorded, and the next line reads that
        // record back.
        plugin.killApplication();
        System.out.println("killApplication killed this process: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static void printBar(FrameLayout content) {
        // Takes the last child, so this relies on the bar being appended to the frame. With no
        // children the index is -1, getChildAt gives null and the next line throws.
        View bar = content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) bar.getLayoutParams();
        System.out.println("bar: " + bar.getClass().getSimpleName() + " " + p.width + "x" + p.height
                + " at (" + p.leftMargin + ", " + p.topMargin + "), children: " + content.getChildCount());
    }
}
