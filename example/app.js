// Example app: uses every job of the geoloqi module as a Titanium app would. The host stand-in
// runs it (see the README) and then plays the device: a GPS fix a second, and the battery.
var geoloqi = require('ti.geoloqi');

function show(label, value) {
	Ti.API.info(label + ': ' + (typeof value == 'object' && value !== null ? JSON.stringify(value) : value));
}

// Callbacks that print what they receive
function report(label) {
	return {
		onSuccess: function (answer) { show(label + ' onSuccess', answer); },
		onFailure: function (error) { show(label + ' onFailure', error); }
	};
}

show('Events', [geoloqi.LOCATION_UPLOADED, geoloqi.TRACKER_PROFILE_CHANGED, geoloqi.LOCATION_CHANGED, geoloqi.ON_VALIDATE]);
show('session before init', geoloqi.session);
geoloqi.init({clientId: 'demo-client'}, report('init without clientSecret'));
geoloqi.init({clientId: 'demo-client', clientSecret: 'demo-secret'}, report('init'));
show('session, tracker', geoloqi.session + ', ' + geoloqi.tracker);

show('low-battery tracking', geoloqi.isLowBatteryTrackingEnabled());
geoloqi.enableLowBatteryTracking();
show('after enableLowBatteryTracking', geoloqi.isLowBatteryTrackingEnabled());
geoloqi.disableLowBatteryTracking();
show('after disableLowBatteryTracking', geoloqi.isLowBatteryTrackingEnabled());

// Session: users and API calls
var session = geoloqi.session;
function user() {
	return session.getUserId() + ' ' + session.getUsername() + ', anonymous ' + session.isAnonymous();
}
geoloqi.addEventListener(geoloqi.ON_VALIDATE, function (e) { show('ON_VALIDATE', e); });
geoloqi.createUser({username: 'traveler', email: 'traveler@example.com', password: 'secret'}, {
	onSuccess: function () { show('createUser', user()); }
});
geoloqi.authenticateUser('traveler', 'secret', {
	onSuccess: function () { show('authenticateUser', user()); }
});
geoloqi.authenticateUser('traveler', 'wrong', report('authenticateUser with a wrong password'));
geoloqi.createAnonymousUser({device: 'example'}, {
	onSuccess: function () { show('createAnonymousUser', user()); }
});
session.postRequest('account/profile', {name: 'Example Traveler', city: 'Portland'}, report('postRequest account/profile'));
session.getRequest('account/profile', {}, report('getRequest account/profile'));
session.apiRequest('GET', 'nowhere', {}, report('apiRequest GET nowhere'));

// Tracker: debug logging shows each change
geoloqi.setDebug(true);
var tracker = geoloqi.tracker;
show('canSwitchToProfile PASSIVE', tracker.canSwitchToProfile('PASSIVE'));
show('canSwitchToProfile WALKING', tracker.canSwitchToProfile('WALKING'));
show('dates before any fix', tracker.getDateOfLastLocationUpdate() + ', ' + tracker.getDateOfLastSyncedLocationUpdate());
geoloqi.addEventListener(geoloqi.TRACKER_PROFILE_CHANGED, function (e) { show('TRACKER_PROFILE_CHANGED', e); });
geoloqi.addEventListener(geoloqi.LOCATION_CHANGED, function (e) {
	show('LOCATION_CHANGED', e);
	show('getDateOfLastLocationUpdate', tracker.getDateOfLastLocationUpdate());
});
geoloqi.addEventListener(geoloqi.LOCATION_UPLOADED, function (e) {
	show('LOCATION_UPLOADED', e);
	show('getDateOfLastSyncedLocationUpdate', tracker.getDateOfLastSyncedLocationUpdate());
});
show('setProfile PASSIVE', tracker.setProfile('PASSIVE'));
show('profile, status', tracker.getProfile() + ', ' + tracker.getStatus());

// After two fixes: upload the queue, read it back, then upload each fix as it comes
setTimeout(function () {
	tracker.uploadLocationQueueIfNecessary();
	session.getRequest('location/history', {}, report('getRequest location/history'));
	show('setProfile REAL_TIME', tracker.setProfile('REAL_TIME'));
	show('profile, status', tracker.getProfile() + ', ' + tracker.getStatus());
}, 2500);

// After four fixes (with -Dgeoloqi.lowBattery=4 the fourth came on a low battery and was dropped)
setTimeout(function () {
	show('getDateOfLastLocationUpdate', tracker.getDateOfLastLocationUpdate());
	geoloqi.enableLowBatteryTracking();
	show('enableLowBatteryTracking', geoloqi.isLowBatteryTrackingEnabled());
}, 4500);
