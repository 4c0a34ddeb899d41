/*
 * Builds API endpoint strings by joining a server base URL and a fixed path that ends in '?'; two
 * endpoints then add a query parameter that starts with '&'. The Context methods take the base URL
 * from BasePreferences. getLoginUrl takes it from the caller, and getPreLoginUrl leaves it off and
 * never reads its context.
 */
package in.lansavik.android.base.util;

import android.content.Context;

import in.lansavik.android.base.preferences.BasePreferences;

/**
 * Utility class for getting the URLs of APIs. Most URLs are prefixed with the base URL from
 * {@link BasePreferences}.
 */
public class BaseUrls {

  /**
   * Every path ends in '?', so a parameter joined to it begins the query, and the leading '&' of
   * CODE_PARAM and TIMESTAMP_PARAM gives forms such as '?&code='.
   */
  private static final String PRE_LOGIN_URL = "/get-server-time?";
  private static final String LOGIN_URL = "/users/session?";
  private static final String LEADS_URL = "/v2/bulk/leads?";
  private static final String PASSWORD_CHANGE_URL = "/change-password?";
  private static final String OTP_PASSWORD_CHANGE_URL = "/users/resetPass?";
  private static final String ADD_LEAD_URL = "/leads?";
  private static final String EDIT_LEAD_URL = "/edit_lead?";
  private static final String UPDATE_LEAD_URL = "/update_lead_status?";
  private static final String REFERRALS_URL = "/leads/referrals?";
  private static final String LEAD_DETAILS_URL = "/lead?";
  private static final String ACTIVITY_FEED_URL = "/v2/activities?";
  private static final String NOTIFICATION_URL = "/notifications?";
  private static final String ALERTS_URL = "/alerts?";
  private static final String ATC_URL = "/atc?";
  private static final String DASHBOARD_URL = "/dashboard/leads?";
  private static final String UPDATE_MEETING_URL = "/leads/meeting?";
  private static final String UPDATE_LOCATION_URL = "/edit_location?";

  private static final String CODE_PARAM = "&code=";
  private static final String TIMESTAMP_PARAM = "&timestamp=";

  public static String getPreLoginUrl(Context context) {
    // Returns the bare path with no base URL in front.
    return PRE_LOGIN_URL;
  }

  public static String getLoginUrl(String baseUrl) {
    // Uses the base URL passed in rather than the stored one.
    return baseUrl + LOGIN_URL;
  }

  public static String getPasswordChangeUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + PASSWORD_CHANGE_URL;
  }

  public static String getOtpPasswordChangeUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + OTP_PASSWORD_CHANGE_URL;
  }

  public static String getLeadsUrl(Context context) {
    // Leads come from a path with a 'v2' prefix; the activity feed is the only other path here
    // that has one.
    return BasePreferences.getBaseUrl(context) + LEADS_URL;
  }

  public static String getAddLeadUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + ADD_LEAD_URL;
  }

  public static String getEditLeadUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + EDIT_LEAD_URL;
  }

  public static String getUpdateLeadUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + UPDATE_LEAD_URL;
  }

  /**
   * The timestamp is appended as a decimal long, e.g. "/leads/referrals?&timestamp=1500".
   */
  public static String getReferralsUrl(Context context, long timestamp) {
    return BasePreferences.getBaseUrl(context) + REFERRALS_URL + TIMESTAMP_PARAM + timestamp;
  }

  public static String getLeadDetailsUrl(Context context, String code) {
    // For code 'L7' this yields the base URL followed by '/lead?&code=L7'; a null code is appended
    // as the text 'null'.
    return BasePreferences.getBaseUrl(context) + LEAD_DETAILS_URL + CODE_PARAM + code;
  }

  public static String getActivityFeedUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + ACTIVITY_FEED_URL;
  }

  public static String getAlertsUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + ALERTS_URL;
  }

  public static String getATCUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + ATC_URL;
  }

  public static String getDashboardUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + DASHBOARD_URL;
  }

  public static String getUpdateMeetingUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + UPDATE_MEETING_URL;
  }

  public static String getUpdateLocationUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + UPDATE_LOCATION_URL;
  }

  public static String getNotificationsUrl(Context context) {
    return BasePreferences.getBaseUrl(context) + NOTIFICATION_URL;
  }
}
