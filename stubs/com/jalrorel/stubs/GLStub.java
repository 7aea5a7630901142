// Stand-in for a device's OpenGL ES context (GL10/GL11 and their extensions), for tests and the start example: answers 0/false/""/null and records each call.
package com.jalrorel.stubs;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Make one with {@link #create()}; {@link #gl} is the GL to hand on, {@link #calls} what it was
 * asked, in order.
 */
public final class GLStub implements InvocationHandler {

	/** One GL call: the method name and its arguments. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args != null ? args : new Object[0];
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public final List<Call> calls = new ArrayList<Call>();
	public final GL11 gl;

	private GLStub() {
		gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class }, this);
	}

	public static GLStub create() {
		return new GLStub();
	}

	/** The calls of the given name, in order. */
	public List<Call> calls(String name) {
		final List<Call> result = new ArrayList<Call>();
		synchronized (calls) {
			for (Call c : calls) {
				if (c.name.equals(name)) {
					result.add(c);
				}
			}
		}
		return result;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GLStub";
		}
		synchronized (calls) {
			calls.add(new Call(method.getName(), args));
		}
		// Out-parameter arrays and buffers, such as the one glGetIntegerv takes, are left
		// unfilled; real GL writes results into them.
		final Class<?> type = method.getReturnType();
		if (type == String.class) {
			return "";
		}
		// the zero (or false) of a primitive type
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
