package syronor.hitpoint.seven;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The program's start: the launcher behind the licence check, then the game screen. README runs this. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherDoesNotOpenTheGameWhenActivationIsRefused() throws Exception {
		SyronorAuthActivity auth = Robolectric.buildActivity(SyronorAuthActivity.class).setup().get();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) log += item.msg + "\n";
		assertTrue(log.contains("activation refused"));
		System.out.println("launcher: activation refused, the game is not opened");
		assertNull(shadowOf(auth).getNextStartedActivity());
	}

	@Test
	public void gameStartsAndDrawsItsScreen() throws Exception {
		SevenAndroid activity = Robo.start();
		// the item prices that the engine asks for at start
		Robo.runStarted(activity);
		Robo.frames(activity, 10);
		GameView view = Robo.view(activity);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			view.buffer.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("target/screen.png shows:\n" + activity.engine.screenText);
		assertTrue(activity.engine.screenText.startsWith("Seven\nseven.item01　¥100\n"));
		// the buffer holds the drawn screen: the chosen row is not the background
		assertNotEquals(view.buffer.getPixel(2, 2), view.buffer.getPixel(45 * 2, 50 * 2));
	}
}
