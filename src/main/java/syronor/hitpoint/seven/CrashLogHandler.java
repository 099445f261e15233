/*
 * Uncaught-exception handler that only logs the throwable's message under the tag "Uncaught
 * Exception"; a null message is logged as the text null.
 */
package syronor.hitpoint.seven;

import android.util.Log;

final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
	final SyronorAuthActivity activity;
	
	CrashLogHandler(SyronorAuthActivity context) {
		activity = context;
	}
	
	//キャッチされなかった例外はエラーログに吐き出すのみにする
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		Log.e("Uncaught Exception", "" + ex.getMessage());
	}
}
