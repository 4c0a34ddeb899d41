/*
 * Keys for TrackingManager's tracker cache; its send methods use APP_TRACKER.
 */
package in.lansavik.android.base.tracking;

enum TrackerName {
	APP_TRACKER,
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER,
}
