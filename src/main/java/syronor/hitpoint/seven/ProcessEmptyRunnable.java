package syronor.hitpoint.seven;

/**
 * Runnable that calls the engine host's paymentManager.checkPayment with an empty item string.
 */
final class ProcessEmptyRunnable implements Runnable {
	final GameEngine engine;
	
	ProcessEmptyRunnable(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.host.paymentManager.checkPayment("");
	}
}
