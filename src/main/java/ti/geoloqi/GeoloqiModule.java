package ti.geoloqi;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;

import ti.geoloqi.proxy.LQSessionProxy;
import ti.geoloqi.proxy.LQTrackerProxy;

/**
 * The geoloqi module: init makes the session and the tracker; users are made and signed in
 * through the session. It holds the module's debug and low-battery tracking flags.
 */
public class GeoloqiModule extends KrollModule
{
	// Event names, as the binding exposes them
	public static final String LOCATION_UPLOADED = "onLocationUploaded";
	public static final String TRACKER_PROFILE_CHANGED = "onTrackerProfileChanged";
	public static final String LOCATION_CHANGED = "onLocationChanged";
	public static final String ON_VALIDATE = "onValidate";

	// System property that replaces the API base of the session
	public static final String API_URL_PROPERTY = "geoloqi.api.url";

	private LQSessionProxy session;
	private LQTrackerProxy tracker;
	private boolean debug;
	private boolean lowBatteryTracking;

	/**
	 * Calls callbacks[name] with args when the script gave that function, and passes over a
	 * callbacks object without it.
	 */
	public static void callback(Object callbacks, String name, Object... args)
	{
		// Any callbacks that is not a HashMap, null included, is ignored like a missing function,
		// so callers can pass {} or null.
		Object function = callbacks instanceof HashMap ? ((HashMap<?, ?>) callbacks).get(name) : null;
		if (function instanceof KrollFunction) {
			((KrollFunction) function).call(args);
		}
	}

	@SuppressWarnings("unchecked")
	public void init(Object config, Object callbacks)
	{
		HashMap<String, Object> settings = (HashMap<String, Object>) config;
		String clientId = (String) settings.get("clientId");
		String clientSecret = (String) settings.get("clientSecret");
		// Checked before anything is built, so a failed init leaves the session and tracker as
		// they were: null on a first call.
		if (clientId == null || clientSecret == null) {
			callback(callbacks, "onFailure", LQSessionProxy.error("invalid_request", "init needs clientId and clientSecret"));
			return;
		}
		// The property is read on each init, so it can point the session at another server as long
		// as it is set before init.
		session = new LQSessionProxy(this, clientId, clientSecret, System.getProperty(API_URL_PROPERTY, LQSessionProxy.API_URL_BASE));
		tracker = new LQTrackerProxy(this);
		callback(callbacks, "onSuccess");
	}

	@SuppressWarnings("unchecked")
	public void createUser(Object args, Object callbacks)
	{
		session.createUser((HashMap<String, Object>) args, callbacks);
	}

	@SuppressWarnings("unchecked")
	public void createAnonymousUser(Object args, Object callbacks)
	{
		session.createAnonymousUser((HashMap<String, Object>) args, callbacks);
	}

	public void authenticateUser(String username, String password, Object callbacks)
	{
		session.authenticateUser(username, password, callbacks);
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void enableLowBatteryTracking()
	{
		lowBatteryTracking = true;
	}

	public void disableLowBatteryTracking()
	{
		lowBatteryTracking = false;
	}

	public boolean isLowBatteryTrackingEnabled()
	{
		return lowBatteryTracking;
	}

	public LQSessionProxy getSession()
	{
		return session;
	}

	public LQTrackerProxy getTracker()
	{
		return tracker;
	}
}
