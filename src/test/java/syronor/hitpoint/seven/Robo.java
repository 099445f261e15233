package syronor.hitpoint.seven;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the server stand-in, the game's frames, taps and waiting for the network. */
final class Robo {
	/** The server stand-in runs outside Robolectric's sandbox, as a host of its own. */
	static void server() throws Exception {
		Class.forName("server.GameServer", true, ClassLoader.getSystemClassLoader()).getMethod("start").invoke(null);
	}

	static SevenAndroid start() throws Exception {
		server();
		SevenAndroid activity = Robolectric.buildActivity(SevenAndroid.class).setup().get();
		// the engine takes input once the frames after the start have passed
		frames(activity, 6);
		return activity;
	}

	static GameView view(SevenAndroid activity) {
		return activity.altGameView != null ? activity.altGameView : activity.gameView;
	}

	/** Draws n frames of the game view, as the platform does after each invalidate. */
	static void frames(SevenAndroid activity, int n) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1136, 640, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++) {
			view(activity).draw(canvas);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Taps the game screen at (x, y) in drawing units (568x320), then lets the engine see it. */
	static void tap(SevenAndroid activity, int x, int y) {
		GameView v = view(activity);
		float vx = x * 2 * v.scale + v.offsetX;
		float vy = y * 2 * v.scale + v.offsetY;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, vx, vy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, vx, vy, 0));
		frames(activity, 2);
	}

	/** Presses and releases a key, then lets the frames after a screen change pass. */
	static void key(SevenAndroid activity, int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(activity, 6);
	}

	/** The y of a menu row, in drawing units. */
	static int row(int row) {
		return 44 + row * 26 + 10;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i > 500) fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the next activity started for result and returns its intent. */
	static Intent nextStarted(SevenAndroid activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Runs the next activity that the game started for result, as the platform would, and hands its result back. */
	static String runStarted(SevenAndroid activity) throws Exception {
		return runStarted(activity, 0);
	}

	/** The same, letting the clock run clockSeconds once the network has answered. */
	static String runStarted(SevenAndroid activity, int clockSeconds) throws Exception {
		Intent intent = nextStarted(activity);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
			Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Activity started = controller.get();
		if (clockSeconds > 0) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(clockSeconds));
		}
		waitFor(started::isFinishing);
		Intent result = shadowOf(started).getResultIntent();
		controller.pause().stop().destroy();
		shadowOf(activity).receiveResult(intent, shadowOf(started).getResultCode(), result);
		return result == null ? null : result.getStringExtra("RESPONS");
	}

	static String get(String url) throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
			return in.readLine();
		}
	}
}
