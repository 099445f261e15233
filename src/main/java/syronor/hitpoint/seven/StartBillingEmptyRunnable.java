package syronor.hitpoint.seven;

/**
 * Runnable that calls checkPaymentFor with an empty item string on the engine host's payment
 * object.
 */
final class StartBillingEmptyRunnable implements Runnable {
	final GameEngine engine;
	
	StartBillingEmptyRunnable(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.host.payment.checkPaymentFor("");
	}
}
