/*
 * Declares fixed int identifiers as public static final constants in a final class with no
 * methods. Because they are compile-time constants, the values are copied into the code that reads
 * them, so a changed value takes effect only after that code is recompiled. No two constants share
 * a value.
 */
package com.lantavia.scanner;

public final class ResourceIds {
    /**
     * The ten upper-case names, down to WEB_SEC_PKG_NAMES, all have smaller values than every
     * lower-case name below.
     */
    public static final int APP_STATE_ID = 2131623936;
    public static final int FEATURE_ACTIVATION_ID = 2131623947;
    public static final int FGND_SERVICES_ID = 2131623948;
    public static final int HIGH_PRIORITY_ID = 2131623949;
    public static final int OFFERS_ID = 2131623960;
    public static final int PRIVACY_ID = 2131623962;
    public static final int SECURITY_ID = 2131623963;
    /**
     * NIMBUS_TARGET and NIMBUS_AM_TARGET break the rising order of the values around them, so the
     * list is not sorted by value.
     */
    public static final int NIMBUS_TARGET = 2131623958;
    public static final int NIMBUS_AM_TARGET = 2131623957;
    public static final int WEB_SEC_PKG_NAMES = 2131623964;
    public static final int accessibility_service_description = 2131624005;
    public static final int app_name_long = 2131624051;
    /**
     * The common_google_play_services_ constants run consecutively from 2131624098 to 2131624112,
     * and the three common_ entries after them plus company_name continue the run to 2131624116.
     */
    public static final int common_google_play_services_enable_button = 2131624098;
    public static final int common_google_play_services_enable_text = 2131624099;
    public static final int common_google_play_services_enable_title = 2131624100;
    public static final int common_google_play_services_install_button = 2131624101;
    public static final int common_google_play_services_install_text = 2131624102;
    public static final int common_google_play_services_install_title = 2131624103;
    public static final int common_google_play_services_notification_channel_name = 2131624104;
    public static final int common_google_play_services_notification_ticker = 2131624105;
    public static final int common_google_play_services_unknown_issue = 2131624106;
    public static final int common_google_play_services_unsupported_text = 2131624107;
    public static final int common_google_play_services_update_button = 2131624108;
    public static final int common_google_play_services_update_text = 2131624109;
    public static final int common_google_play_services_update_title = 2131624110;
    public static final int common_google_play_services_updating_text = 2131624111;
    public static final int common_google_play_services_wear_update_text = 2131624112;
    public static final int common_open_on_phone = 2131624113;
    public static final int common_signin_button_text = 2131624114;
    public static final int common_signin_button_text_long = 2131624115;
    public static final int company_name = 2131624116;
    public static final int gcm_fallback_notification_channel_label = 2131624157;
    /**
     * The four joda_time_android_ constants are consecutive, 2131624172 to 2131624175.
     */
    public static final int joda_time_android_date_time = 2131624172;
    public static final int joda_time_android_preposition_for_date = 2131624173;
    public static final int joda_time_android_preposition_for_time = 2131624174;
    public static final int joda_time_android_relative_time = 2131624175;
    /**
     * The notif_cat_ constants come in seven pairs, each name followed by a _desc constant one
     * higher, running consecutively from 2131624210 to 2131624223; the two
     * notification_fg_service_ entries continue the run to 2131624225.
     */
    public static final int notif_cat_app_state = 2131624210;
    public static final int notif_cat_app_state_desc = 2131624211;
    public static final int notif_cat_feature_activation = 2131624212;
    public static final int notif_cat_feature_activation_desc = 2131624213;
    public static final int notif_cat_foreground_services = 2131624214;
    public static final int notif_cat_foreground_services_desc = 2131624215;
    public static final int notif_cat_high_priority = 2131624216;
    public static final int notif_cat_high_priority_desc = 2131624217;
    public static final int notif_cat_offers = 2131624218;
    public static final int notif_cat_offers_desc = 2131624219;
    public static final int notif_cat_privacy = 2131624220;
    public static final int notif_cat_privacy_desc = 2131624221;
    public static final int notif_cat_security = 2131624222;
    public static final int notif_cat_security_desc = 2131624223;
    public static final int notification_fg_service_content = 2131624224;
    public static final int notification_fg_service_title = 2131624225;
    public static final int status_bar_notification_info_overflow = 2131624293;
}
