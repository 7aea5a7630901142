/*
 * Checks the scene-graph maths on real nodes. Transforms are read out as 4x4 float arrays and
 * passed through apply, which maps one point, so each expected vector is a hand-traced product of
 * scale, rotation and translation. Nodes are joined with addChild, and world.calculate turns their
 * local transforms into render transforms relative to the active camera. A recording GL11 proxy
 * shows which matrix calls that pass makes.
 */
package com.jalrorel.game.kingdom.m3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;

import com.jalrorel.game.kingdom.data.gl.FontManager;

/**
 * Node transforms (MatrixUtils, GenaTransformable), parent and child, the world's camera, and a
 * text area's line starts.
 */
public class TransformsTest {
	private static final float EPS = 1e-4f;

	/**
	 * Extends the point to homogeneous form with w = 1 so the matrix's translation part applies,
	 * multiplies with v as both source and destination, and drops w.
	 */
	private static float[] apply(float[] matrix, float x, float y, float z) {
		float[] v = {x, y, z, 1};
		MatrixUtils.multiplyMatrixesOnVecSafe(v, matrix, v);
		return new float[] {v[0], v[1], v[2]};
	}

	private static float[] composite(GenaTransformable node) {
		float[] m = new float[16];
		node.getCompositeTransform(m);
		return m;
	}

	@Test
	public void compositeScalesThenRotatesThenTranslates() {
		GenaGroup node = new GenaGroup();
		node.setScale(2, 3, 1);
		node.setOrientation(90, 0, 0, 1);
		node.setTranslation(10, 0, 5);
		// (1, 1): scaled (2, 3), turned a quarter counter-clockwise (-3, 2), moved (7, 2, 5)
		assertArrayEquals(new float[] {7, 2, 5}, apply(composite(node), 1, 1, 0), EPS);

		// Two-argument translate adds to x and y only: (10, 0, 5) plus (1, 1) gives (11, 1, 5),
		// keeping z.
		node.translate(1, 1);
		float[] t = new float[3];
		node.getTranslation(t);
		assertArrayEquals(new float[] {11, 1, 5}, t, EPS);

		// scale multiplies the current scale per axis: (2, 3, 1) times (2, 1, 1) gives (4, 3, 1).
		node.scale(2, 1, 1);
		float[] s = new float[3];
		node.getScale(s);
		assertArrayEquals(new float[] {4, 3, 1}, s, EPS);
	}

	@Test
	public void rotationsCompose() {
		GenaGroup a = new GenaGroup();
		a.setOrientation(30, 0, 0, 1);
		// Turns about one axis add up: 30 plus 60 degrees must match a direct 90-degree
		// orientation, here given as an angle-then-axis array.
		a.postRotate(60, 0, 0, 1);
		GenaGroup b = new GenaGroup();
		b.setOrientation4F(new float[] {90, 0, 0, 1});
		assertArrayEquals(composite(b), composite(a), EPS);

		float[] euler = new float[16];
		// Euler angles (0, 0, 90) put the whole turn on the z axis, so they must build the same
		// matrix as the 90-degree turn about z above.
		MatrixUtils.createOrientationMatrixByEulerAngles(0, 0, 90, euler);
		float[] r = new float[16];
		a.getOrientationMatrix(r);
		assertArrayEquals(r, euler, EPS);
		// X then Y: (0, 1, 0) goes to (0, 0, 1), then to (1, 0, 0)
		MatrixUtils.createOrientationMatrixByEulerAngles(90, 90, 0, euler);
		assertArrayEquals(new float[] {1, 0, 0}, apply(euler, 0, 1, 0), EPS);
	}

	@Test
	public void inverseUndoesAndSingularIsLeft() {
		GenaGroup node = new GenaGroup();
		node.setScale(2, 2, 2);
		node.setOrientation(45, 1, 1, 0);
		node.setTranslation(3, -4, 5);
		float[] m = composite(node);
		float[] inv = m.clone();
		// Inverts in place, with the same array as source and destination.
		MatrixUtils.invertSafe(inv, inv);
		float[] product = new float[16];
		MatrixUtils.multiplyMatrixes(m, inv, product);
		float[] identity = new float[16];
		MatrixUtils.setIndentity(identity);
		assertArrayEquals(identity, product, EPS);

		float[] singular = new float[16];
		float[] out = identity.clone();
		// An all-zero matrix has no inverse, and the output array is left exactly as it was, hence
		// the zero tolerance below.
		MatrixUtils.invertSafe(singular, out);
		assertArrayEquals(identity, out, 0);
	}

	@Test
	public void childTransformGoesThroughParent() {
		GenaWorld world = new GenaWorld();
		GenaGroup parent = new GenaGroup();
		GenaGroup child = new GenaGroup();
		world.addChild(parent);
		parent.addChild(child);
		parent.setTranslation(100, 0, 0);
		parent.setOrientation(90, 0, 0, 1);
		child.setTranslation(10, 0, 0);
		child.setScale(2, 2, 2);

		float[] m = new float[16];
		assertTrue(child.getTransformTo(world, m));
		// The point (1, 0, 0) is scaled by the child to (2, 0, 0) and moved to (12, 0, 0). The
		// parent then turns it a quarter to (0, 12, 0) and moves it to (100, 12, 0).
		assertArrayEquals(new float[] {100, 12, 0}, apply(m, 1, 0, 0), EPS);
		// Asked for itself, a node gets the identity.
		assertTrue(child.getTransformTo(child, m));
		assertArrayEquals(new float[] {1, 0, 0}, apply(m, 1, 0, 0), EPS);
		// a node that is not above it gives no transform
		GenaGroup sibling = new GenaGroup();
		world.addChild(sibling);
		assertFalse(child.getTransformTo(sibling, m));

		// a change marks the node and tells the parents
		world.calculate();
		assertFalse(parent.childComTrChanged);
		child.setTranslation(0, 0, 0);
		assertTrue(child.renderTransChanged);
		assertTrue(parent.childComTrChanged);
		assertTrue(world.childComTrChanged);
	}

	@Test
	public void aHiddenNodeTakesItsParentsMoveWhenShownAgain() {
		GenaWorld world = new GenaWorld();
		GenaGroup parent = new GenaGroup();
		GenaTextarea text = new GenaTextarea();
		GenaGroup group = new GenaGroup();
		GenaMesh mesh = new GenaMesh(true);
		world.addChild(parent);
		parent.addChild(text);
		parent.addChild(group);
		group.addChild(mesh);
		text.createArrays(1);
		world.calculate();

		// The text and the group are hidden while the parent moves 50 along x. Once they are shown
		// again, the next calculate must bring that move into their render transforms, including
		// the mesh below the group.
		text.setRenderingEnable(false);
		group.setRenderingEnable(false);
		parent.setTranslation(50, 0, 0);
		world.calculate();
		text.setRenderingEnable(true);
		group.setRenderingEnable(true);
		world.calculate();
		assertArrayEquals(new float[] {50, 0, 0}, apply(text.textAreaRenderTransform, 0, 0, 0), EPS);
		assertArrayEquals(new float[] {50, 0, 0}, apply(mesh.renderTransform, 0, 0, 0), EPS);
	}

	@Test
	public void longTextKeepsEveryLineStart() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			text.append('\n');
		}
		// 150 line breaks give 152 entries; entry 149 holds 149 and the last holds 150, so no line
		// start is lost in long text.
		short[] lines = FontManager.parseText(text.toString(), 0, 150, 1);
		assertEquals(152, lines.length);
		assertEquals(149, lines[149]);
		assertEquals(150, lines[151]);
	}

	@Test
	public void worldIsSeenFromItsCamera() {
		GenaWorld world = new GenaWorld();
		GenaCamera camera = new GenaCamera();
		// Making the camera active also makes the world its parent.
		world.setActiveCamera(camera);
		assertSame(world, camera.getParent());
		GenaMesh mesh = new GenaMesh(true);
		world.addChild(mesh);
		world.setIsInWorldToRender(true);
		assertTrue(mesh.isInWorldToRender());
		mesh.setTranslation(5, 0, 0);
		camera.setTranslation(0, 0, 130);
		world.calculate();
		float[] t = new float[3];
		world.getTranslation(t);
		// The world carries the camera's inverse move: the camera at z 130 puts the world at z
		// -130, so the mesh at x 5 lands at (5, 0, -130).
		assertArrayEquals(new float[] {0, 0, -130}, t, EPS);
		assertArrayEquals(new float[] {5, 0, -130}, apply(mesh.renderTransform, 0, 0, 0), EPS);

		// turning the camera a quarter to the left shows the mesh to its right as below
		camera.setOrientation(90, 0, 0, 1);
		world.calculate();
		// The view undoes the camera's +90-degree turn about z by turning the scene -90 degrees,
		// which takes (5, 0) to (0, -5).
		assertArrayEquals(new float[] {0, -5, -130}, apply(mesh.renderTransform, 0, 0, 0), EPS);
		// calculate also clears the camera's own change flag.
		assertFalse(camera.comTransChanged);
	}

	@Test
	public void worldOnTheGlStackStartsFromTheView() {
		GenaWorld world = new GenaWorld();
		GenaCamera camera = new GenaCamera();
		world.setActiveCamera(camera);
		camera.setTranslation(0, 0, 130);
		final List<String> calls = new ArrayList<String>();
		final List<float[]> matrices = new ArrayList<float[]>();
		// The proxy records each GL call's method name and clones a float[] first argument, so
		// later writes to that array cannot change what was recorded.
		GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class[] {GL11.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						calls.add(method.getName());
						if (args != null && args.length > 0 && args[0] instanceof float[]) {
							matrices.add(((float[]) args[0]).clone());
						}
						return null;
					}
				});
		world.calculate(gl);
		// The view is loaded first, then the world's own matrix is multiplied inside a push and
		// pop, so it does not stay on the stack afterwards.
		assertArrayEquals(new Object[] {"glLoadMatrixf", "glPushMatrix", "glMultMatrixf", "glPopMatrix"},
				calls.toArray());
		float[] identity = new float[16];
		MatrixUtils.setIndentity(identity);
		assertArrayEquals(identity, matrices.get(0), EPS);
		// The second recorded matrix comes from glMultMatrixf, since glPushMatrix takes no
		// arguments, and it carries the camera's inverse move.
		assertArrayEquals(new float[] {0, 0, -130}, apply(matrices.get(1), 0, 0, 0), EPS);
	}
}
