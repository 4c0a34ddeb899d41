package in.lansavik.android.base.preferences;

import com.google.gson.reflect.TypeToken;

import in.lansavik.android.base.model.Hotspot;

import java.util.Map;

/**
 * Represents the generic type Map<String, Hotspot>
 */
final class HotspotMapType extends TypeToken<Map<String, Hotspot>> { }
