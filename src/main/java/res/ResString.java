/*
 * String resource ids as int constants, resolved with Context.getString or passed to any view
 * method that takes a string resource id. Each field holds the R.string id of the same resource,
 * so renaming a string means changing its line here too. The fields run in alphabetical order,
 * ignoring case, which keeps related families such as the connection_, manufacturer_, red_packet_
 * and status_ ids next to each other.
 */
package res;

import my.vipchat.app.R;

/**
 * String resource ids.
 */
public final class ResString {
    public static final int auto_start_tip = R.string.auto_start_tip;
    public static final int connection_healthy = R.string.connection_healthy;
    public static final int connection_unavailable = R.string.connection_unavailable;
    public static final int connection_unhealthy = R.string.connection_unhealthy;
    public static final int font_size_label = R.string.font_size_label;
    public static final int font_size_standard = R.string.font_size_standard;
    public static final int manufacturer_guide_message = R.string.manufacturer_guide_message;
    public static final int manufacturer_guide_title = R.string.manufacturer_guide_title;
    public static final int manufacturer_tip = R.string.manufacturer_tip;
    public static final int message_reliability = R.string.message_reliability;
    /**
     * pinnedMessagesTitle and searchWithMemberTitle keep the camelCase of their resource names, so
     * these field names match the resources exactly.
     */
    public static final int pinnedMessagesTitle = R.string.pinnedMessagesTitle;
    /**
     * The eleven red_packet_ ids sort among themselves by name, not by screen or by the order a
     * flow shows them.
     */
    public static final int red_packet_amount_invalid = R.string.red_packet_amount_invalid;
    public static final int red_packet_amount_required = R.string.red_packet_amount_required;
    public static final int red_packet_balance_hint = R.string.red_packet_balance_hint;
    public static final int red_packet_balance_insufficient = R.string.red_packet_balance_insufficient;
    public static final int red_packet_default_greeting = R.string.red_packet_default_greeting;
    public static final int red_packet_detail_failed = R.string.red_packet_detail_failed;
    public static final int red_packet_detail_title = R.string.red_packet_detail_title;
    public static final int red_packet_no_missing = R.string.red_packet_no_missing;
    public static final int red_packet_send_result = R.string.red_packet_send_result;
    public static final int red_packet_send_title = R.string.red_packet_send_title;
    public static final int searchWithMemberTitle = R.string.searchWithMemberTitle;
    public static final int status_disabled = R.string.status_disabled;
    public static final int status_enabled = R.string.status_enabled;
    public static final int test_notification_content = R.string.test_notification_content;
    public static final int test_notification_title = R.string.test_notification_title;
    public static final int unknown_manufacturer = R.string.unknown_manufacturer;
}
