/*
 * Renders a game into a fixed 1136x640 offscreen bitmap and letterboxes it onto the screen,
 * driving the engine from onDraw. Each onDraw paces itself to about 50 ms, ages the per-slot touch
 * flags, spawns particle effects along pointer paths, and runs the engine's update and tick
 * passes. It then blits the buffer in safeDraw, which calls invalidate so the next frame is drawn.
 * onTouchEvent turns screen positions into game coordinates using the same offset and scale,
 * filling up to 10 touch slots. release frees resources only once the engine reports it has
 * finished.
 */
package syronor.hitpoint.seven;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

final class GameView extends View implements View.OnClickListener {
	public final int baseWidth = 1136;
	public final int baseHeight = 640;
	public final int altWidth = 960;
	public final int altHeight = 640;
	public float scale;
	public int offsetX;
	public int offsetY;
	public boolean paused = false;
	public boolean resetRequested = false;
	private int frameRate = 50;
	private int frameIndex = 0;
	/**
	 * Game-coordinate position of each touch slot on the previous frame, used as the start of that
	 * frame's particle trail. Values below -1000 mean the slot had no pointer last frame.
	 */
	private int[] lastPointerX = new int[10];
	private int[] lastPointerY = new int[10];
	private int viewWidth;
	private int viewHeight;
	public boolean released = false;
	public Rect srcRect;
	public Rect dstRect;
	public boolean dirty = false;
	public Paint paint;
	private Context context;
	public GameEngine engine;
	public long lastFrameTime;
	public long frameDelay;
	private KeyguardManager keyguard;
	private ParticleEffect renderer;
	public Bitmap buffer;
	public Canvas bufferCanvas;
	public boolean menuPending = false;
	public boolean menuRequested = false;
	public boolean menuShown = false;

	public GameView(Context ctx) {
		super(ctx);
		this.context = ctx;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);

		// The engine draws only into this fixed-size buffer through bufferCanvas; the view's own
		// size affects just the final scaled blit.
		this.buffer = Bitmap.createBitmap(this.baseWidth, this.baseHeight, Bitmap.Config.RGB_565);
		this.bufferCanvas = new Canvas(this.buffer);
		this.srcRect = new Rect(0, 0, this.baseWidth, this.baseHeight);
		this.dstRect = new Rect(0, 0, this.baseWidth, this.baseHeight);
		this.scale = 1.0f;
		this.offsetX = 0;
		this.offsetY = 0;
		// These values are refreshed at the top of every onDraw, and safeDraw re-runs updateLayout
		// each frame, so the layout computed here is replaced once the view has been sized.
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		updateLayout();
		this.engine = new GameEngine(this.bufferCanvas, ctx);

		this.keyguard = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
		this.renderer = new ParticleEffect();
		hideSystemUi();
	}

	/**
	 * Fits the game area inside the view, preserving its aspect ratio, and sets dstRect, scale and
	 * offsets. For example, a 1920x1080 view in the else branch gives scale 1080/640 = 1.6875, a
	 * content width of 1136*1080/640 = 1917, offsetX (1920-1917)/2 = 1 and dstRect
	 * (1,0,1918,1080).
	 */
	private void updateLayout() {
		int refWidth = 960;
		int refHeight = 640;
		int gameWidth;
		int gameHeight;

		// Outside mode 2 the coordinate space doubles to 2272x1280. dstRect stays the same, but
		// scale halves, so touch positions divided by scale land in the doubled range.
		if (this.engine != null && this.engine.stage != null && this.engine.stage.mode != 2) {
			gameWidth = 2272;
			gameHeight = 1280;
			refWidth = 480;
			refHeight = 320;
		} else {
			gameWidth = this.baseWidth;
			gameHeight = this.baseHeight;
		}

		int viewW = this.viewWidth;
		int viewH = this.viewHeight;

		// The choice between width-fit and height-fit uses the 3:2 reference ratio, not the game's
		// own ratio. A 1600x1000 view (1666 vs 1562) therefore takes the height-fit branch,
		// producing a content width of 1775 and offsetX of -87, so the image extends past both
		// side edges.
		if ((viewW * 1000) / refWidth <= (viewH * 1000) / refHeight
				&& (viewW * 1000) / refWidth < (viewH * 1000) / refHeight) {
			this.dstRect.set(0, (viewH - (gameHeight * viewW) / gameWidth) / 2,
					(gameWidth * viewW) / gameWidth,
					(gameHeight * viewW) / gameWidth + (viewH - (gameHeight * viewW) / gameWidth) / 2);
			this.scale = viewW / (float)gameWidth;
			this.offsetX = 0;
			this.offsetY = (viewH - (gameHeight * viewW) / gameWidth) / 2;
		} else {
			this.dstRect.set((viewW - (gameWidth * viewH) / gameHeight) / 2, 0,
					(gameWidth * viewH) / gameHeight + (viewW - (gameWidth * viewH) / gameHeight) / 2,
					(gameHeight * viewH) / gameHeight);
			this.scale = viewH / (float)gameHeight;
			this.offsetX = (viewW - (gameWidth * viewH) / gameHeight) / 2;
			this.offsetY = 0;
		}
	}

	private void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = ((SevenAndroid)this.context).getWindow().getDecorView();
			// Immersive sticky fullscreen with hidden navigation bar.
			decorView.setSystemUiVisibility(5894);
			decorView.setOnSystemUiVisibilityChangeListener(
				new ImmersiveModeListener(this, decorView));
		}
	}

	/**
	 * If the engine is not yet finished, everything is kept so release can be called again later.
	 * Once it is finished, all references are dropped and released is set.
	 */
	public final void release() {
		if (this.engine != null) {
			this.engine.release();
			if (this.engine.finished) {
				if (this.renderer != null) {
					this.renderer.release();
				}
				this.context = null;
				this.keyguard = null;
				this.srcRect = null;
				this.dstRect = null;
				this.bufferCanvas = null;
				this.paint = null;
				this.renderer = null;
				this.engine = null;
				this.released = true;
				this.buffer = null;
			}
		}
	}

	public final void onClick(View view) {
		if (((String)view.getTag()).equals("TAG_END")) {
			((SevenAndroid)this.context).closeWebView();
		}
	}

	public final void onDraw(Canvas canvas) {
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();

		// While paused, while the keyguard restricts input, or once the engine is gone, the frame
		// falls to the 100 ms sleep at the bottom and is retried.
		if (!this.paused && !this.keyguard.inKeyguardRestrictedInputMode() && this.engine != null) {
			// Targets one frame per 50 ms. If the last frame was 30 ms ago the thread sleeps 20
			// ms; if it was 70 ms ago it sleeps 1 ms. The clamp caps the sleep at 50 ms when
			// lastFrameTime lies in the future.
			this.frameDelay = 50L - (System.currentTimeMillis() - this.lastFrameTime);

			if (this.frameDelay >= 50L) {
				this.frameDelay = 50L;
			}
			if (this.frameDelay > 0L) {
				try {
					Thread.sleep(this.frameDelay);
				} catch (InterruptedException ignored) {}
			} else {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException ignored) {}
			}

			this.lastFrameTime = System.currentTimeMillis();

			try {
				// While waitFrames is above zero, hit and trail particles are suppressed, but
				// touch flags still age normally.
				if (this.engine.waitFrames > 0) {
					this.engine.waitFrames--;
				}

				int i;
				// Each raw flag set by the touch handlers since the last frame is moved into its
				// companion flag (dragged into released, pressed into moved) and then cleared. The
				// companion therefore stays true for exactly one frame.
				for (i = 0; i < 10; i++) {
					this.engine.touch.released[i] = false;
					if (this.engine.touch.dragged[i]) {
						this.engine.touch.released[i] = true;
					}
					this.engine.touch.dragged[i] = false;
					this.engine.touch.moved[i] = false;
					if (this.engine.touch.pressed[i]) {
						this.engine.touch.moved[i] = true;
						if (this.engine.waitFrames == 0) {
							this.renderer.spawnHit(
								(int)(this.engine.touch.currentX[i] * this.scale) + this.offsetX,
								(int)(this.engine.touch.currentY[i] * this.scale) + this.offsetY);
						}
					}
					this.engine.touch.pressed[i] = false;

					// A slot with no pointer gets the sentinel, so the next touch in that slot
					// starts its trail from startX/startY with a single particle.
					if (this.engine.touch.pointerIds[i] < 0) {
						this.lastPointerX[i] = -1001;
						this.lastPointerY[i] = -1001;
					} else {
						int steps = 10;
						if (this.lastPointerX[i] < -1000) {
							this.lastPointerX[i] = this.engine.touch.startX[i];
							steps = 1;
						}
						if (this.lastPointerY[i] < -1000) {
							this.lastPointerY[i] = this.engine.touch.startY[i];
							steps = 1;
						}
						// The particle count grows with Manhattan distance, one per 20 game units,
						// clamped to 1..10. A move of 90 in x and 30 in y gives 120/20 = 6
						// particles.
						if (steps > 1) {
							steps = (Math.abs(this.engine.touch.currentX[i] - this.lastPointerX[i])
								+ Math.abs(this.engine.touch.currentY[i] - this.lastPointerY[i])) / 20;
							if (steps <= 1) {
								steps = 1;
							}
							if (steps >= 10) {
								steps = 10;
							}
						}
						if (this.engine.waitFrames == 0) {
							// Particles are spaced evenly from the last position up to and
							// including the current one, then mapped to screen pixels with scale
							// and offset.
							for (int particles = 0; particles < steps; particles++) {
								int px = (int)((this.lastPointerX[i]
									+ (this.engine.touch.currentX[i] - this.lastPointerX[i])
									* (particles + 1) / steps) * this.scale) + this.offsetX;
								int py = (int)((this.lastPointerY[i]
									+ (this.engine.touch.currentY[i] - this.lastPointerY[i])
									* (particles + 1) / steps) * this.scale) + this.offsetY;
								this.renderer.spawnParticle(px, py);
							}
						}
						this.lastPointerX[i] = this.engine.touch.currentX[i];
						this.lastPointerY[i] = this.engine.touch.currentY[i];
					}
				}

				this.renderer.update();
				if (this.resetRequested) {
					this.engine.reset();
					this.resetRequested = false;
				}

				// The engine runs stage.count + 1 update/tick passes per displayed frame but draws
				// only on the first pass. This lets the stage advance faster than the 50 ms frame
				// rate.
				this.engine.loopLimit = this.engine.stage.count + 1;
				this.engine.loopIndex = 0;
				while (this.engine.loopIndex < this.engine.loopLimit) {
					this.engine.updateFrame();
					if (this.engine.loopIndex == 0) {
						this.engine.drawFrame();
					}
					this.engine.tick();
					this.engine.loopIndex++;
				}
			} catch (Exception ignored) {
			} catch (Throwable t) {
				// Errors that are not Exceptions still get a final blit before they propagate;
				// ordinary Exceptions are swallowed and the frame is drawn normally.
				safeDraw(canvas);
				throw t;
			}

			safeDraw(canvas);
			return;
		}

		// Polls about every 100 ms while inactive, because invalidate keeps onDraw being called.
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ignored) {}
		invalidate();
	}

	/**
	 * Clears the screen to black so the letterbox bars are black. It also recomputes layout from
	 * the current view size before blitting.
	 */
	private void safeDraw(Canvas canvas) {
		try {
			canvas.drawColor(Color.BLACK);
			if (this.buffer != null) {
				updateLayout();
				// At exactly 1:1 the buffer is drawn unscaled at the offset; any other scale uses
				// a filtered stretch into dstRect.
				if (this.scale == 1.0f) {
					canvas.drawBitmap(this.buffer, this.offsetX, this.offsetY, null);
				} else {
					this.paint.setFilterBitmap(true);
					canvas.drawBitmap(this.buffer, this.srcRect, this.dstRect, this.paint);
				}
			}
			try {
				this.renderer.draw(canvas, this.engine.stateIndex, this.context, this.scale * 2.0f);
			} catch (Exception ignored) {}

			this.dirty = false;
			if (((SevenAndroid)this.context).finishing) {
				((SevenAndroid)this.context).finishing = false;
				((SevenAndroid)this.context).postRunnable();
			}

			// Scheduling the next draw here keeps the onDraw loop running continuously.
			invalidate();

			// While the activity is paused, a pending menu is shown just below the game image's
			// height (shifted by the vertical offset). A requested hide runs only when no show is
			// still pending.
			if (((SevenAndroid)this.context).paused) {
				if (((SevenAndroid)this.context).updateChecker != null && this.menuPending) {
					this.menuPending = false;
					((SevenAndroid)this.context).updateChecker.show(
						8 + this.offsetX,
						this.dstRect.bottom - this.dstRect.top + this.offsetY);
					this.menuShown = true;
				}
				if (this.menuRequested && !this.menuPending) {
					this.menuRequested = false;
					((SevenAndroid)this.context).updateChecker.hide(true);
					this.menuShown = false;
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Every event is consumed. Screen positions become game coordinates as (screen - offset) /
	 * scale; for example, with scale 1.6875 and offsetX 1, x = 845 maps to 500.
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		if (this.engine != null && this.engine.touch != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				// Extracts which pointer caused a POINTER_DOWN or POINTER_UP from the action's
				// index bits.
				int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerCount = event.getPointerCount();
				hideSystemUi();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN: {
						// A new pointer takes the first free slot (negative id). If all 10 slots
						// are in use, the touch is ignored.
						for (int i = 0; i < 10; i++) {
							if (this.engine.touch.pointerIds[i] >= 0) {
								continue;
							}
							this.engine.touch.beginTouch(i, event.getPointerId(pointerIndex),
								(int)((event.getX(pointerIndex) - this.offsetX) / this.scale),
								(int)((event.getY(pointerIndex) - this.offsetY) / this.scale));
							break;
						}
						return true;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP: {
						// A slot is ended when its id matches the lifted pointer. When at most one
						// pointer remains, endTouch is called for all 10 slots with the lifted
						// pointer's position.
						for (int i = 0; i < 10; i++) {
							if (this.engine.touch.pointerIds[i] == event.getPointerId(pointerIndex)
								|| pointerCount <= 1) {
								this.engine.touch.endTouch(i,
									(int)((event.getX(pointerIndex) - this.offsetX) / this.scale),
									(int)((event.getY(pointerIndex) - this.offsetY) / this.scale));
							}
						}
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						for (int p = 0; p < pointerCount; p++) {
							for (int i = 0; i < 10; i++) {
								if (this.engine.touch.pointerIds[i] == event.getPointerId(p)) {
									this.engine.touch.moveTouch(i,
										(int)((event.getX(p) - this.offsetX) / this.scale),
										(int)((event.getY(p) - this.offsetY) / this.scale));
								}
							}
						}
						return true;
					}
					case MotionEvent.ACTION_CANCEL: {
						// reset leaves a free slot as it is
						for (int i = 0; i < 10; i++) {
							this.engine.touch.reset(i);
						}
						return true;
					}
				}
				return true;
			} else {
				// Older platforms report a single pointer, so only slot 0 is used, with pointer id
				// 0.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						for (int i = 0; i <= 0; i++) {
							if (this.engine.touch.pointerIds[i] < 0) {
								this.engine.touch.beginTouch(i, 0,
									(int)((event.getX() - this.offsetX) / this.scale),
									(int)((event.getY() - this.offsetY) / this.scale));
								break;
							}
						}
						return true;
					}
					case MotionEvent.ACTION_UP: {
						for (int i = 0; i <= 0; i++) {
							this.engine.touch.endTouch(i,
								(int)((event.getX() - this.offsetX) / this.scale),
								(int)((event.getY() - this.offsetY) / this.scale));
						}
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						for (int i = 0; i <= 0; i++) {
							for (int j = 0; j <= 0; j++) {
								this.engine.touch.moveTouch(i,
									(int)((event.getX() - this.offsetX) / this.scale),
									(int)((event.getY() - this.offsetY) / this.scale));
							}
						}
						return true;
					}
					case MotionEvent.ACTION_CANCEL: {
						for (int i = 0; i <= 0; i++) {
							this.engine.touch.reset(i);
						}
						return true;
					}
				}
				return true;
			}
		}
		return true;
	}
}
