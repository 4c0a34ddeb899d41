package in.lansavik.android;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * One Gson for the whole app. Wire keys are snake_case, so model fields in camelCase map to them
 * (userLocation is sent as user_location).
 */
public class JsonMapper {
    private static final JsonMapper INSTANCE = new JsonMapper();

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private JsonMapper() {
    }

    public static JsonMapper getInstance() {
        return INSTANCE;
    }

    public static Gson getGson() {
        return INSTANCE.gson;
    }

    /**
     * A null input gives null; malformed JSON throws JsonSyntaxException.
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        return json == null ? null : gson.fromJson(json, clazz);
    }

    public <T> T fromJson(String json, Type type) {
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * The string as a quoted JSON value, e.g. abc gives "abc" with the quotes.
     */
    public String encodeString(String value) {
        return gson.toJson(value);
    }
}
