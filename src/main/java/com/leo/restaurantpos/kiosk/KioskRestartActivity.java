/*
 * Restarts the kiosk app in steps on one main-thread Handler. onCreate reads the old pid from the
 * launch intent, kills that process, and polls until it leaves /proc or the wait runs out. It then
 * hands over to relaunchMain, which starts MainActivity and kills its own process after a delay.
 * The polling runnable, the settle delay and the self-kill all share that handler, and the
 * relaunched flag lets relaunchMain act only once per instance.
 */
package com.leo.restaurantpos.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Kiosk restart helper.
 *
 * Kills the old main process, waits for it to disappear from /proc (or for a
 * timeout), then starts MainActivity and ends its own process.
 */
public class KioskRestartActivity extends Activity {
    private static final String TAG = "KioskRestart";

    static final String EXTRA_REASON = "reason";
    static final String EXTRA_MAIN_PID = "mainPid";

    /**
     * This is the upper bound on polling. With the 50 ms poll interval it allows about 60 checks
     * before relaunching anyway.
     */
    private static final long MAIN_EXIT_WAIT_MS = 3000L;
    private static final long MAIN_EXIT_POLL_MS = 50L;
    /**
     * Adds a pause after the old process vanishes, or after the wait expires, before MainActivity
     * is started.
     */
    private static final long AFTER_EXIT_SETTLE_MS = 250L;
    private static final long SELF_EXIT_DELAY_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Makes a second call to relaunchMain do nothing. The flag is per instance, so a recreated
     * activity starts again with false.
     */
    private boolean relaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        // A missing intent or extra gives -1. That skips the kill, and the first poll then treats
        // the old process as already gone.
        final int mainPid = intent != null ? intent.getIntExtra(EXTRA_MAIN_PID, -1) : -1;
        String reason = intent != null ? intent.getStringExtra(EXTRA_REASON) : null;
        Log.w(TAG, "Restarting kiosk app: mainPid=" + mainPid + " reason=" + (reason != null ? reason : ""));

        if (savedInstanceState != null) {
            // Recreated activity: relaunch directly without killing or waiting again.
            relaunchMain();
            return;
        }

        // Skips the kill when the pid belongs to this process, which would otherwise end before
        // relaunching.
        if (mainPid > 0 && mainPid != android.os.Process.myPid()) {
            try {
                android.os.Process.killProcess(mainPid);
            } catch (Exception e) {
                Log.e(TAG, "killProcess failed: " + e.getMessage());
            }
        }

        final long startedAt = SystemClock.uptimeMillis();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The process counts as exited once its /proc directory is gone; for example, pid
                // 1234 is checked at /proc/1234.
                boolean exited = mainPid <= 0 || !new File("/proc/" + mainPid).exists();
                // The elapsed time uses uptimeMillis rather than wall-clock time, so changing the
                // system clock cannot shorten or stretch the 3000 ms limit.
                if (exited || SystemClock.uptimeMillis() - startedAt >= MAIN_EXIT_WAIT_MS) {
                    if (!exited) {
                        Log.w(TAG, "Main process still listed after " + MAIN_EXIT_WAIT_MS + " ms; relaunching anyway.");
                    }
                    handler.postDelayed(KioskRestartActivity.this::relaunchMain, AFTER_EXIT_SETTLE_MS);
                    return;
                }

                // Reposts this same runnable, so polling repeats every 50 ms without blocking the
                // main thread.
                handler.postDelayed(this, MAIN_EXIT_POLL_MS);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the restart cannot be cancelled.
    }

    private void relaunchMain() {
        if (relaunched) return;
        relaunched = true;

        try {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        } catch (Exception e) {
            Log.e(TAG, "Relaunch failed: " + e.getMessage());
        }

        // The activity finishes even when startActivity threw, so a failed relaunch still ends the
        // helper.
        finish();
        overridePendingTransition(0, 0);

        // End this helper process shortly after finishing.
        handler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), SELF_EXIT_DELAY_MS);
    }
}
