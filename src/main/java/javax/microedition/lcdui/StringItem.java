package javax.microedition.lcdui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A text in a Form.
 */
public class StringItem extends Item {
	/** The running MIDlet, as AppCtrl sets it. */
	public static Object REF_CONF_X_RES = null;
	/** SDK check bytes; the SDK puts MidletAppConfig.DEF_TIME_MIN in the last but one. */
	public static final byte[] S_C_CHECK = new byte[2];

	/**
	 * Fixed at construction; every view made from this item shows the same text.
	 */
	private final String text;

	public StringItem(String label, String text) {
		super(label);
		this.text = text;
	}

	@Override
	protected View createContentView(Context context) {
		// A new view on every call; nothing keeps it, so the text cannot be changed through it
		// later.
		final TextView tv = new TextView(context);
		tv.setText(text);
		return tv;
	}
}
