package syronor.hitpoint.seven;

import android.view.View;

final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
	final GameView gameView;
	private final View decorView;

	ImmersiveModeListener(GameView gameView, View view) {
		this.gameView = gameView;
		this.decorView = view;
	}

	public final void onSystemUiVisibilityChange(int visibility) {
		// Whenever the fullscreen flag is cleared, this reapplies the immersive flags.
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			this.decorView.setSystemUiVisibility(5894);
		}
	}
}
