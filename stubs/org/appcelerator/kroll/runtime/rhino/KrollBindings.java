/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll.runtime.rhino;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The bindings registered by Java proxy class name, and their shared prototypes.
 */
public class KrollBindings
{
	private static final HashMap<String, Class<? extends Proxy>> bindings = new HashMap<>();

	public static void addExternalBinding(String className, Class<? extends Proxy> binding)
	{
		bindings.put(className, binding);
	}

	/**
	 * The shared prototype of the binding registered for a Java proxy class, made with its parents
	 * on first use.
	 */
	public static Proxy getPrototype(String className, Scriptable scope)
	{
		return getPrototype(bindings.get(className), scope);
	}

	private static Proxy getPrototype(Class<? extends Proxy> binding, Scriptable scope)
	{
		try {
			Proxy prototype = (Proxy) binding.getMethod("getProxyPrototype").invoke(null);
			if (prototype == null) {
				prototype = binding.getDeclaredConstructor().newInstance();
				Scriptable top = ScriptableObject.getTopLevelScope(scope);
				prototype.setParentScope(top);
				prototype.setPrototype(ScriptableObject.getObjectPrototype(top));
				if (prototype.getMaxPrototypeId() > 0) {
					prototype.activatePrototypeMap(prototype.getMaxPrototypeId());
				}
				if (prototype.getParent() != null) {
					getPrototype(prototype.getParent(), scope);
				}
			}
			return prototype;
		} catch (ReflectiveOperationException e) {
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}
}
