/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll.common;

/**
 * The host's build settings: LOGD turns on the bindings' debug logging.
 */
public class TiConfig
{
	public static boolean LOGD = false;
}
