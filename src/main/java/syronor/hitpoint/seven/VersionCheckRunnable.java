package syronor.hitpoint.seven;

final class VersionCheckRunnable implements Runnable
{
	final GameView2 gameView;

	VersionCheckRunnable(GameView2 gameView)
	{
		this.gameView = gameView;
	}

	public final void run() {
		// Requires a SevenAndroid whose updateChecker is still set. onDestroy clears it.
		SevenAndroid localSevenAndroid = (SevenAndroid)this.gameView.activity;
		localSevenAndroid.updateChecker.hide(false);
	}
}
