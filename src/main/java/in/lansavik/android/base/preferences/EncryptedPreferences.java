/*
 * Wraps a plain SharedPreferences file and a key from Security.generateKey. Writers tag each value
 * with a type letter, turn it into text and store the encrypted string under the plain name;
 * readers decrypt, check the letter and parse the text back. Sets are stored as JSON, other values
 * by their string form. contains, remove, clear and change listeners go straight to the plain
 * file, as they work on names alone.
 */
package in.lansavik.android.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.util.security.Security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * SharedPreferences over the plain preferences file of the same name, with every value stored
 * encrypted. Keys stay readable, so clearing or removing through the plain file works too. Each
 * stored value is its type letter, a colon and its text, before encryption.
 */
public class EncryptedPreferences implements SharedPreferences {
    private final SharedPreferences preferences;
    private final SecretKey key;

    public EncryptedPreferences(Context context, String keyHash, String fileName) {
        this.preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.key = Security.generateKey(context, keyHash);
    }

    private String read(String name, char type) {
        String plain = Security.decrypt(preferences.getString(name, null), key);
        // A value needs at least the letter and the colon. When decrypt returns null, the text is
        // shorter, or the letter differs from type, the result is null and the getter returns its
        // default. Example: "i:42" read as 'i' gives "42", read as 's' gives null.
        return plain != null && plain.length() > 1 && plain.charAt(0) == type ? plain.substring(2) : null;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only string entries are decrypted; other entries, and those decrypting to null or to
            // fewer than two characters, are left out of the map.
            String plain = entry.getValue() instanceof String ? Security.decrypt((String) entry.getValue(), key) : null;
            if (plain != null && plain.length() > 1) {
                // The letter picks the boxed type, so values come back as Integer, Long, Float,
                // Boolean, HashSet or String.
                all.put(entry.getKey(), decode(plain.charAt(0), plain.substring(2)));
            }
        }
        return all;
    }

    private static Object decode(char type, String text) {
        switch (type) {
            case 'i':
                // A text that does not parse throws NumberFormatException to the caller of getInt
                // or getAll.
                return Integer.valueOf(text);
            case 'l':
                return Long.valueOf(text);
            case 'f':
                return Float.valueOf(text);
            case 'b':
                // Boolean.valueOf gives true only for "true", ignoring case; anything else gives
                // false.
                return Boolean.valueOf(text);
            case 'S':
                // Reads back the JSON array putStringSet writes.
                return JsonMapper.getGson().fromJson(text, new TypeToken<HashSet<String>>() { }.getType());
            default:
                // 's' and any unknown letter return the text unchanged.
                return text;
        }
    }

    /** The stored value of the given type, decoded as getAll decodes it, or the default. */
    @SuppressWarnings("unchecked")
    private <T> T get(String name, char type, T defValue) {
        String value = read(name, type);
        // The cast holds because each getter passes the letter of its own type; e.g. getInt passes
        // 'i', decode returns an Integer, and the caller unboxes it.
        return value != null ? (T) decode(type, value) : defValue;
    }

    @Override
    public String getString(String name, String defValue) {
        return get(name, 's', defValue);
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        return get(name, 'S', defValues);
    }

    @Override
    public int getInt(String name, int defValue) {
        return get(name, 'i', defValue);
    }

    @Override
    public long getLong(String name, long defValue) {
        return get(name, 'l', defValue);
    }

    @Override
    public float getFloat(String name, float defValue) {
        return get(name, 'f', defValue);
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        return get(name, 'b', defValue);
    }

    @Override
    public boolean contains(String name) {
        // Checks the plain file, so a name whose value no longer decrypts still counts as present.
        return preferences.contains(name);
    }

    @Override
    public Editor edit() {
        // Each call wraps a new platform editor; changes reach the file only on commit or apply.
        return new EncryptedEditor(preferences.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private class EncryptedEditor implements Editor {
        private final Editor editor;

        EncryptedEditor(Editor editor) {
            this.editor = editor;
        }

        private Editor put(String name, char type, Object value) {
            // A null value removes the key, as in the platform's editor.
            if (value == null) {
                editor.remove(name);
            } else {
                // Example: putInt("n", 5) stores the encryption of "i:5"; the char joins the ":"
                // string, and the value's string form supplies the text.
                editor.putString(name, Security.encrypt(type + ":" + value, key));
            }
            return this;
        }

        @Override
        public Editor putString(String name, String value) {
            return put(name, 's', value);
        }

        @Override
        public Editor putStringSet(String name, Set<String> values) {
            // Sets become a JSON array so decode can rebuild them; a null set removes the name.
            return put(name, 'S', values == null ? null : JsonMapper.getGson().toJson(values));
        }

        @Override
        public Editor putInt(String name, int value) {
            return put(name, 'i', value);
        }

        @Override
        public Editor putLong(String name, long value) {
            return put(name, 'l', value);
        }

        @Override
        public Editor putFloat(String name, float value) {
            return put(name, 'f', value);
        }

        @Override
        public Editor putBoolean(String name, boolean value) {
            return put(name, 'b', value);
        }

        @Override
        public Editor remove(String name) {
            // Names are stored unencrypted, so removal needs no key.
            editor.remove(name);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
