/*
 * Holds drawable resource ids as plain int constants, so code can name a drawable without going
 * through R.drawable. Each field holding a literal is a compile-time constant, so Java copies its
 * value into every class that reads it; changing a value here has no effect on those classes until
 * they are recompiled.
 */
package com.evdenor.manager;

/**
 * View-independent drawable ids. The literal values are fixed when compiled and do not follow
 * changes to the generated resources. Only evdenor_ic_close reads its value from R.drawable.
 */
public final class DrawableIds {
    /**
     * Each literal must equal the id the resource table assigns to the drawable of the same name;
     * if the two drift apart, a lookup by this id finds a different resource or throws
     * Resources.NotFoundException.
     */
    public static final int arrow_left = 2131165276;
    public static final int arrow_right = 2131165277;
    public static final int common_full_open_on_phone = 2131165330;
    public static final int common_google_signin_btn_icon_dark = 2131165331;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165332;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165333;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165334;
    public static final int common_google_signin_btn_icon_disabled = 2131165335;
    public static final int common_google_signin_btn_icon_light = 2131165336;
    public static final int common_google_signin_btn_icon_light_focused = 2131165337;
    public static final int common_google_signin_btn_icon_light_normal = 2131165338;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165339;
    public static final int common_google_signin_btn_text_dark = 2131165340;
    public static final int common_google_signin_btn_text_dark_focused = 2131165341;
    public static final int common_google_signin_btn_text_dark_normal = 2131165342;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165343;
    public static final int common_google_signin_btn_text_disabled = 2131165344;
    public static final int common_google_signin_btn_text_light = 2131165345;
    public static final int common_google_signin_btn_text_light_focused = 2131165346;
    public static final int common_google_signin_btn_text_light_normal = 2131165347;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165348;
    public static final int googleg_disabled_color_18 = 2131165355;
    public static final int googleg_standard_color_18 = 2131165356;
    /**
     * Nothing here checks that values are distinct; a duplicated literal would make both names
     * refer to the same drawable.
     */
    public static final int notification_action_background = 2131165398;
    public static final int notification_bg = 2131165399;
    public static final int notification_bg_low = 2131165400;
    public static final int notification_bg_low_normal = 2131165401;
    public static final int notification_bg_low_pressed = 2131165402;
    public static final int notification_bg_normal = 2131165403;
    public static final int notification_bg_normal_pressed = 2131165404;
    public static final int notification_icon_background = 2131165405;
    public static final int notification_template_icon_bg = 2131165406;
    public static final int notification_template_icon_low_bg = 2131165407;
    public static final int notification_tile_bg = 2131165408;
    public static final int notify_panel_notification_icon_bg = 2131165409;
    /**
     * Because this initializer reads R.drawable, it is a compile-time constant only when
     * R.drawable.evdenor_ic_close itself is one; otherwise it is set when DrawableIds is first
     * loaded, and readers see the current generated id.
     */
    public static final int evdenor_ic_close = R.drawable.evdenor_ic_close;
}
