/*
 * Holds one mesh's vertex attribute arrays as direct native-order buffers, along with flags for
 * which attributes are present and the GL buffer names assigned to each. Each setter fills its
 * buffer and raises its flag. setPositions also builds a sequential index list, so a mesh with
 * positions always has indexes. GlDataManager reads the flags and buffers to upload them and
 * writes the buffer names back through the index setters.
 */
package com.jalrorel.game.kingdom.data.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MeshData {
	public int index;
	
	private boolean useVertexCoordinates;
	private boolean useIndexes;
	private boolean useNormals;
	private boolean useColors;
	private boolean useFirstTexture;
	private boolean useSecondTexture;
	private int indexesCount;

	/**
	 * GL buffer object names set by GlDataManager.prepareBuffers; they stay zero until an upload
	 * assigns them.
	 */
	private int vertexCoordinatesBufferIndex;
	private int indexesBufferIndex;
	private int normalsBufferIndex;
	private int colorsBufferIndex;
	private int firstTextureCoordinatesBufferIndex;
	private int secondTextureCoordinatesBufferIndex;

	private FloatBuffer positions;
	private FloatBuffer normals;
	private FloatBuffer colors;

	/**
	 * Filled by setTextureCoords with ids 0 and 1, but read by getTextureCoords with 1 for the
	 * first set and any other id for the second.
	 */
	private FloatBuffer textureCoords1; //0
	private FloatBuffer textureCoords2; //1

	private ShortBuffer indexes;

	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getColorsBufferIndex() {
		return colorsBufferIndex;
	}

	public void setColorsBufferIndex(int colorsBufferIndex) {
		this.colorsBufferIndex = colorsBufferIndex;
	}

	public int getIndexesBufferIndex() {
		return indexesBufferIndex;
	}

	public void setIndexesBufferIndex(int indexesBufferIndex) {
		this.indexesBufferIndex = indexesBufferIndex;
	}

	public int getNormalsBufferIndex() {
		return normalsBufferIndex;
	}

	public void setNormalsBufferIndex(int normalsBufferIndex) {
		this.normalsBufferIndex = normalsBufferIndex;
	}

	public int getFirstTextureCoordinatesBufferIndex() {
		return firstTextureCoordinatesBufferIndex;
	}

	public void setFirstTextureCoordinatesBufferIndex(
			int firstTextureCoordinatesBufferIndex) {
		this.firstTextureCoordinatesBufferIndex = firstTextureCoordinatesBufferIndex;
	}

	public int getSecondTextureCoordinatesBufferIndex() {
		return secondTextureCoordinatesBufferIndex;
	}

	public void setSecondTextureCoordinatesBufferIndex(
			int secondTextureCoordinatesBufferIndex) {
		this.secondTextureCoordinatesBufferIndex = secondTextureCoordinatesBufferIndex;
	}

	public boolean isUseColors() {
		return useColors;
	}

	public void setUseColors(boolean useColors) {
		this.useColors = useColors;
	}

	public boolean isUseFirstTexture() {
		return useFirstTexture;
	}

	public void setUseFirstTexture(boolean useFirstTexture) {
		this.useFirstTexture = useFirstTexture;
	}

	public boolean isUseIndexes() {
		return useIndexes;
	}

	public void setUseIndexes(boolean useIndexes) {
		this.useIndexes = useIndexes;
	}

	public boolean isUseNormals() {
		return useNormals;
	}

	public void setUseNormals(boolean useNormals) {
		this.useNormals = useNormals;
	}

	public boolean isUseSecondTexture() {
		return useSecondTexture;
	}

	public void setUseSecondTexture(boolean useSecondTexture) {
		this.useSecondTexture = useSecondTexture;
	}

	public boolean isUseVertexCoordinates() {
		return useVertexCoordinates;
	}

	public void setUseVertexCoordinates(boolean useVertexCoordinates) {
		this.useVertexCoordinates = useVertexCoordinates;
	}

	public int getVertexCoordinatesBufferIndex() {
		return vertexCoordinatesBufferIndex;
	}

	public void setVertexCoordinatesBufferIndex(int vertexCoordinatesBufferIndex) {
		this.vertexCoordinatesBufferIndex = vertexCoordinatesBufferIndex;
	}

	public int getIndexesCount() {
		return indexesCount;
	}

	public FloatBuffer getPositions() {
		return positions;
	}

	/**
	 * Floats are taken three per vertex, so 9 floats give 3 vertices and indexes 0, 1, 2; a length
	 * that is not a multiple of three drops the remainder from the index count.
	 */
	public void setPositions(float[] arr) {
		useVertexCoordinates = true;

		// Direct, native-order storage is what GL reads from, at 4 bytes per float.
		ByteBuffer vbb = ByteBuffer.allocateDirect(arr.length
				* 4);
		vbb.order(ByteOrder.nativeOrder());
		positions = vbb.asFloatBuffer();
		positions.put(arr);
		positions.position(0);

		// Regenerates indexes on every call, replacing any earlier list.
		setIndexes(arr.length / 3);
	}

	/**
	 * Builds the identity list 0..count-1 as shorts, 2 bytes each, and records count in
	 * indexesCount.
	 */
	private void setIndexes(int count) {
		short[] indexesArray = new short[count];
		setUseIndexes(true);
		indexesCount = count;

		for (short i = 0; i < count; i++) {
			indexesArray[i] = i;
		}

		ByteBuffer bufferIndexes = ByteBuffer
				.allocateDirect(indexesArray.length * 2);
		bufferIndexes.order(ByteOrder.nativeOrder());
		indexes = bufferIndexes.asShortBuffer();
		indexes.put(indexesArray);
		// Rewinding to 0 after put lets readers start at the first element; the same step follows
		// every fill in this class.
		indexes.position(0);
	}

	public ShortBuffer getIndexes() {
		return indexes;
	}

	public FloatBuffer getNormals() {
		return normals;
	}

	/**
	 * Normals and colours are copied as given; unlike positions, they leave the index list
	 * untouched.
	 */
	public void setNormals(float[] arr) {
		setUseNormals(true);
		ByteBuffer nbb = ByteBuffer.allocateDirect(arr.length
				* 4);
		nbb.order(ByteOrder.nativeOrder());
		normals = nbb.asFloatBuffer();
		normals.put(arr);
		normals.position(0);
	}

	public FloatBuffer getColors() {
		return colors;
	}

	public void setColors(float[] arr) {
		setUseColors(true);
		ByteBuffer cbb = ByteBuffer.allocateDirect(arr.length
				* 4);
		cbb.order(ByteOrder.nativeOrder());
		colors = cbb.asFloatBuffer();
		colors.put(arr);
		colors.position(0);
	}

	public FloatBuffer getTextureCoords(int texId) {
		return texId == 1?textureCoords1:textureCoords2;
	}

	/**
	 * Ids other than 0 and 1 fall through the switch and change nothing.
	 */
	public void setTextureCoords(int texId, float[] arr) {
		switch (texId) {
		case 0:
			useFirstTexture = true;
			ByteBuffer t1bb = ByteBuffer.allocateDirect(arr.length
					* 4);
			t1bb.order(ByteOrder.nativeOrder());
			textureCoords1 = t1bb.asFloatBuffer();
			textureCoords1.put(arr);
			textureCoords1.position(0);
			break;
		case 1:
			useSecondTexture = true;
			ByteBuffer t2bb = ByteBuffer.allocateDirect(arr.length
					* 4);
			t2bb.order(ByteOrder.nativeOrder());
			textureCoords2 = t2bb.asFloatBuffer();
			textureCoords2.put(arr);
			textureCoords2.position(0);

			break;
		}
	}
}
