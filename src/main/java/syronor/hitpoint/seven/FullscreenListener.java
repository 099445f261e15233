package syronor.hitpoint.seven;

import android.view.View;

final class FullscreenListener implements View.OnSystemUiVisibilityChangeListener
{
    private final View contentView;
    final GameView gameView;

    FullscreenListener(GameView gameView, View contentView)
    {
        this.gameView = gameView;
        this.contentView = contentView;
    }

    // フルスクリーンが解除されたら再び設定する
    @Override
	public final void onSystemUiVisibilityChange(int visibility)
    {
        // Only reapplies the flags when the fullscreen flag is cleared. The value written sets that flag again,
        // so the callback does not loop.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            this.contentView.setSystemUiVisibility(5894);
        }
    }
}
