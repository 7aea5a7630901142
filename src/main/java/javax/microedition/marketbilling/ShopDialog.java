package javax.microedition.marketbilling;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalrorel.sdk.android.AppCtrl;

/**
 * List of items to buy, shown on the UI thread: the user checks one and confirms it. Each item row
 * is { label, product id, developer payload }.
 */
final class ShopDialog implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
  private final String[][] items;
  private final String confirmText;
  private final String title;
  /**
   * volatile because onDismiss clears it on the UI thread while another thread polls isActive.
   */
  private volatile boolean active = true;
  private int checked = -1;
  private String[] selected = null;

  private ShopDialog(String[][] items, String confirmText, String title) {
    this.items = items;
    this.confirmText = confirmText;
    this.title = title;
  }

  /** @return the dialog being shown, or null when there is no activity to show it on */
  static ShopDialog create(String[][] items, String confirmText, String title) {
    if (AppCtrl.context == null) {
      return null;
    }
    final ShopDialog dialog = new ShopDialog(items, confirmText, title);
    // The dialog is built and shown later on the UI thread; create returns before that.
    AppCtrl.context.runOnUiThread(dialog);
    return dialog;
  }

  boolean isActive() {
    return active;
  }

  /** @return the confirmed item row, or null when the dialog was cancelled */
  String[] getSelectedItem() {
    return selected;
  }

  @Override
  public void run() {
    final String[] labels = new String[items.length];
    for (int i = 0; i < items.length; i++) {
      // Column 0 of each row is the label shown.
      labels[i] = items[i][0];
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(AppCtrl.context);
    builder.setTitle(title);
    // -1 means no row is checked at first, so confirming straight away selects nothing.
    builder.setSingleChoiceItems(labels, -1, this);
    builder.setPositiveButton(confirmText, this);
    builder.setNegativeButton(android.R.string.cancel, this);
    final AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(this);
    dialog.show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Row clicks pass the row index (0 or more); the buttons pass negative constants.
    if (which >= 0) {
      checked = which;
    } else if (which == DialogInterface.BUTTON_POSITIVE && checked >= 0) {
      selected = items[checked];
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    active = false;
  }
}
