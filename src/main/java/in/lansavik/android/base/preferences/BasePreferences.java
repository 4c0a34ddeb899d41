/*
 * Persists the signed-in user's profile, the server-sent configuration and assorted runtime state
 * in SharedPreferences obtained from PreferenceStore. Most values go in the default file, and some
 * go in separate "features", "pre_login" and "api_call_pref" files. Scalars are stored directly,
 * while structured values become JSON through JsonMapper's shared Gson and are parsed again on
 * every read, so each call returns a newly built object. saveLoginResponse stores the profile and
 * then calls saveConfig, which rewrites the configuration keys only when the response's version
 * differs from the stored one. Getters fall back to defaults, empty collections, new objects or
 * null when a key is missing, and several do the same when the stored JSON fails to parse.
 */
package in.lansavik.android.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import in.lansavik.android.JsonMapper;
import in.lansavik.android.base.model.Alerts;
import in.lansavik.android.base.model.BaseLoginResponse;
import in.lansavik.android.base.model.CodeName;
import in.lansavik.android.base.model.CustomerSupport;
import in.lansavik.android.base.model.FeaturesConfig;
import in.lansavik.android.base.model.GeofenceTransitions;
import in.lansavik.android.base.model.Hotspot;
import in.lansavik.android.base.model.I18nConfig;
import in.lansavik.android.base.model.LeadCallStatus;
import in.lansavik.android.base.model.Menu;
import in.lansavik.android.base.model.Referrals;
import in.lansavik.android.base.model.S3Config;
import in.lansavik.android.base.model.branding.Branding;
import in.lansavik.android.base.model.login.PreLogin;
import in.lansavik.android.base.util.I18nUtil;
import in.lansavik.android.base.util.InputFieldType;
import in.lansavik.android.base.util.Util;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A wrapper to store/retrieve the app preferences.
 */
public class BasePreferences {

    /**
     * In-memory flag reached through getEnabled and setEnabled; it is never written to
     * preferences, so it is true again whenever the class is loaded in a new process.
     */
    private static boolean enabled = true;

    /**
     * Returns null, not an empty string, until setBaseUrl has stored a value.
     */
    public static String getBaseUrl(Context context) {
        SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("base_url", null);
    }


    /**
     * Stored in the default file; saveLoginResponse and saveConfig never write base_url, so it
     * survives config changes.
     */
    public static void setBaseUrl(final Context context, final String baseUrl) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("base_url", baseUrl);
        editor.apply();
    }


    /**
     * The profile keys are rewritten on every call, whatever the config version, in one editor
     * applied before saveConfig runs.
     */
    public static void saveLoginResponse(final Context context, final BaseLoginResponse loginResponse) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("client", loginResponse.getClient());
        editor.putString("code", loginResponse.getCode());
        editor.putString("name", loginResponse.getName());
        editor.putString("phone", loginResponse.getPhone());
        editor.putString("email", loginResponse.getEmail());
        editor.putBoolean("manager", loginResponse.isManager());
        editor.putString("region", loginResponse.getRegion());
        editor.putString("region_type", loginResponse.getRegionType());
        editor.apply();

        // Profile and configuration are applied through two separate editors; when the stored
        // version equals the response's version this call writes nothing.
        saveConfig(context, loginResponse);
    }

    public static void saveConfig(final Context context, final BaseLoginResponse loginResponse) {
        // Example: a stored version of 3 with a response version of 3 touches no key and skips
        // I18nUtil.reset, while a response version of 4 rewrites everything below and records 4.
        // Because getPrefConfigVersion defaults to 0, a response with version 0 on a store that
        // never saved one is skipped too. Optional sections that arrive null keep their previously
        // stored value rather than being cleared.
        if (getPrefConfigVersion(context) != loginResponse.getVersion()) {
            final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("manager_allowed_add", loginResponse.isManagerCanAdd());
            editor.putBoolean("manager_allowed_edit", loginResponse.isManagerCanEdit());
            editor.putInt("geofence_radius", loginResponse.getGeofenceRadius());
            editor.putLong("location_update_interval", loginResponse.getLocationUpdateInterval());
            editor.putLong("location_high_update_interval", loginResponse.getLocationHighUpdateInterval());
            editor.putBoolean("has_high_frequency_location_polling", loginResponse.isHasHighFrequencyLocationPolling());
            editor.putInt("connect_time_out", loginResponse.getConnectTimeOut());
            editor.putInt("read_time_out", loginResponse.getReadTimeOut());
            editor.putBoolean("gps_settings_not_required", loginResponse.isGpsSettingsNotRequired());
            editor.putBoolean("location_settings_type", loginResponse.isStartAlarmServiceForLocation());

            if (loginResponse.getFeaturesConfig() != null) {
                editor.putBoolean("meeting_editable", loginResponse.getFeaturesConfig().isNextMeetingEditable());
                // Goes through setFeaturesJson into the separate "features" file with its own
                // editor and apply, so it is stored before this method's editor is applied;
                // meeting_editable stays in the default file.
                setFeaturesJson(context, JsonMapper.getGson().toJson(loginResponse.getFeaturesConfig()));
            }

            if (loginResponse.getHflpNotificationTitle() != null) {
                editor.putString("high_frequency_location_polling_notification_title", loginResponse.getHflpNotificationTitle());
            }
            if (loginResponse.getHflpNotificationMessage() != null) {
                editor.putString("high_frequency_location_polling_notification_message", loginResponse.getHflpNotificationMessage());
            }
            if (loginResponse.getAddresses() != null) {
                editor.putString("addresses", JsonMapper.getGson().toJson(loginResponse.getAddresses()));
            }
            // Written with the same editor as the values it guards, so the version and the
            // configuration are applied together.
            editor.putInt("pref_config_version", loginResponse.getVersion());
            editor.putString("gcm_sender_id", loginResponse.getGcmSenderId());
            editor.putLong("session_time_out", loginResponse.getSessionTimeOut());

            if (loginResponse.getMenu() != null) {
                editor.putString("menu", JsonMapper.getGson().toJson(loginResponse.getMenu()));
            }
            if (loginResponse.getS3Config() != null) {
                editor.putString("s3_config", JsonMapper.getGson().toJson(loginResponse.getS3Config()));
            }
            if (loginResponse.getI18nConfig() != null) {
                editor.putString("i18n_config", JsonMapper.getGson().toJson(loginResponse.getI18nConfig()));
                // I18nUtil is reset in memory immediately, before editor.apply below; without an
                // i18n config it gets I18nConfig.defaultConfig(), but the stored i18n_config key
                // keeps whatever was saved earlier.
                I18nUtil.reset(loginResponse.getI18nConfig());
            } else {
                I18nUtil.reset(I18nConfig.defaultConfig());
            }
            if (loginResponse.getCustomerSupport() != null) {
                editor.putString("customer_support", JsonMapper.getGson().toJson(loginResponse.getCustomerSupport()));
            }
            if (loginResponse.getBranding() != null) {
                editor.putString("branding", JsonMapper.getGson().toJson(loginResponse.getBranding()));
            }
            if (loginResponse.getStrings() != null) {
                editor.putString("strings", JsonMapper.getGson().toJson(loginResponse.getStrings()));
            }
            if (loginResponse.getConsentMessages() != null) {
                editor.putString("consent_messages", JsonMapper.getGson().toJson(loginResponse.getConsentMessages()));
            }
            // Written either way, so a config that turns it off again resets it.
            editor.putBoolean("skip_lead_name", loginResponse.isSkipLeadName());

            // These four blocks keep the store-only-when-present pattern; the values are parsed
            // later by getStates, getPossibleStates, getInputFields and getMeetingDurations.
            if(loginResponse.getStates()!=null)
                editor.putString("states", JsonMapper.getGson().toJson(loginResponse.getStates()));

            if(loginResponse.getStateChanges()!=null)
                editor.putString("posible_states", JsonMapper.getGson().toJson(loginResponse.getStateChanges()));

            if(loginResponse.getInputFields()!=null)
                editor.putString("input_fields", JsonMapper.getGson().toJson(loginResponse.getInputFields()));

            if(loginResponse.getMeetingDurations()!=null)
                editor.putString("meeting_durations", JsonMapper.getGson().toJson(loginResponse.getMeetingDurations()));

            editor.apply();
        }
    }

    /**
     * Reads "client" from the platform default SharedPreferences through PreferenceManager, not
     * through PreferenceStore and its EncryptedPreferences instance that getClient uses; returns
     * "" when absent.
     */
    public static String getDefaultClient(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("client", "");
    }

    /**
     * Returns "" rather than null when no login response has been saved.
     */
    public static String getClient(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("client", "");
    }


    public static String getCode(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("code", "");
    }

    /**
     * A non-empty value is run through Html.fromHtml, so stored markup and entities come back as
     * plain text, for example "A &amp; B" becomes "A & B"; an empty value skips the call and "" is
     * returned.
     */
    public static String getName(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        String v = preferences.getString("name", "");
        if(!v.isEmpty()) {
            return Html.fromHtml(v).toString();
        }
        return v;
    }

    /**
     * Same decoding as getName, with "" when nothing is stored.
     */
    public static String getPhone(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        String v = preferences.getString("phone", "");
        if(!v.isEmpty()) {
            return Html.fromHtml(v).toString();
        }
        return v;
    }

    /**
     * Same decoding as getName, with "" when nothing is stored.
     */
    public static String getEmail(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        String v = preferences.getString("email", "");
        if(!v.isEmpty()) {
            return Html.fromHtml(v).toString();
        }
        return v;
    }


    /**
     * False until a login response has been saved.
     */
    public static boolean isManager(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("manager", false);
    }

    /**
     * manager_allowed_add and manager_allowed_edit are written only by saveConfig and read false
     * until a configuration has been stored.
     */
    public static boolean isManagerAllowedAdd(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("manager_allowed_add", false);
    }

    public static boolean isManagerAllowedEdit(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("manager_allowed_edit", false);
    }

    /**
     * Reads and parses the features JSON twice, once for the null check and once for the flag; the
     * result is false when nothing was saved.
     */
    public static boolean isFeatureEnabled(final Context context) {
        return getFeaturesConfig(context) != null ? getFeaturesConfig(context).isFeatureEnabled() : false;
    }

    public static int getFeatureLimit(final Context context) {
        // 0 when no features config has been saved.
        return getFeaturesConfig(context) != null ? getFeaturesConfig(context).getFeatureLimit() : 0;
    }

    public static String getRegion(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("region", "");
    }


    /**
     * 200 until saveConfig stores a radius.
     */
    public static int getGeofenceRadius(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getInt("geofence_radius", 200);
    }


    /**
     * The default is 600 * 1000, that is 600000. setLocationUpdateInterval writes the same key
     * that saveConfig fills, so the next config version change replaces a locally set value.
     */
    public static long getLocationUpdateInterval(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getLong("location_update_interval", 600 * 1000);
    }

    public static void setLocationUpdateInterval(final Context context, final long interval) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("location_update_interval", interval);
        editor.apply();
    }

    /**
     * Same default of 600000 as the normal interval; only saveConfig writes this key.
     */
    public static long getLocationHighUpdateInterval(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getLong("location_high_update_interval", 600 * 1000);
    }

    /**
     * 5000 until a configuration supplies connect_time_out.
     */
    public static int getConnectTimeOut(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getInt("connect_time_out", 5000);
    }


    /**
     * 10000 until a configuration supplies read_time_out.
     */
    public static int getReadTimeOut(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getInt("read_time_out", 10000);
    }

    public static boolean isGpsSettingsNotRequired(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("gps_settings_not_required", false);
    }

    /**
     * Returns null rather than an empty array when no addresses were saved; malformed JSON is not
     * caught here, so Gson's JsonSyntaxException reaches the caller.
     */
    public static String[] getAddresses(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        String value = preferences.getString("addresses", null);
        if (value != null) {
            return JsonMapper.getGson().fromJson(value, String[].class);
        }
        return null;
    }

    /**
     * Stored through Util under "alerts_list", the same key and class that getAlerts reads back.
     */
    public static void setAlerts(final Context context, Alerts alerts) {
        Util.putObjectToSharedPrefs(context, alerts, "alerts_list", Alerts.class);
    }

    public static Alerts getAlerts(final Context context) {
        return Util.getObjectFromSharedPrefs(context, "alerts_list", Alerts.class);
    }


    /**
     * A missing key and malformed JSON both yield a new empty HashMap, logged under the tag
     * BasePreferences, so callers can look up keys in those cases without a null check.
     */
    public static Map<String, String> getStrings(final Context context) {
        Map<String, String> map;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("strings", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference strings");
            map = new HashMap<>();
        } else {
            try {
                final Type type = new StringMapType().getType();
                map = JsonMapper.getGson().fromJson(value, type);
            } catch (final JsonSyntaxException ex) {
                Log.e("BasePreferences", "Invalid JSON: " + value);
                map = new HashMap<>();
            }
        }
        return map;

    }


    /**
     * Returns null when no menu was saved; malformed JSON is not caught, so Gson's exception
     * propagates.
     */
    public static Menu getMenu(final Context context) {
        final Menu menu;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("menu", null);
        if (value != null) {
            menu = JsonMapper.getGson().fromJson(value, Menu.class);
        } else {
            menu = null;
        }
        return menu;

    }

    /**
     * Same contract as getMenu: null when never saved, exception on malformed JSON.
     */
    public static S3Config getS3Config(final Context context) {
        final S3Config s3Config;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("s3_config", null);
        if (value != null) {
            s3Config = JsonMapper.getGson().fromJson(value, S3Config.class);
        } else {
            s3Config = null;
        }
        return s3Config;

    }

    /**
     * Returns what was stored, not what I18nUtil holds. When saveConfig got no i18n config, this
     * is null or an older value even though I18nUtil was reset with the default config.
     */
    public static I18nConfig getI18nConfig(final Context context) {
        final I18nConfig i18nConfig;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("i18n_config", null);
        if (value != null) {
            i18nConfig = JsonMapper.getGson().fromJson(value, I18nConfig.class);
        } else {
            i18nConfig = null;
        }
        return i18nConfig;

    }

    /**
     * Same contract as getMenu: null when never saved, exception on malformed JSON.
     */
    public static CustomerSupport getCustomerSupport(final Context context) {
        final CustomerSupport customerSupport;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("customer_support", null);
        if (value != null) {
            customerSupport = JsonMapper.getGson().fromJson(value, CustomerSupport.class);
        } else {
            customerSupport = null;
        }
        return customerSupport;

    }

    /**
     * Same contract as getMenu: null when never saved, exception on malformed JSON.
     */
    public static Branding getBranding(final Context context) {
        final Branding branding;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("branding", null);
        if (value != null) {
            branding = JsonMapper.getGson().fromJson(value, Branding.class);
        } else {
            branding = null;
        }
        return branding;

    }


    /**
     * Parses the whole consent_messages map on every call and returns the entry for type. The
     * result is null when the type is not a key, the preference was never saved, or the JSON is
     * malformed; for example, a stored {"sms":"Hi"} with type "email" gives null.
     */
    public static String getConsentMessage(final Context context, final String type) {
        String message;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("consent_messages", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference consent_messages");
            message = null;
        } else {
            try {
                final Type _type = new ConsentMessagesType().getType();
                final Map<String, String> map = JsonMapper.getGson().fromJson(value, _type);
                if (map != null && map.containsKey(type)) {
                    message = map.get(type);
                } else {
                    message = null;
                }
            } catch (final JsonSyntaxException ex) {
                Log.e("BasePreferences", "Invalid JSON: " + value);
                message = null;
            }
        }
        return message;
    }


    public static String getGcmSenderId(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("gcm_sender_id", null);
    }


    /**
     * saveConfig also writes gcm_sender_id whenever the config version changes, replacing a value
     * set here.
     */
    public static void setGcmSenderId(final Context context, final String gcmSenderId) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gcm_sender_id", gcmSenderId);
        editor.apply();
    }


    /**
     * Defaults to true, so a retry counts as required until setGcmRetryRequired stores false.
     */
    public static boolean isGcmRetryRequired(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("gcm_retry_required", true);
    }


    public static void setGcmRetryRequired(final Context context, final boolean retryRequired) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("gcm_retry_required", retryRequired);
        editor.apply();
    }


    /**
     * 0 when no configuration has been saved; saveConfig compares this with the response's version
     * to decide whether to write anything.
     */
    public static int getPrefConfigVersion(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getInt("pref_config_version", 0);
    }


    /**
     * Replaces the whole stored hotspots value with the serialized map; addHotspot calls this
     * after merging one entry.
     */
    public static void setHotspots(final Context context, final Map<String, Hotspot> hotspots) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        final String value = JsonMapper.getGson().toJson(hotspots);
        editor.putString("hotspots", value);
        editor.apply();
    }


    /**
     * A missing or malformed value gives a new empty map, so after a parse failure the next
     * addHotspot writes a map holding only the new hotspot.
     */
    public static Map<String, Hotspot> getHotspots(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("hotspots", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference hotspots");
            return new HashMap<>();
        }
        try {
            final Type type = new HotspotMapType().getType();
            return JsonMapper.getGson().fromJson(value, type);
        } catch (final JsonSyntaxException ex) {
            Log.e("Preferences", "Invalid JSON: " + value);
            return new HashMap<>();
        }
    }

    /**
     * Serializes the transitions and overwrites any set previously stored under
     * pending_geofence_transition_updates.
     */
    public static void setPendingGeofenceTransitions(final Context context, final GeofenceTransitions transitions) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        final String value = JsonMapper.getGson().toJson(transitions);
        editor.putString("pending_geofence_transition_updates", value);
        editor.apply();
    }

    /**
     * Only setLocationIntervalType writes this key; saveConfig does not, so the value keeps across
     * config updates.
     */
    public static boolean isLocationIntervalType(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("location_interval_type", false);
    }


    public static void setLocationIntervalType(final Context context, final boolean locationIntervalType) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("location_interval_type", locationIntervalType);
        editor.apply();
    }


    /**
     * Read-modify-write keyed by hotspot.getCode(): a hotspot whose code is already stored
     * replaces that entry, and any other code is added.
     */
    public static void addHotspot(final Context context, final Hotspot hotspot) {
        Map<String, Hotspot> hotspotMap = BasePreferences.getHotspots(context);
        // Covers a null result from getHotspots, which Gson returns when the stored JSON is the
        // literal null.
        if (hotspotMap == null) {
            hotspotMap = new HashMap<>();
        }
        hotspotMap.put(hotspot.getCode(), hotspot);
        BasePreferences.setHotspots(context, hotspotMap);
    }

    /**
     * A missing or malformed value gives an empty map; on a parse failure both the exception and
     * the raw value are logged.
     */
    public static Map<String, InputFieldType[]> getInputFields(final Context context) {
        Map<String, InputFieldType[]> map;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("input_fields", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference input_fields");
            map = new HashMap<>();
        } else {
            try {
                final Type type = new InputFieldMapType().getType();
                map = JsonMapper.getGson().fromJson(value, type);
            } catch (final JsonSyntaxException ex) {
                Log.e("BasePreferences", "Invalid JSON: ", ex);
                Log.e("BasePreferences", value);
                map = new HashMap<>();
            }
        }
        return map;

    }


    /**
     * saveConfig also writes this key from isStartAlarmServiceForLocation, so a later config
     * version overwrites a value set with setLocationSettingsType.
     */
    public static boolean isLocationSettingsType(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("location_settings_type", false);
    }


    public static void setLocationSettingsType(final Context context, final boolean locationSettingsType) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("location_settings_type", locationSettingsType);
        editor.apply();
    }

    /**
     * Defaults to true; saveConfig writes it only when the response carries a features config.
     */
    public static boolean isMeetingEditable(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("meeting_editable", true);
    }

    public static boolean isHasHighFrequencyLocationPolling(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("has_high_frequency_location_polling", false);
    }

    /**
     * "Location Polling" and, below, "High" are used until a configuration with the notification
     * texts is saved.
     */
    public static String getHighFrequencyLocationPollingNotificationTitle(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("high_frequency_location_polling_notification_title", "Location Polling");
    }

    public static String getHighFrequencyLocationPollingNotificationMessage(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getString("high_frequency_location_polling_notification_message", "High");
    }

    public static boolean isSkipLeadName(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getBoolean("skip_lead_name", false);
    }


    /**
     * Read through Util under "call_status", the key setLeadCallStatus writes.
     */
    public static LeadCallStatus getLeadCallStatus(Context context) {
        return Util.getObjectFromSharedPrefs(context, "call_status", LeadCallStatus.class);
    }

    public static void setLeadCallStatus(Context context, LeadCallStatus leadCallStatus) {
        Util.putObjectToSharedPrefs(context, leadCallStatus, "call_status", LeadCallStatus.class);
    }

    /**
     * A missing or malformed value yields an empty array rather than null, which lets getStateName
     * loop without a check.
     */
    public static CodeName[] getStates(final Context context) {
        CodeName[] states;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("states", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference states");
            states = new CodeName[0];
        } else {
            try {
                final Type type = new StatesType().getType();
                states = JsonMapper.getGson().fromJson(value, type);
            } catch (final JsonSyntaxException ex) {
                Log.e("BasePreferences", "Invalid JSON: " + value);
                states = new CodeName[0];
            }
        }
        return states;

    }

    /**
     * Re-reads and re-parses the states on every call, then scans them in order and returns the
     * name of the first entry whose code equals code, or "" when none matches.
     */
    public static String getStateName(final Context context, final String code){
        CodeName[] states = getStates(context);
        String state = "";
        for(CodeName codeName: states){
            if(codeName.getCode().equals(code)){
                state = codeName.getName();
                break;
            }
        }
        return state;
    }


    /**
     * Reads the "posible_states" key that saveConfig fills from getStateChanges; a missing or
     * malformed value gives an empty map.
     */
    public static Map<String, String[]> getPossibleStates(final Context context) {
        Map<String, String[]> map;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("posible_states", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference posible_states");
            map = new HashMap<>();
        } else {
            try {
                final Type type = new PossibleStatesType().getType();
                map = JsonMapper.getGson().fromJson(value, type);
            } catch (final JsonSyntaxException ex) {
                Log.e("BasePreferences", "Invalid JSON: " + value);
                map = new HashMap<>();
            }
        }
        return map;

    }


    /**
     * Same fallback as getStates: an empty array when the value is missing or unreadable.
     */
    public static CodeName[] getMeetingDurations(final Context context) {
        CodeName[] meetingDurations;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("meeting_durations", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference meeting_durations");
            meetingDurations = new CodeName[0];
        } else {
            try {
                final Type type = new MeetingDurationsType().getType();
                meetingDurations = JsonMapper.getGson().fromJson(value, type);
            } catch (final JsonSyntaxException ex) {
                Log.e("BasePreferences", "Invalid JSON: " + value);
                meetingDurations = new CodeName[0];
            }
        }
        return meetingDurations;

    }

    /**
     * Kept in the separate "pre_login" file, apart from the profile and config. A missing or
     * malformed value gives a new PreLogin instead of null, so getServerClock can call it without
     * a check.
     */
    public static PreLogin getPreLogin(final Context context) {
        PreLogin preLogin;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, "pre_login");
        final String value = preferences.getString("pre_login", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference pre_login");
            preLogin = new PreLogin();
        } else {
            try {
                preLogin = JsonMapper.getGson().fromJson(value, PreLogin.class);
            } catch (final JsonSyntaxException ex) {
                Log.e("Preferences", "Invalide JSON: " + value);
                preLogin = new PreLogin();
            }
        }
        return preLogin;
    }


    /**
     * The server's clock: the time it sent with the stored pre-login data plus the time elapsed on
     * this device since that was fetched. Without pre-login data, the device clock.
     */
    public static Date getServerClock(final Context context) {
        PreLogin preLogin = getPreLogin(context);
        long now = System.currentTimeMillis();
        // A zero timestamp falls back to the device clock.
        if (preLogin.getTimestamp() == 0) {
            return new Date(now);
        }
        // Example: a timestamp of 1000000, a pre-login request time of 500000 and now at 520000
        // give 1000000 + (520000 - 500000) = 1020000.
        return new Date(preLogin.getTimestamp() + (now - preLogin.getPreLoginRequestTime()));
    }

    public static void setPreLogin(final Context context, final PreLogin preLogin) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, "pre_login");
        final SharedPreferences.Editor editor = preferences.edit();
        final String value = JsonMapper.getGson().toJson(preLogin);
        editor.putString("pre_login", value);
        editor.apply();
    }


    /**
     * A missing or malformed value returns a new Referrals rather than null, and addReferrals
     * builds on that object.
     */
    public static Referrals getReferrals(Context context) {
        Referrals referrals;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final String value = preferences.getString("referrals", null);
        if (value == null) {
            Log.e("BasePreferences", "Cannot read preference referrals");
            referrals = new Referrals();
        } else {
            try {
                referrals = JsonMapper.getGson().fromJson(value, Referrals.class);
            } catch (final JsonSyntaxException ex) {
                Log.e("Preferences", "Invalid JSON: " + value);
                referrals = new Referrals();
            }
        }
        return referrals;
    }


    /**
     * Appends the incoming results to the stored list and takes lastUpdated from the incoming
     * batch. Entries are not compared, so repeats are kept; for example, 3 stored plus 2 incoming
     * stores 5. An empty batch returns before anything is read or written, leaving lastUpdated
     * unchanged.
     */
    public static void addReferrals(Context context, Referrals referrals) {
        if (referrals.getResults().size() == 0)
            return;
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        final SharedPreferences.Editor editor = preferences.edit();
        Referrals oldReferrals = getReferrals(context);
        List<CodeName> completeList = oldReferrals.getResults();
        // When the stored Referrals has no list yet, the incoming list itself becomes the stored
        // one.
        if (completeList != null)
            completeList.addAll(referrals.getResults());
        else
            completeList = referrals.getResults();
        oldReferrals.setLastUpdated(referrals.getLastUpdated());
        oldReferrals.setResults(completeList);
        String value = JsonMapper.getGson().toJson(oldReferrals);
        editor.putString("referrals", value);
        editor.apply();
    }

    public static boolean getEnabled() {
        return BasePreferences.enabled;
    }

    public static void setEnabled(boolean enabledStatus) {
        BasePreferences.enabled = enabledStatus;
    }

    /**
     * 259200000 until a configuration stores session_time_out.
     */
    public static long getSessionTimeOut(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, null);
        return preferences.getLong("session_time_out", 259200000L);
    }

    /**
     * Kept in its own "api_call_pref" file; 0 until setActiveApiCallTime stores a value.
     */
    public static long getActiveApiCallTime(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, "api_call_pref");
        return preferences.getLong("active_api_call_time", 0);
    }


    public static void setActiveApiCallTime(final Context context, final long activeApiCallTime) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, "api_call_pref");
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("active_api_call_time", activeApiCallTime);
        editor.apply();
    }

    /**
     * Writes to the separate "features" file; saveConfig passes the Gson JSON of the response's
     * features config.
     */
    public static void setFeaturesJson(final Context context, String featureConfig) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, "features");
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("features", featureConfig);
        editor.apply();
    }

    /**
     * Returns null when nothing was saved, since Gson returns null for a null input string;
     * malformed JSON throws out of this method and out of isFeatureEnabled and getFeatureLimit.
     */
    public static FeaturesConfig getFeaturesConfig(final Context context) {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context, null, "features");
        String featureConfigJson = preferences.getString("features", null);
        return JsonMapper.getGson().fromJson(featureConfigJson, FeaturesConfig.class);
    }

}
