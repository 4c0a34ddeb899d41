/*
 * Hands out one SharedPreferences per file name, built as an EncryptedPreferences on first request
 * and reused from a static map afterwards.
 */
package in.lansavik.android.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {
    private static Map<String, SharedPreferences> cache;

    public static Map<String, SharedPreferences> getCache() {
        return cache;
    }

    public static SharedPreferences getPreferences(Context context, String keyHash, String filePrefix) {
        String preferencesFile;
        // Example: a null or empty prefix gives "<package>_preferences", and "features" gives
        // "<package>_features".
        if(TextUtils.isEmpty(filePrefix)) {
            preferencesFile = context.getPackageName() + "_preferences";
        }else{
            preferencesFile = context.getPackageName() + "_" + filePrefix;
        }
        String aKeyHash;
        if(TextUtils.isEmpty(keyHash)) {
            aKeyHash = "PREFERENCES_KEY_PLACEHOLDER";
        } else {
            aKeyHash = keyHash;
        }

        if (cache == null) {
            cache = new HashMap<>();
        }

        SharedPreferences preferences;
        // Keyed by file name only, so keyHash matters just on the first call for each file.
        if (!cache.containsKey(preferencesFile)) {
            preferences = new EncryptedPreferences(context, aKeyHash, preferencesFile);
            cache.put(preferencesFile, preferences);
        } else {
            preferences = cache.get(preferencesFile);
        }
        return preferences;
    }
}
