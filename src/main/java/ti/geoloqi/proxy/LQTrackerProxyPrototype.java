/*
 * Bridges an LQTrackerProxy object to Rhino JavaScript in the same id-based way, but defines no
 * constants. findPrototypeId turns a member name into an id, initPrototypeId builds the matching
 * function, and execIdCall sends each call to a wrapper. The wrapper converts any string argument,
 * calls the proxy, and turns Java failures into script errors. One shared prototype instance lives
 * in a static field from its first construction until dispose.
 */
package ti.geoloqi.proxy;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollProxyPrototype;
import org.appcelerator.kroll.KrollProxySupport;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.kroll.runtime.rhino.KrollGeneratedBindings;
import org.appcelerator.kroll.runtime.rhino.Proxy;
import org.appcelerator.kroll.runtime.rhino.TypeConverter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class LQTrackerProxyPrototype extends KrollProxyPrototype { 
	/**
	 * Fixed at class initialization; every debug log call below is skipped when it is false.
	 */
	private static final boolean DBG = TiConfig.LOGD;

	private static final String TAG = "LQTrackerProxyPrototype";
	/**
	 * Tags the functions this class creates so execIdCall can handle only those and pass the rest
	 * to the parent.
	 */
	private static final String CLASS_TAG = "LQTrackerProxy";

	/**
	 * Holds the first instance of exactly this class. Every other instance uses it as its
	 * prototype.
	 */
	private static LQTrackerProxyPrototype lQTrackerProxyPrototype;

	/**
	 * Ids 1 to 8 are used with no gaps. Any change must be made in findPrototypeId,
	 * initPrototypeId and execIdCall together, because 0 is kept for unknown names.
	 */
	private static final int Id_constructor = 1;
	private static final int Id_getStatus = 2;
	private static final int Id_canSwitchToProfile = 3;
	private static final int Id_getDateOfLastLocationUpdate = 4;
	private static final int Id_uploadLocationQueueIfNecessary = 5;
	private static final int Id_setProfile = 6;
	private static final int Id_getProfile = 7;
	private static final int Id_getDateOfLastSyncedLocationUpdate = 8;

	public static final int MAX_PROTOTYPE_ID = 8;
	public static final int    MAX_INSTANCE_ID = -1;

	public static LQTrackerProxyPrototype getProxyPrototype() {
		return lQTrackerProxyPrototype;
	}

	public static void dispose() {
		if (DBG) {
			Log.d(TAG, "dispose()");
		}

		lQTrackerProxyPrototype = null;
	}

	public LQTrackerProxyPrototype() {
		// The subclass check and the null check together mean that only the first plain instance
		// is registered. It stays registered until dispose resets the field.
		if (lQTrackerProxyPrototype == null && getClass().equals(LQTrackerProxyPrototype.class)) {
			lQTrackerProxyPrototype = this;

			KrollGeneratedBindings.registerUsedPrototypeClass(getClass());
		}

	}

	public Scriptable getPrototype() {
		// The chain runs from another instance to the shared instance, and from there to the base
		// Kroll prototype.
		if (this == lQTrackerProxyPrototype) {
			return  KrollProxyPrototype.getProxyPrototype();
		}
		return lQTrackerProxyPrototype;
	}

	protected Class<? extends Proxy> getParent() {
		return KrollProxyPrototype.class;
	}

	protected KrollProxySupport createProxy(String creationUrl, Object[] args) {
		// Builds an LQTrackerProxy from the script's constructor arguments and creation URL.
		return KrollProxy.createProxy(ti.geoloqi.proxy.LQTrackerProxy.class, getRhinoObject(), args, creationUrl);
	}

	public Object getStatus(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getStatus()");
		}

		try {
			// A null thisObj, left by the chain walk in execIdCall, makes this call fail. The
			// catch then reports the failure to the script.
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();

			return proxy.getStatus();

		} catch (java.lang.Throwable t) {
			// This always throws, so the following return never runs.
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public Object canSwitchToProfile(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "canSwitchToProfile()");
		}

		try {
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();
			// Only a missing argument is rejected; extra arguments are ignored. The exception is
			// caught below and reaches the script as a runtime error.
			if (args.length < 1) {
				throw new IllegalArgumentException("canSwitchToProfile: Invalid number of arguments. Expected 1 but got " + args.length);
			}

			// The profile is converted to a Java string before the proxy checks it.
			String p0 = TypeConverter.jsObjectToJavaString(args[0], thisObj);

			return proxy.canSwitchToProfile(p0);

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public Object getDateOfLastLocationUpdate(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getDateOfLastLocationUpdate()");
		}

		try {
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();

			return proxy.getDateOfLastLocationUpdate();

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public void uploadLocationQueueIfNecessary(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "uploadLocationQueueIfNecessary()");
		}

		try {
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();
			// This takes no arguments and returns nothing, so any arguments passed are ignored.
			proxy.uploadLocationQueueIfNecessary();

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public Object setProfile(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "setProfile()");
		}

		try {
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();
			if (args.length < 1) {
				throw new IllegalArgumentException("setProfile: Invalid number of arguments. Expected 1 but got " + args.length);
			}

			// Like canSwitchToProfile, this needs at least one argument and converts the first one
			// to a string. Unlike that call, it changes state and returns the proxy's result.
			String p0 = TypeConverter.jsObjectToJavaString(args[0], thisObj);

			return proxy.setProfile(p0);

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public Object getProfile(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getProfile()");
		}

		try {
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();

			return proxy.getProfile();

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public Object getDateOfLastSyncedLocationUpdate(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getDateOfLastSyncedLocationUpdate()");
		}

		try {
			LQTrackerProxy proxy = (LQTrackerProxy) ((Proxy) thisObj).getProxy();

			return proxy.getDateOfLastSyncedLocationUpdate();

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	protected int getMaxPrototypeId() {
		return MAX_PROTOTYPE_ID;
	}

	protected int findPrototypeId(String s) {

		// Most names here have a length no other name shares, so the length alone picks the
		// candidate. Only length 10 needs the first character: "setProfile" starts with 's' and
		// gives 6, and "getProfile" starts with 'g' and gives 7. A length such as 12 has no case,
		// so X stays null and id stays 0.
		int id=0;
		String X = null;
		switch (s.length()) {
		case 9: 
		{ X = "getStatus";
		id=Id_getStatus; 
		break; 
		}
		case 10: 
		{ switch (s.charAt(0)) {
		case 'g':
		{ X = "getProfile";
		id=Id_getProfile; 
		break; 
		}
		case 's':
		{ X = "setProfile";
		id=Id_setProfile; 
		break; 
		}
		}

		break; 
		}
		case 11: 
		{ X = "constructor";
		id=Id_constructor; 
		break; 
		}
		case 18: 
		{ X = "canSwitchToProfile";
		id=Id_canSwitchToProfile; 
		break; 
		}
		case 27: 
		{ X = "getDateOfLastLocationUpdate";
		id=Id_getDateOfLastLocationUpdate; 
		break; 
		}
		case 30: 
		{ X = "uploadLocationQueueIfNecessary";
		id=Id_uploadLocationQueueIfNecessary; 
		break; 
		}
		case 33: 
		{ X = "getDateOfLastSyncedLocationUpdate";
		id=Id_getDateOfLastSyncedLocationUpdate; 
		break; 
		}
		}
		// A name of the right shape still has to match in full. "getStatue" has length 9 and gives
		// the candidate "getStatus", but they differ, so id becomes 0.
		if (X!=null && X!=s && !X.equals(s)) id = 0; 
		return id;
	}

	protected void initPrototypeId(int id) {
		int arity;
		String name;


		// Only canSwitchToProfile and setProfile declare one parameter; the rest declare none. Ids
		// this class does not know go to the parent.
		switch (id) {
			case Id_constructor:
				arity = 0; name = "constructor"; break;
			case Id_getStatus:
				arity = 0; name = "getStatus"; break;
			case Id_canSwitchToProfile:
				arity = 1; name = "canSwitchToProfile"; break;
			case Id_getDateOfLastLocationUpdate:
				arity = 0; name = "getDateOfLastLocationUpdate"; break;
			case Id_uploadLocationQueueIfNecessary:
				arity = 0; name = "uploadLocationQueueIfNecessary"; break;
			case Id_setProfile:
				arity = 1; name = "setProfile"; break;
			case Id_getProfile:
				arity = 0; name = "getProfile"; break;
			case Id_getDateOfLastSyncedLocationUpdate:
				arity = 0; name = "getDateOfLastSyncedLocationUpdate"; break;
			default:
				super.initPrototypeId(id);
				return;
		}

		initPrototypeMethod(CLASS_TAG, id, name, arity);
	}

	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}

		// The walk goes up to the nearest instance of this class. If none is found, thisObj ends
		// as null and the wrapper reports a script error.
		while (thisObj != null && (!(thisObj instanceof LQTrackerProxyPrototype))) {
			thisObj = thisObj.getPrototype();
		}

		int id = f.methodId();
		switch (id) {
			case Id_constructor: {
				// The constructor id goes to the inherited jsConstructor rather than to a wrapper.
				return jsConstructor(scope, args);
			}
			case Id_getStatus: {
				return getStatus(cx, thisObj, args);
			}
			case Id_canSwitchToProfile: {
				return canSwitchToProfile(cx, thisObj, args);
			}
			case Id_getDateOfLastLocationUpdate: {
				return getDateOfLastLocationUpdate(cx, thisObj, args);
			}
			case Id_uploadLocationQueueIfNecessary: {
				// This is the only void wrapper in this class, so it is the only case that gives
				// the script undefined.
				uploadLocationQueueIfNecessary(cx, thisObj, args);
				return Undefined.instance;
			}
			case Id_setProfile: {
				return setProfile(cx, thisObj, args);
			}
			case Id_getProfile: {
				return getProfile(cx, thisObj, args);
			}
			case Id_getDateOfLastSyncedLocationUpdate: {
				return getDateOfLastSyncedLocationUpdate(cx, thisObj, args);
			}
		}
		// A function tagged for this class with an id not listed above ends up here.
		throw new IllegalArgumentException(String.valueOf(id));
	}

	public String getClassName() {
		return CLASS_TAG;
	}

}
