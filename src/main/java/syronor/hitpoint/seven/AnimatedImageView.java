/*
 * An ImageView that cycles through a Bitmap array with a FrameHandler, started from the
 * constructor by an immediate message. A touch-down or stop ends the cycle, and stop also recycles
 * the frames. The array holds one slot and starts empty, so the handler sets no bitmap until a
 * frame is stored there.
 */
package syronor.hitpoint.seven;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class AnimatedImageView extends ImageView {

	
	protected AnimatedImageView(Context context) {
		super(context);
		// The view the handler updates on each tick; here it is this view itself.
		this.frameView = this;
		this.frames = new Bitmap[1];
		this.frameHandler = new FrameHandler();
		this.frameHandler.animView = this;
		this.animating = true;
		this.frameHandler.sendEmptyMessage(0);
	}
	
	public ImageView frameView;
	boolean animating;
	int frameIndex;
	Bitmap [] frames;
	private FrameHandler frameHandler;
		
	/**
	 * Recycled frames are set to null, so FrameHandler's null check skips them, and a nulled
	 * frameHandler is skipped by later stop or touch calls.
	 */
	public final void stop(){
		this.animating = false;
		if(this.frameHandler != null){
			this.frameHandler.stopMessages();
			this.frameHandler = null;
		}
		for(int i=0; i<frames.length;i++){
			if(frames[i] != null){
				frames[i].recycle();
				frames[i] = null;
			}
		}
	}
	
	@Override
	protected final void onDraw(final Canvas canvas) {

		super.onDraw(canvas);
	}
	
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// タッチ開始でアニメーションを止める
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.i("test_onTouchEvent", "MotionEvent.ACTION_DOWN");
			if (animating) {
				animating = false;

				if (frameHandler != null) {
					frameHandler.stopMessages();
					frameHandler = null;
				}
			}
		}

		return true;
	}
}
