/*
 * Renders the game on the GL thread and drives its startup. Surface creation probes the driver for
 * 1.1 support. Surface change builds an orthographic view 800 units wide and pushes the screen
 * scale into RectanglesManager, CurrentData and AppSurface. Each frame waits for the app and
 * library, shows the logo, initializes HCLib after a frame countdown, loads the pending scene,
 * then moves nodes, updates the scene and renders.
 */
package com.jalrorel.game.kingdom;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.jalrorel.game.kingdom.constants.SceneConstants;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.GameSettings;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.data.gl.FontManager;
import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.RectanglesManager;
import com.jalrorel.game.kingdom.data.gl.Texture;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.sdk.DataInputStreamEx;
import com.jalrorel.sdk.HCLib;
import com.jalrorel.sdk.ProfileManager;
import com.jalrorel.sdk.Strings;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.YourCraftProfile;
import com.jalrorel.sdk.android.AppCtrl;
import com.jalrorel.sdk.external.gui.GUIController;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer {
	private static final String MIGR_G_PROP = "data_migr_done";
	public static GL10 gl10;
	public static boolean gl11Supported, firstTime = true;
	public static int w, h;
	private static int nextScene = -1;
	public static boolean logo = true;
	private static int skip = 10;
	private static boolean logoInited = false, isInitHCSDK = false;
	private static final byte[] OLD_RMS_NAME = { 0, 7, 69, 108, 73, 115, 65,
			72, 67 };

	private boolean bFirstOnDrawFrame = true;

	private boolean bInitHCSDK = true;

	public GlRenderer(Context activity) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0, 0, 0, 1);
		gl.glClearDepthf(1f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		String strExt = gl.glGetString(GL10.GL_EXTENSIONS);
		String strVer = gl.glGetString(GL10.GL_VERSION);
		boolean bSWdevice = gl.glGetString(GL10.GL_RENDERER).contains(
				"PixelFlinger");
		boolean bGL10device = strVer.contains("1.0");
		// A hardware driver is VBO-capable if newer than 1.0 or listing vertex_buffer_object;
		// gl11Supported also needs a version without 1.0, so a hardware 1.1 driver prints GL:0011.
		boolean b1xVBO = !bSWdevice
				&& (!bGL10device || strExt.contains("vertex_buffer_object"));
		gl11Supported = (!b1xVBO || bGL10device) ? false : true;
		hackBrokenDevices();
		String GLInfo = "GL:";
		GLInfo += bSWdevice ? "1" : "0";
		GLInfo += bGL10device ? "1" : "0";
		GLInfo += b1xVBO ? "1" : "0";
		GLInfo += gl11Supported ? "1" : "0";
		System.out.println(GLInfo);
	}

	private void hackBrokenDevices() {
		// Runs after the probe so it can force gl11Supported off for a matching Build.PRODUCT.
		if (Build.PRODUCT.contains("morrison"))
			gl11Supported = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (width == 0)
			width = 1;
		if (height == 0)
			height = 1;
		w = width;
		h = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		int halfScreenWidth = width / 2;
		int halfScreenHeight = height / 2;
		float scaleX = 800f / width;
		float scaleY = scaleX;
		// Width always maps to 800 units; height keeps that scale unless it would span under 480
		// units. E.g. 1280x720: 360*0.625 = 225 < 240, so scaleY becomes 480/720 and the view is
		// 800x480, while 800x600 keeps scale 1.
		if ((int) (halfScreenHeight * scaleX) < 240) {
			scaleX = 800f / width;
			scaleY = 480f / height;
		}

		// One thirty-fifth of the height, at least 5 px: 20 px at 720, 5 px at 100.
		AppSurface.dragDeadZone = Math.max(height / 35, 5);

		RectanglesManager.halfScreenWidth = halfScreenWidth;
		RectanglesManager.halfScreenHeight = halfScreenHeight;
		RectanglesManager.scaleX = scaleX;
		RectanglesManager.scaleY = scaleY;
		CurrentData.halfScreenWidth = halfScreenWidth;
		CurrentData.halfScreenHeight = halfScreenHeight;
		CurrentData.scaleX = scaleX;
		CurrentData.scaleY = scaleY;
		CurrentData.halfScreen3DWidth = 400f;
		CurrentData.halfScreen3DHeight = halfScreenHeight * scaleY;

		CurrentData.calculateMach3GameScaleAndXYOffsets(w,
				h, scaleX, scaleY);

		gl.glOrthof(-400f,
				400f, -(height * scaleY / 2),
				(height * scaleY / 2), 1, 300);
		CurrentData.setAlignCoordinates(800, height * scaleY);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		firstTime = true;
		// The first surface change starts the main menu. Later changes reload the current scene, because
		// firstTime is set again above.
		if (nextScene == -1) {
			nextScene = SceneConstants.LEVEL_MAINMENU;
		} else if (SceneProcessor.currentScene != -1) {
			nextScene = SceneProcessor.currentScene;
		}
	}

	public static final int[] glPosToScreen(int posX, int posY) {
		int[] ret_val = new int[2];
		// Maps a centered GL coordinate to pixels: with w 1280 and halfScreen3DWidth 400, posX
		// -400 gives 0 and 0 gives 640; y maps -halfScreen3DHeight to 0 likewise.
		ret_val[0] = (int) ((posX + CurrentData.halfScreen3DWidth) * (w / (CurrentData.halfScreen3DWidth * 2f)));
		ret_val[1] = (int) ((posY + CurrentData.halfScreen3DHeight) * (h / (CurrentData.halfScreen3DHeight * 2f)));
		return ret_val;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// A GL object other than the one stored last frame, including the first frame when gl10 is
		// still null, sets Texture.bSkipDeleteTextures.
		if (gl != gl10) {
			Texture.bSkipDeleteTextures = true;
		}

		if (!Main.bStarted || !AppCtrl.isLibCanStart() || bFirstOnDrawFrame) {
			bFirstOnDrawFrame = false;
			Thread.yield();
			return;
		}

		// Startup order: the first frame past the guard starts the logo, the next ten frames count
		// skip down while clearing, and the frame after that runs initHCSDK; each step returns
		// without drawing.
		if (bInitHCSDK && logoInited && skip == 0) {
			bInitHCSDK = false;
			initHCSDK();
			return;
		} else if (!logoInited) {
			do_initHCSDK();
			return;
		}

		if (skip > 0) {
			skip--;
		}

		gl10 = gl;

		if (!isInitHCSDK || Main.bPaused || Main.bBlocked
				|| HCLib.isScreenBlocked()) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		} else {

			// The first frame after init or a surface change only clears and loads nextScene with
			// its music, so drawing starts on the following frame.
			if (firstTime) { // if first time
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

				SceneProcessor.loadLevel(nextScene, 0);
				SceneProcessor.setMusic("music1.ogg");
				firstTime = false;
				return;
			}

			NodeMover.process(); // move nodes;

			SceneProcessor.update(gl);

			GlDataManager.renderAll(gl);
		}

		if (isInitHCSDK) {
			HCLib.update();
		}

		if (isInitHCSDK && !Main.bPaused && !Main.bBlocked) {
			HCLib.drawGL(gl);
		}
	}

	private void do_initHCSDK() {
		logo = true;
		logoInited = true;
		// The dialog is started on the UI thread because this code runs on the GL thread.
		Main.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new LogoDialog().start();

			}
		});

		Thread.yield();
	}

	private void initHCSDK() {
		// HCLib.init needs w and h from onSurfaceChanged, old data is migrated before a default
		// profile is made, and isInitHCSDK is set last so onDrawFrame renders only after
		// HCLib.ready.
		HCLib.setDelay(480480, 721440);
		Strings.setProperty("lib.random_offer", "1");
		HCLib.init(w, h, "font/snp", true,
				43, 1, 161,
				Profile.class, new GUIController());
		Strings.readFile("sn8p", null, null, null);
		GameSettings.init();
		FontManager.loadFonts();

		Strings.setProperty("lib.yc_wait_dlg", "1");
		Strings.setProperty("lib.monet_wait_dlg", "1");
		Strings.setProperty("lib.loc_index", "1");
		Strings.activateLocalization(-1);

		if (HCLib.isFirstAppLaunch()) {

			processPreSDKData();
		}

		// A default profile named Player is created only when no profile was loaded or migrated.
		if (Profile.curProfile == null) {
			ProfileManager.newProfile("Player");

		}

		Profile.setGameMode(HCLib.isFreemiumVersion());

		if (HCLib.isDemoVersion()) {
			YourCraftProfile.reset();
		}

		HCLib.ready();
		isInitHCSDK = true;
	}

	/*
	 * Process data from previous versions
	 */

	private final void processPreSDKData() {
		// The global flag makes the migration run once; it is set even after an exception, so a
		// failed migration is not retried.
		boolean bMigrDone = HCLib.getGlobalProperty(MIGR_G_PROP, false);

		if (bMigrDone) {
			return;
		}

		try {

			DataInputStreamEx disx = Utils.loadData(Utils
					.utfBytes2String(OLD_RMS_NAME, true));

			if (disx != null) {
				// Record layout: a language index, applied only if multilingual and in range, a
				// skipped int, the main profile name, then profile names to the end of the stream,
				// duplicates dropped.
				int curLang = disx.readInt();
				if (Strings.isMultilang()) {
					if (curLang >= 0
							&& curLang < Strings.getLocalizationsShort().length) {
						Strings.activateLocalization(curLang);
					}
				}

				disx.readInt();

				String mainProfile = disx.readUTF();

				ArrayList<String> profiles = new ArrayList<String>();

				while (disx.available() > 0) {
					String pName = disx.readUTF();
					if (!profiles.contains(pName)) {
						profiles.add(pName);
					}
				}

				Utils.closeInputStream(disx);

				if (profiles.size() > 0) {
					for (int i = 0; i < profiles.size(); i++) {
						if (ProfileManager.newProfile(profiles.get(i)) >= 0) {
							Profile.curProfile.profileLoadOldData();
							Profile.curProfile.save();
						}
					}
				}

				if (mainProfile != null) {
					ProfileManager.activateProfile(ProfileManager
							.getIndexByName(mainProfile));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		HCLib.setGlobalProperty(MIGR_G_PROP, true);
		HCLib.saveGlobalProperties();
	}

}
