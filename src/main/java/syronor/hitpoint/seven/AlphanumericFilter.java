/*
 * Input filter for InputEditText that lets text through only when the whole inserted chunk is
 * ASCII letters and digits.
 */
package syronor.hitpoint.seven;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphanumericFilter implements InputFilter {
	final InputEditText editText;
	
	AlphanumericFilter(InputEditText context) {
		editText = context;
	}

	@Override
	public final CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		// Rejecting returns an empty string, so pasting "ab-1" inserts nothing at all.
		if (!source.toString().matches("^[a-zA-Z0-9]+$")) {
			return "";
		}
		return source;
	}
}
