/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll.runtime.rhino;

import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Turns script values into Java ones and back.
 */
public class TypeConverter
{
	/**
	 * Converts script values into Java ones, recursively: undefined becomes null, a function
	 * becomes a KrollFunction, an array becomes an Object[], any other object becomes a HashMap
	 * keyed by its ids, and strings become String; javaObjectToJsObject maps proxies, maps and
	 * arrays back.
	 */
	public static Object jsObjectToJavaObject(Object value, Scriptable scope)
	{
		if (value == null || value instanceof Undefined) {
			return null;
		}
		if (value instanceof Function) {
			return new KrollFunction((Function) value, scope);
		}
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			Object[] result = new Object[(int) array.getLength()];
			for (int i = 0; i < result.length; i++) {
				result[i] = jsObjectToJavaObject(array.get(i, array), scope);
			}
			return result;
		}
		if (value instanceof Scriptable) {
			Scriptable object = (Scriptable) value;
			HashMap<String, Object> result = new HashMap<>();
			for (Object id : object.getIds()) {
				Object item = id instanceof Integer ? object.get((Integer) id, object) : object.get(id.toString(), object);
				result.put(id.toString(), jsObjectToJavaObject(item, scope));
			}
			return result;
		}
		return value instanceof CharSequence ? value.toString() : value;
	}

	public static String jsObjectToJavaString(Object value, Scriptable scope)
	{
		return value == null || value instanceof Undefined ? null : Context.toString(value);
	}

	public static boolean jsObjectToJavaBoolean(Object value, Scriptable scope)
	{
		return Context.toBoolean(value);
	}

	public static Object javaObjectToJsObject(Object value, Scriptable scope)
	{
		if (value instanceof KrollProxy) {
			KrollProxy proxy = (KrollProxy) value;
			if (proxy.getKrollObject() == null) {
				proxy.setKrollObject(KrollBindings.getPrototype(value.getClass().getName(), scope).newInstance(scope));
			}
			return proxy.getKrollObject();
		}
		if (value instanceof Map) {
			Scriptable object = Context.getCurrentContext().newObject(scope);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put(entry.getKey().toString(), object, javaObjectToJsObject(entry.getValue(), scope));
			}
			return object;
		}
		if (value instanceof Object[]) {
			Object[] array = ((Object[]) value).clone();
			for (int i = 0; i < array.length; i++) {
				array[i] = javaObjectToJsObject(array[i], scope);
			}
			return Context.getCurrentContext().newArray(scope, array);
		}
		return value;
	}
}
