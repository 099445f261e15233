/*
 * Hides the AdPopup of the SevenAndroid activity that hosts the given GameView, passing false to
 * hide.
 */
package syronor.hitpoint.seven;

final class VersionCheckRunnable implements Runnable
{
	final GameView gameView;

	VersionCheckRunnable(GameView gameView)
	{
		this.gameView = gameView;
	}

	public final void run() {
		((SevenAndroid)this.gameView.getContext()).updateChecker.hide(false);
	}
}
