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

		final Intent actionViewIntent = new Intent();

		final String outextstr = editText.inputField.getText().toString();

		actionViewIntent.putExtra("GETSTRING", outextstr);
		editText.setResult(Activity.RESULT_OK, actionViewIntent);
		editText.finish();
	}
}
