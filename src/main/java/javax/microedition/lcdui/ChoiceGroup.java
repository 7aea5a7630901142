package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Vector;

/**
 * A list of choices in a Form: radio buttons (EXCLUSIVE, one selected) or check boxes
 * (MULTIPLE).
 */
public class ChoiceGroup extends Item {
	public static final int EXCLUSIVE = 1;
	public static final int MULTIPLE = 2;

	private final int type;
	private final Vector<String> texts = new Vector<String>();
	private final Vector<Image> images = new Vector<Image>();
	/**
	 * One flag per choice. Only append changes texts, and it grows this array too, so the lengths
	 * always match.
	 */
	private boolean[] selected = new boolean[0];

	public ChoiceGroup(String label, int choiceType) {
		super(label);
		type = choiceType;
	}

	/** Adds a choice, not selected; returns its index. */
	public synchronized int append(String text, Image image) {
		texts.addElement(text);
		images.addElement(image);
		// A new array one longer than before. The old flags are copied over and the new choice's
		// flag starts false.
		final boolean[] s = new boolean[texts.size()];
		System.arraycopy(selected, 0, s, 0, selected.length);
		selected = s;
		return s.length - 1;
	}

	public synchronized int size() {
		return texts.size();
	}

	/** Selects or clears a choice; selecting in an EXCLUSIVE group clears the others. */
	public synchronized void setSelectedIndex(int index, boolean state) {
		// Clearing first keeps at most one flag set in an EXCLUSIVE group. Clearing a choice
		// leaves the others alone, so the group can end with none selected.
		if (type == EXCLUSIVE && state) {
			java.util.Arrays.fill(selected, false);
		}
		selected[index] = state;
	}

	/** The selected choice of an EXCLUSIVE group; -1 when none is or for a MULTIPLE group. */
	public synchronized int getSelectedIndex() {
		if (type == EXCLUSIVE) {
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Copies the selection state into flags; returns how many are selected. */
	public synchronized int getSelectedFlags(boolean[] flags) {
		int n = 0;
		for (int i = 0; i < selected.length; i++) {
			// flags must be at least size() long, or this throws ArrayIndexOutOfBoundsException.
			flags[i] = selected[i];
			n += selected[i] ? 1 : 0;
		}
		return n;
	}

	@Override
	protected synchronized View createContentView(Context context) {
		// RadioGroup is a LinearLayout, so both kinds of group share the calls below.
		final LinearLayout group = type == EXCLUSIVE ? new RadioGroup(context) : new LinearLayout(context);
		group.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < texts.size(); i++) {
			// Copied to a final local so that each listener keeps its own choice's index.
			final int index = i;
			final CompoundButton b = type == EXCLUSIVE ? new RadioButton(context) : new CheckBox(context);
			b.setText(texts.elementAt(i));
			if (images.elementAt(i) != null) {
				b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), images.elementAt(i).bitmap), null, null, null);
			}
			group.addView(b);
			b.setChecked(selected[i]);
			// The listener is set after setChecked, so restoring the stored state does not call
			// setSelectedIndex.
			b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					setSelectedIndex(index, checked);
				}
			});
		}
		return group;
	}
}
