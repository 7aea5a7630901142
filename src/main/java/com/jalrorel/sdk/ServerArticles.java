package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.WindowController;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Owner of the SDK's articles (news): the articles button each slot shows through
 * {@link com.jalrorel.sdk.gui.GUI#showArticlesButton} and the articles kept in storage.
 */
public final class ServerArticles {

	/** The articles button window shown in each slot, keyed by the slot number as a string. */
	private static final Hashtable buttons = new Hashtable();

	private ServerArticles() {
	}

	private static final String getStorageName() {
		// The name follows the save file, so each save has its own articles store.
		return HCLib.getSaveFileName() + "articles";
	}

	/**
	 * Closes the articles button shown in the slot, if any.
	 */
	public static final void hideButton(int slot) {
		WindowController button;
		synchronized (buttons) {
			// The button is removed under the lock but closed outside it, so close runs without
			// holding buttons.
			button = (WindowController) buttons.remove(slot + "");
		}
		if (button != null) {
			button.close();
		}
	}

	/**
	 * Deletes the articles kept in storage.
	 */
	public static final void deleteSavedArticles() {
		synchronized (buttons) {
			// Deleting under the buttons lock keeps it from overlapping the other work done on the
			// articles.
			Utils.deleteData(getStorageName());
		}
	}

	/**
	 * Redraws the shown articles buttons after the language changed.
	 */
	public static final void refreshLocalized() {
		synchronized (buttons) {
			for (Enumeration e = buttons.elements(); e.hasMoreElements();) {
				((WindowController) e.nextElement()).refresh();
			}
		}
	}
}
