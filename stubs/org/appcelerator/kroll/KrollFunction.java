/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll;

import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A script function handed to Java, called with Java values.
 */
public class KrollFunction
{
	private final Function function;
	private final Scriptable scope;

	public KrollFunction(Function function, Scriptable scope)
	{
		this.function = function;
		this.scope = scope;
	}

	public void call(Object... args)
	{
		Context context = Context.enter();
		try {
			Object[] jsArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				jsArgs[i] = TypeConverter.javaObjectToJsObject(args[i], scope);
			}
			function.call(context, scope, scope, jsArgs);
		} finally {
			Context.exit();
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof KrollFunction && ((KrollFunction) other).function == function;
	}

	@Override
	public int hashCode()
	{
		return function.hashCode();
	}
}
