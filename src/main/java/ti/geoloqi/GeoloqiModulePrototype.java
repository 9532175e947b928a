/*
 * Exposes the native GeoloqiModule to Rhino JavaScript as a singleton prototype object. Calls from
 * JavaScript go through findPrototypeId (name to id), initPrototypeId (id to function and arity)
 * and execIdCall (dispatch). Each wrapper then checks the argument count, converts the JavaScript
 * values with TypeConverter and forwards them to the GeoloqiModule proxy. Any Throwable is
 * rethrown as a script exception. The session and tracker properties use the matching instance-id
 * lookups. Every instance other than the singleton chains its prototype to that singleton.
 */
package ti.geoloqi;

import org.appcelerator.kroll.KrollModulePrototype;
import org.appcelerator.kroll.KrollProxy;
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

@SuppressWarnings("all")
public class GeoloqiModulePrototype extends KrollModulePrototype
{
	private static final boolean DBG = TiConfig.LOGD;
	private static final String TAG = "GeoloqiModulePrototype";
	/**
	 * Tags every function built in initPrototypeId so that execIdCall can tell its own functions
	 * from those of parent prototypes; it is also returned as the script class name.
	 */
	private static final String CLASS_TAG = "GeoloqiModule";

	//Internal storage of the singleton instance of this class.
	private static GeoloqiModulePrototype geoloqiModulePrototype;
	/**
	 * Returns null before the first GeoloqiModulePrototype is constructed and again after
	 * dispose().
	 */
	public static GeoloqiModulePrototype getProxyPrototype()
	{
		return geoloqiModulePrototype;
	}

	/**
	 * Clearing the reference makes the next directly constructed GeoloqiModulePrototype become the
	 * singleton again.
	 */
	public static void dispose()
	{
		if (DBG) {
			Log.d(TAG, "dispose()");
		}
		geoloqiModulePrototype = null;
	}

	public GeoloqiModulePrototype()
	{
		super();

		//If the internal reference to the singleton instance is null and this is the correct class (not a subclass) assign this object to
		//the instance reference.  If we're in a subclass we should never set the geoloqiModulePrototype
		//reference, even if it is null.
		if (geoloqiModulePrototype == null && getClass().equals(GeoloqiModulePrototype.class)) {
			geoloqiModulePrototype = this;

			// Runs only for the instance that becomes the singleton, so the class is registered
			// once per singleton.
			KrollGeneratedBindings.registerUsedPrototypeClass(getClass());
		}

		// Each constant maps a script-visible name to an event-name string, for example
		// LOCATION_UPLOADED holds "onLocationUploaded"; every instance defines all four.
		isModule = true;
		putConst("LOCATION_UPLOADED", this, "onLocationUploaded");
		putConst("TRACKER_PROFILE_CHANGED", this, "onTrackerProfileChanged");
		putConst("LOCATION_CHANGED", this, "onLocationChanged");
		putConst("ON_VALIDATE", this, "onValidate");
	}

	/**
	 * After dispose(), an instance that is not the singleton returns null here.
	 */
	@Override
	public Scriptable getPrototype()
	{
		//The singleton chains to the parent prototype; any other instance chains to the singleton.
		if (this == geoloqiModulePrototype) {
			return KrollModulePrototype.getProxyPrototype();
		}

		return geoloqiModulePrototype;
	}

	@Override
	protected Class<? extends Proxy> getParent()
	{
		return KrollModulePrototype.class;
	}

	/**
	 * Builds the native GeoloqiModule bound to this prototype's Rhino object, passing the script's
	 * constructor arguments through.
	 */
	@Override
	protected KrollProxySupport createProxy(String creationUrl, Object[] args)
	{
		return KrollProxy.createProxy(GeoloqiModule.class, getRhinoObject(), args, creationUrl);
	}

	//Methods
	public void createAnonymousUser(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "createAnonymousUser()");
		}
		try {
			// thisObj is whatever execIdCall found on the prototype chain; if it is null or not a
			// Proxy, the cast or call fails and the catch below turns that into a script error.
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();
			// Extra arguments are ignored and too few are rejected; for example, a single argument
			// gives "Expected 2 but got 1".
			if (args.length < 2) {
				throw new IllegalArgumentException("createAnonymousUser: Invalid number of arguments. Expected 2 but got " + args.length);
			}

			Object arg0 =  TypeConverter.jsObjectToJavaObject(args[0], thisObj);
			Object arg1 =  TypeConverter.jsObjectToJavaObject(args[1], thisObj);
			proxy.createAnonymousUser(arg0, arg1);

		} catch (Throwable throwable) {
			// throwAsScriptRuntimeEx always throws, so Java errors, including the argument errors
			// above, reach the script as exceptions.
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	public void createUser(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "createUser()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();
			if (args.length < 2) {
				throw new IllegalArgumentException("createUser: Invalid number of arguments. Expected 2 but got " + args.length);
			}

			Object arg0 =  TypeConverter.jsObjectToJavaObject(args[0], thisObj);
			Object arg1 =  TypeConverter.jsObjectToJavaObject(args[1], thisObj);
			proxy.createUser(arg0, arg1);

		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	public Object isLowBatteryTrackingEnabled(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "isLowBatteryTrackingEnabled()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();

			// The Java result is returned as is, without going through TypeConverter.
			return proxy.isLowBatteryTrackingEnabled();
		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
			// Never reached, because the line above throws; it only gives the catch branch a
			// return value.
			return Undefined.instance;
		}
	}

	public void init(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "init()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();
			if (args.length < 2) {
				throw new IllegalArgumentException("init: Invalid number of arguments. Expected 2 but got " + args.length);
			}

			Object arg0 =  TypeConverter.jsObjectToJavaObject(args[0], thisObj);
			Object arg1 =  TypeConverter.jsObjectToJavaObject(args[1], thisObj);
			proxy.init(arg0, arg1);

		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	public void setDebug(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "setDebug()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();
			if (args.length < 1) {
				throw new IllegalArgumentException("setDebug: Invalid number of arguments. Expected 1 but got " + args.length);
			}

			// The raw argument must already be a Boolean, so a JavaScript number such as 1 is
			// rejected before any conversion is tried.
			if (!(args[0] instanceof Boolean)) {
				String error = "Invalid value, expected type Boolean, got: " + args[0];
				Log.e(TAG, error);
				throw new IllegalArgumentException(error);
			}
			boolean arg0 =  TypeConverter.jsObjectToJavaBoolean(args[0], thisObj);
			proxy.setDebug(arg0);

		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	public void disableLowBatteryTracking(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "disableLowBatteryTracking()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();

			// No argument check: any arguments passed are ignored.
			proxy.disableLowBatteryTracking();
		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	public void enableLowBatteryTracking(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "enableLowBatteryTracking()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();

			proxy.enableLowBatteryTracking();
		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	public void authenticateUser(Context context, Scriptable thisObj, Object[] args)
	{
		if (DBG) {
			Log.d(TAG, "authenticateUser()");
		}
		try {
			GeoloqiModule proxy = (GeoloqiModule)((Proxy) thisObj).getProxy();
			if (args.length < 3) {
				throw new IllegalArgumentException("authenticateUser: Invalid number of arguments. Expected 3 but got " + args.length);
			}

			// The first two arguments are coerced to Java strings, while the third is passed on as
			// a general object.
			String arg0 =  TypeConverter.jsObjectToJavaString(args[0], thisObj);
			String arg1 =  TypeConverter.jsObjectToJavaString(args[1], thisObj);
			Object arg2 =  TypeConverter.jsObjectToJavaObject(args[2], thisObj);
			proxy.authenticateUser(arg0, arg1, arg2);

		} catch (Throwable throwable) {
			Context.throwAsScriptRuntimeEx(throwable);
		}
	}

	//Properties
	public Proxy getter_session()
	{
		if (DBG) {
			Log.d(TAG, "get session");
		}

		// Uses this prototype's own proxy; getInstanceIdValue picks which prototype is called.
		GeoloqiModule proxy = (GeoloqiModule)getProxy();
		Object result = proxy.getSession();
		Object rhinoResult = TypeConverter.javaObjectToJsObject(result, this);
		// Assumes the converted session value is a Proxy or null; any other result would fail
		// this cast.
		return (Proxy)rhinoResult;
	}

	public Proxy getter_tracker()
	{
		if (DBG) {
			Log.d(TAG, "get tracker");
		}

		GeoloqiModule proxy = (GeoloqiModule)getProxy();
		// Converted in the same way as the session value above.
		Object result = proxy.getTracker();
		Object rhinoResult = TypeConverter.javaObjectToJsObject(result, this);
		return (Proxy)rhinoResult;
	}

	//Method Id assignments
	private static final int Id_constructor = 1;
	private static final int Id_createAnonymousUser = 2;
	private static final int Id_createUser = 3;
	private static final int Id_isLowBatteryTrackingEnabled = 4;
	private static final int Id_init = 5;
	private static final int Id_setDebug = 6;
	private static final int Id_disableLowBatteryTracking = 7;
	private static final int Id_enableLowBatteryTracking = 8;
	private static final int Id_authenticateUser = 9;

	/**
	 * Must equal the highest method id. A new method needs the next id, 10, and matching cases in
	 * findPrototypeId, initPrototypeId and execIdCall.
	 */
	public static final int MAX_PROTOTYPE_ID = 9;

	@Override
	protected int getMaxPrototypeId() {
		return MAX_PROTOTYPE_ID;
	}

	@Override
	protected int findPrototypeId(String name)
	{
		// The name's length selects at most one candidate, which is then checked against the whole
		// name. For example, "exit" has length 4, so it selects "init", fails the comparison and
		// yields 0, meaning no method.
		int id = 0;
		String s = null;
		switch (name.length()) {
			case 4:
				s = "init";
				id = Id_init;
				break;

			case 8:
				s = "setDebug";
				id = Id_setDebug;
				break;

			case 10:
				s = "createUser";
				id = Id_createUser;
				break;

			case 11:
				s = "constructor";
				id = Id_constructor;
				break;

			case 16:
				s = "authenticateUser";
				id = Id_authenticateUser;
				break;

			case 19:
				s = "createAnonymousUser";
				id = Id_createAnonymousUser;
				break;

			case 24:
				s = "enableLowBatteryTracking";
				id = Id_enableLowBatteryTracking;
				break;

			case 25:
				s = "disableLowBatteryTracking";
				id = Id_disableLowBatteryTracking;
				break;

			case 27:
				s = "isLowBatteryTrackingEnabled";
				id = Id_isLowBatteryTrackingEnabled;
				break;
		}

		// The reference test skips equals when the caller passed the very same string object.
		if (s != null && s != name && !s.equals(name)) {
			id = 0;
		}

		return id;
	}

	@Override
	protected void initPrototypeId(int id)
	{
		String name;
		int arity;
		// The arity becomes the JavaScript function's length and matches the minimum that each
		// wrapper checks.
		switch (id) {
			case Id_constructor:
				arity = 0;
				name = "constructor";
				break;

			case Id_createAnonymousUser:
				arity = 2;
				name = "createAnonymousUser";
				break;

			case Id_createUser:
				arity = 2;
				name = "createUser";
				break;

			case Id_isLowBatteryTrackingEnabled:
				arity = 0;
				name = "isLowBatteryTrackingEnabled";
				break;

			case Id_init:
				arity = 2;
				name = "init";
				break;

			case Id_setDebug:
				arity = 1;
				name = "setDebug";
				break;

			case Id_disableLowBatteryTracking:
				arity = 0;
				name = "disableLowBatteryTracking";
				break;

			case Id_enableLowBatteryTracking:
				arity = 0;
				name = "enableLowBatteryTracking";
				break;

			case Id_authenticateUser:
				arity = 3;
				name = "authenticateUser";
				break;

			default:
				super.initPrototypeId(id);
				return;
		}
		// Ids that reach here are tagged with CLASS_TAG; other ids were handed to the parent class
		// above.
		initPrototypeMethod(CLASS_TAG, id, name, arity);
	}

	@Override
	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Functions created by parent prototypes carry another tag and are run by the parent
		// class.
		if (!f.hasTag(CLASS_TAG)) {
			return super.execIdCall(f, cx, scope, thisObj, args);
		}

		// Walks up the prototype chain until a GeoloqiModulePrototype is found; if none is found,
		// thisObj ends as null and the wrapper's cast raises the error.
		while (thisObj != null && !(thisObj instanceof GeoloqiModulePrototype)) {
			thisObj = thisObj.getPrototype();
		}

		int id = f.methodId();
		switch (id) {
			case Id_constructor:
				return jsConstructor(scope, args);

			case Id_createAnonymousUser:
				createAnonymousUser(cx, thisObj, args);
				return Undefined.instance;

			case Id_createUser:
				createUser(cx, thisObj, args);
				return Undefined.instance;

			case Id_isLowBatteryTrackingEnabled:
				return isLowBatteryTrackingEnabled(cx, thisObj, args);

			case Id_init:
				init(cx, thisObj, args);
				return Undefined.instance;

			case Id_setDebug:
				setDebug(cx, thisObj, args);
				return Undefined.instance;

			case Id_disableLowBatteryTracking:
				disableLowBatteryTracking(cx, thisObj, args);
				return Undefined.instance;

			case Id_enableLowBatteryTracking:
				enableLowBatteryTracking(cx, thisObj, args);
				return Undefined.instance;

			case Id_authenticateUser:
				authenticateUser(cx, thisObj, args);
				return Undefined.instance;
		}

		// Reached only for an id tagged CLASS_TAG that no case handles.
		throw new IllegalArgumentException(String.valueOf(id));
	}

	//Property Id assignments
	private static final int ISTART = 0;
	private static final int Id_session = 1;
	private static final int Id_tracker = 2;

	/**
	 * Must equal the highest property id, Id_tracker.
	 */
	public static final int MAX_INSTANCE_ID = 2;

	@Override
	protected int getMaxInstanceId() {
		return MAX_INSTANCE_ID;
	}

	@Override
	protected int findInstanceIdInfo(String name)
	{
		int id = 0;
		String s = null;
		switch (name.length()) {
			// Both property names have 7 characters, so the first letter picks the candidate, and
			// the full comparison below rejects names such as "sessioX".
			case 7:
				char c = name.charAt(0);
				if (c == 's') {
					s = "session";
					id = Id_session;

				} else if (c == 't') {
					s = "tracker";
					id = Id_tracker;
				}
				break;
		}

		if (s != null && s != name && !s.equals(name)) {
			id = 0;
		}

		// 0 reports that the name is not one of this class's instance properties.
		if (id == 0) {
			return id;
		} else {
			// The property is PERMANENT and its id is offset by ISTART, which must match the
			// subtraction in the lookups below.
			return instanceIdInfo(PERMANENT, ISTART + id);
		}
	}

	@Override
	protected String getInstanceIdName(int id)
	{
		// Undoes the ISTART offset that findInstanceIdInfo added.
		id -= ISTART;
		switch (id) {
			case Id_session:
				return "session";

			case Id_tracker:
				return "tracker";

			default:
				throw new IllegalArgumentException(String.valueOf(id));
		}
	}

	@Override
	protected Object getInstanceIdValue(int id, Scriptable start)
	{
		// Reads from the first GeoloqiModulePrototype on start's prototype chain, and falls back
		// to this object when there is none.
		GeoloqiModulePrototype proxy = this;
		while (start != null && !(start instanceof GeoloqiModulePrototype)) {
			start = start.getPrototype();
		}

		if (start instanceof GeoloqiModulePrototype) {
			proxy = (GeoloqiModulePrototype) start;
		}

		id -= ISTART;
		switch (id) {
			case Id_session:
				return proxy.getter_session();

			case Id_tracker:
				return proxy.getter_tracker();

			default:
				throw new IllegalArgumentException(String.valueOf(id));
		}
	}

	@Override
	protected void setInstanceIdValue(int id, Scriptable start, Object value)
	{
		GeoloqiModulePrototype proxy = this;
		while (start != null && !(start instanceof GeoloqiModulePrototype)) {
			start = start.getPrototype();
		}

		if (start instanceof GeoloqiModulePrototype) {
			proxy = (GeoloqiModulePrototype) start;
		}

		// Stores the value first and then calls onPropertyChanged, so the change handler runs
		// after the property already holds the new value.
		id -= ISTART;
		switch (id) {
			case Id_session:
				proxy.setProperty("session", value);
				proxy.onPropertyChanged("session", value);
				break;

			case Id_tracker:
				proxy.setProperty("tracker", value);
				proxy.onPropertyChanged("tracker", value);
				break;

			default:
				throw new IllegalArgumentException(String.valueOf(id));
		}
	}

	/**
	 * Reports CLASS_TAG, the same tag given to every prototype method.
	 */
	@Override
	public String getClassName()
	{
		return CLASS_TAG;
	}
}
