package com.jalrorel.sdk.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The shipped assets, except those a test replaces (null: the asset is missing). A test names
 * this shadow in its @Config and clears {@link #replaced} around each case.
 */
@Implements(AssetManager.class)
public class ReplacedAssets extends ShadowArscAssetManager14 {
	/**
	 * The map is static and shared across tests. An absent key means the shipped asset, and a key
	 * mapped to null means a missing one.
	 */
	static final Map<String, byte[]> replaced = new HashMap<String, byte[]>();

	@RealObject
	AssetManager real;

	@Implementation
	protected InputStream open(String name) throws IOException {
		// containsKey is used, not get, so a key mapped to null is not taken as shipped.
		if (!replaced.containsKey(name)) {
			// Direct calls the framework's own open, skipping this shadow, which would otherwise
			// call itself.
			return reflector(AssetsReflector.class, real).open(name);
		}
		if (replaced.get(name) == null) {
			throw new FileNotFoundException(name);
		}
		// Each call gets a new stream, so the asset can be opened more than once.
		return new ByteArrayInputStream(replaced.get(name));
	}

	@ForType(AssetManager.class)
	interface AssetsReflector {
		@Direct
		InputStream open(String name) throws IOException;
	}
}
