package syronor.hitpoint.seven;

final class StartBillingRunnable implements Runnable {
	final GameEngine loader;
	
	StartBillingRunnable(GameEngine loader2) {
		this.loader = loader2;
	}

	@Override
	public final void run() {
		((SevenAndroid)loader.host).payment.checkPaymentFor( loader.itemGroups[ loader.index ] );
	}
}
