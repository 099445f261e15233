package syronor.hitpoint.seven;

final class StartBillingEmptyRunnable implements Runnable {
	final GameEngine loader;
	
	StartBillingEmptyRunnable(GameEngine loader2) {
		this.loader = loader2;
	}

	@Override
	public final void run() {
		((SevenAndroid)loader.host).payment.checkPaymentFor("");
	}
}
