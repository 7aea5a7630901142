package javax.microedition.midlet;

/**
 * The token AppCtrl.equals hands on to: it is equal only to itself.
 */
public final class _TMIDlet_ {

	/**
	 * Has no fields: only the instance's identity matters.
	 */
	public _TMIDlet_() {
	}
}
