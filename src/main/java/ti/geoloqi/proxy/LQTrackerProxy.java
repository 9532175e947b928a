/*
 * Location fixes arrive from the provider of the current profile and are added to an in-memory
 * queue, stamped with their date and reported as onLocationChanged, unless the battery is low and
 * the module's low-battery tracking is off. REAL_TIME uploads right after each fix; PASSIVE only
 * queues until uploadLocationQueueIfNecessary is called. An upload sends the whole queue as one
 * POST through the module's session and clears it only when send answers non-null, so a failed or
 * tokenless upload keeps every fix for the next try. Updates are requested on the main looper, so
 * onLocationChanged runs there.
 */
package ti.geoloqi.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;

import ti.geoloqi.GeoloqiModule;

/**
 * Tracks the device's location under a profile, queues each fix and uploads the queue through the
 * module's session.
 */
public class LQTrackerProxy extends KrollProxy implements LocationListener
{
	private static final String TAG = "LQTrackerProxy";

	// Each profile's location provider (none for OFF) and the status it tracks with
	private enum Profile
	{
		OFF(null, "NOT_TRACKING"),
		PASSIVE(LocationManager.PASSIVE_PROVIDER, "QUEUEING"),
		REAL_TIME(LocationManager.GPS_PROVIDER, "LIVE");

		final String provider;
		final String status;

		Profile(String provider, String status)
		{
			this.provider = provider;
			this.status = status;
		}
	}

	private final GeoloqiModule module;
	private final LocationManager locationManager;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(LQSessionProxy.ISO_8601_DATE, Locale.US);
	private final ArrayList<Location> queue = new ArrayList<>();
	/**
	 * Starts OFF with no updates requested.
	 */
	private Profile profile = Profile.OFF;
	private String dateOfLastLocationUpdate;
	private String dateOfLastSyncedLocationUpdate;

	public LQTrackerProxy(GeoloqiModule module)
	{
		this.module = module;
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Profile find(String name)
	{
		// Exact, case-sensitive match on the enum constant name; any other string gives null.
		for (Profile profile : Profile.values()) {
			if (profile.name().equals(name)) {
				return profile;
			}
		}
		return null;
	}

	public boolean canSwitchToProfile(String name)
	{
		Profile next = find(name);
		// OFF is always allowed and needs no provider; an unknown name is null and stops before
		// isProviderEnabled, so 'WALKING' gives false; PASSIVE and REAL_TIME need their provider
		// enabled.
		return next == Profile.OFF || next != null && locationManager.isProviderEnabled(next.provider);
	}

	public boolean setProfile(String name)
	{
		if (!canSwitchToProfile(name)) {
			return false;
		}
		Profile old = profile;
		profile = find(name);
		// Removing first keeps at most one provider feeding this listener; switching to OFF only
		// removes. Setting the same profile again re-registers and still fires the change event.
		locationManager.removeUpdates(this);
		if (profile.provider != null) {
			// Minimum time 0 and distance 0, so every fix the provider reports is delivered.
			locationManager.requestLocationUpdates(profile.provider, 0, 0, this, Looper.getMainLooper());
		}
		if (module.isDebug()) {
			Log.d(TAG, "Profile " + old + " -> " + profile);
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put("profile", profile.name());
		data.put("oldProfile", old.name());
		module.fireEvent(GeoloqiModule.TRACKER_PROFILE_CHANGED, data);
		return true;
	}

	public String getProfile()
	{
		return profile.name();
	}

	public String getStatus()
	{
		return profile.status;
	}

	public String getDateOfLastLocationUpdate()
	{
		return dateOfLastLocationUpdate;
	}

	public String getDateOfLastSyncedLocationUpdate()
	{
		return dateOfLastSyncedLocationUpdate;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Registering a null receiver returns the last sticky battery broadcast without
		// registering anything; if none was sent it is null and the fix is kept.
		Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null && battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false) && !module.isLowBatteryTrackingEnabled()) {
			if (module.isDebug()) {
				Log.d(TAG, "Battery low: fix dropped");
			}
			return;
		}
		queue.add(location);
		// The date comes from the fix's own time, not from when it was received.
		dateOfLastLocationUpdate = dateFormat.format(new Date(location.getTime()));
		if (module.isDebug()) {
			Log.d(TAG, "Fix queued: " + location.getLatitude() + "," + location.getLongitude());
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put("latitude", location.getLatitude());
		data.put("longitude", location.getLongitude());
		data.put("accuracy", location.getAccuracy());
		data.put("altitude", location.getAltitude());
		data.put("speed", location.getSpeed());
		data.put("date", dateOfLastLocationUpdate);
		module.fireEvent(GeoloqiModule.LOCATION_CHANGED, data);
		// A failed or tokenless upload here leaves the queue, so the next fix resends all earlier
		// ones too.
		if (profile == Profile.REAL_TIME) {
			uploadLocationQueueIfNecessary();
		}
	}

	public void uploadLocationQueueIfNecessary()
	{
		LQSessionProxy session = module.getSession();
		// Without a token nothing is sent and the queue is kept.
		if (queue.isEmpty() || session.getAccessToken() == null) {
			return;
		}
		// Each fix becomes {date, location: {type: "point", position: {...}}}, with the accuracy
		// sent as horizontal_accuracy.
		Object[] points = new Object[queue.size()];
		for (int i = 0; i < points.length; i++) {
			Location location = queue.get(i);
			HashMap<String, Object> position = new HashMap<>();
			position.put("latitude", location.getLatitude());
			position.put("longitude", location.getLongitude());
			position.put("altitude", location.getAltitude());
			position.put("speed", location.getSpeed());
			position.put("horizontal_accuracy", location.getAccuracy());
			HashMap<String, Object> place = new HashMap<>();
			place.put("position", position);
			place.put("type", "point");
			HashMap<String, Object> point = new HashMap<>();
			point.put("date", dateFormat.format(new Date(location.getTime())));
			point.put("location", place);
			points[i] = point;
		}
		// Null callbacks make send's onFailure call do nothing; a null answer keeps the queue
		// untouched.
		if (session.send("POST", LQSessionProxy.API_PATH_LOCATION_UPDATE, points, null) == null) {
			return;
		}
		// Taken from the last queued fix, so after a full upload it equals
		// dateOfLastLocationUpdate; two queued fixes give count 2 below.
		dateOfLastSyncedLocationUpdate = dateFormat.format(new Date(queue.get(queue.size() - 1).getTime()));
		queue.clear();
		HashMap<String, Object> data = new HashMap<>();
		data.put("count", points.length);
		module.fireEvent(GeoloqiModule.LOCATION_UPLOADED, data);
	}
}
