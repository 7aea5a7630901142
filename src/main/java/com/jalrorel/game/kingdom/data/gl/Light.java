/*
 * Stores one light's position, diffuse and ambient colours in direct native-order float buffers
 * that GL lighting calls can read, plus three attenuation factors.
 */
package com.jalrorel.game.kingdom.data.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Light {
	private FloatBuffer positionBuffer;
	private FloatBuffer diffuseColorBuffer;
	private FloatBuffer ambientColorBuffer;
	private float[] attenuation;

	public Light() {
		// Each buffer is 16 bytes, room for four floats such as x, y, z, w or r, g, b, a.
		ByteBuffer bb = ByteBuffer.allocateDirect(4 * 4);
		bb.order(ByteOrder.nativeOrder());
		positionBuffer = bb.asFloatBuffer();

		bb = ByteBuffer.allocateDirect(4 * 4);
		bb.order(ByteOrder.nativeOrder());
		diffuseColorBuffer = bb.asFloatBuffer();

		bb = ByteBuffer.allocateDirect(4 * 4);
		bb.order(ByteOrder.nativeOrder());
		ambientColorBuffer = bb.asFloatBuffer();

		attenuation = new float[3];
	}

	public FloatBuffer getAmbientColor() {
		return ambientColorBuffer;
	}

	public FloatBuffer getDiffuseColor() {
		return diffuseColorBuffer;
	}

	public FloatBuffer getPosition() {
		return positionBuffer;
	}

	public float getConstantAttenuation() {
		return attenuation[0];
	}

	public float getLinearAttenuation() {
		return attenuation[1];
	}

	public float getQuadraticAttenuation() {
		return attenuation[2];
	}

	/**
	 * Writes from position 0 and rewinds so GL reads from the start; more than four floats throws
	 * BufferOverflowException.
	 */
	public void setAmbientColor(float[] ambientColor) {
		ambientColorBuffer.put(ambientColor);
		ambientColorBuffer.position(0);
	}

	/**
	 * Copies the first three values in the order constant, linear, quadratic; a shorter array
	 * throws.
	 */
	public void setAttenuation(float[] attenuation) {
		System.arraycopy(attenuation, 0, this.attenuation, 0, 3);
	}

	public void setDiffuseColor(float[] diffuseColor) {
		diffuseColorBuffer.put(diffuseColor);
		diffuseColorBuffer.position(0);
	}

	public void setPosition(float[] position) {
		positionBuffer.put(position);
		positionBuffer.position(0);
	}
}
