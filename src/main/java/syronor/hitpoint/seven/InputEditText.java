/*
 * Hosts a single-line text entry screen whose title, hint, initial text and length limit come from
 * the launching intent's extras. The "GETLANGUAGE" extra must be present: "0" selects the
 * inputedit layout with only a length limit, and any other value selects inputedit_e and also adds
 * AlphanumericFilter. The OK button gets a ConfirmClickListener. When the activity is destroyed,
 * the field's current text goes back to the caller under "GETSTRING".
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputEditText extends Activity {
	EditText inputField;

	private String titleText;
	private String hintText;
	private String initialText;
	private int maxLength;
	private Button okButton;
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initialText = getIntent().getStringExtra("GETSTRING");

		String language = getIntent().getStringExtra("GETLANGUAGE");
		// The language extra is read without a null check, so a launch that omits it fails here.
		if( language.equals("0") ) {
			setContentView(R.layout.inputedit);
		}
		else {
			setContentView(R.layout.inputedit_e);
		}
		
		this.titleText = getIntent().getStringExtra("GETTITLESTRING");
		this.hintText = getIntent().getStringExtra("GETHINTSTRING");
		// Without a "GETSTEINGLIMIT" extra the limit defaults to 1, which lets the field hold only
		// one character.
		this.maxLength = getIntent().getIntExtra("GETSTEINGLIMIT", 1);
		this.titleView = ((TextView) findViewById(R.id.textview1));
		this.titleView.setText(this.titleText);
		this.inputField = ((EditText) findViewById(R.id.edittext1));
		this.okButton = ((Button) findViewById(R.id.button01_id));
		this.inputField.setText(this.initialText);
		// Plain text input, which replaces any input type that the layout XML sets.
		this.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		this.inputField.setHint(this.hintText);

		if( language.equals("0") ) {
			InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(this.maxLength) };
			this.inputField.setFilters(filters);	//バイトで見るのか、文字数でしか見てくれない
			}
		else {
			// Filters run in array order, so input is cut to the length limit before
			// AlphanumericFilter sees it.
			InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(this.maxLength), new AlphanumericFilter(this) };
			this.inputField.setFilters(filters);	//バイトで見るのか、文字数でしか見てくれない
			}
		
		this.okButton.setOnClickListener(new ConfirmClickListener(this));
		};

	public void onDestroy() {
		// The result code is always RESULT_OK, whether or not the text was changed.
		Intent intent = new Intent();
		// The text is read when the activity is destroyed, so the caller gets whatever the field
		// holds at that moment, edited or not.
		intent.putExtra("GETSTRING", this.inputField.getText().toString());
		setResult(RESULT_OK, intent);
		super.onDestroy();
		finish();
		}

	/**
	 * The listed keys return false without calling super, so the Activity's default handling, such
	 * as Back closing the screen, is skipped. Other keys go to the normal handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK  :
		case KeyEvent.KEYCODE_MENU  :
		case KeyEvent.KEYCODE_DPAD_LEFT   :	// 21	左
		case KeyEvent.KEYCODE_DPAD_RIGHT   :	// 22	右
		case KeyEvent.KEYCODE_DPAD_UP   :	// 19	上
		case KeyEvent.KEYCODE_DPAD_DOWN   :	// 20	下
		case KeyEvent.KEYCODE_DEL   :	// 67 backspace
		case KeyEvent.KEYCODE_DPAD_CENTER   :	// 23 真中
		case KeyEvent.KEYCODE_ENTER   :	// 66 Enter
			return false;

		default :
			return super.onKeyDown(keyCode, event);
		}
       }

	/**
	 * Mirrors onKeyDown: the same keys skip the Activity's default key-up handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK  :
		case KeyEvent.KEYCODE_MENU  :
		case KeyEvent.KEYCODE_DPAD_LEFT   :	// 21	左
		case KeyEvent.KEYCODE_DPAD_RIGHT   :	// 22	右
		case KeyEvent.KEYCODE_DPAD_UP   :	// 19	上
		case KeyEvent.KEYCODE_DPAD_DOWN   :	// 20	下
		case KeyEvent.KEYCODE_DEL   :	// 67 backspace
		case KeyEvent.KEYCODE_DPAD_CENTER   :	// 23 真中
		case KeyEvent.KEYCODE_ENTER   :	// 66 Enter
			return false;

		default :
			return super.onKeyUp(keyCode, event);
		}
    }

	protected void onPause() {
		super.onPause();
		}

	public void onRestart() {
		super.onRestart();
		}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		}

	protected void onResume() {
		super.onResume();
		}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		}

	public void onStart() {
		super.onStart();
		}

	public void onStop() {
		super.onStop();
		}
	}
