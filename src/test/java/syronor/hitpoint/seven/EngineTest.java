/*
 * Checks the menu screen under Robolectric by tapping rows, sending keys and running frames. It
 * then reads activity and engine fields and the lines drawn into screenText. Rows follow
 * GameEngine's order: three item rows, then history, web shop, web page and name entry as rows 3
 * to 6.
 */
package syronor.hitpoint.seven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The game screen: its rows, keys, the web page, the name entry, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	@Test
	public void tapOnAnItemRowStartsItsPurchase() throws Exception {
		SevenAndroid activity = Robo.start();
		Robo.nextStarted(activity);	// the price request
		// Row 1 is the second item, seven.item02; select sets busy at once.
		Robo.tap(activity, 200, Robo.row(1));
		assertTrue(activity.busy);
		Intent billing = Robo.nextStarted(activity);
		assertEquals("seven.item02", billing.getStringExtra("SYRONOR_ITEM_ID"));
	}

	@Test
	public void keysMoveAndConfirmAndTheNameComesBack() throws Exception {
		SevenAndroid activity = Robo.start();
		Robo.nextStarted(activity);
		// up from the first row wraps to the last one, the name entry
		Robo.key(activity, KeyEvent.KEYCODE_DPAD_UP);
		// index stays 0 because moveCursor updates it only on item rows.
		assertEquals(0, activity.engine.index);
		Robo.key(activity, KeyEvent.KEYCODE_ENTER);
		Intent intent = Robo.nextStarted(activity);
		// The test locale is not Japanese, so the language extra is "1".
		assertEquals("1", intent.getStringExtra("GETLANGUAGE"));
		InputEditText input = Robolectric.buildActivity(InputEditText.class, intent).setup().get();
		EditText field = input.findViewById(R.id.edittext1);
		field.setText("Ab3");
		field.append("!");	// letters and digits only
		((Button)input.findViewById(R.id.button01_id)).performClick();
		// The entry screen's result is fed back by hand, and one frame redraws, so screenText
		// carries the new name.
		shadowOf(activity).receiveResult(intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		Robo.frames(activity, 1);
		assertTrue(activity.engine.screenText.contains("名前: Ab3\n"));
	}

	@Test
	public void webPageRowOpensThePageAndBackClosesIt() throws Exception {
		SevenAndroid activity = Robo.start();
		Robo.tap(activity, 200, Robo.row(5));
		// onReachable sets webViewShown, and busy is cleared once the check has ended.
		Robo.waitFor(() -> activity.engine.webViewShown && !activity.busy);
		// One frame lets the view post the page load, and idling the main looper runs it.
		Robo.frames(activity, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.webMode);
		assertEquals("http://www.publisher.example/seven/index.html", shadowOf(activity.webView).getLastLoadedUrl());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.webMode);
		assertFalse(activity.engine.webViewShown);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void webPageThatAnswers404OrCannotBeReachedShowsTheErrorOnTheStatusLine() throws Exception {
		SevenAndroid activity = Robo.start();
		// a name that the hosts file lacks cannot be reached, as when the device is offline
		for (String url : new String[] { "http://www.publisher.example/seven/missing.html", "http://offline.example/seven/index.html" }) {
			// lastMessage is emptied on each pass, so the wait below sees this URL's error, not
			// the previous one.
			activity.lastMessage = "";
			activity.engine.url = url;
			Robo.tap(activity, 200, Robo.row(5));
			Robo.waitFor(() -> activity.lastMessage != null && activity.lastMessage.startsWith("通信できません"));
			Robo.frames(activity, 1);
			// webViewShown stays false, so the menu still takes input.
			assertFalse(activity.engine.webViewShown);
			assertTrue(activity.engine.screenText.contains("通信できませんでした。"));
		}
	}

	@Test
	public void pauseStopsTheMusicAndResumeGoesOnFromThere() throws Exception {
		// Every media file reports a length of 60 seconds, so the music is still playing after 3
		// seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		SevenAndroid activity = Robo.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		int position = activity.engine.sound.getBgmPosition();
		assertTrue(position >= 3000);
		activity.onPause();
		// Pausing stops the music, so the position reads 0.
		assertEquals(0, activity.engine.sound.getBgmPosition());
		activity.onResume();
		Robo.frames(activity, 1);
		// 5 is the input wait that reset sets on resume; the music then goes on from the saved
		// position or later.
		assertEquals(5, activity.engine.waitFrames);
		assertNotEquals(0, activity.engine.sound.getBgmPosition());
		assertTrue(activity.engine.sound.getBgmPosition() >= position);
	}

	@Test
	public void stopSeStopsEveryEffectPlayer() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each playSe on its own channel creates one player, recorded here, and stopSe must leave
		// all three ended.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SoundManager sound = new SoundManager(RuntimeEnvironment.getApplication());
		for (int channel = 0; channel < 3; channel++) {
			sound.playSe("se_select", channel);
		}
		sound.stopSe();
		assertEquals(3, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}
}
