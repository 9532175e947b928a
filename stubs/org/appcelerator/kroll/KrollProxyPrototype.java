/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll;

import org.appcelerator.kroll.runtime.rhino.KrollGeneratedBindings;
import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Prototype shared by every proxy's script object: addEventListener(name, fn) and
 * removeEventListener(name, fn).
 */
public class KrollProxyPrototype extends Proxy
{
	/**
	 * Gives proxies' script objects the two prototype methods addEventListener (id 1) and
	 * removeEventListener (id 2); the first instance of exactly this class becomes the shared
	 * prototype, and each call converts the name and the function, then hands both to the
	 * KrollProxy behind the calling object.
	 */
	private static final String CLASS_TAG = "KrollProxy";
	private static final int Id_addEventListener = 1;
	private static final int Id_removeEventListener = 2;

	private static KrollProxyPrototype krollProxyPrototype;

	public static KrollProxyPrototype getProxyPrototype()
	{
		return krollProxyPrototype;
	}

	public static void dispose()
	{
		krollProxyPrototype = null;
	}

	public KrollProxyPrototype()
	{
		if (krollProxyPrototype == null && getClass().equals(KrollProxyPrototype.class)) {
			krollProxyPrototype = this;
			KrollGeneratedBindings.registerUsedPrototypeClass(getClass());
		}
	}

	@Override
	protected KrollProxySupport createProxy(String creationUrl, Object[] args)
	{
		return KrollProxy.createProxy(KrollProxy.class, getRhinoObject(), args, creationUrl);
	}

	@Override
	protected int getMaxPrototypeId()
	{
		return Id_removeEventListener;
	}

	@Override
	protected int findPrototypeId(String name)
	{
		return name.equals("addEventListener") ? Id_addEventListener : name.equals("removeEventListener") ? Id_removeEventListener : 0;
	}

	@Override
	protected void initPrototypeId(int id)
	{
		initPrototypeMethod(CLASS_TAG, id, id == Id_addEventListener ? "addEventListener" : "removeEventListener", 2);
	}

	@Override
	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}
		KrollProxy proxy = (KrollProxy) ((Proxy) thisObj).getProxy();
		String event = TypeConverter.jsObjectToJavaString(args[0], thisObj);
		KrollFunction listener = (KrollFunction) TypeConverter.jsObjectToJavaObject(args[1], thisObj);
		if (f.methodId() == Id_addEventListener) {
			proxy.addEventListener(event, listener);
		} else {
			proxy.removeEventListener(event, listener);
		}
		return Undefined.instance;
	}

	@Override
	public String getClassName()
	{
		return CLASS_TAG;
	}
}
