/*
 * A main-looper Handler reposts one tick a second after startTimer queues the first, and stopTimer
 * removes it. The static remainingMs is shared by all instances: setDuration writes it, and each
 * tick lowers it and redraws it. A tick while the status is anything else leaves the time alone
 * and just reposts.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;

import com.zalvedor.activities.MainActivity;

import java.util.Locale;

import app.profile.ProfileListFragment;

/**
 * Counts the free VPN time down once a second while connected and shows what is left. When it
 * runs out while connected, the VPN is disconnected.
 */
public class FreeTimeCounter {
    public static long remainingMs = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This compares the exact status text, so "Connecting" or any other value pauses the
            // countdown but keeps the loop alive.
            if (MainActivity.statusMessage.equals("Connected")) {
                // The value is clamped at zero, so 500 ms left becomes 0, not -500.
                remainingMs = Math.max(0, remainingMs - 1000);
                updateDisplay();
                if (remainingMs == 0) {
                    ProfileListFragment.instance.disconnect("freeTime");
                    // Returning without a repost ends the loop, so counting again needs another
                    // startTimer.
                    return;
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    public static FreeTimeCounter create() {
        return new FreeTimeCounter();
    }

    public void setDuration(long durationMs) {
        remainingMs = durationMs;
    }

    public void startTimer() {
        handler.postDelayed(tick, 1000);
    }

    public void stopTimer() {
        handler.removeCallbacks(tick);
    }

    public void updateDisplay() {
        // For example, 3725000 ms is 3725 s, which shows as 01:02:05, because hours are not
        // wrapped at 24.
        long seconds = remainingMs / 1000;
        MainActivity.freeTimeText.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }
}
