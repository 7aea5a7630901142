package com.jalrorel.sdk.external.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.RenderContext;
import com.jalrorel.sdk.gui.TextInput;
import com.jalrorel.sdk.gui.WindowController;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.MidpTestRunner;
import javax.microedition.lcdui.GraphicsCanvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's dialogs through GUIController, set up as the program does (a new controller, then the
 * screen size), with the toolkit's files from the assets: each opens, draws its text and answers
 * a tap on its buttons. A tap hits only what was painted within the canvas's clip, which takes
 * the native canvas.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiDialogsTest {

	private final List<Object> results = new ArrayList<Object>();
	private final OnResultListener listener = new OnResultListener() {
		public void onResult(Object result) {
			results.add(result);
		}
	};
	private GUIController gui;
	private int[] screen;
	private int glyphs;

	/** Draws a frame and gives the number of font glyphs drawn (the dialogs draw no other images). */
	private int draw() {
		glyphs = 0;
		final GraphicsCanvas g = new GraphicsCanvas(new Canvas(Bitmap.createBitmap(screen[0], screen[1], Bitmap.Config.ARGB_8888))) {
			public void drawRegion(Image src, int xs, int ys, int width, int height, int t, int x, int y, int anchor) {
				glyphs++;
				super.drawRegion(src, xs, ys, width, height, t, x, y, anchor);
			}
		};
		final RenderContext rc = new RenderContext(g);
		rc.setGraphics(g);
		for (int frame = 0; frame < 3; frame++) {
			gui.onUpdate();
		}
		gui.onDraw(rc);
		return glyphs;
	}

	private static int letters(String... texts) {
		int n = 0;
		for (String t : texts) {
			n += t.replace(" ", "").length();
		}
		return n;
	}

	/** Taps the widget as it was drawn: only what was painted is hit. */
	private void tap(Widget w) {
		draw();
		final Rect2 r = new Rect2();
		w.getScreenBounds(r);
		final int x = r.position.x + r.size.width / 2;
		final int y = r.position.y + r.size.height / 2;
		gui.onPointerEvent(0, x, y);
		gui.onUpdate();
		gui.onPointerEvent(1, x, y);
		gui.onUpdate();
	}

	private void tap(WindowController window, String id) {
		tap(((BaseWindow) window).getRootNode().findChild(id, true));
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			final EditText e = findEdit(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** Types into the text prompt that a tap on an input field opens, and presses Done. */
	private void type(String text, TextInput input) throws InterruptedException {
		AlertDialog prompt = null;
		for (int i = 0; i < 200 && prompt == null; i++) {
			ShadowLooper.idleMainLooper();
			prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		final EditText edit = findEdit(prompt.getWindow().getDecorView());
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		for (int i = 0; i < 200 && !text.equals(input.text); i++) {
			Thread.sleep(10);
		}
		ShadowAlertDialog.reset();
	}

	@Test
	public void dialogsOpenDrawTheirTextAndAnswerTaps() throws Exception {
		AppCtrl.context = Robolectric.buildActivity(Activity.class).setup().get();
		final int[][] screens = { { 480, 320 }, { 800, 480 }, { 1920, 1080 } };
		for (int[] size : screens) {
			screen = size;
			final String at = screen[0] + "x" + screen[1];
			gui = new GUIController();
			gui.onDisplayResize(screen[0], screen[1]);
			final Button ok = new Button("OK", null, null, null);
			final Button cancel = new Button("Cancel", null, null, null);

			WindowController w = gui.showMessageBox(new Label("News"), new Label("A message the caller passes"), new Button[] { ok, cancel }, listener);
			assertEquals(at, letters("News", "A message the caller passes", "OK", "Cancel"), draw());
			tap(w, "okBtn");
			w = gui.showMessageBox(new Label("News"), null, new Button[] { ok, cancel }, listener);
			tap(w, "cancelBtn");
			assertEquals(at, "[0, 1]", results.toString());
			results.clear();

			final Button[] items = { new Button("Red", null, null, null), new Button("Green", null, null, null), new Button("Blue", null, null, null) };
			w = gui.showSelectBox(new Label("Colour"), null, items, true, null, cancel, listener);
			assertEquals(at, letters("Colour", "Red", "Green", "Blue", "Cancel"), draw());
			final DialogPanel select = (DialogPanel) w;
			final Widget content = select.lookupNode(select.getRootNode(), select.getComponents(), "contentContainer");
			// the rows sit between two spacer items
			tap(((AbstractLayout) content).getChild(2));
			assertEquals(at, "[1]", results.toString());
			results.clear();

			final TextInput name = new TextInput("Name", "", true, false, null, null, 20);
			w = gui.showInputBox(new Label("Sign"), null, new TextInput[] { name }, ok, cancel, listener);
			assertEquals(at, letters("Sign", "Name", "OK", "Cancel"), draw());
			tap(w, "inputBox");
			type("Alice", name);
			assertEquals(at, letters("Sign", "Name", "Alice", "OK", "Cancel"), draw());
			tap(w, "okBtn");
			assertEquals(at, "Alice", ((TextInput[]) results.get(0))[0].text);
			results.clear();

			w = gui.showWaitScreen(new Label("Wait"), null);
			assertEquals(at, letters("Wait"), draw());
			w.close();
			assertEquals(at, 0, draw());
		}
	}
}
