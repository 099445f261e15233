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
		// Whenever bit 4 is cleared, this reapplies the immersive flags.
		if ((visibility & 4) == 0) {
			this.decorView.setSystemUiVisibility(5894);
		}
	}
}
