/*
 * Shows a popup ad over an activity once an ad path has been fetched. The constructor records
 * device details, builds a view tree inside a PopupWindow (a WebView container, an animated image,
 * and a row holding a progress bar and a close button), then starts AdFetchTask. A show call made
 * before the fetch finishes only stores the offset and sets pendingShow, and setAdUrl replays it
 * when a non-empty path arrives. Landscape screens get a full-width web ad at the bottom, portrait
 * ones the image view at the given offset. release tears the views down and nulls popup, after
 * which show and hide no longer display anything.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Locale;

public final class AdPopup {
	
	/**
	 * These package-private fields are read directly by AdFetchTask to build its query string.
	 */
	String packageName;
	String device;
	String version;
	String language;
	Activity activity;


	private ImageView closeButton;
	private RelativeLayout root;
	private AdFetchTask fetchTask;
	private boolean landscape;
	private boolean offscreen;
	private int offsetX;
	private int offsetY;
	/**
	 * Pixel sizes from the display metrics, sent as the y and t query parameters.
	 */
	int screenWidth, screenHeight;
	/**
	 * Set when show is called before an ad path has arrived, so setAdUrl can show the popup later.
	 */
	private boolean pendingShow;
	private boolean ready;
	private PopupWindow popup;
	private AnimatedImageView adImage;
	private WebView webView;
	private LinearLayout adContainer;
	private LinearLayout buttonLayout;
	private ProgressBar progressBar;
	/**
	 * Path appended to the ad base URL when the landscape web view loads.
	 */
	private String adUrlSuffix;

	public AdPopup(final Activity activity) {
		this.activity = activity;
		this.packageName = activity.getPackageName();
		this.device = Build.MODEL;
		try {
			this.version = activity.getPackageManager().getPackageInfo(this.packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Missing package info leaves the version empty rather than failing construction, so
			// the query still goes out with an empty v value.
			this.version = "";
		}
		this.language = Locale.getDefault().getLanguage();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		// Orientation is fixed here; rotating later does not change which layout show picks.
		this.landscape = this.screenWidth > this.screenHeight;

		// ポップアップを組み立てる
		this.webView = new WebView(activity);
		this.adContainer = new LinearLayout(activity);
		this.adContainer.addView(this.webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.adImage = new AnimatedImageView(activity);
		this.progressBar = new ProgressBar(activity);
		this.closeButton = new ImageView(activity);
		this.closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide(false);
			}
		});
		this.buttonLayout = new LinearLayout(activity);
		this.buttonLayout.addView(this.progressBar);
		this.buttonLayout.addView(this.closeButton);
		this.root = new RelativeLayout(activity);
		this.root.addView(this.adContainer);
		this.root.addView(this.adImage);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Places the progress/close row at the root's right edge; it is added last, so it draws
		// over the ad views.
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.root.addView(this.buttonLayout, buttonParams);
		this.popup = new PopupWindow(this.root, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// お知らせの取得中は進捗を表示する
		this.fetchTask = new AdFetchTask();
		this.fetchTask.host = this;
		// The fetch starts at once, and the progress bar stays visible until setAdUrl hides it.
		this.fetchTask.execute();
	}

	/** AdFetchTask が受け取ったお知らせ。あれば表示できる状態にし、待っていた表示を行う */
	final void setAdUrl(final String suffix) {
		// An empty suffix leaves ready false, so a pending show keeps waiting: setAdUrl("") hides
		// the progress bar but shows nothing.
		this.adUrlSuffix = suffix;
		this.ready = !suffix.equals("");
		this.progressBar.setVisibility(View.GONE);
		if (this.ready && this.pendingShow) {
			this.pendingShow = false;
			show(this.offsetX, this.offsetY);
		}
	}
	
	/**
	 * Clears image and background drawables depth-first through the tree so the views no longer
	 * hold their bitmaps.
	 */
	private static void recycleView(final View view){
		if(view == null) return;
		
		if(view instanceof ImageButton){
			((ImageButton)view).setImageDrawable(null);
		}else if(view instanceof ImageView){
			((ImageView)view).setImageDrawable(null);
		}
		view.setBackgroundDrawable(null);
		if(view instanceof ViewGroup){
			final ViewGroup g = (ViewGroup)view;
			int c = g.getChildCount();
			for(int i=0;i<c;i++){
				recycleView(g.getChildAt(i));
			}
		}
	}
	
	public final void release() {
		if(this.fetchTask != null){
			this.fetchTask.shutdownClient();
			this.fetchTask = null;
		}
		if(this.popup != null){
			if (this.popup.isShowing())
			{
				this.popup.setBackgroundDrawable(null);
				this.popup.dismiss();
				this.popup = null;
			}else{
				this.popup = null;
			}
		}
		
		if(this.root != null){
			// recycleView on the root already descends into every child; the later calls clear
			// drawables that are already empty.
			recycleView(this.root);
			this.root = null;
		}

		if(this.adContainer != null){
			recycleView(this.adContainer);
			this.adContainer = null;
		}
				
		if(this.adImage != null){
			// Stopping first ends the FrameHandler loop and recycles the frame bitmaps before the
			// view is cleared.
			this.adImage.stop();
			recycleView(this.adImage);
			this.adImage = null;
		}
		
		if(this.closeButton != null){	
			recycleView(this.closeButton);
			this.closeButton = null;
		}
		
		if (this.buttonLayout != null) {
			recycleView(this.buttonLayout);
			this.buttonLayout = null;
		}
		
		if(this.webView != null){
			this.webView.destroy();
			this.webView = null;
		}

		if(this.progressBar != null){
			this.progressBar = null;
		}
		
		this.activity = null;
		
		System.gc();
	}

	public final void show(final int x, final int y) {
		offscreen = false;
		offsetX = x;
		offsetY = y;

		if (ready) {
			if (popup != null) {
				if (offscreen) {
					this.offsetX = 0;
					this.offsetY = 0;
				}
				if (landscape) {
					adImage.setVisibility(View.GONE);
					adContainer.setVisibility(View.VISIBLE);

					// Landscape ignores x and y: full width, docked to the bottom of the decor
					// view, then the web view loads base URL plus suffix.
					popup.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
					webView.loadUrl("http://www.publisher.example/ad/"+this.adUrlSuffix);
				} else {
					adImage.setVisibility(View.VISIBLE);
					adContainer.setVisibility(View.GONE);

					// Portrait wraps its content and places the popup at offsetX, offsetY from the
					// window's top-left, since NO_GRAVITY applies.
					popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, offsetX, offsetY);
				}
				// Undoes pauseTimers from hide(true); WebView timers are shared by every WebView
				// in the process.
				webView.resumeTimers();
			}
		} else {
			pendingShow = true;
		}
	}

	/**
	 * hide(true) keeps the window up but hides both ad views and pauses web timers, while
	 * hide(false) dismisses it; both do nothing if the popup is not showing.
	 */
	public final void hide(final boolean pauseOnly) {
		if (popup != null && popup.isShowing()) {
			if (pauseOnly) {
				adContainer.setVisibility(View.GONE);
				adImage.setVisibility(View.GONE);
				webView.pauseTimers();
			} else {
				popup.dismiss();
			}
		}
	}
}
