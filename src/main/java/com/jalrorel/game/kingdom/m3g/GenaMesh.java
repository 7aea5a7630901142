/*
 * Represents a drawable mesh in the scene tree: it holds shared MeshData and an Appearance, caches
 * its full render matrix in renderTransform and draws indexed triangles with it. calculate
 * rebuilds that matrix only when this node's or the parent's transform changed, either in software
 * or by reading back the GL matrix stack. render then applies the appearance and draws, from
 * vertex buffer objects when GL11 is supported and from client-side buffers otherwise. Real meshes
 * are filed into GlDataManager lists keyed by texture index hash and sorted by layer; meshes built
 * with realMesh false skip registration, calculation and drawing.
 */
package com.jalrorel.game.kingdom.m3g;

import com.jalrorel.game.kingdom.GlRenderer;
import com.jalrorel.game.kingdom.data.gl.Appearance;
import com.jalrorel.game.kingdom.data.gl.GlDataManager;
import com.jalrorel.game.kingdom.data.gl.MeshData;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GenaMesh extends GenaNode implements Comparable {
	// temp Arrays
	private static float[] temp1F16 = new float[16];

	// shared render state
	protected static FloatBuffer texture1, texture2, colors;
	/**
	 * Static scratch shared by every mesh while drawing, so each draw overwrites what the previous
	 * mesh left here.
	 */
	protected static int index, numOfVertexes;
	protected static boolean colorsCoordinateAvailable, textureCoordinatesAvailable;

	// fields
	protected boolean realMesh;
	protected float[] renderTransform;
	protected MeshData meshData;
	protected Appearance appearance;
	protected int textureIndexesHash, layer;

	public GenaMesh(boolean realMesh) {
		this.realMesh = realMesh;

		renderTransform = new float[16];
		MatrixUtils.setIndentity(renderTransform);

		meshData = null;
		appearance = null;
		textureIndexesHash = 0;
		layer = 0;
	}

	public MeshData getMeshData() {
		return meshData;
	}

	public void setMeshData(MeshData meshData) {
		this.meshData = meshData;
	}

	/**
	 * ap must not be null; this also replaces textureIndexesHash with the appearance's hash, so
	 * call it before addObject3DToMeshList.
	 */
	public void setAppearance(Appearance ap) {
		appearance = ap;
		setTextureIndexesHash(appearance.getTextureIndexesHash());
	}

	public Appearance getAppearance() {
		return appearance;
	}

	public int getTextureIndexesHash() {
		return textureIndexesHash;
	}

	public void setTextureIndexesHash(int textureIndexesHash) {
		this.textureIndexesHash = textureIndexesHash;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public int getLayer() {
		return layer;
	}

	public void animate(double curIntT) {
		// empty
	}

	public void addObject3DToMeshList() {
		if (realMesh) {

			// Meshes sharing a hash share one list; a new list (room for 60) is made on first use,
			// and an existing one is re-sorted after each insertion to stay in ascending layer
			// order.
			if (GlDataManager.textureIndexesHashesMeshList.containsKey(this.textureIndexesHash)) {
				List<GenaMesh> meshesList = GlDataManager.textureIndexesHashesMeshList.get(this.textureIndexesHash);

				// a mesh must not be added twice
				if (!meshesList.contains(this)) {
					meshesList.add(this);
					Collections.sort(meshesList);
				}
			} else {
				List<GenaMesh> meshesList = new ArrayList<GenaMesh>(60);
				meshesList.add(this);
				GlDataManager.textureIndexesHashesMeshList.put(textureIndexesHash, meshesList);
			}
		}
	}

	public void removeObject3DFromMeshList() {
		if (realMesh) {
			// Looks up by the current hash, so it must still be the hash used when adding; removal
			// keeps the order, and an emptied list stays in the map.
			List<GenaMesh> meshesList = GlDataManager.textureIndexesHashesMeshList.get(this.textureIndexesHash);

			if (meshesList.contains(this)) {
				meshesList.remove(this);
			}

		}
	}

	protected void calculate(float[] compositeParentTransform, boolean parentRTChanged) {
		if (renderingEnabled) {
			// This node's composite transform is combined with the parent's into renderTransform,
			// then the flag is cleared so unchanged frames skip the work.
			if (realMesh && (renderTransChanged || parentRTChanged)) {
				getCompositeTransform(temp1F16);
				MatrixUtils.multiplyMatrixes(temp1F16, compositeParentTransform, renderTransform);
				renderTransChanged = false;
			}

		} else if (parentRTChanged) {
			renderTransChanged = true;
		}
	}

	protected void calculate(GL11 gl, boolean parentRTChanged) {
		if (renderingEnabled) {
			if (realMesh && (renderTransChanged || parentRTChanged)) {
				// getCompositeTransform(gl) works on the current GL matrix between push and pop,
				// the resulting GL_MODELVIEW_MATRIX is read back as renderTransform, and the pop
				// restores the stack for nodes handled afterwards.
				gl.glPushMatrix();
				getCompositeTransform(gl);
				gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, renderTransform, 0);
				gl.glPopMatrix();

				renderTransChanged = false;
			}

		} else if (parentRTChanged) {
			renderTransChanged = true;
		}
	}

	public void render(GL10 gl) {
		// Checks the whole ancestor chain, while calculate reads only this node's flag.
		if (isRenderingEnabled() && realMesh) {
			applyAppearance(gl);
			draw(gl);
		}
	}

	protected void applyAppearance(GL10 gl) {
		if (GlRenderer.gl11Supported) {
			GL11 gl11 = (GL11) gl;

			appearance.setAppearance(gl, false, true);
			gl11.glClientActiveTexture(GL10.GL_TEXTURE0);
			index = meshData.getFirstTextureCoordinatesBufferIndex();
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
			gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
		} else {
			texture1 = meshData.getTextureCoords(1);

			appearance.setAppearance(gl, false, true);
			gl.glClientActiveTexture(GL10.GL_TEXTURE0);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture1);
		}
	}

	protected void draw(GL10 gl) {
		if (GlRenderer.gl11Supported) {
			GL11 gl11 = (GL11) gl;

			// VBO
			index = meshData.getVertexCoordinatesBufferIndex();
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

			// VBO
			index = meshData.getNormalsBufferIndex();
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, index);
			gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);

			index = meshData.getIndexesBufferIndex();
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER,
					index);

			// set the current matrix
			gl.glLoadMatrixf(renderTransform, 0);

			// draw indexed triangles
			// indices are already mapped to point to vertexes, normals, texcoords
			// through VBO that's loaded before
			gl11.glDrawElements(GL10.GL_TRIANGLES, meshData.getIndexesCount(), GL10.GL_UNSIGNED_SHORT,
					0);

			// While a buffer is bound, pointer arguments are read as offsets into it, so unbinding
			// keeps later client-side pointer calls working.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

		} else {
			
			FloatBuffer positions = meshData.getPositions();
			// The element count is derived from positions: 36 floats give 12, so 12 indices are
			// read from getIndexes().
			numOfVertexes = positions.capacity() / 3;

			// Point to our buffers
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, meshData.getNormals());

			// set the current matrix
			gl.glLoadMatrixf(renderTransform, 0);

			// draw indexed triangles
			gl.glDrawElements(GL10.GL_TRIANGLES, numOfVertexes, GL10.GL_UNSIGNED_SHORT, meshData.getIndexes());

		}

	}

	public int compareTo(Object another) {
		// Ascending by layer: layers 2 and 5 give -3, so the layer 2 mesh comes first; the other
		// object must be a GenaMesh or the cast throws.
		return layer - ((GenaMesh) another).getLayer();
	}

	public GenaNode duplicate() {
		// The copy shares the same MeshData and Appearance objects, has no parent and is not in
		// any mesh list until addObject3DToMeshList is called.
		GenaMesh duplicatedMesh = new GenaMesh(realMesh);

		duplicatedMesh.setMeshData(meshData);

		duplicatedMesh.setUserID(this.userID);
		duplicatedMesh.setTranslation3F(translation);
		duplicatedMesh.setOrientation(orientationMatrix);
		duplicatedMesh.setScale(scale[0], scale[1], scale[2]);

		duplicatedMesh.setAppearance(appearance);
		// Set after setAppearance, which would otherwise leave the appearance's hash in place of
		// this mesh's.
		duplicatedMesh.setTextureIndexesHash(textureIndexesHash);
		duplicatedMesh.setLayer(layer);

		return duplicatedMesh;
	}

}
