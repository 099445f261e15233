/*
 * Timer job for SyronorAuthActivity. Each run, on the timer's thread, starts authentication while
 * the auth client is unauthenticated; once it is authenticated, it starts the SevenAndroid
 * activity instead.
 */
package syronor.hitpoint.seven;

import android.content.Intent;
import android.util.Log;

import java.util.TimerTask;

final class AuthTimerTask extends TimerTask {

	final SyronorAuthActivity activity;
	
	AuthTimerTask(SyronorAuthActivity syronorAuthActivity) {

		activity = syronorAuthActivity;
	}

	@Override
	public final void run() {

		if (!activity.authClient.isAuthenticated()) {

			Log.d("SyronorAuthActivity", "認証開始します");
			activity.authClient.authenticate();

		} else {

			Intent intent = new Intent(activity.self, SevenAndroid.class);
			activity.startActivity(intent);
		}
	}
}
