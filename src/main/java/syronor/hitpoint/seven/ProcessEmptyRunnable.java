package syronor.hitpoint.seven;

final class ProcessEmptyRunnable implements Runnable {
	final GameEngine loader;
	
	ProcessEmptyRunnable(GameEngine loader2) {
		loader = loader2;
	}

	@Override
	public final void run() {
		((SevenAndroid)loader.host).dialogHelper.checkPayment("");
	}
}
