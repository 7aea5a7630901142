package com.jalrorel.game.kingdom.games.mach3game.cellgame;

import android.app.Activity;
import android.graphics.Point;

import com.jalrorel.game.kingdom.Main;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.game.kingdom.games.mach3game.MachGameStarter;
import com.jalrorel.game.kingdom.games.mach3game.utils.Timer;
import com.jalrorel.game.kingdom.m3g.GenaGroup;
import com.jalrorel.game.kingdom.m3g.GenaWorld;
import com.jalrorel.game.kingdom.scene.SceneProcessor;
import com.jalrorel.game.kingdom.snd.SoundManager;
import com.jalrorel.game.kingdom.util.GenaTimer;
import com.jalrorel.game.kingdom.util.NodeMover;
import com.jalrorel.sdk.GameProfileStart;
import com.jalrorel.sdk.ProfileManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Starts a match-3 level the way the game does (a profile from ProfileManager, the game mode, then
 * MachGameStarter.startGame), from level, map and mesh files the test writes into the SDK's
 * content cache, the first place Utils.getResourceAsStream looks. The meshes carry only the user
 * ids MeshLoader and EffectManager look for; the two progress bars stand for the scene's nodes.
 * The profile holds every award already, as showing a new one needs the hint overlay (font/oHnt).
 */
public final class Mach3Fixture {

	/** User ids MeshLoader.loadMeshes takes from the field's object file. */
	private static final int[] FIELD_MESHES = {21000, 12000, 13000, 14000, 24000, 25000, 26000, 27000, 28000,
			29000, 30000, 1000, 20000, 22000, 23000, 2000, 3000, 4000, 18000, 19000, 5000, 6000, 7000, 8000,
			9000, 10000, 11000, 31000, 32000, 33000, 34000, 35000, 36000};

	public static MachGameStarter starter;
	private static File cache;

	private Mach3Fixture() {
	}

	public static void setUp() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).get();
		// The loop below adds awards 0 to 42.
		GameProfileStart.start(host, 43, 1, Profile.class);
		ProfileManager.newProfile("Player");
		Profile.setGameMode(false);
		// the player already holds every award: a new one would be shown in the hint overlay
		for (int i = 0; i < 43; i++) {
			Profile.curProfile.addAchievement(i);
		}
		Main.context = host;
		Main.sounds = new SoundManager();
		CurrentData.gameWorld = new GenaWorld();
		// An 800 by 480 screen at scale 1.
		CurrentData.halfScreenWidth = 400;
		CurrentData.halfScreenHeight = 240;
		CurrentData.scaleX = 1;
		CurrentData.scaleY = 1;
		CurrentData.halfScreen3DWidth = 400;
		CurrentData.halfScreen3DHeight = 240;
		CurrentData.setAlignCoordinates(800, 480);
		MachGameStarter.leftBar = new GenaGroup();
		MachGameStarter.rightBar = new GenaGroup();
		// Moves and game time left over from an earlier test would otherwise run into this one.
		NodeMover.nodesToMove.clear();
		GenaTimer.reset();

		cache = new File(host.getFilesDir(), "content");
		// ContentCache.cacheDir is set by reflection so lookups find the files written below.
		java.lang.reflect.Field dir = Class.forName("com.jalrorel.sdk.ContentCache").getDeclaredField("cacheDir");
		dir.setAccessible(true);
		dir.set(null, cache);
		// m000 is the data file every mesh below names.
		DataOutputStream out = open("mach3game/m000");
		out.writeInt(0); // a mesh data file with no sections
		out.close();
		// a000 is the second file every mesh below names.
		out = open("mach3game/a000");
		out.writeInt(1);
		out.writeInt(0); // no textures
		out.write(new byte[3]);
		for (int i = 0; i < 17; i++) {
			out.writeFloat(1);
		}
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(0);
		for (int i = 0; i < 4; i++) {
			out.writeFloat(1);
		}
		out.writeBoolean(false);
		out.close();
		// oX12 carries the field's user ids; oX21 to oX26 carry five ids each.
		meshes("mach3game/oX12", FIELD_MESHES);
		for (int i = 21; i <= 26; i++) {
			meshes("mach3game/oX" + i, new int[] {1000, 2000, 3000, 4000, 5000});
		}
	}

	private static DataOutputStream open(String name) throws IOException {
		File file = new File(cache, name);
		// Level and map names hold folders, which must exist before the stream opens.
		file.getParentFile().mkdirs();
		return new DataOutputStream(new FileOutputStream(file));
	}

	/**
	 * Each mesh writes its id twice, the name m000, ten floats (six 0s, four 1s), and one
	 * reference to a000.
	 */
	private static void meshes(String name, int[] ids) throws IOException {
		DataOutputStream out = open(name);
		out.writeInt(1);
		out.writeInt(7); // MESH_TYPE
		out.writeInt(ids.length);
		for (int id : ids) {
			out.writeInt(id);
			out.writeInt(id);
			// writeChars writes two bytes per char and no length.
			out.writeChars("m000");
			for (float v : new float[] {0, 0, 0, 0, 0, 0, 1, 1, 1, 1}) {
				out.writeFloat(v);
			}
			out.writeInt(1);
			out.writeChars("a000");
			out.writeInt(0);
		}
		out.close();
	}

	/**
	 * Writes mach3game/levels/name: the game type (0 chain, 1 swap), square cells, the map, the
	 * colour count, the cell target (task 28), the emitter period, the activity bar's up speed and
	 * its bonus table as (element id, weight) pairs.
	 */
	public static void level(String name, int type, String map, int colours, int target, float barUp,
			int... bonuses) throws IOException {
		DataOutputStream out = open("mach3game/levels/" + name);
		out.writeInt(type);
		out.writeInt(0);
		// The char count comes before the map name's chars.
		out.writeInt(map.length());
		out.writeChars(map);
		out.writeInt(colours);
		out.writeInt(0);
		out.writeInt(1);
		out.writeInt(2);
		out.writeChars("e0");
		// Task 28 is followed by its target.
		out.writeInt(28);
		out.writeInt(target);
		out.writeInt(0);
		out.writeFloat(barUp);
		out.writeFloat(1);
		// This is the number of pairs; the ids and weights then follow in the order given.
		out.writeInt(bonuses.length / 2);
		for (int b : bonuses) {
			out.writeInt(b);
		}
		out.close();
	}

	/**
	 * Writes mach3game/maps/name from rows split by '|' of cells "plate:element[:flags]"; '#' is a
	 * hole, '-' an empty cell; flags m (multi), u (unique), fN (frozen N), bN (blocked N).
	 */
	public static void map(String name, String rows) throws IOException {
		String[] lines = rows.split("\\|");
		String[][] cells = new String[lines.length][];
		for (int y = 0; y < lines.length; y++) {
			cells[y] = lines[y].trim().split(" +");
		}
		DataOutputStream out = open("mach3game/maps/" + name);
		// The sizes are shifted up 24 bits, so 5 columns are written as 0x05000000.
		out.writeInt(cells[0].length << 24);
		out.writeInt(cells.length << 24);
		for (String[] line : cells) {
			for (String cell : line) {
				// '#' gives plate -1 and element -1; '-' gives plate 0 and element -1.
				String[] p = (cell.equals("#") ? "-1:-1" : cell.equals("-") ? "0:-1" : cell).split(":");
				// writeByte keeps the low 8 bits, so -1 is written as 0xFF.
				out.writeByte(Integer.parseInt(p[0]));
				out.writeByte(Integer.parseInt(p[1]));
				String flags = p.length > 2 ? p[2] : "";
				// u sets bit 1 and m sets bit 2, so "um" writes 3.
				out.writeByte((flags.contains("u") ? 1 : 0) | (flags.contains("m") ? 2 : 0));
				out.writeByte(count(flags, 'f'));
				out.writeByte(count(flags, 'b'));
			}
		}
		out.close();
	}

	private static int count(String flags, char c) {
		int i = flags.indexOf(c);
		// Only one digit after the letter is read, so "b1f0" gives block 1 and frozen 0. A flag
		// that is not there gives -1.
		return i < 0 ? -1 : flags.charAt(i + 1) - '0';
	}

	/** A new MachGameStarter as the scene processor makes it, with startGame run on the level. */
	public static Mach3Field start(String level) {
		starter = new MachGameStarter();
		// curLevel is set before startGame runs.
		SceneProcessor.curLevel = starter;
		starter.startGame(level);
		return MachGameStarter.game.mMach3Field;
	}

	/** One frame of ms milliseconds: the game clock, node moves, the field's update, its drawing. */
	public static void step(Mach3Field field, int ms) {
		GenaTimer.setGameTime(GenaTimer.getGameTime() + ms);
		NodeMover.process();
		// Setting startTime ms in the past makes time measured from it read as ms.
		Timer.startTime = System.currentTimeMillis() - ms;
		field.UpdateF(1);
		field.Draw();
	}

	/** Runs frames until the field is stable and every node move has ended. */
	public static void settle(Mach3Field field) {
		// 400 frames of 40 ms are 16 s of game time before the test gives up.
		for (int i = 0; i < 400; i++) {
			step(field, 40);
			if (field.IsStable() && field.CheckStable() && NodeMover.nodesToMove.isEmpty()) {
				return;
			}
		}
		throw new AssertionError("field did not settle");
	}

	public static Point at(Mach3Field field, int x, int y) {
		return field.GetCellPos(x, y);
	}

	public static FieldElement el(Mach3Field field, int x, int y) {
		return field.GetElement(x, y);
	}

	/** Press on one cell, drag over the others, release on the last. */
	public static void drag(Mach3Field field, int... xy) {
		Point p = at(field, xy[0], xy[1]);
		field.MouseDown(p.x, p.y, 0, 1);
		// The coordinates after the first pair are dragged over. The release falls on the last
		// point, which is the press cell when only one pair is given.
		for (int i = 2; i < xy.length; i += 2) {
			p = at(field, xy[i], xy[i + 1]);
			field.MouseDrag(p.x, p.y);
		}
		field.MouseUp(p.x, p.y, 0, 1);
	}
}
