/*
 * Two integer resource identifiers, held as compile-time constants for direct reference.
 */
package app.resources;

/**
 * Android resource ids.
 */
public final class ResourceIds {

	public static final int app_name = 2131689503;
	public static final int ok = 2131689770;
}
