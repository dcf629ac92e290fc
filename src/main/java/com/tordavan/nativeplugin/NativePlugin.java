/*
 * Gives a host app on Android one object through which it reaches platform features: a spinning
 * progress indicator over the activity's content view, the app settings screen, uptime, clipboard
 * text, locale codes, build and emulator flags, asset bytes, memory figures and Adjust attribution
 * cleanup. The constructor must run first, because it fills the static activity, context and
 * content-view fields that every other method reads. Each new instance overwrites those statics,
 * so the most recently constructed instance wins. Text crosses the boundary as UTF-8 byte arrays.
 * UI work is posted to the activity's UI thread, and it is dropped when there is no activity.
 */
package com.tordavan.nativeplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.framgia.android.emulator.EmulatorDetector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class NativePlugin {
    private static Activity mActivity;
    private static Context mContext;
    static private NativePlugin npInstance;
    private final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    static private FrameLayout mFrameLayout;
    static int infoStateFlags = 0;

    /**
     * Only the Android content view of an Activity can host the indicator; any other context
     * leaves mFrameLayout null, so the indicator methods do nothing. A Looper is prepared on the
     * constructing thread because the clipboard methods refuse to work on a thread without one.
     */
    public NativePlugin(ContextWrapper context) {
        npInstance = this;
        mContext = context;
        if (mContext != null && mContext instanceof Activity) {
            mActivity = (Activity) mContext;

            View v = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            if (v != null && v instanceof FrameLayout) {
                mFrameLayout = (FrameLayout) v;
            }
        } else {
            mActivity = null;
            mFrameLayout = null;
        }
        activityIndicatorStyle = 0;
        activityIndicatorScale = 1.0f;
        activityScreenX = 0.5f;
        activityScreenY = 0.5f;
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    synchronized public static NativePlugin getInstance() {
        return npInstance;
    }

    synchronized public static Activity getActivity() {
        return mActivity;
    }

    /**
     * When the plugin was built from a non-Activity context, the runnable is silently discarded
     * rather than run.
     */
    private void runOnUiThread(Runnable run) {
        if (mActivity != null) {
            mActivity.runOnUiThread(run);
        }
    }

    private ProgressBar mProgress;
    private int activityIndicatorStyle;
    private float activityIndicatorScale;
    private float activityScreenX;
    private float activityScreenY;

    /**
     * The arguments are stored in fields before the post, and the runnable reads those fields when
     * it runs, so the latest values win if several calls are queued. x and y are fractions of the
     * content view that locate the indicator's centre. indicatorStyle must be 0 to 3, or the array
     * index throws on the UI thread.
     */
    public void startActivityIndicator(
            float x,
            float y,
            final int indicatorStyle,
            float scale) {
        activityIndicatorStyle = indicatorStyle;
        activityIndicatorScale = scale;
        activityScreenX = x;
        activityScreenY = y;

        if (mFrameLayout != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    final int android_ProgressBar_styles[] = new int[]{
                            android.R.attr.progressBarStyleLarge,
                            android.R.attr.progressBarStyleSmall,
                            android.R.attr.progressBarStyleLargeInverse,
                            android.R.attr.progressBarStyleSmallInverse,
                    };

                    View activityRootView = mFrameLayout;
                    int sx = activityRootView.getWidth();
                    int sy = activityRootView.getHeight();
                    // The size is 7% of each root dimension times scale, centred on the chosen
                    // point. For example, a 1080x1920 root at left=top=0 with scale 1 and x=y=0.5
                    // gives wh=75, hh=134, lx=540-37=503 and ly=960-67=893.
                    int wh = (int) (0.07f * sx * activityIndicatorScale);
                    int hh = (int) (0.07f * sy * activityIndicatorScale);
                    int lx = activityRootView.getLeft() + (int) (activityScreenX * sx) - wh / 2;
                    int ly = activityRootView.getTop() + (int) (activityScreenY * sy) - hh / 2;

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wh, hh);
                    params.setMargins(lx, ly, lx + wh, ly + hh);
                    // The style is applied only when the bar is created; while a bar exists, later
                    // calls only move and resize it.
                    if (mProgress == null) {
                        mProgress = new ProgressBar(mContext, null, android_ProgressBar_styles[activityIndicatorStyle]);
                        mProgress.setIndeterminate(true);
                        mFrameLayout.addView(mProgress, params);
                        mProgress.setVisibility(View.VISIBLE);
                        mFrameLayout.bringChildToFront(mProgress);
                    } else {
                        mProgress.setLayoutParams(params);
                    }
                }
            });
        }
    }

    public void stopActivityIndicator() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                    if (mFrameLayout != null) {
                        mFrameLayout.removeView(mProgress);
                    }
                    // Clearing the field lets the next start call build a fresh bar, which picks
                    // up a new style.
                    mProgress = null;
                }
            }
        });
    }

    public void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
        // Outside an activity, starting one needs a new task.
        if (mActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    public long getUptime() {
        // Converts the elapsed-since-boot milliseconds, which include deep sleep, to microseconds.
        return SystemClock.elapsedRealtime() * 1000;
    }

    public boolean setClipboard(byte[] byteText) {
        String text = new String(byteText, UTF8_CHARSET);
        boolean res = false;
        // On a thread without a Looper the clipboard is never touched and false is returned.
        if (Looper.myLooper() != null) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Your OTP", text);
                if (clip != null) {
                    clipboard.setPrimaryClip(clip);
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Reads only the first clip item. Having no Looper, no clip, null text or any thrown error all
     * produce an empty array rather than null.
     */
    public byte[] getClipboard() {
        String text = "";
        if (Looper.myLooper() != null) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData androidClipboardData = clipboard.getPrimaryClip();
                if (androidClipboardData != null) {
                    ClipData.Item androidClipboardItem = androidClipboardData.getItemAt(0);
                    try {
                        CharSequence androidText = androidClipboardItem.getText();
                        if (androidText != null) {
                            if (androidText instanceof String) {
                                text = (String) androidText;
                            } else {
                                text = androidText.toString();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
        return text.getBytes(UTF8_CHARSET);
    }

    /**
     * Keys other than the five listed return null. The ISO3 and currency lookups can throw for
     * locales that lack that data, and nothing here catches it.
     */
    public String getLocaleInfo(int key) {
        String res = null;
        switch (key) {
            case 89: { // two-letter language code
                res = Locale.getDefault().getLanguage();
            }
            break;
            case 90: { // two-letter country code
                res = Locale.getDefault().getCountry();
            }
            break;
            case 104: { // three-letter country code
                res = Locale.getDefault().getISO3Country();
            }
            break;
            case 103: { // three-letter language code
                res = Locale.getDefault().getISO3Language();
            }
            break;
            case 21: { // currency code
                res = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            }
            break;
        }
        return res;
    }

    // Flags: 4 = debuggable build, 2 = running in an emulator
    public static int getInfoState() {
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        // Rewritten from the debuggable bit (4) on every call. Bit 2 is added only when the
        // detector's listener reports an emulator; the detector answers on its own thread, so the
        // call waits for it.
        infoStateFlags = ((0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? 4 : 0);

        final CountDownLatch detected = new CountDownLatch(1);
        EmulatorDetector.with(mContext)
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        infoStateFlags |= (isEmulator ? 2 : 0);
                        detected.countDown();
                    }
                });
        // If the wait is interrupted, the flags gathered so far are returned; an emulator bit that
        // arrives later still lands in the static field. A debuggable build running on an emulator
        // returns 4|2 = 6.
        try {
            detected.await();
        } catch (InterruptedException e) {
        }
        return infoStateFlags;
    }

    public void killApplication() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    byte[] readBuffer;

    /**
     * The result stays in the readBuffer field until the next call. A missing asset or a read
     * error returns null, because the field is cleared before the attempt.
     */
    public byte[] loadFromAssets(byte[] byteFileName) {
        String filename = new String(byteFileName, UTF8_CHARSET);
        readBuffer = null;
        try {
            InputStream is = mContext.getAssets().open(filename);
            // The buffer is sized from available(), and reads go on until it is full.
            readBuffer = new byte[is.available()];
            new DataInputStream(is).readFully(readBuffer);
            is.close();
        } catch (IOException e) {
        }
        return readBuffer;
    }

    // [0] app PSS, [1] native used, [2] native total,
    // [3] system free, [4] system low-memory threshold, [5] system total (all in bytes)
    long memStats[] = new long[6];


    /**
     * Levels are cumulative: 0 fills the native heap entries, 1 adds the system entries, and 2
     * also adds PSS. A negative level returns the array unchanged. The same array object is
     * returned every time, so entries skipped at a lower level keep their previous values,
     * starting at zero.
     */
    public long[] getMemStats(int detailsLevel) {
        if (detailsLevel >= 0) {
            memStats[1] = Debug.getNativeHeapAllocatedSize();
            memStats[2] = Debug.getNativeHeapSize();

            if (detailsLevel >= 1) {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                // With no ActivityManager, entries 0 and 3 to 5 are left as they were, even at
                // level 2.
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    memStats[3] = mi.availMem;
                    memStats[4] = mi.threshold;
                    memStats[5] = mi.totalMem;

                    if (detailsLevel >= 2) {
                        Debug.MemoryInfo[] memInfoArray = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                        Debug.MemoryInfo memInfo = memInfoArray[0];
                        // PSS is reported in kilobytes, so it is scaled by 1024 to match the byte
                        // units of the other entries.
                        memStats[0] = memInfo.getTotalPss() * 1024;
                    }
                }
            }
        }
        return memStats;
    }

    /**
     * Replaces each null string field of the attribution object that Adjust returns with an empty
     * string, so callers that read these fields from that object get "" instead of null. When
     * there is no attribution yet, nothing happens.
     */
    public static void FixupAttribution() {
        AdjustAttribution attribution = Adjust.getAttribution();

        if (attribution != null) {
            if (attribution.trackerName == null) {
                attribution.trackerName = "";
            }
            if (attribution.network == null) {
                attribution.network = "";
            }
            if (attribution.trackerToken == null) {
                attribution.trackerToken = "";
            }
            if (attribution.campaign == null) {
                attribution.campaign = "";
            }
            if (attribution.adgroup == null) {
                attribution.adgroup = "";
            }
            if (attribution.creative == null) {
                attribution.creative = "";
            }
            if (attribution.clickLabel == null) {
                attribution.clickLabel = "";
            }
            if (attribution.adid == null) {
                attribution.adid = "";
            }
        }
    }
}
