/*
 * Drives the AnimatedImageView frame cycle. Each message advances frameIndex with wrap-around,
 * shows that bitmap if it is present, invalidates the view and posts itself again 80 ms later.
 * animView must be set before the first message arrives.
 */
package syronor.hitpoint.seven;

import android.os.Handler;
import android.os.Message;

public final class FrameHandler extends Handler {

	public final void stopMessages() {
		this.removeMessages(0);
	}

	AnimatedImageView animView;

	@Override
	public final void handleMessage(final Message msg) {
		// アニメーション処理
		if (animView.animating) {

			// インデックスを更新
			animView.frameIndex += 1;

			// 最後まで行ったらはじめに戻す
			if (animView.frameIndex >= animView.frames.length) {
				// With a one-slot array the index goes 0, then 1, which wraps back to 0, on every
				// tick.
				animView.frameIndex = 0;
			}

			if (animView.frames[animView.frameIndex] != null)
				animView.frameView
						.setImageBitmap(animView.frames[animView.frameIndex]);
		}

		animView.frameView.invalidate();

		// Removing before reposting keeps at most one message queued. The repost happens even when
		// animating is false, so only stopMessages ends the loop.
		removeMessages(0);

		// 80ミリ秒後に処理を呼ぶ
		sendMessageDelayed(obtainMessage(0), 80);
	}
}
