/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll;

/**
 * The Java side of a script object: what its binding hands property writes to.
 */
public interface KrollProxySupport
{
	void setProperty(String name, Object value);

	void onPropertyChanged(String name, Object value);
}
