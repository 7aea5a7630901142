/*
 * Holds the shared static registries of mesh data, appearances, textures and per-key mesh lists,
 * uploads mesh arrays into GL 1.1 buffer objects, and draws a frame. prepareBuffers deletes the
 * buffers from the previous upload and zeroes the counters. It then counts which attributes each
 * MeshData uses, allocates that many buffer names per attribute, uploads each array and writes the
 * names back into the MeshData. renderAll sets fixed GL state, lets the game world update, then
 * draws the mesh lists for keys 2, 3 and 1 in that order, followed by the letter meshes. clear
 * empties the registries but leaves GL buffers and counters alone.
 */
package com.jalrorel.game.kingdom.data.gl;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.currentdata.CurrentData;
import com.jalrorel.game.kingdom.m3g.GenaLetterMesh;
import com.jalrorel.game.kingdom.m3g.GenaMesh;
import com.jalrorel.game.kingdom.util.GenaTimer;

import java.nio.Buffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GlDataManager {
	/**
	 * Byte widths that turn a buffer's element capacity into the byte size glBufferData expects.
	 */
	private static final int FLOAT_SIZE = 4;
	private static final int SHORT_SIZE = 2;

	public static Map<Integer, MeshData> meshDataMap = new HashMap<Integer, MeshData>(
			90);

	public static Map<Integer, Appearance> appearancesMap = new HashMap<Integer, Appearance>(
			80);

	public static Map<Integer, Texture> textureMap = new HashMap<Integer, Texture>(
			20);

	/**
	 * Meshes grouped under integer keys; renderAll reads keys 2, 3 and 1, in that order.
	 */
	public static Map<Integer, List<GenaMesh>> textureIndexesHashesMeshList = new HashMap<Integer, List<GenaMesh>>(
			50);

	/**
	 * Per-attribute counts from the last generateBuffers. releaseHardwareBuffers reads them to
	 * delete the previous set, so reset must run only after it.
	 */
	private static int numOfVertexCoordinatesBuffers;
	private static int numOfIndexBuffers;
	private static int numOfNormalBuffers;
	private static int numOfColorBuffers;
	private static int numOfFirstTextureCoordinatesBuffers;
	private static int numOfSecondTextureCoordinatesBuffers;

	/**
	 * Next free slot in each buffer-name array during the upload pass; each ends equal to its
	 * matching count.
	 */
	private static int vertexCoordinatesBufferIndexCounter;
	private static int indexesBufferIndexCounter;
	private static int normalsBufferIndexCounter;
	private static int colorsBufferIndexCounter;
	private static int firstTextureCoordinatesBufferIndexCounter;
	private static int secondTextureCoordinatesBufferIndexCounter;

	/**
	 * Buffer object names from glGenBuffers, one array per attribute, each sized to exactly the
	 * number of meshes using that attribute.
	 */
	private static int[] vertexBufferArray;
	private static int[] indexBufferArray;
	private static int[] normalBufferArray;
	private static int[] colorBufferArray;
	private static int[] firstTextureBufferArray;
	private static int[] secondTextureBufferArray;

	private static Buffer vertexCoordinatesBuffer;
	private static Buffer indexesBuffer;
	private static Buffer normalsBuffer;
	private static Buffer colorsBuffer;
	private static Buffer firstTextureCoordinatesBuffer;
	private static Buffer secondTextureCoordinatesBuffer;

	private static Collection<MeshData> meshDatas;
	/**
	 * Scratch values shared across the upload steps: the current buffer name and its size in
	 * bytes.
	 */
	private static int index;
	private static int size;

	/**
	 * On contexts without GL 1.1 this does nothing, so MeshData buffer names keep whatever they
	 * held, zero if never set.
	 */
	public static void prepareBuffers(GL10 gl) {
		if (GlRenderer.gl11Supported) {
			GL11 gl11 = (GL11) gl;

			releaseHardwareBuffers(gl11);
			reset();
			generateBuffers(gl11);
		}
	}

	private static void generateBuffers(GL11 gl11) {
		meshDatas = meshDataMap.values();

		// First pass: count, per attribute, how many meshes use it, so each name array can be
		// sized exactly.
		for (MeshData meshData : meshDatas) {
			if (meshData.isUseVertexCoordinates()) {
				numOfVertexCoordinatesBuffers++;
			}

			if (meshData.isUseIndexes()) {
				numOfIndexBuffers++;
			}

			if (meshData.isUseNormals()) {
				numOfNormalBuffers++;
			}

			if (meshData.isUseColors()) {
				numOfColorBuffers++;
			}

			if (meshData.isUseFirstTexture()) {
				numOfFirstTextureCoordinatesBuffers++;
			}

			if (meshData.isUseSecondTexture()) {
				numOfSecondTextureCoordinatesBuffers++;
			}
		}

		// glGenBuffers is skipped for a zero count, leaving any array from an earlier run in
		// place; releaseHardwareBuffers guards on the same counts.
		if (numOfVertexCoordinatesBuffers > 0) {
			vertexBufferArray = new int[numOfVertexCoordinatesBuffers];
			gl11.glGenBuffers(numOfVertexCoordinatesBuffers, vertexBufferArray,
					0);
		}

		if (numOfIndexBuffers > 0) {
			indexBufferArray = new int[numOfIndexBuffers];
			gl11.glGenBuffers(numOfIndexBuffers, indexBufferArray, 0);
		}

		if (numOfNormalBuffers > 0) {
			normalBufferArray = new int[numOfNormalBuffers];
			gl11.glGenBuffers(numOfNormalBuffers, normalBufferArray, 0);
		}

		if (numOfColorBuffers > 0) {
			colorBufferArray = new int[numOfColorBuffers];
			gl11.glGenBuffers(numOfColorBuffers, colorBufferArray, 0);
		}

		if (numOfFirstTextureCoordinatesBuffers > 0) {
			firstTextureBufferArray = new int[numOfFirstTextureCoordinatesBuffers];
			gl11.glGenBuffers(numOfFirstTextureCoordinatesBuffers,
					firstTextureBufferArray, 0);
		}

		if (numOfSecondTextureCoordinatesBuffers > 0) {
			secondTextureBufferArray = new int[numOfSecondTextureCoordinatesBuffers];
			gl11.glGenBuffers(numOfSecondTextureCoordinatesBuffers,
					secondTextureBufferArray, 0);
		}

		// Second pass walks the same values() view in the same order as the counting pass, and
		// each counter hands out the next name. The arrays cannot run short because both passes
		// test the same flags, provided the map and the flags do not change in between.
		for (MeshData meshData : meshDatas) {
			if (meshData.isUseVertexCoordinates()) {
				index = vertexBufferArray[vertexCoordinatesBufferIndexCounter];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
				vertexCoordinatesBuffer = meshData.getPositions();
				// Capacity is in floats, so a mesh of 12 vertices with 36 position floats uploads
				// 36 * 4 = 144 bytes.
				size = vertexCoordinatesBuffer.capacity()
						* FLOAT_SIZE;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size,
						vertexCoordinatesBuffer, GL11.GL_STATIC_DRAW);

				meshData.setVertexCoordinatesBufferIndex(index);
				vertexCoordinatesBufferIndexCounter++;
			}

			if (meshData.isUseNormals()) {
				index = normalBufferArray[normalsBufferIndexCounter];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
				normalsBuffer = meshData.getNormals();
				size = normalsBuffer.capacity() * FLOAT_SIZE;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, normalsBuffer,
						GL11.GL_STATIC_DRAW);

				meshData.setNormalsBufferIndex(index);
				normalsBufferIndexCounter++;
			}

			if (meshData.isUseColors()) {
				index = colorBufferArray[colorsBufferIndexCounter];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
				colorsBuffer = meshData.getColors();
				size = colorsBuffer.capacity() * FLOAT_SIZE;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, colorsBuffer,
						GL11.GL_STATIC_DRAW);

				meshData.setColorsBufferIndex(index);
				colorsBufferIndexCounter++;
			}

			if (meshData.isUseFirstTexture()) {
				index = firstTextureBufferArray[firstTextureCoordinatesBufferIndexCounter];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
				// Slot 1 of getTextureCoords returns the buffer filled by setTextureCoords(0).
				firstTextureCoordinatesBuffer = meshData.getTextureCoords(1);
				size = firstTextureCoordinatesBuffer.capacity()
						* FLOAT_SIZE;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size,
						firstTextureCoordinatesBuffer, GL11.GL_STATIC_DRAW);

				meshData.setFirstTextureCoordinatesBufferIndex(index);
				firstTextureCoordinatesBufferIndexCounter++;
			}

			if (meshData.isUseSecondTexture()) {
				index = secondTextureBufferArray[secondTextureCoordinatesBufferIndexCounter];
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
				// Any id other than 1 returns the second coordinate buffer, the one filled by
				// setTextureCoords(1).
				secondTextureCoordinatesBuffer = meshData.getTextureCoords(2);
				size = secondTextureCoordinatesBuffer.capacity()
						* FLOAT_SIZE;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size,
						secondTextureCoordinatesBuffer, GL11.GL_STATIC_DRAW);

				meshData.setSecondTextureCoordinatesBufferIndex(index);
				secondTextureCoordinatesBufferIndexCounter++;
			}

			// Unbinding the array buffer stops later gl*Pointer calls from treating their pointers
			// as offsets into the last uploaded buffer.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			if (meshData.isUseIndexes()) {
				index = indexBufferArray[indexesBufferIndexCounter];
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, index);
				indexesBuffer = meshData.getIndexes();
				// Indexes are shorts, so 12 indexes upload 12 * 2 = 24 bytes.
				size = indexesBuffer.capacity() * SHORT_SIZE;
				gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, size,
						indexesBuffer, GL11.GL_STATIC_DRAW);

				meshData.setIndexesBufferIndex(index);
				indexesBufferIndexCounter++;
				// The element buffer is unbound per mesh for the same reason, so client-side index
				// arrays still work afterward.
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
		}
	}

	/**
	 * Deletes using the counts and arrays from the previous upload; on the first call every count
	 * is zero and nothing is deleted.
	 */
	private static void releaseHardwareBuffers(GL11 gl11) {
		if (numOfVertexCoordinatesBuffers > 0) {
			gl11.glDeleteBuffers(numOfVertexCoordinatesBuffers,
					vertexBufferArray, 0);
		}

		if (numOfIndexBuffers > 0) {
			gl11.glDeleteBuffers(numOfIndexBuffers, indexBufferArray, 0);
		}

		if (numOfNormalBuffers > 0) {
			gl11.glDeleteBuffers(numOfNormalBuffers, normalBufferArray, 0);
		}

		if (numOfColorBuffers > 0) {
			gl11.glDeleteBuffers(numOfColorBuffers, colorBufferArray, 0);
		}

		if (numOfFirstTextureCoordinatesBuffers > 0) {
			gl11.glDeleteBuffers(numOfFirstTextureCoordinatesBuffers,
					firstTextureBufferArray, 0);
		}

		if (numOfSecondTextureCoordinatesBuffers > 0) {
			gl11.glDeleteBuffers(numOfSecondTextureCoordinatesBuffers,
					secondTextureBufferArray, 0);
		}

		System.gc();
	}

	/**
	 * Called per frame. It relies on CurrentData.gameWorld being set and on key 2 of
	 * textureIndexesHashesMeshList holding a list, while keys 3 and 1 may be absent.
	 */
	public static void renderAll(GL10 gl) {
		GenaTimer.processTime(false);

		// Texture unit 0 and its coordinate array are enabled once here, so meshes are drawn with
		// texturing on; lighting is switched off for the whole pass.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glClientActiveTexture(GL10.GL_TEXTURE0);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_LIGHTING);

		// With GL 1.1 the world update gets the GL11 handle; otherwise it uses the no-argument
		// form.
		if (GlRenderer.gl11Supported) {
			CurrentData.gameWorld.calculate((GL11) gl);
		} else {
			CurrentData.gameWorld.calculate();
		}

		List<GenaMesh> texture2Meshes = textureIndexesHashesMeshList.get(2);

		for (GenaMesh mesh : texture2Meshes) {
			mesh.render(gl);
		}

		List<GenaMesh> texture3Meshes = textureIndexesHashesMeshList.get(3);

		if (texture3Meshes != null) {
			for (GenaMesh mesh : texture3Meshes) {
				mesh.render(gl);
			}
		}

		List<GenaMesh> texture1Meshes = textureIndexesHashesMeshList.get(1);

		if (texture1Meshes != null) {
			for (GenaMesh mesh : texture1Meshes) {
				mesh.render(gl);
			}
		}
		
		// Letter meshes are drawn after all the textured meshes, so they come last in the frame
		// with depth test and blending still on.
		GenaLetterMesh.renderAll(gl);

		// Leaves both buffer bindings at zero, so the next frame or other code starts with
		// client-side arrays.
		if (GlRenderer.gl11Supported) {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	/**
	 * Only the Java-side maps are emptied. The counts and name arrays survive, so the next
	 * prepareBuffers still deletes the old GL buffers.
	 */
	public static void clear() {
		meshDataMap.clear();
		appearancesMap.clear();
		textureMap.clear();
		textureIndexesHashesMeshList.clear();
	}

	private static void reset() {
		numOfVertexCoordinatesBuffers = 0;
		numOfIndexBuffers = 0;
		numOfNormalBuffers = 0;
		numOfColorBuffers = 0;
		numOfFirstTextureCoordinatesBuffers = 0;
		numOfSecondTextureCoordinatesBuffers = 0;

		vertexCoordinatesBufferIndexCounter = 0;
		indexesBufferIndexCounter = 0;
		normalsBufferIndexCounter = 0;
		colorsBufferIndexCounter = 0;
		firstTextureCoordinatesBufferIndexCounter = 0;
		secondTextureCoordinatesBufferIndexCounter = 0;
	}
}
