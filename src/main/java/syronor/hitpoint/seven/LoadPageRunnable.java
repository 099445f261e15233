/*
 * Switches SevenAndroid to web mode: loads engine.url in its web view and shows the root layout.
 */
package syronor.hitpoint.seven;

final class LoadPageRunnable implements Runnable {
	
	final SevenAndroid owner;
	
	LoadPageRunnable(SevenAndroid sevenAndroid) {
		owner = sevenAndroid;
	}

	@Override
	public final void run() {
		owner.webView.loadUrl(owner.engine.url);
		owner.webMode = true;
		owner.setContentView(owner.rootLayout);
	}
}
