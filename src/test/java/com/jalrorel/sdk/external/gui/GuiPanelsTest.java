package com.jalrorel.sdk.external.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.gui.Article;
import com.jalrorel.sdk.gui.Button;
import com.jalrorel.sdk.gui.Label;
import com.jalrorel.sdk.gui.RenderContext;
import com.jalrorel.sdk.gui.TextInput;
import com.jalrorel.sdk.gui.WindowController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.MidpTestRunner;
import javax.microedition.lcdui.GraphicsCanvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's panels through GUIController, set up as the program does (a new controller, then the
 * screen size), with the toolkit's files from the assets: each opens, draws its text and answers
 * a tap on its buttons. A tap hits only what was painted within the canvas's clip, which takes
 * the native canvas.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiPanelsTest {

	private final List<Object> results = new ArrayList<Object>();
	private final OnResultListener listener = new OnResultListener() {
		public void onResult(Object result) {
			results.add(result);
		}
	};
	private GUIController gui;
	private int[] screen;
	private int glyphs;

	/** The screens that pick each of the toolkit's image profiles: 240, 480 and 1920. */
	private static final int[][] SCREENS = { { 480, 320 }, { 800, 480 }, { 1920, 1080 } };

	/** Sets the toolkit up as the program does, a new controller and then the screen size. */
	private String setUpToolkit(int[] size) {
		screen = size;
		gui = new GUIController();
		gui.onDisplayResize(size[0], size[1]);
		return size[0] + "x" + size[1];
	}

	/** Draws a frame and gives the number of regions drawn: font glyphs, and sprites where a panel has them. */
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
		for (int[] size : SCREENS) {
			final String at = setUpToolkit(size);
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

			final Button copy = new Button("Copy", null, null, null);
			final Button[] share = { new Button("vk", null, null, "0") };
			w = gui.showPromocodeDialog(new Label("Gift"), new Label("For a friend"), new Label("AB12"), copy, ok, cancel, null, share, listener);
			// the share button carries the word its layout gives
			assertEquals(at, letters("Gift", "For a friend", "AB12", "Copy", "VK", "OK", "Cancel"), draw());
			tap(w, "copyBtn");
			tap(w, "vkBtn");
			tap(w, "cancelBtn");
			assertEquals(at, Arrays.asList(copy, share[0], null), results);
			assertNull(at, ((BaseWindow) w).getRootNode());
			results.clear();

			w = gui.showWaitScreen(new Label("Wait"), null);
			assertEquals(at, letters("Wait"), draw());
			w.close();
			assertEquals(at, 0, draw());
		}
	}

	/** Frames for a while, so that the toolkit's animations run. */
	private void frames(int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			gui.onUpdate();
		}
	}

	@Test
	public void articlesButtonImageAndListAnswerTaps() throws Exception {
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AppCtrl.context = host;
		for (int[] size : SCREENS) {
			final String at = setUpToolkit(size);

			WindowController w = gui.showArticlesButton(0, screen[0] / 3, screen[1] / 4, 20, 7, listener, null);
			// the button and the counter's disc, and their texts
			assertEquals(at, 2 + letters("News", "7"), draw());
			tap(w, "ArticlesButton");
			assertEquals(at, "[null]", results.toString());
			w.close();
			results.clear();

			// prov.png is 128x64: a tap in its middle
			w = gui.showAnimation(new AsyncImage(Image.createImage("/prov.png")), screen[0] / 2, screen[1] / 3, 20, false, listener, null);
			tap(w, "AsyncImage");
			assertEquals(at, "[64, 32]", Arrays.toString((int[]) results.get(0)));
			w.close();
			results.clear();

			final Button open = new Button("Open", null, "http://127.0.0.1/a", "download");
			final Article[] articles = { new Article(1, "d", "First", "Its text", new AsyncImage(Image.createImage("/prov.png")), null, new Button[] { open }, false),
					new Article(2, "d", "Second", "More", null, null, new Button[] { new Button("Open", null, "http://127.0.0.1/b", "download") }, false) };
			final ArticleListPanel list = (ArticleListPanel) gui.showArticles(1, articles, listener);
			tap((Widget) list.elementPanels.elementAt(0));
			frames(1200);
			tap(((Widget) list.elementPanels.elementAt(0)).findChild("gotoBtn", true));
			assertEquals(at, "http://127.0.0.1/a", Shadows.shadowOf(host).getNextStartedActivity().getDataString());
			// an article with a link and no picture still offers the link
			tap((Widget) list.elementPanels.elementAt(1));
			frames(1200);
			tap(((Widget) list.elementPanels.elementAt(1)).findChild("gotoBtn", true));
			assertEquals(at, "http://127.0.0.1/b", Shadows.shadowOf(host).getNextStartedActivity().getDataString());
			tap(list, "backButton");
			assertSame(at, articles, results.get(0));
			assertTrue(at, articles[0].shown);
			results.clear();
		}
	}

	@Test
	public void eachTurnOfASpriteRegionIsDrawnFromTheCornerOfItsFrame() {
		final List<String> drawnAt = new ArrayList<String>();
		final GraphicsCanvas g = new GraphicsCanvas(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))) {
			public void drawRegion(Image src, int xs, int ys, int width, int height, int t, int x, int y, int anchor) {
				drawnAt.add(x + "," + y);
			}
		};
		final RenderContext rc = new RenderContext(g);
		rc.setGraphics(g);
		final ImageInfo region = new ImageInfo();
		region.width = 8;
		region.height = 4;
		for (int code = 1; code < 8; code++) {
			final Scene.Placement plc = new Scene.Placement();
			plc.spriteTransform = code;
			plc.scaleX = 1;
			plc.scaleY = 1;
			// the placement's transform puts the turned 8x4 region's frame at the origin
			new SpriteSheet().drawImageRegion(rc, null, new Rect2(0, 0, 8, 4), 0, 0, Scene.computeTransform(plc, region));
		}
		assertEquals(Arrays.asList("0,0", "0,0", "0,0", "0,0", "0,0", "0,0", "0,0"), drawnAt);
	}

	@Test
	public void aFilledPanelGivesBackTheColourItFound() {
		final GraphicsCanvas g = new GraphicsCanvas(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		final RenderContext rc = new RenderContext(g);
		rc.setGraphics(g);
		g.setColor(0x123456);
		new Drawable2(0xFFD870FF, 0xFF8000FF).paint(rc, new Rect2(0, 0, 4, 4));
		// an image drawn next takes the paint's alpha, so it must stay opaque
		assertEquals(0xFF123456, rc.getColorRGBA());
	}
}
