/*
 * Stand-in for the Titanium SDK (the host that loads this module; no registry serves it): only
 * what this module's files call.
 */
package org.appcelerator.kroll;

/**
 * Base of a module's Java proxy.
 */
public class KrollModule extends KrollProxy
{
}
