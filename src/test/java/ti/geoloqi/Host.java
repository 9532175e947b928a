/*
 * Stand-in for the Titanium host's start, run under Robolectric (Android's stand-in): the README's
 * start command runs it, and the tests use it as the app's host.
 */
package ti.geoloqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import geoloqi.api.ApiServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.runtime.rhino.KrollBindings;
import org.appcelerator.kroll.runtime.rhino.KrollGeneratedBindings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Registers the module's bindings, gives script require('ti.geoloqi'), Ti.API.info and
 * setTimeout, starts the Geoloqi API stand-in and points the module at it, runs an app script, then
 * plays the device: a GPS fix a second, and the battery.
 * Settings (system properties): geoloqi.script (default example/app.js), geoloqi.fixes
 * ("lat,lon;lat,lon;..."), geoloqi.lowBattery (the battery is low from that fix on; 0, never).
 */
@RunWith(RobolectricTestRunner.class)
public class Host
{
	public static final String CLIENT_ID = "demo-client";
	public static final String CLIENT_SECRET = "demo-secret";
	private static final String FIXES = "45.5165,-122.6764;45.5172,-122.6751;45.5180,-122.6739;45.5188,-122.6726;45.5195,-122.6712";

	final StringBuilder output = new StringBuilder();
	final ApiServer server;
	final Application application = RuntimeEnvironment.getApplication();
	private final Context context = Context.enter();
	private final Scriptable scope = context.initStandardObjects();
	private Scriptable module;
	private long time = System.currentTimeMillis();

	public Host() throws Exception
	{
		// -1 makes Rhino interpret scripts and not compile them to Java classes.
		context.setOptimizationLevel(-1);
		// Port 0 lets the system pick a free port, and getUrl reports the one bound.
		server = new ApiServer(0, CLIENT_ID, CLIENT_SECRET);
		// Set before any script runs, because init reads this property when it builds the session.
		System.setProperty(GeoloqiModule.API_URL_PROPERTY, server.getUrl());
		KrollProxy.setContext(application);
		geoloqiGeneratedBindings.init();
		ScriptableObject.putProperty(scope, "host", Context.javaToJS(this, scope));
		run("var Ti = {API: {info: function (text) { host.info(String(text)); }}};"
			+ "function require(id) { return host.require(id); }"
			+ "function setTimeout(f, ms) { host.setTimeout(f, ms); }");
	}

	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		run(new String(Files.readAllBytes(Paths.get(System.getProperty("geoloqi.script", "example/app.js")))));
		int lowBattery = Integer.getInteger("geoloqi.lowBattery", 0);
		String[] fixes = System.getProperty("geoloqi.fixes", FIXES).split(";");
		// Fixes count from 1, so geoloqi.lowBattery=3 makes the third and later fixes report a low
		// battery. 0 never matches.
		for (int i = 1; i <= fixes.length; i++) {
			// A second of looper time passes before each fix, running any setTimeout callbacks due
			// by then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (i == lowBattery) {
				battery(true);
			}
			info("[device] fix " + i + ": " + fixes[i - 1] + (lowBattery > 0 && i >= lowBattery ? ", battery low" : ""));
			String[] fix = fixes[i - 1].split(",");
			fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
		}
		// Runs the timers still pending after the last fix, before shutting down.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		stop();
	}

	public void run(String script)
	{
		context.evaluateString(scope, script, "app.js", 1, null);
	}

	public void info(String text)
	{
		System.out.println("[INFO] " + text);
		output.append(text).append('\n');
	}

	public Scriptable require(String id)
	{
		if (!id.equals("ti.geoloqi")) {
			throw new IllegalArgumentException("No module " + id);
		}
		// One module per host, so every require gives the same object and the same session.
		if (module == null) {
			module = KrollBindings.getPrototype(GeoloqiModule.class.getName(), scope).jsConstructor(scope, new Object[0]);
		}
		return module;
	}

	public void setTimeout(Function function, double ms)
	{
		// Posted to the main looper, so the callback runs only when the looper is idled.
		new Handler(Looper.getMainLooper()).postDelayed(() -> new KrollFunction(function, scope).call(), (long) ms);
	}

	// The GPS reports a fix a second after the last one; the main looper delivers it
	public void fix(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		// Each fix is one second after the previous one, counted from when the host was made.
		location.setTime(time += 1000);
		shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
		// Idling delivers the fix and runs its listeners before fix returns, so the output is
		// ready to check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void battery(boolean low)
	{
		// Sticky, so the tracker's registerReceiver(null, ...) reads it on the next fix.
		application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_BATTERY_LOW, low));
	}

	public void stop() throws Exception
	{
		server.stop();
		KrollGeneratedBindings.dispose();
		Context.exit();
	}
}
