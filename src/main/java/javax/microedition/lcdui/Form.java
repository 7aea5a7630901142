package javax.microedition.lcdui;

import android.widget.LinearLayout;

import com.jalrorel.sdk.android.AppCtrl;

import java.util.Vector;

/**
 * A screen of items, shown top to bottom in the screen's dialog.
 */
public class Form extends Screen {
	/** Screen action code: (re)make the item views in the dialog. */
	private static final byte ACTION_BUILD_ITEMS = 7;

	/**
	 * Items are only ever added. Their views are made anew each time the form is shown.
	 */
	private final Vector<Item> items = new Vector<Item>();

	public Form(String title) {
		super();
		setTitle(title);
	}

	/** Adds an item at the end; returns its index. */
	public int append(Item item) {
		items.addElement(item);
		return items.size() - 1;
	}

	public Item get(int index) {
		return items.elementAt(index);
	}

	public int size() {
		return items.size();
	}

	@Override
	protected void onSetCurrent() {
		// The build is asked for first, so every show makes fresh item views, including those for
		// items appended since the last show.
		action(ACTION_BUILD_ITEMS, null);
		super.onSetCurrent();
	}

	@Override
	protected void onAction(byte id, Object arg) {
		if (id == ACTION_BUILD_ITEMS) {
			// The old views are dropped, so any state held only in a view is lost.
			layoutScreen.removeAllViews();
			for (int i = 0; i < items.size(); i++) {
				// Each item spans the dialog's width. The item's own layout aligns its content
				// inside that width.
				layoutScreen.addView(items.elementAt(i).createView(AppCtrl.context), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}
}
