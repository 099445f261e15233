/*
 * Counts seconds with delayed messages on its handler's looper. start sets the count and schedules
 * a tick; each tick adds one and schedules the next. When the count reaches 30 it calls
 * handleTimeout once and stops.
 */
package syronor.hitpoint.seven.inapp;

import android.os.Handler;
import android.os.Message;

/**
 * 課金画面の制限時間。1 秒ごとに数え、30 秒で handleTimeout を呼ぶ。
 */
public final class SessionTimer extends Handler {
	final syronorBillingV3Act activity;
	int seconds;

	public SessionTimer(syronorBillingV3Act activity) {
		this.activity = activity;
	}

	/** 経過秒数 seconds から数え始める */
	public final void start(int seconds) {
		this.seconds = seconds;
		// Removing any queued tick first keeps a restart from running two chains; start(25) times
		// out 5 seconds later.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), 1000L);
	}

	public final void stop() {
		removeMessages(0);
	}

	@Override
	public final void handleMessage(Message msg) {
		this.seconds++;
		if (this.seconds >= 30) {
			this.activity.handleTimeout();
		} else {
			sendMessageDelayed(obtainMessage(0), 1000L);
		}
	}
}
