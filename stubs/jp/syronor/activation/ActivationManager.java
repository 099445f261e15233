// Stand-in for the licence service client: this machine has no licence server, so it always refuses.
package jp.syronor.activation;

import android.app.Activity;
import android.util.Log;

public final class ActivationManager {
	private static final ActivationManager instance = new ActivationManager();

	public static ActivationManager getInstance() {
		return instance;
	}

	public void activate(Activity activity, ActivationMode mode) {
		Log.i("ActivationManager", "activate " + mode);
	}

	public boolean isAuthenticated() {
		return false;
	}

	public void authenticate() {
		Log.w("ActivationManager", "activation refused: no licence server");
	}
}
