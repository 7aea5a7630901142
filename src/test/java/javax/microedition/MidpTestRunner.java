package javax.microedition;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner for tests that reach the javax.microedition port. Robolectric never loads
 * javax.* classes in its sandbox, so the port's classes would run against the plain framework jar
 * (no shadows, no native graphics) and apart from the program's other classes. This runner has the
 * sandbox load javax.microedition.* like them; the khronos GL interfaces stay as they are.
 */
public class MidpTestRunner extends RobolectricTestRunner {

	public MidpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The parent configuration is copied field by field, so only shouldAcquire and identity
		// differ from it.
		final InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// Everything else is left to the parent's rule, so nothing the plain runner
				// acquires is lost.
				return (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")) || super.shouldAcquire(name);
			}

			// a sandbox of its own, not shared with the plain runner's
			@Override
			public boolean equals(Object o) {
				return o != null && o.getClass() == getClass() && super.equals(o);
			}

			@Override
			public int hashCode() {
				// Keeps the hash consistent with equals and, through the offset, apart from the
				// parent configuration's.
				return super.hashCode() * 31 + 7;
			}
		};
	}
}
