/*
 * Wraps an Android EditText as a form item. The constructor keeps the starting text.
 * createContentView builds a new EditText from the latest text, with a length limit and input
 * flags taken from the constraint bits. getString reads the live widget once one exists and the
 * stored text before that.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * An editable text in a Form, over an EditText.
 */
public class TextField extends Item {
	public static final int PASSWORD = 0x10000;
	public static final int UNEDITABLE = 0x20000;
	public static final int SENSITIVE = 0x40000;
	public static final int NON_PREDICTIVE = 0x80000;

	private String text;
	private final int maxSize;
	private final int constraints;
	private EditText edit = null;

	public TextField(String label, String text, int maxSize, int constraints) {
		super(label);
		this.text = text != null ? text : "";
		this.maxSize = maxSize;
		this.constraints = constraints;
	}

	/** The text as the user has edited it so far. */
	public String getString() {
		final EditText e = edit;
		return e != null ? e.getText().toString() : text;
	}

	@Override
	protected View createContentView(Context context) {
		// Takes the previous widget's text before replacing it, so edits survive when the view is
		// built again.
		text = getString();
		final EditText e = new EditText(context);
		e.setText(text);
		e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		int type = InputType.TYPE_CLASS_TEXT;
		if ((constraints & PASSWORD) != 0) {
			type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		// Either bit turns off suggestions; for example constraints 0x10000 | 0x40000 give a
		// password field with no suggestions.
		if ((constraints & (SENSITIVE | NON_PREDICTIVE)) != 0) {
			type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		e.setInputType(type);
		// UNEDITABLE disables the widget altogether.
		e.setEnabled((constraints & UNEDITABLE) == 0);
		edit = e;
		return e;
	}
}
