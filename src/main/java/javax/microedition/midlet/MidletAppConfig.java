package javax.microedition.midlet;

/**
 * The application settings: AppCtrl fills them from the config file (key in brackets) and from
 * the display, the SDK and the views read them. Each holds its default until then.
 */
public final class MidletAppConfig {

	/** The start class name (MCN). */
	public static String M_C_N = null;

	/** Set in a demo build (DMVER2). */
	public static String DEMO_APK_NAME = null;

	/** FS */
	public static boolean FULL_SCREEN = false;

	/** KSO */
	public static boolean KEEP_SCREEN_ON = false;

	/** HIDENAV: hides the navigation bar when also full screen (API 19+). */
	public static boolean HIDE_NAVIGATION = false;

	/** GL: the MIDP view draws with OpenGL; also set on any downscaling. */
	public static boolean ENABLE_OPENGL = false;

	/** ELS: allows a long side of more than 1.7 times the short side. */
	public static boolean ENABLED_LONG_SCREEN = false;

	/** DFSA */
	public static int DEFAULT_FONT_SIZE_ADD = 0;

	/** FSD */
	public static int FONT_SIZE_DIFF = 0;

	/** True once XRES holds the resource patterns the SDK config gives. */
	public static boolean XRES_REGEX = false;

	/** Resource name patterns, each in modified UTF-8 with its length. */
	public static byte[][] XRES = null;

	public static byte DEF_TIME_MIN = 0;

	/** MAXRESOLUTION "WxH": 0 leaves that side unbounded. */
	public static int MAX_RESOLUTION_WIDTH = 0;
	/**
	 * 0 on either side leaves that side free; for example "0x800" bounds only the height, at 800.
	 */
	public static int MAX_RESOLUTION_HEIGHT = 0;

	/** The scale from the display to the drawing size, per screen axis. */
	public static float RESOLUTION_SCALE_FACTOR_X = 1f;
	/**
	 * 1 on both axes means no scaling.
	 */
	public static float RESOLUTION_SCALE_FACTOR_Y = 1f;

	/** SCRNNDXS: the screen-size table, {short side, long side} per entry. */
	public static int[][] SCREEN_SIZE_INDEXES = null;

	/** SSRP: the asset name prefix per screen size. */
	public static String[] SCREEN_SIZE_RES_PREFS = null;

	/** SSMNP: the start class name prefix per screen size. */
	public static String[] SCREEN_SIZE_MIDLET_NAME_PREFS = null;

	/** SSO: the forced orientation per screen size. */
	public static int[] SCREEN_SIZE_ORIENTATIONS = null;

	/**
	 * Only static settings; never instantiated.
	 */
	private MidletAppConfig() {
	}
}
