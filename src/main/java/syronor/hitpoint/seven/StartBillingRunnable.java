package syronor.hitpoint.seven;

/**
 * Runnable that calls the host payment's checkPaymentFor with itemGroups[index], read from the
 * engine when it runs.
 */
final class StartBillingRunnable implements Runnable {
	final GameEngine engine;
	
	StartBillingRunnable(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.host.payment.checkPaymentFor( engine.itemGroups[ engine.index ] );
	}
}
