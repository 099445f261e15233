package syronor.hitpoint.seven;

final class ReloadStatusRunnable implements Runnable {
	final GameEngine loader;
	
	ReloadStatusRunnable(GameEngine loader2) {
		this.loader = loader2;
	}

	@Override
	public final void run() {
		
		((SevenAndroid)loader.host).payment.onError(loader.errorText);
	}
}
