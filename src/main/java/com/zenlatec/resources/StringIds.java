/*
 * Compile-time int constants named after text entries; as static final literals they are inlined
 * into any class that uses them, so changing a value means recompiling those classes.
 */
package com.zenlatec.resources;

public final class StringIds {

    /**
     * The 24 values are distinct and form a gap-free run, though they are listed out of numeric
     * order, so each can serve as a switch label.
     */
    public static final int app_name = 2131099648;

    public static final int back_pressed = 2131099663;

    public static final int button_cancel = 2131099669;

    public static final int button_no = 2131099671;

    public static final int button_ok = 2131099668;

    public static final int button_yes = 2131099670;

    public static final int comm_fail = 2131099658;

    public static final int comm_fail_title = 2131099657;

    public static final int log_tag = 2131099649;

    public static final int auto_discovery_fail_message = 2131099665;

    public static final int auto_discovery_fail_title = 2131099664;

    public static final int connection_ok = 2131099654;

    public static final int lost_connection = 2131099652;

    public static final int no_sensor_message = 2131099667;

    public static final int no_sensor_title = 2131099666;

    /**
     * Title and message constants come in named pairs, such as trial_expired_title and
     * trial_expired_message.
     */
    public static final int trial_expired_message = 2131099662;

    public static final int trial_expired_title = 2131099661;

    public static final int wrong_va_version_msg = 2131099660;

    public static final int wrong_va_version_title = 2131099659;

    public static final int va_not_responding = 2131099653;

    public static final int wrong_port = 2131099651;

    public static final int va_unreachable = 2131099656;

    public static final int wrong_ip = 2131099650;

    public static final int unknown_failure = 2131099655;

}
