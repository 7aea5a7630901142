/*
 * Implements a screen shown as an Android Dialog, where every UI change goes through action. The
 * caller stores an action code and argument, posts the ScreenUiHandler to the UI thread and polls
 * until run resets pendingAction to 0. run builds the dialog and layouts for code 1, shows for 2,
 * dismisses for 3, retitles for 4, and adds or removes a command button for 5 and 6. Any other
 * code goes to onAction. The constructor issues code 1, so the dialog and layouts exist before the
 * other methods lock on them or read them. Each command button carries its Command as a tag, and
 * clicks are forwarded to the commandListener.
 */
package javax.microedition.lcdui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.buongiorno.wrapper.util.Utils;
import com.jalrorel.sdk.android.AppCtrl;

public abstract class Screen extends Displayable {
	public static final String[] signatureCRC32 = { "", "", "" };
	protected volatile Dialog dialogScreen = null;
	protected ScrollView scrollView = null;
	protected LinearLayout layoutScreenDialog = null;
	protected LinearLayout layoutScreenCommands = null;
	protected LinearLayout layoutScreen = null;
	protected ItemStateListener itemStateListener = null;
	protected Drawable icon = null;
	private ScreenUiHandler uiHandler = null;
	/**
	 * Volatile so the polling thread sees the UI thread reset it; 0 means no action is pending.
	 */
	private volatile byte pendingAction = 0;
	private Object actionArg = null;

	public Screen() {
            this(false, false);
	}
        public Screen(boolean showIcon, boolean fixedSize) {
            uiHandler = new ScreenUiHandler(this);
            // Code 1 expects a two-element Boolean array, which run reads as showIcon and then
            // fixedSize.
            action((byte)1, new Boolean[]{new Boolean(showIcon), new Boolean(fixedSize)});
        }
        
	/**
	 * Only one request fits in the shared fields at a time, which is why most callers wrap this in
	 * a synchronized block on a layout.
	 */
	protected final void action(byte action, Object arg) {
		pendingAction = action;
		actionArg = arg;
		AppCtrl.context.runOnUiThread(uiHandler);
		Thread.yield();

		// Polls every 5 ms until run's finally block has cleared the code.
		while (pendingAction != 0)
			SystemClock.sleep(5);

		// Show and dismiss also wait, polling every 10 ms, until the dialog's isShowing state
		// matches the request.
		if (action == 2) {
			while (!dialogScreen.isShowing())
				SystemClock.sleep(10);
		} else if (action == 3) {
			while (dialogScreen.isShowing())
				SystemClock.sleep(10);
		}
	}

	@Override
	public void addCommand(Command cmd) {
		// The superclass records the command, and code 5 then adds its button on the UI thread.
		synchronized (layoutScreenCommands) {
			super.addCommand(cmd);
			action((byte) 5, cmd);
		}
	}

	@Override
	public int getHeight() {
		// Reports the layout's current pixel size, which stays 0 until Android has laid it out.
		return layoutScreen.getHeight();
	}

	@Override
	public int getWidth() {
		return layoutScreen.getWidth();
	}

    @Override
	public boolean isShown() {
		return dialogScreen.isShowing();
	}

	/**
	 * Receives on the UI thread any code that run does not handle itself (outside 1 to 6).
	 */
	protected void onAction(byte id, Object arg) {
	}

	/**
	 * Called on the UI thread at the end of code 1, after the layouts exist, so subclasses can
	 * fill layoutScreen.
	 */
	protected void onInit() {
		// overrided
	}

	@Override
	protected void onSetCurrent() {
		synchronized (layoutScreenDialog) {
			action((byte) 2, null);
		}
	}

	@Override
	protected void onUnsetCurrent() {
		synchronized (layoutScreenDialog) {
			action((byte) 3, null);
		}
	}

	@Override
	public void removeCommand(Command cmd) {
		synchronized (layoutScreenCommands) {
			super.removeCommand(cmd);
			action((byte) 6, cmd);
		}
	}

	@Override
	public void setTitle(String s) {
		super.setTitle(s);
		action((byte) 4, s);
	}

	/**
	 * A single instance serves as the Runnable posted by action, the dialog's key listener and the
	 * click listener of every command button.
	 */
	private final class ScreenUiHandler implements DialogInterface.OnKeyListener,
			View.OnClickListener, Runnable {
		private Screen owner = null;

		public ScreenUiHandler(Screen owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(View v) {
			if ((v != null) && (owner.commandListener != null)
					&& (v.getTag() instanceof Command)) {
				owner.commandListener.commandAction((Command) v.getTag(), owner);
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Consumes only the search key; every other key keeps the dialog's default handling.
			return (keyCode == KeyEvent.KEYCODE_SEARCH);
		}

		@Override
		public void run() {
			try {
				switch (pendingAction) {
				case 1: {
					dialogScreen = new Dialog(AppCtrl.context);
                                        
                                        Boolean[] a = (Boolean[])actionArg;
                                        Boolean showIcon = a[0];
                                        Boolean fixedSize = a[1];

					// The left-icon feature must be requested before setContentView; if the
					// request is refused, the icon is dropped so code 2 does not try to set it.
					// Errors are printed and the dialog is built without an icon.
					if (showIcon) {
						try {
							final PackageManager pm = AppCtrl.context.getPackageManager();
							final PackageInfo pi = pm.getPackageInfo(AppCtrl.context.getPackageName(), 0);
							Utils.filterPackageInfo(pi);
							icon = pi.applicationInfo.loadIcon(pm);

							if (icon != null) {
								if (!dialogScreen.requestWindowFeature(Window.FEATURE_LEFT_ICON))
									icon = null;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					// Lets long titles wrap; if the title view cannot be found or changed, the
					// failure is ignored.
					try{
						TextView tv = (TextView)dialogScreen.findViewById(android.R.id.title);
						tv.setSingleLine(false);
					}catch (Exception e) {
					}
					
					scrollView = new ScrollView(AppCtrl.context);
					scrollView.setPadding(3, 3, 3, 3);

					layoutScreenDialog = new LinearLayout(AppCtrl.context);
					layoutScreenCommands = new LinearLayout(AppCtrl.context);
					layoutScreen = new LinearLayout(AppCtrl.context);
					layoutScreen.setOrientation(LinearLayout.VERTICAL);
					
					scrollView.addView(layoutScreen, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
					
					layoutScreenCommands
							.setOrientation(LinearLayout.HORIZONTAL);

					// dialog margins depend on the screen size
					final DisplayMetrics dm = new DisplayMetrics();
					AppCtrl.context.getWindowManager().getDefaultDisplay()
							.getMetrics(dm);

                                        // Example for a 1080x1920 display. Free size: xOffset =
                                        // 1080/7 = 154, scaled by 1.5 to 231; yOffset starts at
                                        // 154 and is also scaled to 231. The minimum size is then
                                        // 849x1689. With fixedSize: xOffset = 712 and yOffset =
                                        // 1820, giving a minimum size of 368x100.
                                        int xOffset = dm.widthPixels / 7;
                                        int yOffset = xOffset;
                                        if (fixedSize){
                                            xOffset = (int)(dm.widthPixels * 0.66);
                                            yOffset = dm.heightPixels - 100;
                                        }else{
                                            if (dm.widthPixels >= 1024)
                                                    xOffset *= 1.5;
                                            if (dm.heightPixels >= 1024)
                                                    yOffset *= 1.5;
                                        }
					
					layoutScreenDialog.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
					layoutScreenDialog.setOrientation(LinearLayout.VERTICAL);
					layoutScreenDialog.setMinimumWidth(dm.widthPixels - xOffset);
					layoutScreenDialog.setMinimumHeight(dm.heightPixels - yOffset);
					layoutScreenDialog.setPadding(2, 2, 2, 2);

					// A weight of 1 gives the scroll view the leftover height, so the command row
					// stays below it at its wrapped height.
					layoutScreenDialog
							.addView(scrollView,
									new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT,
											1.0f));
					layoutScreenDialog.addView(
                                                layoutScreenCommands, 
                                                new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.FILL_PARENT, 
                                                    LinearLayout.LayoutParams.WRAP_CONTENT));

					dialogScreen.setTitle(strTitle);
					dialogScreen.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
							WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
					// Non-cancelable, so the back key does not close it; only code 3 dismisses the
					// dialog.
					dialogScreen.setCancelable(false);
					dialogScreen.setOnKeyListener(this);
					dialogScreen.setContentView(layoutScreenDialog);

					onInit();
					break;
				}
				case 2:
					dialogScreen.show();
					try {
						if (icon != null)
							dialogScreen.setFeatureDrawable(
									Window.FEATURE_LEFT_ICON, icon);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					dialogScreen.dismiss();
					break;
				case 4:
					dialogScreen.setTitle((String) actionArg);
					break;
				case 5: {
					final Command c = (Command) actionArg;
					final Button b2 = new Button(AppCtrl.context);
					b2.setTag(c);
					b2.setText(c.longLabel != null ? c.longLabel : c.label);
					b2.setOnClickListener(this);

					// A priority from 1 to childCount becomes the insertion index, and any other
					// value appends. With 2 buttons, priority 1 inserts at index 1, while 0 or 5
					// appends at index 2.
					int n = c.priority;
					if ((n <= 0) || n > layoutScreenCommands.getChildCount()) {
						n = layoutScreenCommands.getChildCount();
					}

					layoutScreenCommands.addView(b2, n,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT,
									1.0f));
					break;
				}
				case 6: {
					final Command c = (Command) actionArg;
					final int n = layoutScreenCommands.getChildCount();

					// Matches by tag identity and removes only the first matching button.
					for (int i = 0; i < n; i++) {
						if (layoutScreenCommands.getChildAt(i).getTag() == c) {
							layoutScreenCommands.removeViewAt(i);
							break;
						}
					}

					break;
				}
				default:
					onAction(pendingAction, actionArg);
					break;
				}
			} finally {
				// Reset even when a case throws, so the polling loop in action always ends.
				pendingAction = 0;
			}
		}
	}
}
