/*
 * Runs the game inside one GameView, picking which field holds it by API level, and forwards key
 * and lifecycle events to that view's engine. On creation it loads preferences, builds the payment
 * controller, reads the app uid and prepares a WebView with a close button that is not yet on
 * screen. Results from the billing activity (request 0) and the text input activity (request 1)
 * update public status fields: busy, lastResult, resultCode, lastMessage and resultData. While
 * webMode is set, some keys drive the WebView instead of the engine.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import syronor.hitpoint.seven.inapp.PurchaseProvisioner;

/**
 * Main game activity. It keeps its GameView in gameView when layoutMode is 0 and in altGameView
 * otherwise, and engine always points at the active view's engine.
 */
public class SevenAndroid extends Activity
{
	/*** ゲームエンジン用変数 ***/
	public GameView		gameView = null;
	public GameView		altGameView = null;
	public GameEngine	engine = null;

	/* アプリ判別情報取得 */
	public String uid = "";

	/**** ライセンス変数 ****/
	public int itemCount = 0;
	public String itemList = "";
	public String purchaseList = "";
	public PaymentController payment = null;
	public PaymentManager paymentManager;
	public String savedData;
	public boolean busy = false;
	public String lastResult = null;
	public String resultCode = null;
	public String lastMessage = null;
	public int requestStatus = 0;
	public int retryCount;
	public int loadCount = 0;
	
	public AdPopup updateChecker;

	/* その他 */
	public String resultData;
	public Activity activity;
	public boolean paused = false;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public int layoutMode = 0;	// 0: API 14未満, 1: API 14以上
	public boolean finishing = false;

	/**** WebView用変数 ****/
    public Handler handler=new Handler();
    WebView webView = null;
    FrameLayout rootLayout = null;
    boolean webMode = false;
    public Runnable pendingRunnable;

//////////////////////////////////////////////////////

    private void clearWebView(){
    	if(webView!=null){
        	webView.stopLoading();

        	// ＷＥＢＶＩＥＷのリソースを解放
        	webView.clearCache(true);
        	webView.clearHistory();

        	// レンダラーオブジェクトと、WebViewClientの登録を解除
        	webView.setWebChromeClient(null);
        	webView.setWebViewClient(null);
    	}
    }

    //SharedPreferencesを呼び出す部分
	public final void loadPrefs()
	{
		// The preferences file is named after the package and opened in mode 0 (private). "DLDATA"
		// holds the last downloaded data string, or "" if nothing has been saved.
		this.prefs = this.getSharedPreferences(this.getPackageName(), 0);
		this.prefsEditor = this.prefs.edit();
		this.savedData = prefs.getString("DLDATA", "");

		// API 8 and above (newer than ECLAIR_MR1) use the V3 billing adapter; older devices use
		// the original adapter.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			payment = new SevenBillingV3Adapter(this, this, this.savedData);
		}else{
			payment = new SevenBillingAdapter(this, this, this.savedData);
		}
		this.paymentManager = new PaymentManager(this, this.savedData);
	};

		/**
		 * Element 0 of both arrays is skipped. The rest are appended, comma-joined, to the item
		 * and purchase lists, which are never reset here and so grow across calls. Items are added
		 * only when the data string differs from the saved one. For example, with purchaseList
		 * empty, ["h","p1","p2"] gives "p1,p2". Any exception is swallowed, so busy always ends
		 * false.
		 */
		protected final void onDataLoaded(int requestStatus, String[] paramArray, String paramString, String[] paramArray2)
		{
			this.busy = false;
			try
			{
				this.requestStatus = requestStatus;

				if (!paramString.equals(this.savedData))
				{
					for (int i = 1; i < paramArray.length; ++i) {
						if (itemList.equals(""))
							itemList = paramArray[i];
						else {
							itemList = itemList + ","+ paramArray[i];
						}
					}
				}
				for (int i = 1; i < paramArray2.length; ++i) {
					if (purchaseList.equals(""))
						purchaseList = paramArray2[i];
					else {
						purchaseList = purchaseList + "," + paramArray2[i];
					}
				}
				// commit writes synchronously, so the new data string is on disk before the result
				// is published.
				prefsEditor.putString("DLDATA", paramString);
				prefsEditor.commit();

				lastResult = purchaseList;
			}
			catch (Exception localException) {
			}
			this.busy = false;
		}

		protected final void onResultText(String result)
		{
			this.busy = false;
			// An empty lastResult with a filled resultCode marks a message reply rather than a
			// list.
			this.lastResult = "";
			this.resultCode = result;
			this.lastMessage = result;
		}

		protected final void onNoUpdate()
		{
			this.busy = false;
			this.lastResult = null;
			this.resultCode = null;
			this.lastMessage = "更新なし";
		}

	public final void loadUid()
	{
		this.uid = new PurchaseProvisioner(this, this.getPackageName()).getUid();
	};

////////////////////////////////////////////////////////////////////////////////////////////////////
// WebView関連
////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void postRunnable(){
		// The newest posted runnable is kept so closeWebView and onDestroy can remove it.
		pendingRunnable=new LoadPageRunnable(this);
		handler.post(pendingRunnable);
		}

	public final void closeWebView()
	{
		// The content view switches back to whichever GameView field layoutMode says is in use.
		// this.engine is the same engine that onCreate took from that view.
		if( layoutMode == 0 ) {
			if( gameView != null ) {
				setContentView(gameView);
				webMode = false;
				if( gameView.engine != null ) engine.webViewShown = false;
				}
			}
		else {
			if( altGameView != null ) {
				setContentView(altGameView);
				webMode = false;
				if( altGameView.engine != null ) engine.webViewShown = false;
				}
			}
		// Needs the WebView created in onCreate; after onDestroy it is null.
		webView.loadUrl("about:blank");
		clearWebView();
		handler.removeCallbacks(pendingRunnable);
		}

////////////////////////////////////////////////////////////////////////////////////////////////////
// 各種処理
////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void onActivityResult(int requestCode, int result, Intent data) {
		String response;
		switch (requestCode) {
		case 0:	// payment
			this.lastResult = "";
			this.resultCode = "";
			this.lastMessage = "";

			if (data != null) {
				response = data.getStringExtra("RESPONS");
				this.resultCode = response;
				this.lastMessage = this.resultCode;

				if (response.equals("RESULT")) {
					payment.checkPayment();
					return;
					}
				else {
					if (response.indexOf("GET_ITEM_LIST:") >= 0) {
						this.engine.itemListResponse = response;
					    }
					else {
						this.payment.onBillingResult(response);
						return;
						}
					}
				}
			else {
				this.payment.onBillingResult("NULL");
				}

			break;

		case 1:
			this.resultData = "";
			if (data != null) {
				this.resultData = data.getStringExtra("GETSTRING");
				}
			break;

		default :
			return;

			}
		this.busy = false;
		}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		loadPrefs();

		FrameLayout.LayoutParams layoutParams;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// API 14 (ICE_CREAM_SANDWICH) and above use altGameView; older devices use gameView.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			layoutMode = 1;
		else
			layoutMode = 0;

		this.gameView = null;
		this.altGameView = null;
		if( layoutMode == 0 ) {
			this.gameView = new GameView(this);
			this.engine = gameView.engine;
			setContentView(this.gameView);
			}
		else {
			this.altGameView = new GameView(this);
			this.engine = altGameView.engine;
			setContentView(this.altGameView);
			}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 3339 is written only when BuildInfo.debugEnabled is set; otherwise debugCode is 0.
		if (BuildInfo.debugEnabled)
			this.engine.debugCode = 3339;
		else
			this.engine.debugCode = 0;

		/*** アプリ判別情報取得 ***/
		loadUid();
		this.updateChecker = new AdPopup(this);

		/*** WebView用の設定処理 ***/
		this.rootLayout=new FrameLayout(getApplicationContext());
		this.webView = new WebView(this);
		rootLayout.addView(this.webView);
		Button button = new Button(this);
		button.setText(" 閉じる ");
		button.setTag("TAG_END");
		button.setGravity(Gravity.RIGHT);
		if( layoutMode == 0 )
			button.setOnClickListener(this.gameView);
		else
			button.setOnClickListener(this.altGameView);
		// Alpha 128 of 255 makes the button about half transparent.
		button.setBackgroundColor(Color.argb(128,200,200,200));

		layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(layoutParams);

		rootLayout.addView(button);
		};

	public void onDestroy() {
		super.onDestroy();

		// gameView is dropped only once it reports released, while altGameView is released here
		// when its engine has finished.
		if( this.gameView != null ) {
			if( this.gameView.released == true ) {
				this.gameView = null;
				this.engine = null;
				}
			}
		if( this.altGameView != null ) {
			if( this.altGameView.engine != null ) {
				if( this.altGameView.engine.finished == true ) {
					this.altGameView.release();
					this.engine = null;
					}
				}
			if( this.altGameView.released == true ) this.altGameView = null;
			}

		if( updateChecker != null ) {
			updateChecker.release();
			updateChecker = null;
			}

		if( rootLayout != null ) {
			rootLayout.removeAllViews();
			rootLayout=null;
			}
		if( webView != null ) {
			clearWebView();
			webView.destroy();
			webView=null;
			}
		// Removing the pending runnable before nulling the handler keeps a queued page load from
		// running after teardown.
		if( handler != null ) {
			handler.removeCallbacks(pendingRunnable);
			handler=null;
			}
		}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;

		// Keys fall back to the default handling only when the engine is gone and one of the two
		// view fields is also null.
		if( (this.gameView == null) && (this.engine == null) )
			result = super.onKeyDown(keyCode, event);
		else if( (this.altGameView == null) && (this.engine == null) )
			result = super.onKeyDown(keyCode, event);
		else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER   :	// 23 真中
			case KeyEvent.KEYCODE_ENTER   :	// 66 Enter

			case KeyEvent.KEYCODE_BACK  :
			case KeyEvent.KEYCODE_MENU  :
			case KeyEvent.KEYCODE_DPAD_LEFT   :	// 21 左
			case KeyEvent.KEYCODE_DPAD_RIGHT   :	// 22 右
			case KeyEvent.KEYCODE_DPAD_UP  :	// 19 上
			case KeyEvent.KEYCODE_DPAD_DOWN   :	// 20 下
			case KeyEvent.KEYCODE_DEL   :	// 67 backspace

			case KeyEvent.KEYCODE_BUTTON_A :		// 96
			case KeyEvent.KEYCODE_BUTTON_B :		// 97
			case KeyEvent.KEYCODE_BUTTON_X :		// 99
			case KeyEvent.KEYCODE_BUTTON_Y :		// 100

			case KeyEvent.KEYCODE_BUTTON_L1 :		// 102
			case KeyEvent.KEYCODE_BUTTON_R1 :		// 103
			case KeyEvent.KEYCODE_BUTTON_L2 :		// 104
			case KeyEvent.KEYCODE_BUTTON_R2 :		// 105

				// In web mode the up and down keys scroll the page one screen, Back closes the
				// WebView, and all other listed keys still reach the engine. The event is consumed
				// in every case.
				if( webMode ) {
					if( (webView != null) && (keyCode == KeyEvent.KEYCODE_DPAD_UP) )
						webView.pageUp(false);
					else if( (webView != null) && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) )
						webView.pageDown(false);
					else if( (webView != null) && (keyCode == KeyEvent.KEYCODE_BACK) )
						closeWebView();
					else
						this.engine.keyDown(keyCode);
					}
				else {
					this.engine.keyDown(keyCode);
					}

				result = true;
				break;

			default :
				result = super.onKeyDown(keyCode, event);
				break;
	            }
	        }
		return result;
		}

	/**
	 * Unlike onKeyDown, every listed key goes to the engine even in web mode.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;

		if( (this.gameView == null) && (this.engine == null) )
			result = super.onKeyUp(keyCode, event);
		else if( (this.altGameView == null) && (this.engine == null) )
			result = super.onKeyUp(keyCode, event);
		else {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER   :	// 23 真中
		case KeyEvent.KEYCODE_ENTER   :	// 66 Enter

		case KeyEvent.KEYCODE_BACK  :
		case KeyEvent.KEYCODE_MENU  :
		case KeyEvent.KEYCODE_DPAD_LEFT   :	// 21 左
		case KeyEvent.KEYCODE_DPAD_RIGHT   :	// 22 右
		case KeyEvent.KEYCODE_DPAD_UP  :	// 19 上
		case KeyEvent.KEYCODE_DPAD_DOWN   :	// 20 下
		case KeyEvent.KEYCODE_DEL   :	// 67 backspace

		case KeyEvent.KEYCODE_BUTTON_A :		// 96
		case KeyEvent.KEYCODE_BUTTON_B :		// 97
		case KeyEvent.KEYCODE_BUTTON_X :		// 99
		case KeyEvent.KEYCODE_BUTTON_Y :		// 100

		case KeyEvent.KEYCODE_BUTTON_L1 :		// 102
		case KeyEvent.KEYCODE_BUTTON_R1 :		// 103
		case KeyEvent.KEYCODE_BUTTON_L2 :		// 104
		case KeyEvent.KEYCODE_BUTTON_R2 :		// 105
			this.engine.keyUp(keyCode);
			result = true;
			break;

		default:
			return super.onKeyUp(keyCode, event);
			}
			}
		return result;
		}

	public void onPause() {
		super.onPause();

		// Both views are flagged as paused before the engine itself is paused.
		if( this.gameView != null ) this.gameView.paused = true;
		if( this.altGameView != null ) this.altGameView.paused = true;

		if( this.engine != null ) this.engine.pause();
		}

	public void onRestart() {
		super.onRestart();
		}

	public void onResume() {
		super.onResume();

		// Each view present is unpaused and asked to reset. The static GameEngine.resume runs only
		// when an engine exists.
		if( this.gameView != null ) {
			this.gameView.paused = false;
			if( this.engine != null ) {
				this.gameView.resetRequested = true;
				GameEngine.resume();
				}
			}

		if( this.altGameView != null ) {
			this.altGameView.paused = false;
			if( this.engine != null ) {
				this.altGameView.resetRequested = true;
				GameEngine.resume();
				// Only altGameView is invalidated, which forces a redraw on API 14 and above.
				this.altGameView.invalidate();
				}
			}
		}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
