/*
 * Robolectric tests that drive the module only through JavaScript run by Host, against the local
 * API server Host starts. setUp defines say, a report(label) helper that prints "label ok <json>"
 * or "label <error>", and listeners that print each of the four events as its name plus its JSON,
 * so assertions compare printed lines. run clears the output buffer before each script, so its
 * result covers only that script; host.fix and host.battery bypass run, so tests clear host.output
 * by hand before them. started runs init and exposes session and tracker, then returns only the
 * output of its own script.
 */
package ti.geoloqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The module, its session and its tracker, driven by script through the bindings as the host
 * joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoloqiModuleTest
{
	/**
	 * These credentials match the ones Host gives the server; any others make account calls fail
	 * with invalid_client.
	 */
	private static final String INIT = "geoloqi.init({clientId: 'demo-client', clientSecret: 'demo-secret'}, {});";
	/**
	 * With empty callbacks only the onValidate event line prints, which most tests remove with
	 * replaceAll.
	 */
	private static final String USER = "geoloqi.createUser({username: 'ann', email: 'ann@example.com', password: 'pw'}, {});";

	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		run("var geoloqi = require('ti.geoloqi'), session, tracker;"
			+ "function say(text) { Ti.API.info(text); }"
			+ "function report(label) { return {onSuccess: function (a) { say(label + ' ok ' + JSON.stringify(a)); },"
			+ " onFailure: function (e) { say(label + ' ' + e.error); }}; }"
			+ "['onValidate', 'onTrackerProfileChanged', 'onLocationChanged', 'onLocationUploaded'].forEach(function (name) {"
			+ " geoloqi.addEventListener(name, function (e) { say(name + ' ' + JSON.stringify(e)); }); });");
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops the server, disposes the bindings and exits the Rhino context so the next test
		// starts fresh.
		host.stop();
	}

	private String run(String script)
	{
		host.output.setLength(0);
		host.run(script);
		return host.output.toString();
	}

	private String started(String script)
	{
		// The init output is discarded because the second run clears the buffer again.
		run(INIT + "session = geoloqi.session; tracker = geoloqi.tracker;");
		return run(script);
	}

	// Module

	@Test
	public void loadingGivesEventNamesAndNoSessionBeforeInit()
	{
		// session and tracker read as null until init builds them.
		assertEquals("onLocationUploaded onTrackerProfileChanged onLocationChanged onValidate null null\n",
			run("say([geoloqi.LOCATION_UPLOADED, geoloqi.TRACKER_PROFILE_CHANGED, geoloqi.LOCATION_CHANGED,"
				+ " geoloqi.ON_VALIDATE].join(' ') + ' ' + geoloqi.session + ' ' + geoloqi.tracker)"));
	}

	@Test
	public void initNeedsClientIdAndSecret()
	{
		// A missing secret calls onFailure with invalid_request and leaves the session null;
		// init's onSuccess gets no argument, so JSON.stringify prints undefined.
		assertEquals("init invalid_request\nnull\n", run("geoloqi.init({clientId: 'demo-client'}, report('init')); say(geoloqi.session);"));
		assertEquals("init ok undefined\n[object LQSessionProxy] [object LQTrackerProxy]\n",
			run("geoloqi.init({clientId: 'demo-client', clientSecret: 'demo-secret'}, report('init'));"
				+ "say(geoloqi.session + ' ' + geoloqi.tracker);"));
	}

	@Test
	public void setDebugLogsApiRequestsOnlyWhileOn()
	{
		// Only the first request is logged; both fail with invalid_token, but their empty
		// callbacks print nothing. setDebug(1) is rejected by the binding's Boolean type check.
		started("geoloqi.setDebug(true); session.getRequest('account/profile', {}, {});"
			+ "geoloqi.setDebug(false); session.getRequest('location/history', {}, {});");
		assertEquals(1, ShadowLog.getLogsForTag("LQSessionProxy").size());
		assertEquals("GET account/profile", ShadowLog.getLogsForTag("LQSessionProxy").get(0).msg);
		assertTrue(run("try { geoloqi.setDebug(1); } catch (e) { say(e.message); }").contains("expected type Boolean, got: 1"));
	}

	@Test
	public void lowBatteryTrackingIsOffUntilEnabled()
	{
		// The flag reads false before enable, true after it, false after disable.
		assertEquals("false true false\n", run("var on = [geoloqi.isLowBatteryTrackingEnabled()]; geoloqi.enableLowBatteryTracking();"
			+ "on.push(geoloqi.isLowBatteryTrackingEnabled()); geoloqi.disableLowBatteryTracking();"
			+ "on.push(geoloqi.isLowBatteryTrackingEnabled()); say(on.join(' '));"));
	}

	// Session

	@Test
	public void createUserSignsTheUserInAndFiresOnValidate()
	{
		// The repeated name gives username_taken, the empty email invalid_request, and neither
		// failure changes the stored user id, so the last line is true; (?s) lets .* span the
		// event's JSON.
		String out = started("geoloqi.createUser({username: 'ann', email: 'ann@example.com', password: 'pw'}, report('create'));"
			+ "var id = session.getUserId(); say(session.getUsername() + ' ' + session.isAnonymous());"
			+ "geoloqi.createUser({username: 'ann', email: 'ann@example.com', password: 'pw'}, report('again'));"
			+ "geoloqi.createUser({username: 'bob', email: '', password: 'pw'}, report('no email'));"
			+ "say(session.getUserId() == id);");
		assertTrue(out, out.matches("(?s)create ok \\{.*\"access_token\".*\\}\nonValidate \\{.*\"username\":\"ann\".*\\}\n"
			+ "ann false\nagain username_taken\nno email invalid_request\ntrue\n"));
	}

	@Test
	public void createAnonymousUserIsAnonymous()
	{
		// Before any account call the getters give null, null and false; an anonymous user gets a
		// generated username, so it is non-null.
		assertEquals("null null false\ntrue\n", started("say(session.getUserId() + ' ' + session.getUsername() + ' ' + session.isAnonymous());"
			+ "geoloqi.createAnonymousUser({}, {}); say(session.isAnonymous() && session.getUsername() != null);").replaceAll("onValidate.*\n", ""));
	}

	@Test
	public void authenticateUserSignsInAgainOrFails()
	{
		// A wrong password refuses with invalid_grant and leaves the anonymous user signed in; the
		// right password signs ann in again with her first id and no anonymous flag.
		assertEquals("invalid_grant\ntrue\n", started(USER + "var id = session.getUserId(); geoloqi.createAnonymousUser({}, {});"
			+ "geoloqi.authenticateUser('ann', 'wrong', {onFailure: function (e) { say(e.error); }});"
			+ "geoloqi.authenticateUser('ann', 'pw', {}); say(session.getUserId() == id && !session.isAnonymous());").replaceAll("onValidate.*\n", ""));
	}

	@Test
	public void requestsCarryTheTokenAndReportRefusals()
	{
		// The first request has no token and gets invalid_token; after USER the posted name is
		// read back as Ann, and an unknown path gives not_found. Calls with {} print nothing.
		assertEquals("profile invalid_token\nprofile ok Ann\nnowhere not_found\n", started("session.getRequest('account/profile', {}, report('profile'));"
			+ USER + "session.postRequest('account/profile', {name: 'Ann'}, {}); session.apiRequest('GET', 'nowhere', {}, {});"
			+ "session.getRequest('account/profile', {}, {onSuccess: function (p) { say('profile ok ' + p.name); }});"
			+ "session.apiRequest('GET', 'nowhere', {}, report('nowhere'));").replaceAll("onValidate.*\n", ""));
		// With the server stopped the connection fails, which send reports as request_failed.
		host.server.stop();
		assertEquals("profile request_failed\n", run("session.getRequest('account/profile', {}, report('profile'));"));
	}

	// Tracker

	@Test
	public void canSwitchToKnownProfilesWithEnabledProviders()
	{
		// REAL_TIME is true while the GPS provider is enabled, an unknown name is false, and
		// disabling GPS in the shadow makes REAL_TIME false.
		assertEquals("true true false\n", started("say([tracker.canSwitchToProfile('OFF'), tracker.canSwitchToProfile('REAL_TIME'),"
			+ " tracker.canSwitchToProfile('WALKING')].join(' '));"));
		shadowOf(host.application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("false\n", run("say(tracker.canSwitchToProfile('REAL_TIME'));"));
	}

	@Test
	public void setProfileSwitchesAndFiresTheChange()
	{
		// setProfile('WALKING') answers false, keeps PASSIVE and fires no change event.
		assertEquals("OFF NOT_TRACKING\nonTrackerProfileChanged {\"oldProfile\":\"OFF\",\"profile\":\"PASSIVE\"}\nPASSIVE QUEUEING\n"
			+ "false PASSIVE\nonTrackerProfileChanged {\"oldProfile\":\"PASSIVE\",\"profile\":\"REAL_TIME\"}\nREAL_TIME LIVE\n",
			started("function show() { say(tracker.getProfile() + ' ' + tracker.getStatus()); } show();"
				+ "tracker.setProfile('PASSIVE'); show(); say(tracker.setProfile('WALKING') + ' ' + tracker.getProfile());"
				+ "tracker.setProfile('REAL_TIME'); show();"));
	}

	@Test
	public void passiveQueuesFixesUntilTheQueueIsUploaded()
	{
		// Both dates stay null until the first fix.
		assertTrue(started(USER + "tracker.setProfile('PASSIVE');"
			+ "say(tracker.getDateOfLastLocationUpdate() + ' ' + tracker.getDateOfLastSyncedLocationUpdate());").endsWith("\nnull null\n"));
		host.output.setLength(0);
		// Each fix reaches onLocationChanged through the main looper; PASSIVE queues it without
		// uploading.
		host.fix(45.5, -122.6);
		host.fix(45.6, -122.7);
		assertTrue(host.output.toString().matches("(?s)onLocationChanged \\{.*\"latitude\":45.5.*\\}\nonLocationChanged \\{.*\"latitude\":45.6.*\\}\n"));
		// History holds 0 points before the upload; the first upload sends both fixes with count
		// 2, the second finds an empty queue and prints nothing, and history then holds 2 points,
		// the second at latitude 45.6.
		assertEquals("0\nonLocationUploaded {\"count\":2}\ntrue\n2 45.6 point\n",
			run("session.getRequest('location/history', {}, {onSuccess: function (points) { say(points.length); }});"
				+ "tracker.uploadLocationQueueIfNecessary(); tracker.uploadLocationQueueIfNecessary();"
				+ "say(tracker.getDateOfLastSyncedLocationUpdate() == tracker.getDateOfLastLocationUpdate());"
				+ "session.getRequest('location/history', {}, {onSuccess: function (p) {"
				+ " say(p.length + ' ' + p[1].location.position.latitude + ' ' + p[1].location.type); }});"));
	}

	@Test
	public void realTimeUploadsEachFix()
	{
		started(USER + "tracker.setProfile('REAL_TIME');");
		host.output.setLength(0);
		host.fix(45.5, -122.6);
		// In REAL_TIME one fix prints its event and then an upload of count 1, with nothing
		// between.
		assertTrue(host.output.toString().matches("onLocationChanged .*\nonLocationUploaded \\{\"count\":1\\}\n"));
	}

	@Test
	public void lowBatteryDropsFixesUntilLowBatteryTrackingIsOn()
	{
		started("tracker.setProfile('PASSIVE');");
		// The sticky low-battery broadcast makes the next fix drop silently until low-battery
		// tracking is enabled.
		host.battery(true);
		host.output.setLength(0);
		host.fix(45.5, -122.6);
		assertEquals("", host.output.toString());
		run("geoloqi.enableLowBatteryTracking();");
		host.fix(45.6, -122.7);
		assertTrue(host.output.toString().startsWith("onLocationChanged"));
	}

	@Test
	public void uploadKeepsTheQueueWithoutTokenOrOnFailure()
	{
		started("tracker.setProfile('PASSIVE');");
		host.fix(45.5, -122.6);
		// Without a token the upload is silent and the fix stays queued; after USER that same fix
		// uploads with count 1. The next fix fails to upload with the server stopped, so the
		// synced date stays on the earlier fix and null prints.
		assertEquals("", run("tracker.uploadLocationQueueIfNecessary();"));
		assertEquals("onLocationUploaded {\"count\":1}\n", run(USER + "tracker.uploadLocationQueueIfNecessary();").replaceAll("onValidate.*\n", ""));
		host.fix(45.6, -122.7);
		host.server.stop();
		assertEquals("null\n", run("tracker.uploadLocationQueueIfNecessary(); say(tracker.getDateOfLastSyncedLocationUpdate() == tracker.getDateOfLastLocationUpdate() ? 'synced' : null);"));
	}
}
