/*
 * Runs the menu screen: each frame, updateFrame turns the one pending key, or the last moved
 * touch, into cursor moves and selections. drawFrame then paints the item rows with their prices,
 * the action rows and the status lines, and copies every drawn string into screenText. Selections
 * are posted to the host's handler, so billing, the web shop, the connection check and the name
 * entry start on the UI thread. Pause lives in host.paused and ends only after the view drops its
 * menu request. The static current lets resume() reach the live engine's sound.
 */
package syronor.hitpoint.seven;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.util.Locale;

/**
 * ゲーム本体。568x320 の画面 (1136x640 のバッファに 2 倍で描く) に項目を並べ、タップまたはキーで選ぶ。
 * アイテムの課金、購入履歴の確認、ウェブショップ、ウェブページ、名前入力を UI スレッドで始める。
 */
public final class GameEngine {
	/** mode 2 は 1136x640 の画面。count は 1 フレームに追加するロジック更新の回数 */
	public static final class Stage {
		public int mode = 2;
		public int count = 0;
	}

	private static final String BGM = "bgm_title";
	private static final String[] SOUNDS = { "se_select" };
	/**
	 * Row r has its top at 44 + 26r and is filled 24 units high, leaving a 2-unit gap. With 7 rows
	 * the list ends at 226, above the first status line at 234; an eighth row would reach 252.
	 */
	private static final int ROW_TOP = 44;
	private static final int ROW_HEIGHT = 26;
	/**
	 * The order of these labels must match the cases in select, which index them as row minus
	 * itemGroups.length.
	 */
	private static final String[] ACTIONS = { "購入履歴の確認", "ウェブショップで購入", "ウェブページ", "名前入力" };

	/** static な resume() が使う、動いているエンジン */
	static GameEngine current;

	public final SevenAndroid host;
	public final Stage stage = new Stage();
	public TouchTracker touch;
	public CanvasDrawer drawer;
	public SoundManager sound;
	/**
	 * Item SKUs from the item_ids array take the first rows, so their count shifts every action
	 * row.
	 */
	public String[] itemGroups;
	public String url;
	/**
	 * Last item row the cursor was on; action rows leave it unchanged.
	 */
	public int index = 0;
	public int cursor = 0;
	public String errorText = "";
	public String itemListResponse = "";
	public int debugCode = 0;
	public boolean webViewShown = false;
	public boolean finished = false;
	public int waitFrames = 0;
	/**
	 * moveCursor sets it to a value from 20 to 100, and pausing sets it to 0.
	 */
	public int stateIndex = 20;
	public int loopLimit;
	public int loopIndex;
	/** 最後に描いた画面の文字 (1 行ずつ) */
	public String screenText = "";
	private int bgmPosition = 0;
	/**
	 * Key to handle on the next updateFrame, or 0 when there is none.
	 */
	private int pendingKey = 0;
	/**
	 * The key still held down, used to drop auto-repeat.
	 */
	private int heldKey = 0;
	/**
	 * True from the first key or tap during pause until the view has hidden its menu.
	 */
	private boolean leavingPause = false;
	private StringBuilder text;

	public GameEngine(Canvas canvas, Context context) {
		this.host = (SevenAndroid)context;
		this.drawer = new CanvasDrawer(canvas);
		this.touch = new TouchTracker(this, 50);
		this.sound = new SoundManager(context);
		this.sound.initSound();
		// The one effect loads into slot 0, which select plays.
		this.sound.loadSounds(SOUNDS, 0, SOUNDS.length);
		this.sound.playBgm(BGM);
		this.itemGroups = context.getResources().getStringArray(R.array.item_ids);
		this.url = context.getString(R.string.page_url);
		current = this;

		// アイテムの価格を問い合わせる
		this.host.handler.post(new Runnable() {
			public void run() {
				host.payment.onItems(itemGroups);
			}
		});
	}

	/**
	 * Uses gameView when the host has one, and altGameView otherwise.
	 */
	private GameView view() {
		return this.host.gameView != null ? this.host.gameView : this.host.altGameView;
	}

	/**
	 * Holding ENTER calls this repeatedly, but only the first call sets pendingKey; ENTER is taken
	 * again only after keyUp(ENTER) clears heldKey.
	 */
	public final void keyDown(int code) {
		// 押し続けによるリピートは無視する
		if (this.heldKey != code) {
			this.pendingKey = code;
		}
		this.heldKey = code;
	}

	public final void keyUp(int code) {
		// A keyUp for a different key leaves heldKey alone, so the held key keeps suppressing its
		// repeats.
		if (this.heldKey == code) {
			this.heldKey = 0;
		}
	}

	public final void updateFrame() {
		// The key is taken and cleared before the checks below, so a key that arrives while the
		// page is shown or waitFrames is above zero is dropped, not kept.
		int key = this.pendingKey;
		this.pendingKey = 0;
		int tapX = -1;
		int tapY = -1;
		// Of all 10 pointer slots the last one marked moved wins; tapX stays -1 when none moved.
		for (int i = 0; i < 10; i++) {
			if (this.touch.moved[i]) {
				// バッファの座標を描画単位へ
				tapX = this.touch.flickX[i] / 2;
				tapY = this.touch.flickY[i] / 2;
			}
		}
		// ウェブページ表示中と画面切り替え直後は入力を受け付けない
		if (this.webViewShown || this.waitFrames > 0) return;

		// While paused, BACK ends the game and any other key or tap asks the view to hide its
		// menu. Play resumes on a later frame, once menuRequested is false again.
		if (this.host.paused) {
			if (this.leavingPause) {
				// お知らせを隠し終えてからメニューへ戻る
				if (!view().menuRequested) {
					this.leavingPause = false;
					this.host.paused = false;
					// Moving to the same row restores the stateIndex that pausing set to 0.
					moveCursor(this.cursor);
					this.waitFrames = 5;
				}
			} else if (key == KeyEvent.KEYCODE_BACK) {
				endGame();
			} else if (key != 0 || tapX >= 0) {
				view().menuRequested = true;
				this.leavingPause = true;
			}
			return;
		}

		// With 3 SKUs, for example, this is 7 rows, numbered 0 to 6.
		int rows = this.itemGroups.length + ACTIONS.length;
		if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
			this.host.paused = true;
			view().menuPending = true;
			this.stateIndex = 0;
			this.waitFrames = 5;
		} else if (key == KeyEvent.KEYCODE_DPAD_UP) {
			// Adding rows before the modulo keeps the result non-negative: from row 0 with 7 rows,
			// (0 + 7 - 1) % 7 = 6, the name entry row.
			moveCursor((this.cursor + rows - 1) % rows);
		} else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
			moveCursor((this.cursor + 1) % rows);
		} else if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_BUTTON_A) {
			select(this.cursor);
		} else if (tapX >= 40 && tapX < 528 && tapY >= ROW_TOP && tapY < ROW_TOP + rows * ROW_HEIGHT) {
			moveCursor((tapY - ROW_TOP) / ROW_HEIGHT);
			select(this.cursor);
		}
	}

	/**
	 * The trail value cycles every 5 rows: row 0 gives 20, row 4 gives 100 and row 5 gives 20
	 * again.
	 */
	private void moveCursor(int row) {
		this.cursor = row;
		if (row < this.itemGroups.length) {
			this.index = row;
		}
		// 項目ごとに軌跡の色を変える
		this.stateIndex = 20 * (row % 5 + 1);
	}

	/**
	 * Plays the select effect, then maps the row. Item rows start a purchase, and the rest go by
	 * their place in ACTIONS. Only the two billing runnables set busy here; the web page row sets
	 * it through onConnectionStarted.
	 */
	private void select(int row) {
		this.sound.playLoaded(0);
		if (row < this.itemGroups.length) {
			this.host.busy = true;
			this.host.handler.post(new StartBillingRunnable(this));
			return;
		}
		switch (row - this.itemGroups.length) {
		case 0:
			this.host.busy = true;
			this.host.handler.post(new StartBillingEmptyRunnable(this));
			break;
		case 1:
			this.host.handler.post(new ProcessItemRunnable(this));
			break;
		case 2:
			new ConnectionCheckTask(this).execute();
			break;
		default:
			// The language extra is "0" for a Japanese default locale and "1" otherwise. The
			// current name, or "" when none, is passed for editing with a limit of 8 characters.
			boolean japanese = Locale.getDefault().getLanguage().equals("ja");
			Intent intent = new Intent(this.host, InputEditText.class);
			intent.putExtra("GETSTRING", this.host.resultData == null ? "" : this.host.resultData);
			intent.putExtra("GETLANGUAGE", japanese ? "0" : "1");
			intent.putExtra("GETTITLESTRING", japanese ? "名前を入力してください" : "Enter your name");
			intent.putExtra("GETHINTSTRING", japanese ? "8 文字まで" : "Up to 8 letters and digits");
			intent.putExtra("GETSTEINGLIMIT", 8);
			this.host.startActivityForResult(intent, 1);
			break;
		}
	}

	private void endGame() {
		// お知らせを閉じてから終了する
		this.host.handler.post(new VersionCheckRunnable(view()));
		// release stops the sound and clears current before the activity finishes.
		release();
		this.host.finish();
	}

	// ConnectionCheckTask から呼ばれる (onReachable と showError は通信スレッド)
	final void onConnectionStarted() {
		// busy is what drawFrame shows as the in-progress marker on the status line.
		this.host.busy = true;
	}

	final void onConnectionFinished() {
		this.host.busy = false;
	}

	final void onReachable() {
		// 次の描画で GameView が LoadPageRunnable を送る
		this.host.finishing = true;
		// webViewShown blocks all menu input in updateFrame until it is cleared again.
		this.webViewShown = true;
	}

	final void showError(String message) {
		// This runs on the network thread, so the status refresh is posted to the host's handler
		// instead of done here.
		this.errorText = message;
		this.host.handler.post(new ReloadStatusRunnable(this));
	}

	public final void drawFrame() {
		CanvasDrawer d = this.drawer;
		// Every line goes through drawLine, so screenText ends up as this frame's text, one line
		// per drawLine call.
		this.text = new StringBuilder();
		d.setColorRgb(0, 0, 40);
		d.fillRect(0, 0, 568, 320);
		d.setColorRgb(255, 255, 255);
		d.setTextSize(20);
		drawLine(this.host.getString(R.string.app_name), 284, 8, d.anchorCenterX);
		d.setTextSize(12);
		if (this.host.paused) {
			drawLine("PAUSE", 284, 120, d.anchorCenterX);
			drawLine("BACK: 終了　その他のキー / タップ: 再開", 284, 150, d.anchorCenterX);
		} else {
			for (int row = 0; row < this.itemGroups.length + ACTIONS.length; row++) {
				int y = ROW_TOP + row * ROW_HEIGHT;
				// The cursor row is filled orange (230/160/30), and the other rows dark blue-grey
				// (60/60/90).
				d.setColorRgb(row == this.cursor ? 230 : 60, row == this.cursor ? 160 : 60, row == this.cursor ? 30 : 90);
				d.fillRect(40, y, 488, ROW_HEIGHT - 2);
				d.setColorRgb(255, 255, 255);
				if (row < this.itemGroups.length) {
					// An item row shows the SKU, a full-width space and the price from priceOf,
					// which is empty until itemListResponse holds that SKU.
					drawLine(this.itemGroups[row] + "　" + priceOf(this.itemGroups[row]), 50, y + 5, d.anchorLeft);
				} else {
					drawLine(ACTIONS[row - this.itemGroups.length], 50, y + 5, d.anchorLeft);
				}
			}
		}
		d.setTextSize(10);
		d.setColorRgb(200, 230, 255);
		drawLine((this.host.busy ? "通信中… " : "") + (this.host.lastMessage == null ? "" : this.host.lastMessage), 10, 234, d.anchorLeft);
		drawLine("購入済み: " + this.host.itemList, 10, 254, d.anchorLeft);
		drawLine("名前: " + (this.host.resultData == null ? "" : this.host.resultData), 10, 274, d.anchorLeft);
		if (this.debugCode == 3339) {
			drawLine(BuildInfo.buildDate, 10, 294, d.anchorLeft);
		}
		this.screenText = this.text.toString();
	}

	private void drawLine(String line, int x, int y, int anchor) {
		this.drawer.drawText(line, x, y, anchor);
		this.text.append(line).append('\n');
	}

	/** itemListResponse ("GET_ITEM_LIST:sku=価格,...") から価格を探す */
	private String priceOf(String sku) {
		// The leading comma lets every entry, the first too, be found as ",sku=". For
		// "GET_ITEM_LIST:a=100,b=200" and sku b, list is ",a=100,b=200", the match is at 6, start
		// moves to 6 + 1 + 2 = 9, and no comma follows, so the result is "200".
		String list = "," + this.itemListResponse.substring(this.itemListResponse.indexOf(':') + 1);
		int start = list.indexOf("," + sku + "=");
		// No match gives an empty price; an empty response leaves list as "," and lands here.
		if (start < 0) return "";
		start += sku.length() + 2;
		int end = list.indexOf(',', start);
		return list.substring(start, end < 0 ? list.length() : end);
	}

	public final void tick() {
		// After release, sound is null and the tick does nothing.
		if (this.sound != null) {
			this.sound.tickCooldowns();
		}
	}

	public final void pause() {
		if (this.sound != null) {
			// The music position is saved before stopping, so resume() can restart from it.
			this.bgmPosition = this.sound.getBgmPosition();
			this.sound.stopBgm();
			this.sound.stopAllStreams();
		}
	}

	public static void resume() {
		if (current != null && current.sound != null) {
			// Uses whichever engine is current; after release there is none, and nothing plays.
			current.sound.playBgmFrom(BGM, current.bgmPosition);
		}
	}

	public final void reset() {
		this.waitFrames = 5;
		// ウェブショップを開いた後は支払いを確認し直す
		if (this.host.paymentManager != null && !this.host.paymentManager.canPurchase) {
			this.host.handler.post(new ProcessEmptyRunnable(this));
		}
	}

	public final void release() {
		if (this.sound != null) {
			this.sound.release();
			this.sound = null;
		}
		this.finished = true;
		// Clearing current only when it points here keeps a newer engine registered.
		if (current == this) {
			current = null;
		}
	}
}
