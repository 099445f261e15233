package syronor.hitpoint.seven;

/**
 * Runnable that calls the host's paymentManager.checkPayment with itemGroups[index], read from the
 * engine when it runs.
 */
final class ProcessItemRunnable implements Runnable {
	final GameEngine engine;
	
	ProcessItemRunnable(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		engine.host.paymentManager.checkPayment( engine.itemGroups[ engine.index ] );
	}
}
