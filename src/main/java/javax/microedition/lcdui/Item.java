package javax.microedition.lcdui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * A part of a Form: a label over its own Android view, which the form makes on the UI thread
 * each time it is shown.
 */
public abstract class Item {
	public static final int LAYOUT_LEFT = 1;
	public static final int LAYOUT_RIGHT = 2;
	public static final int LAYOUT_CENTER = 3;
	public static final int LAYOUT_EXPAND = 0x800;

	protected String label;
	protected int layout = 0;

	protected Item(String label) {
		this.label = label;
	}

	/** Sets the alignment (LAYOUT_LEFT/RIGHT/CENTER) and LAYOUT_EXPAND (full width). */
	public void setLayout(int layout) {
		this.layout = layout;
	}

	/** Makes the item's content view. */
	protected abstract View createContentView(Context context);

	/** Makes the label and the content, laid out as setLayout asks. */
	final View createView(Context context) {
		final LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		// LAYOUT_CENTER (3) is LEFT | RIGHT, so the mask keeps only the alignment: 1 is left, 2
		// right, 3 center, and 0 falls to left.
		final int align = layout & LAYOUT_CENTER;
		box.setGravity(align == LAYOUT_CENTER ? Gravity.CENTER_HORIZONTAL : (align == LAYOUT_RIGHT ? Gravity.RIGHT : Gravity.LEFT));
		// LAYOUT_EXPAND widens only the content view; the label keeps its own width.
		final int width = (layout & LAYOUT_EXPAND) != 0 ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
		// With no label the box holds only the content.
		if (label != null) {
			final TextView tv = new TextView(context);
			tv.setText(label);
			box.addView(tv);
		}
		// Called on every show, so createContentView must make a new view. A kept view would still
		// have its old box as parent, and addView throws for that.
		box.addView(createContentView(context), new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		return box;
	}

	/** The key AndroidCanvas.openAsset combines an encrypted resource with: its current one. */
	public byte[] dfnc_getResourceXorer(String name) {
		// name is not used: every resource gets the same key.
		return (byte[]) AndroidCanvas.dfnc_get_xorer();
	}

	/** One byte of an encrypted resource combined with one key byte. */
	public int dfnc_xor(byte value, byte key) {
		// Masked to 0..255, so a result byte of -1 gives 255.
		return (value ^ key) & 0xFF;
	}

	/** The decrypted stream with its first 7 bytes (the header) cut off. */
	public InputStream dfnc_cut7(InputStream in) throws IOException {
		in.skip(7);
		// The same stream is returned, now past the header.
		return in;
	}
}
