/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll.runtime.rhino;

import java.util.HashSet;

/**
 * The prototype classes in use, so that the host can drop their shared prototypes when its
 * runtime ends.
 */
public class KrollGeneratedBindings
{
	private static final HashSet<Class<?>> usedPrototypeClasses = new HashSet<>();

	public static void registerUsedPrototypeClass(Class<?> prototypeClass)
	{
		usedPrototypeClasses.add(prototypeClass);
	}

	public static void dispose() throws ReflectiveOperationException
	{
		for (Class<?> prototypeClass : usedPrototypeClasses) {
			prototypeClass.getMethod("dispose").invoke(null);
		}
		usedPrototypeClasses.clear();
	}
}
