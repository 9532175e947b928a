/*
 * Maps each of three Kroll proxy class names to the Rhino prototype class that binds it, covering
 * the module and its tracker and session proxies.
 */
package ti.geoloqi;

import org.appcelerator.kroll.runtime.rhino.KrollBindings;

import ti.geoloqi.proxy.LQSessionProxyPrototype;
import ti.geoloqi.proxy.LQTrackerProxyPrototype;

public class geoloqiGeneratedBindings 
{
	public static void init()
	{
		KrollBindings.addExternalBinding("ti.geoloqi.proxy.LQTrackerProxy", LQTrackerProxyPrototype.class);
		KrollBindings.addExternalBinding("ti.geoloqi.proxy.LQSessionProxy", LQSessionProxyPrototype.class);
		KrollBindings.addExternalBinding("ti.geoloqi.GeoloqiModule", GeoloqiModulePrototype.class);
	}
}
