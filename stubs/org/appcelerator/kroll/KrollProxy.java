/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.mozilla.javascript.Scriptable;

/**
 * The Java side of a script object: its properties, its event listeners and the Android context
 * that the host hands its modules.
 */
public class KrollProxy implements KrollProxySupport
{
	private static Context context;

	private Scriptable krollObject;
	private final HashMap<String, Object> properties = new HashMap<>();
	private final HashMap<String, ArrayList<KrollFunction>> listeners = new HashMap<>();

	public static KrollProxy createProxy(Class<? extends KrollProxy> proxyClass, Scriptable rhinoObject, Object[] args, String creationUrl)
	{
		try {
			KrollProxy proxy = proxyClass.getDeclaredConstructor().newInstance();
			proxy.setKrollObject(rhinoObject);
			return proxy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setContext(Context applicationContext)
	{
		context = applicationContext;
	}

	public Context getContext()
	{
		return context;
	}

	public Scriptable getKrollObject()
	{
		return krollObject;
	}

	public void setKrollObject(Scriptable object)
	{
		krollObject = object;
		((Proxy) object).setProxy(this);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public void onPropertyChanged(String name, Object value)
	{
	}

	public void addEventListener(String event, KrollFunction listener)
	{
		listeners.computeIfAbsent(event, name -> new ArrayList<>()).add(listener);
	}

	public void removeEventListener(String event, KrollFunction listener)
	{
		listeners.getOrDefault(event, new ArrayList<>()).remove(listener);
	}

	public void fireEvent(String event, Object data)
	{
		for (KrollFunction listener : new ArrayList<>(listeners.getOrDefault(event, new ArrayList<>()))) {
			listener.call(data);
		}
	}
}
