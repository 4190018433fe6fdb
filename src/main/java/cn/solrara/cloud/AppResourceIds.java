/*
 * Holds integer ids for the app's string resources as static fields, so code can name a piece of
 * text by field instead of by raw number. Each field is public, static and not final, so it is not
 * a compile-time constant: readers get its current value at run time, and any code could reassign
 * it. Fields are grouped by name prefix and listed alphabetically.
 */
package cn.solrara.cloud;

/**
 * 字符串资源 id。
 */
public final class AppResourceIds {
    public static int app_name = 0x7f0f001c;
    public static int bg_back = 0x7f0f001e;
    public static int bg_entry_button = 0x7f0f001f;
    public static int bg_entry_notifications = 0x7f0f0020;
    public static int bg_entry_title = 0x7f0f0021;
    public static int bg_guide_body = 0x7f0f0022;
    public static int bg_service_text = 0x7f0f0023;
    public static int bg_service_title = 0x7f0f0024;
    public static int bg_settings_intro = 0x7f0f0025;
    public static int bg_settings_title = 0x7f0f0026;
    public static int bg_status_done = 0x7f0f0027;
    public static int bg_status_todo = 0x7f0f0028;
    public static int bg_status_vendor = 0x7f0f0029;
    public static int bg_step1 = 0x7f0f002a;
    public static int bg_step2 = 0x7f0f002b;
    public static int bg_step3 = 0x7f0f002c;
    public static int bg_step_go = 0x7f0f002d;
    public static int download_description = 0x7f0f003f;
    public static int download_permission_denied = 0x7f0f0040;
    public static int download_started = 0x7f0f0041;
    public static int download_unavailable = 0x7f0f0042;
    public static int error_hint = 0x7f0f0044;
    public static int error_retry = 0x7f0f0046;
    public static int error_title_generic = 0x7f0f0047;
    public static int error_title_offline = 0x7f0f0048;
    public static int exit_hint = 0x7f0f0049;
    public static int no_external_app = 0x7f0f00b4;
    public static int perm_enable_button = 0x7f0f00ba;
    public static int perm_force_stop_note = 0x7f0f00bb;
    public static int perm_guide_body = 0x7f0f00bc;
    public static int perm_guide_title = 0x7f0f00bd;
    public static int perm_quit_button = 0x7f0f00be;
    public static int shortcut_bg_settings = 0x7f0f00c3;

    /**
     * Private so the holder is never instantiated; only the static fields are meant to be read.
     */
    private AppResourceIds() {}
}
