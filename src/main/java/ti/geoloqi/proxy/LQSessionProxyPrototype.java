/*
 * Exposes the Java methods of an LQSessionProxy object, plus a set of string constants, to Rhino
 * JavaScript through an id-based prototype. When a script looks up a member name, findPrototypeId
 * maps it to a numeric id, and initPrototypeId builds a function with that name and arity. Each
 * call of such a function then reaches execIdCall, which switches on the id and forwards to a
 * wrapper method. The wrapper finds the proxy behind the script object, converts the arguments
 * with TypeConverter, calls the proxy, and turns any Java failure into a script runtime error. The
 * first instance of this exact class is kept in a static field until dispose clears it.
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

public class LQSessionProxyPrototype extends KrollProxyPrototype { 
	/**
	 * Read once when the class initializes; when it is false, every debug log call in this class
	 * is skipped.
	 */
	private static final boolean DBG = TiConfig.LOGD;

	private static final String TAG = "LQSessionProxyPrototype";
	/**
	 * Each function built in initPrototypeId carries this tag, so execIdCall can tell its own
	 * functions from the parent's. getClassName also reports it as the script-visible class name.
	 */
	private static final String CLASS_TAG = "LQSessionProxy";

	/**
	 * The shared prototype instance. It is set by the first constructor call on this exact class
	 * and cleared by dispose.
	 */
	private static LQSessionProxyPrototype lQSessionProxyPrototype;

	/**
	 * Ids run 1 to MAX_PROTOTYPE_ID with no gaps. findPrototypeId, initPrototypeId and execIdCall
	 * must all use the same numbers, and findPrototypeId returns 0 for an unknown name.
	 */
	private static final int Id_constructor = 1;
	private static final int Id_getUserId = 2;
	private static final int Id_getUsername = 3;
	private static final int Id_postRequest = 4;
	private static final int Id_getRequest = 5;
	private static final int Id_isAnonymous = 6;
	private static final int Id_apiRequest = 7;

	public static final int MAX_PROTOTYPE_ID = 7;
	public static final int    MAX_INSTANCE_ID = -1;

	public static LQSessionProxyPrototype getProxyPrototype() {
		return lQSessionProxyPrototype;
	}

	public static void dispose() {
		if (DBG) {
			Log.d(TAG, "dispose()");
		}

		// After this, the next construction of this class becomes the shared prototype again and
		// is registered anew.
		lQSessionProxyPrototype = null;
	}

	public LQSessionProxyPrototype() {
		// Only the first instance of exactly this class is stored and registered. Subclass
		// instances, and any later instance made while the field is set, leave the shared
		// prototype unchanged.
		if (lQSessionProxyPrototype == null && getClass().equals(LQSessionProxyPrototype.class)) {
			lQSessionProxyPrototype = this;

			KrollGeneratedBindings.registerUsedPrototypeClass(getClass());
		}

		// These constants are put on every instance, not only on the shared one, so each instance
		// exposes the same read-only values to script.
		putConst("EXTRA_GRANT_TYPE", this, "grant_type");
		putConst("EXTRA_ACCESS_TOKEN", this, "access_token");
		putConst("MAC_ADDRESS_FIELD_NAME", this, "mac");
		putConst("EXTRA_PASSWORD", this, "password");
		putConst("DEVICE_ID_FIELD_NAME", this, "device_id");
		putConst("EXTRA_EMAIL", this, "email");
		putConst("API_URL_BASE", this, "https://api.geoloqi.com/1/");
		putConst("ISO_8601_DATE", this, "yyyy-MM-dd'T'HH:mm:ssZ");
		putConst("API_PATH_SET_C2DM_TOKEN", this, "account/set_c2dm_token");
		putConst("EXTRA_USERNAME", this, "username");
		putConst("EXTRA_ERROR", this, "error");
		putConst("API_PATH_OAUTH_TOKEN", this, "oauth/token");
		putConst("API_PATH_USER_CREATE", this, "user/create");
		putConst("C2DM_ID_FIELD_NAME", this, "c2dm_token");
		putConst("API_PATH_LOCATION_UPDATE", this, "location/update");
		putConst("API_PATH_USER_CREATE_ANON", this, "user/create_anon");
		putConst("EXTRA_IS_ANONYMOUS", this, "is_anonymous");
		putConst("EXTRA_ERROR_DESCRIPTION", this, "error_description");
	}

	public Scriptable getPrototype() {
		// The shared instance links to the base Kroll prototype. Any other instance links to the
		// shared one, so its lookups fall through to these methods.
		if (this == lQSessionProxyPrototype) {
			return  KrollProxyPrototype.getProxyPrototype();
		}
		return lQSessionProxyPrototype;
	}

	protected Class<? extends Proxy> getParent() {
		return KrollProxyPrototype.class;
	}

	protected KrollProxySupport createProxy(String creationUrl, Object[] args) {
		// Script construction ends here and builds an LQSessionProxy bound to this prototype's
		// Rhino object and the script arguments.
		return KrollProxy.createProxy(ti.geoloqi.proxy.LQSessionProxy.class, getRhinoObject(), args, creationUrl);
	}

	public Object getUserId(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getUserId()");
		}

		try {
			// If execIdCall found no matching prototype, thisObj is null here. The getProxy call
			// then throws, and the catch below turns that into a script error.
			LQSessionProxy proxy = (LQSessionProxy) ((Proxy) thisObj).getProxy();

			return proxy.getUserId();

		} catch (java.lang.Throwable t) {
			// This always throws. The return after it only exists so the method compiles.
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public Object getUsername(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getUsername()");
		}

		try {
			LQSessionProxy proxy = (LQSessionProxy) ((Proxy) thisObj).getProxy();

			return proxy.getUsername();

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public void postRequest(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "postRequest()");
		}

		try {
			LQSessionProxy proxy = (LQSessionProxy) ((Proxy) thisObj).getProxy();
			// Only fewer than three arguments are rejected, and extra ones are ignored. This
			// exception is caught below like any other failure, so the caller sees a script error.
			if (args.length < 3) {
				throw new IllegalArgumentException("postRequest: Invalid number of arguments. Expected 3 but got " + args.length);
			}

			String p0 = TypeConverter.jsObjectToJavaString(args[0], thisObj);
			// The second and third arguments are passed through as plain Java objects without
			// checking their type. What they mean is left to LQSessionProxy.postRequest.
			Object p1 = TypeConverter.jsObjectToJavaObject(args[1], thisObj);
			Object p2 = TypeConverter.jsObjectToJavaObject(args[2], thisObj);

			proxy.postRequest(p0,p1,p2);

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public void getRequest(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "getRequest()");
		}

		try {
			LQSessionProxy proxy = (LQSessionProxy) ((Proxy) thisObj).getProxy();
			if (args.length < 3) {
				throw new IllegalArgumentException("getRequest: Invalid number of arguments. Expected 3 but got " + args.length);
			}

			String p0 = TypeConverter.jsObjectToJavaString(args[0], thisObj);
			Object p1 = TypeConverter.jsObjectToJavaObject(args[1], thisObj);
			Object p2 = TypeConverter.jsObjectToJavaObject(args[2], thisObj);

			proxy.getRequest(p0,p1,p2);

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	public Object isAnonymous(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "isAnonymous()");
		}

		try {
			LQSessionProxy proxy = (LQSessionProxy) ((Proxy) thisObj).getProxy();

			return proxy.isAnonymous();

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);

			/* Shouldn't reach here. */
			return Undefined.instance;
		}
	}

	public void apiRequest(Context cx, Scriptable thisObj, Object[] args) {
		if (DBG) {
			Log.d(TAG, "apiRequest()");
		}

		try {
			LQSessionProxy proxy = (LQSessionProxy) ((Proxy) thisObj).getProxy();
			// Unlike postRequest and getRequest, this needs four arguments. The first two are
			// converted to strings and the last two are passed as objects.
			if (args.length < 4) {
				throw new IllegalArgumentException("apiRequest: Invalid number of arguments. Expected 4 but got " + args.length);
			}

			String p0 = TypeConverter.jsObjectToJavaString(args[0], thisObj);
			String p1 = TypeConverter.jsObjectToJavaString(args[1], thisObj);
			Object p2 = TypeConverter.jsObjectToJavaObject(args[2], thisObj);
			Object p3 = TypeConverter.jsObjectToJavaObject(args[3], thisObj);

			proxy.apiRequest(p0,p1,p2,p3);

		} catch (java.lang.Throwable t) {
			Context.throwAsScriptRuntimeEx(t);
		}
	}

	protected int getMaxPrototypeId() {
		return MAX_PROTOTYPE_ID;
	}

	protected int findPrototypeId(String s) {

		// The name is narrowed by its length and then by its first character to a single
		// candidate. For example, "getRequest" has length 10 and starts with 'g', which gives
		// Id_getRequest, 5. A length with no entry, such as 12, leaves X null and id 0.
		int id=0;
		String X = null;
		switch (s.length()) {
		case 9: 
		{ X = "getUserId";
		id=Id_getUserId; 
		break; 
		}
		case 10: 
		{ switch (s.charAt(0)) {
		case 'a':
		{ X = "apiRequest";
		id=Id_apiRequest; 
		break; 
		}
		case 'g':
		{ X = "getRequest";
		id=Id_getRequest; 
		break; 
		}
		}

		break; 
		}
		case 11: 
		{ switch (s.charAt(0)) {
		case 'c':
		{ X = "constructor";
		id=Id_constructor; 
		break; 
		}
		case 'g':
		{ X = "getUsername";
		id=Id_getUsername; 
		break; 
		}
		case 'i':
		{ X = "isAnonymous";
		id=Id_isAnonymous; 
		break; 
		}
		case 'p':
		{ X = "postRequest";
		id=Id_postRequest; 
		break; 
		}
		}

		break; 
		}
		}
		// The candidate only counts if the whole name matches. "getResults" also has length 10 and
		// starts with 'g', but it is not equal to "getRequest", so id falls back to 0. The
		// identity test skips equals when the same String object was passed in.
		if (X!=null && X!=s && !X.equals(s)) id = 0; 
		return id;
	}

	protected void initPrototypeId(int id) {
		int arity;
		String name;


		// The arity becomes the function's declared length and is not enforced here; each wrapper
		// checks its own argument count. Any id outside this class's range goes to the parent
		// prototype.
		switch (id) {
			case Id_constructor:
				arity = 0; name = "constructor"; break;
			case Id_getUserId:
				arity = 0; name = "getUserId"; break;
			case Id_getUsername:
				arity = 0; name = "getUsername"; break;
			case Id_postRequest:
				arity = 3; name = "postRequest"; break;
			case Id_getRequest:
				arity = 3; name = "getRequest"; break;
			case Id_isAnonymous:
				arity = 0; name = "isAnonymous"; break;
			case Id_apiRequest:
				arity = 4; name = "apiRequest"; break;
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

		// The receiver may be an object that inherits from this prototype rather than the
		// prototype itself. The loop climbs the prototype chain to the nearest instance of this
		// class, or ends at null if there is none.
		while (thisObj != null && (!(thisObj instanceof LQSessionProxyPrototype))) {
			thisObj = thisObj.getPrototype();
		}

		int id = f.methodId();
		switch (id) {
			case Id_constructor: {
				// This id is handled by the inherited jsConstructor rather than a wrapper here.
				return jsConstructor(scope, args);
			}
			case Id_getUserId: {
				return getUserId(cx, thisObj, args);
			}
			case Id_getUsername: {
				return getUsername(cx, thisObj, args);
			}
			case Id_postRequest: {
				// Void wrappers give the script undefined.
				postRequest(cx, thisObj, args);
				return Undefined.instance;
			}
			case Id_getRequest: {
				getRequest(cx, thisObj, args);
				return Undefined.instance;
			}
			case Id_isAnonymous: {
				return isAnonymous(cx, thisObj, args);
			}
			case Id_apiRequest: {
				apiRequest(cx, thisObj, args);
				return Undefined.instance;
			}
		}
		// This is reached only by a tagged function whose id is not listed above.
		throw new IllegalArgumentException(String.valueOf(id));
	}

	public String getClassName() {
		return CLASS_TAG;
	}

}
