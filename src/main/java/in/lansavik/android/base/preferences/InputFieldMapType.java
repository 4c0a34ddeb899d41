package in.lansavik.android.base.preferences;

import com.google.gson.reflect.TypeToken;

import in.lansavik.android.base.util.InputFieldType;

import java.util.Map;

/**
 * Represents the generic type Map<String, InputFieldType[]>
 */
final class InputFieldMapType extends TypeToken<Map<String, InputFieldType[]>> { }
