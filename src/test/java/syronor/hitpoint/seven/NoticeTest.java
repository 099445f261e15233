/*
 * Checks the notice popup that the MENU key brings up by pausing the game. In English the popup
 * holds a WebView loading the English notice page from the local server, which names a page only
 * when one exists for the language. ENTER resumes the game and hides the notice container. BACK
 * shows it again, and a second BACK finishes the activity and the engine. Each test changes the
 * JVM-wide default locale, which restoreLocale puts back.
 */
package syronor.hitpoint.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notice popup on the pause screen. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Read when the test instance is made, before any test changes the locale.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(this.locale);
	}

	private static PopupWindow popup() {
		// The latest popup the app has shown, or null when none was made.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void pauseScreenShowsTheNoticeLeavingHidesItAndBackEndsTheGame() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		SevenAndroid activity = Robo.start();
		Robo.key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(activity.paused);
		// The popup comes only after the notice lookup on the network answers, so this polls, for
		// up to about 10 seconds (500 tries of 20 ms).
		Robo.waitFor(() -> popup() != null && popup().isShowing());
		// The popup's content view holds one container, whose first child is the WebView.
		ViewGroup container = (ViewGroup)((ViewGroup)popup().getContentView()).getChildAt(0);
		assertEquals("http://www.publisher.example/ad/notice_en.html",
			shadowOf((WebView)container.getChildAt(0)).getLastLoadedUrl());

		Robo.key(activity, KeyEvent.KEYCODE_ENTER);
		Robo.frames(activity, 1);
		assertFalse(activity.paused);
		assertEquals(View.GONE, container.getVisibility());

		Robo.key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(View.VISIBLE, container.getVisibility());
		Robo.key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
		assertTrue(activity.engine.finished);
		assertFalse(popup().isShowing());
	}

	@Test
	public void noNoticeForALanguageWithoutOne() throws Exception {
		Locale.setDefault(Locale.FRENCH);
		SevenAndroid activity = Robo.start();
		Robo.key(activity, KeyEvent.KEYCODE_MENU);
		// A second of waiting and two frames give the lookup time to answer; any popup made by
		// then would fail the null check.
		Thread.sleep(1000);
		Robo.frames(activity, 2);
		assertNull(popup());
	}
}
