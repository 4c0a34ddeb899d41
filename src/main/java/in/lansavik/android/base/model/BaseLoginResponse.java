/*
 * Login response carrying the user's identity and role flags, plus the settings the app runs with.
 * These cover location and geofence values, network timeouts, the menu, strings, branding, lead
 * states, input fields and feature switches. Apart from the session timeout default and the
 * features config, every value is returned exactly as stored, so absent fields read as null, false
 * or zero.
 */
package in.lansavik.android.base.model;

import in.lansavik.android.base.model.branding.Branding;
import in.lansavik.android.base.util.InputFieldType;

import java.util.List;
import java.util.Map;

public class BaseLoginResponse extends BaseResponse {

    private String code;
    private String name;
    private String email;
    private String phone;
    private boolean manager;
    private boolean managerCanAdd;
    private boolean managerCanEdit;
    private S3Config s3Config;
    private String region;
    private String regionType;
    private int geofenceRadius;
    private long locationUpdateInterval;
    private long locationHighUpdateInterval;
    private int connectTimeOut;
    private int readTimeOut;
    private boolean gpsSettingsNotRequired;
    private String[] addresses;
    private Menu menu;
    private String client;
    private I18nConfig i18nConfig;
    private Map<String, String> strings;
    private Map<String, String> consentMessages;
    private String gcmSenderId;
    private boolean startAlarmServiceForLocation;
    private int version;
    private long time;
    private Branding branding;
    private boolean skipLeadName;
    /**
     * States, state changes and input fields are returned as the stored array and map instances,
     * so a caller that modifies them changes this response.
     */
    private CodeName[] states;
    private Map<String, String[]> stateChanges;
    private Map<String, List<InputFieldType>> inputFields;
    private CodeName[] meetingDurations;
    private boolean hasHighFrequencyLocationPolling;
    private String hflpNotificationTitle;
    private String hflpNotificationMessage;
    /**
     * 24 * 60 * 60 * 1000 * 3 is 259,200,000 ms, or three days. The product is computed in int and
     * stays under 2,147,483,647, so it does not overflow before widening to long.
     */
    private long sessionTimeOut = 24 * 60 * 60 * 1000 * 3;
    private FeaturesConfig featuresConfig;
    private CustomerSupport customerSupport;
    private String msg;
    private String clientName;
    private String role;
    private boolean passwordResetRequired;

    public String getClient() {
        return client;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isManager() {
        return manager;
    }

    public boolean isManagerCanAdd() {
        return managerCanAdd;
    }

    public boolean isManagerCanEdit() {
        return managerCanEdit;
    }

    public String getRegion() {
        return region;
    }

    public String getRegionType() {
        return regionType;
    }

    public int getGeofenceRadius() {
        return geofenceRadius;
    }

    public long getLocationUpdateInterval() {
        return locationUpdateInterval;
    }

    public long getLocationHighUpdateInterval() {
        return locationHighUpdateInterval;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public boolean isGpsSettingsNotRequired() {
        return gpsSettingsNotRequired;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public Menu getMenu() {
        return menu;
    }

    public S3Config getS3Config() {
        return s3Config;
    }

    public I18nConfig getI18nConfig() {
        return i18nConfig;
    }

    public CustomerSupport getCustomerSupport() {
        return customerSupport;
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    public Map<String, String> getConsentMessages() { return consentMessages; }

    public String getGcmSenderId() { return gcmSenderId; }

    public boolean isStartAlarmServiceForLocation() {
        return startAlarmServiceForLocation;
    }

    public int getVersion() {
        return version;
    }

    public Branding getBranding() {
        return branding;
    }

    public boolean isSkipLeadName() {
        return skipLeadName;
    }

    public CodeName[] getStates() {
        return states;
    }

    public Map<String, String[]> getStateChanges() {
        return stateChanges;
    }

    public Map<String, List<InputFieldType>> getInputFields() {
        return inputFields;
    }

    public CodeName[] getMeetingDurations() {
        return meetingDurations;
    }

    public boolean isHasHighFrequencyLocationPolling() {
        return hasHighFrequencyLocationPolling;
    }

    public String getHflpNotificationTitle() {
        return hflpNotificationTitle;
    }

    public String getHflpNotificationMessage() {
        return hflpNotificationMessage;
    }

    public long getSessionTimeOut() { return sessionTimeOut; }

    public FeaturesConfig getFeaturesConfig() {
        // Never returns null. When no config is stored, it builds a new FeaturesConfig on each
        // call, with both flags false and both ints zero.
        return featuresConfig == null ? new FeaturesConfig() : featuresConfig;
    }

    public String getMsg() {
        return msg;
    }

    public String getClientName() {
        return clientName;
    }

    public String getRole() {
        return role;
    }

    public boolean isPasswordResetRequired() {
        return passwordResetRequired;
    }
}
