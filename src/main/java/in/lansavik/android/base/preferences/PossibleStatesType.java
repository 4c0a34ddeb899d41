package in.lansavik.android.base.preferences;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Represents the generic type Map<String, String[]>
 */
final class PossibleStatesType extends TypeToken<Map<String, String[]>> { }
