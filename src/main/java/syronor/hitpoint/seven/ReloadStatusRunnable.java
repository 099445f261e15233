package syronor.hitpoint.seven;

/**
 * Runnable that reports the engine's errorText, read at run time, to the host payment object's
 * onError.
 */
final class ReloadStatusRunnable implements Runnable {
	final GameEngine engine;
	
	ReloadStatusRunnable(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		
		engine.host.payment.onError(engine.errorText);
	}
}
