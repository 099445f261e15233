package syronor.hitpoint.seven;

final class ProcessItemRunnable implements Runnable {
	final GameEngine loader;
	
	ProcessItemRunnable(GameEngine loader2) {
		loader = loader2;
	}

	@Override
	public final void run() {
		((SevenAndroid)loader.host).dialogHelper.checkPayment( loader.itemGroups[ loader.index ] );
	}
}
