package syronor.hitpoint.seven;

import android.app.Activity;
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

public final class AdPopup {
	
	String packageName;
	String device;
	String version;
	String url;
	Activity activity;


	private ImageView closeButton;
	private RelativeLayout root;
	private AdFetchTask fetchTask;
	private boolean landscape;
	private boolean offscreen;
	private int offsetX;
	private int offsetY;
	int screenWidth, screenHeight;
	private boolean pendingShow;
	private boolean ready;
	private PopupWindow popup;
	private AnimatedImageView adImage;
	private WebView webView;
	private LinearLayout adContainer;
	private LinearLayout buttonLayout;
	private ProgressBar progressBar;
	private String adUrlSuffix;
	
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
			recycleView(this.root);
			this.root = null;
		}

		if(this.adContainer != null){
			recycleView(this.adContainer);
			this.adContainer = null;
		}
				
		if(this.adImage != null){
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

					popup.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
					webView.loadUrl("http://www.publisher.example/ad/"+this.adUrlSuffix);
				} else {
					adImage.setVisibility(View.VISIBLE);
					adContainer.setVisibility(View.GONE);

					popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, offsetX, offsetY);
				}
				webView.resumeTimers();
			}
		} else {
			pendingShow = true;
		}
	}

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
