/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll.runtime.rhino;

import org.appcelerator.kroll.KrollProxySupport;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script object of a Java proxy. A binding's first instance is its shared prototype; the others
 * stand for one Java proxy each. Reads and writes of a binding's instance properties reach
 * getInstanceIdValue and setInstanceIdValue with the object they started from.
 */
public abstract class Proxy extends IdScriptableObject
{
	protected boolean isModule;
	private KrollProxySupport proxy;

	public KrollProxySupport getProxy()
	{
		return proxy;
	}

	public void setProxy(KrollProxySupport proxy)
	{
		this.proxy = proxy;
	}

	public Scriptable getRhinoObject()
	{
		return this;
	}

	protected Class<? extends Proxy> getParent()
	{
		return null;
	}

	protected abstract KrollProxySupport createProxy(String creationUrl, Object[] args);

	protected int getMaxPrototypeId()
	{
		return 0;
	}

	/**
	 * A new script object of this binding, with a new Java proxy behind it.
	 */
	public Scriptable jsConstructor(Scriptable scope, Object[] args)
	{
		Proxy object = newInstance(scope);
		object.createProxy(null, args);
		return object;
	}

	/**
	 * A new script object of this binding, with no Java proxy yet.
	 */
	public Proxy newInstance(Scriptable scope)
	{
		try {
			Proxy object = getClass().getDeclaredConstructor().newInstance();
			object.setParentScope(ScriptableObject.getTopLevelScope(scope));
			return object;
		} catch (ReflectiveOperationException e) {
			throw Context.throwAsScriptRuntimeEx(e);
		}
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		int info = findInstanceIdInfo(name);
		return info != 0 ? getInstanceIdValue(info & 0xFFFF, start) : super.get(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		int info = findInstanceIdInfo(name);
		if (info != 0) {
			setInstanceIdValue(info & 0xFFFF, start, value);
		} else {
			super.put(name, start, value);
		}
	}

	protected Object getInstanceIdValue(int id, Scriptable start)
	{
		return getInstanceIdValue(id);
	}

	protected void setInstanceIdValue(int id, Scriptable start, Object value)
	{
		setInstanceIdValue(id, value);
	}

	public void setProperty(String name, Object value)
	{
		proxy.setProperty(name, TypeConverter.jsObjectToJavaObject(value, this));
	}

	public void onPropertyChanged(String name, Object value)
	{
		proxy.onPropertyChanged(name, value);
	}
}
