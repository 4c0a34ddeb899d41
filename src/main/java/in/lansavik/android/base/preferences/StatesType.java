package in.lansavik.android.base.preferences;

import com.google.gson.reflect.TypeToken;

import in.lansavik.android.base.model.CodeName;

/**
 * Represents the generic type CodeName[]
 */
final class StatesType extends TypeToken<CodeName[]> { }
