/*
 * Click handler that hands the InputEditText's current text back to the calling activity as the
 * GETSTRING extra with RESULT_OK, then closes that activity.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

// OnClickListnerです
final class ConfirmClickListener implements View.OnClickListener {
	final InputEditText editText;
	
	ConfirmClickListener(InputEditText context) {

        this.editText = context;
	}

	@Override
	public final void onClick(View v) {

		final Intent resultIntent = new Intent();

		resultIntent.putExtra("GETSTRING", editText.inputField.getText().toString());
		editText.setResult(Activity.RESULT_OK, resultIntent);
		editText.finish();
	}
}
