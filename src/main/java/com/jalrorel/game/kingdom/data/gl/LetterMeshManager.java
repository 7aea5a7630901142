/*
 * Keeps the four font appearances and the list of text areas to draw; load fills the appearances
 * and clear drops everything.
 */
package com.jalrorel.game.kingdom.data.gl;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.importers.AppImporter;
import com.jalrorel.game.kingdom.m3g.GenaTextarea;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class LetterMeshManager {
	public static Appearance[] apps = new Appearance[4];
	private static ArrayList<GenaTextarea> words = new ArrayList<GenaTextarea>();

	/**
	 * Valid slots are 0 to 3; returns null before load or after clear.
	 */
	public static Appearance getAppearance(int numOfApp) {
		return apps[numOfApp];
	}

	public static ArrayList<GenaTextarea> getWords() {
		return words;
	}

	public static void load() {
		loadAppearances();
	}

	private static void loadAppearances() {
		apps[0] = AppImporter.load(11, "aF01", "font/");
		apps[1] = AppImporter.load(12, "aF02", "font/");
		apps[2] = AppImporter.load(13, "aF03", "font/");
		apps[3] = AppImporter.load(14, "aF04", "font/");
	}

	/**
	 * Registers a text area once; contains uses equals, so an equal area already listed is not
	 * added again.
	 */
	public static void setText(GenaTextarea textArea) {
		if (!words.contains(textArea)) {
			words.add(textArea);
		}
	}
	
	public static void clear(GL10 gl) {
		words.clear();
		
		for (int i = 0; i < 4; i++) {
			apps[i] = null;
		}
		
		// GL-side text-area state is cleared only on GL 1.1 contexts.
		if (GlRenderer.gl11Supported) {
			GenaTextarea.clear((GL11) gl);
		}
	}
}
