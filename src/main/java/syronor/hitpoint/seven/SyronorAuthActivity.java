/*
 * On start, CrashLogHandler becomes the default handler for uncaught exceptions, activation begins
 * in Auto mode, and AuthTimerTask is scheduled once after 1000 ms. Pausing, destroying, or
 * pressing Back cancels the timer and finishes the activity.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.Timer;

import jp.syronor.activation.ActivationManager;
import jp.syronor.activation.ActivationMode;

public class SyronorAuthActivity extends Activity {
	final SyronorAuthActivity self = this;

	ActivationManager authClient;
	private Timer timer;

	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		// Keycode 4 is Back and action 0 is key-down. Key-down cancels the timer and finishes the
		// activity, while Back's key-up is consumed by returning true.
		if (paramKeyEvent.getKeyCode() == 4) {
			if (paramKeyEvent.getAction() == 0) {
				if (this.timer != null)
					this.timer.cancel();
				finish();
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(paramKeyEvent);
	}

	protected void onDestroy() {
		if (this.timer != null)
			this.timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (this.timer != null)
			this.timer.cancel();
		// Finishing on pause ends the screen as soon as it leaves the foreground.
		finish();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this));
		this.authClient = ActivationManager.getInstance();
		this.authClient.activate(self, ActivationMode.Auto);
		this.timer = new Timer();
		this.timer.schedule(new AuthTimerTask(this), 1000L);
	}
}
