package syronor.hitpoint.seven.inapp;

import android.os.Handler;
import android.os.Message;

/**
 * Handler for delivering ticks and tracking timeouts.
 */
public final class TickHandler extends Handler {
    /**
     * The syronorBillingAct this is associated with.
     */
    final syronorBillingAct activity;

    /**
     * Keeps track of how many ticks have gone by.  We use this to determine if
     * the process of connecting is taking too long.
     */
    int tickCount = 0;

    /**
     * Create a new TickHandler on the given syronorBillingAct.
     * @param activity
     */
    public TickHandler(syronorBillingAct activity) {
        this.activity = activity;
    }

    /**
     * Cancels ticking.
     */
    public final void cancelTicks() {
        removeMessages(0);
    }

    /**
     * Schedules the next tick.
     * @param delayMs
     */
    public final void scheduleTick(long delayMs) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMs);
    }

    @Override
    public final void handleMessage(Message msg) {
        tickCount++;
        activity.onTick();
        if (tickCount > 30) {
            activity.onTimeout();
        }
        scheduleTick(1000L);
    }
}
