/*
 * Exercises each NativePlugin call under Robolectric, with a fresh activity and plugin for every
 * test. The inputs are controlled through Robolectric: the system clock, Build values, application
 * flags, the activity manager's memory info and, through PssShadow, the per-process memory info.
 * The clipboard and settings calls are repeated with the Application as context, where starting an
 * activity needs FLAG_ACTIVITY_NEW_TASK. The attribution test starts the Adjust SDK offline from a
 * file written ahead of the start, and waits for the SDK's thread before calling FixupAttribution.
 */
package com.tordavan.nativeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativePluginTest.PssShadow.class)
public class NativePluginTest {
    /** Robolectric's activity service answers getProcessMemoryInfo with null; this one gives 150000 kB. */
    @Implements(ActivityManager.class)
    public static class PssShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Only otherPss is set, so the 150000 kB the memory test expects comes from this field
            // alone.
            info.otherPss = 150000;
            return new Debug.MemoryInfo[]{info};
        }
    }

    private Activity activity;
    private NativePlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts from a new activity and plugin, so views, intents and clipboard
        // contents from an earlier test are not seen.
        plugin = new NativePlugin(activity);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void activityIndicatorIsCentredSizedMovedAndRemoved() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        int sx = content.getWidth(), sy = content.getHeight();
        plugin.startActivityIndicator(0.5f, 0.25f, 1, 1.0f);
        // Idles the main looper so that any work posted there has run before the bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
        ProgressBar bar = (ProgressBar) content.getChildAt(0);
        assertTrue(bar.isIndeterminate());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // The bar's side is 7 % of the content size times the scale. For 1000 x 600 content that
        // is 70 x 42, and its top-left corner sits half a side before the requested point.
        assertEquals((int) (0.07f * sx), p.width);
        assertEquals((int) (0.07f * sy), p.height);
        // For x 0.5 the expected offset uses integer halving, sx / 2. With sx = 1000 and left 0
        // that gives 500 - 35 = 465.
        assertEquals(content.getLeft() + sx / 2 - p.width / 2, p.leftMargin);
        assertEquals(content.getTop() + (int) (0.25f * sy) - p.height / 2, p.topMargin);

        // A second start moves and rescales the same bar, and the checks that follow run without
        // idling the looper.
        plugin.startActivityIndicator(0.1f, 0.9f, 1, 2.0f);
        assertEquals(1, content.getChildCount());
        assertSame(bar, content.getChildAt(0));
        p = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // Scale 2 doubles the side to 14 %. For x 0.1 the left margin is (int)(0.1 * sx) minus
        // half the width.
        assertEquals((int) (0.14f * sx), p.width);
        assertEquals(content.getLeft() + (int) (0.1f * sx) - p.width / 2, p.leftMargin);

        // After stop the frame is empty, and the next start builds a new bar rather than reusing
        // the old one.
        plugin.stopActivityIndicator();
        assertEquals(0, content.getChildCount());
        plugin.startActivityIndicator(0.5f, 0.5f, 0, 1.0f);
        assertEquals(1, content.getChildCount());
        assertNotSame(bar, content.getChildAt(0));
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        plugin.openAppSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.velrano.mib", started.getDataString());

        // The Application is not an activity, so the intent must carry FLAG_ACTIVITY_NEW_TASK. The
        // mask tests only that bit.
        new NativePlugin(activity.getApplication()).openAppSettings();
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void uptimeIsInMicroseconds() {
        long before = plugin.getUptime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        // An advance of 5000 ms must read as 5 000 000, so the value is in microseconds.
        assertEquals(5000000L, plugin.getUptime() - before);
    }

    @Test
    public void clipboardRoundTripsUtf8AndIsEmptyWithoutClip() {
        // With no clip present the result is an empty array, not null.
        assertEquals(0, plugin.getClipboard().length);
        byte[] text = utf8("Grüße, 世界");
        assertTrue(plugin.setClipboard(text));
        assertArrayEquals(text, plugin.getClipboard());

        // The same round trip with the Application as context.
        NativePlugin outsideActivity = new NativePlugin(activity.getApplication());
        assertTrue(outsideActivity.setClipboard(utf8("OTP 1234")));
        assertArrayEquals(utf8("OTP 1234"), outsideActivity.getClipboard());
    }

    @Test
    public void localeInfoFollowsTheDefaultLocale() {
        // The default locale is JVM-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        Locale saved = Locale.getDefault();
        try {
            // With de-CH as the default, keys 89, 90, 103, 104 and 21 give the language, the
            // country, their three-letter forms and the currency. Key 7 gives null.
            Locale.setDefault(new Locale("de", "CH"));
            assertEquals("de", plugin.getLocaleInfo(89));
            assertEquals("CH", plugin.getLocaleInfo(90));
            assertEquals("deu", plugin.getLocaleInfo(103));
            assertEquals("CHE", plugin.getLocaleInfo(104));
            assertEquals("CHF", plugin.getLocaleInfo(21));
            assertNull(plugin.getLocaleInfo(7));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void infoStateFlagsDebuggableAndEmulator() {
        ApplicationInfo info = activity.getApplicationInfo();
        // Clearing the bit on the application's info sets up the zero case, since getInfoState
        // follows this flag.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(0, NativePlugin.getInfoState());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable flag on its own gives 4.
        assertEquals(4, NativePlugin.getInfoState());
        // A generic fingerprint together with ranchu hardware counts as an emulator, which adds 2
        // and makes 6.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/123:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        assertEquals(6, NativePlugin.getInfoState());
    }

    @Test
    public void killApplicationKillsThisProcess() {
        // Robolectric records the kill instead of ending the JVM, so the pid can be checked
        // afterwards.
        plugin.killApplication();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void loadFromAssetsReadsBytesOrGivesNull() {
        // hello.txt must be in the test assets with exactly this text and the trailing newline. An
        // unknown name gives null.
        assertArrayEquals(utf8("Hello from the assets\n"), plugin.loadFromAssets(utf8("hello.txt")));
        assertNull(plugin.loadFromAssets(utf8("missing.txt")));
    }

    @Test
    public void memStatsLevelsAddUp() {
        // Memory info handed to the shadowed activity manager, which level 1 reads.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 1000;
        mi.threshold = 200;
        mi.totalMem = 4000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);

        // Level 0 fills the native heap slot [1] and leaves slot [3] at 0.
        long[] stats = plugin.getMemStats(0);
        assertEquals(Debug.getNativeHeapAllocatedSize(), stats[1]);
        assertEquals(0, stats[3]);
        // Every level returns the same array, so values written by one level stay there for the
        // next.
        assertSame(stats, plugin.getMemStats(1));
        assertEquals(1000, stats[3]);
        assertEquals(200, stats[4]);
        assertEquals(4000, stats[5]);
        assertEquals(0, stats[0]);
        // Level 2 adds the process PSS in bytes to slot [0]: 150000 kB × 1024 = 153600000.
        plugin.getMemStats(2);
        assertEquals(150000L * 1024, stats[0]);
        mi.availMem = 5;
        // A later level-0 call leaves slots [0] and [3] as they were, even though availMem has
        // changed, so lower levels do not refresh the higher slots.
        plugin.getMemStats(0);
        assertEquals(150000L * 1024, stats[0]);
        assertEquals(1000, stats[3]);
    }

    @Test
    public void fixupAttributionBlanksNullFieldsOfTheHeldAttribution() throws Exception {
        // Before Adjust is started there is no attribution, and FixupAttribution does not create
        // one.
        NativePlugin.FixupAttribution();
        assertNull(Adjust.getAttribution());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AdjustAttribution stored = new AdjustAttribution();
        stored.trackerToken = "abc123";
        stored.network = "Organic";
        // Written as a private file before onCreate, because the SDK loads its held attribution
        // from it when it starts.
        try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("AdjustAttribution", 0))) {
            out.writeObject(stored);
        }
        Adjust.setOfflineMode(true);
        Adjust.onCreate(new AdjustConfig(activity, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX));
        // Waits up to 100 × 50 ms = 5 s for the SDK's own thread to load the file. If it never
        // does, the attribution read below is null and the test fails.
        for (int i = 0; i < 100 && Adjust.getAttribution() == null; i++) {
            Thread.sleep(50);
        }

        NativePlugin.FixupAttribution();
        AdjustAttribution a = Adjust.getAttribution();
        assertEquals("abc123", a.trackerToken);
        assertEquals("Organic", a.network);
        // Each field left null in the stored object must now read as the empty string, while the
        // two fields that were set keep their values.
        for (String field : new String[]{a.trackerName, a.campaign, a.adgroup, a.creative, a.clickLabel, a.adid}) {
            assertEquals("", field);
        }
    }
}
