/*
 * Holds view ids as int constants, so layouts and code can refer to them without R.id. Most fields
 * are literals, which Java inlines into each reading class at compile time; the seven fields set
 * from R.id instead take whatever id the generated resource class holds.
 */
package com.evdenor.manager;

/**
 * Only static fields are declared, so callers read them as IdResources.name and never need an
 * instance.
 */
public final class IdResources {
    /**
     * Each literal must match the id the resource table gives the same name; a mismatch is not
     * caught at compile time and makes findViewById return null or a different view.
     */
    public static final int accessibility_action_clickable_span = 2131230730;
    /**
     * Entries are sorted by name as text, so _10 through _19 sit between _1 and _2; position in
     * the list says nothing about the numeric suffix.
     */
    public static final int accessibility_custom_action_0 = 2131230732;
    public static final int accessibility_custom_action_1 = 2131230733;
    public static final int accessibility_custom_action_10 = 2131230734;
    public static final int accessibility_custom_action_11 = 2131230735;
    public static final int accessibility_custom_action_12 = 2131230736;
    public static final int accessibility_custom_action_13 = 2131230737;
    public static final int accessibility_custom_action_14 = 2131230738;
    public static final int accessibility_custom_action_15 = 2131230739;
    public static final int accessibility_custom_action_16 = 2131230740;
    public static final int accessibility_custom_action_17 = 2131230741;
    public static final int accessibility_custom_action_18 = 2131230742;
    public static final int accessibility_custom_action_19 = 2131230743;
    public static final int accessibility_custom_action_2 = 2131230744;
    public static final int accessibility_custom_action_20 = 2131230745;
    public static final int accessibility_custom_action_21 = 2131230746;
    public static final int accessibility_custom_action_22 = 2131230747;
    public static final int accessibility_custom_action_23 = 2131230748;
    public static final int accessibility_custom_action_24 = 2131230749;
    public static final int accessibility_custom_action_25 = 2131230750;
    public static final int accessibility_custom_action_26 = 2131230751;
    public static final int accessibility_custom_action_27 = 2131230752;
    public static final int accessibility_custom_action_28 = 2131230753;
    public static final int accessibility_custom_action_29 = 2131230754;
    public static final int accessibility_custom_action_3 = 2131230755;
    public static final int accessibility_custom_action_30 = 2131230756;
    public static final int accessibility_custom_action_31 = 2131230757;
    public static final int accessibility_custom_action_4 = 2131230758;
    public static final int accessibility_custom_action_5 = 2131230759;
    public static final int accessibility_custom_action_6 = 2131230760;
    public static final int accessibility_custom_action_7 = 2131230761;
    public static final int accessibility_custom_action_8 = 2131230762;
    public static final int accessibility_custom_action_9 = 2131230763;
    public static final int action0 = 2131230769;
    public static final int action_container = 2131230777;
    public static final int action_divider = 2131230779;
    public static final int action_image = 2131230780;
    public static final int action_text = 2131230786;
    public static final int actions = 2131230787;
    public static final int adjust_height = 2131230790;
    public static final int adjust_width = 2131230791;
    public static final int async = 2131230795;
    public static final int auto = 2131230796;
    public static final int blocking = 2131230799;
    public static final int bottom = 2131230800;
    public static final int cancel_action = 2131230809;
    /**
     * Read from R.id, so it tracks the generated table and needs no manual update when ids are
     * renumbered; whether it is inlined depends on whether R.id.carousel is itself a constant.
     */
    public static final int carousel = R.id.carousel;
    public static final int chronometer = 2131230822;
    /**
     * Same R.id form as carousel; a layout must declare a view with this id for a lookup by it to
     * find anything.
     */
    public static final int custom_notification_icon = R.id.custom_notification_icon;
    public static final int dark = 2131230847;
    public static final int dialog_button = 2131230856;
    public static final int end = 2131230863;
    public static final int end_padder = 2131230864;
    public static final int forever = 2131230884;
    public static final int icon = 2131230895;
    public static final int icon_group = 2131230896;
    public static final int icon_only = 2131230897;
    /**
     * Taken from R.id like carousel, so renaming the view id in a layout without renaming this
     * reference breaks the build rather than the lookup.
     */
    public static final int image = R.id.image;
    public static final int info = 2131230900;
    public static final int italic = 2131230902;
    public static final int left = 2131230907;
    public static final int light = 2131230908;
    public static final int line1 = 2131230909;
    public static final int line3 = 2131230910;
    public static final int media_actions = 2131230915;
    public static final int none = 2131230951;
    public static final int normal = 2131230952;
    public static final int notification_background = 2131230953;
    /**
     * This and notification_content_title come from R.id, so they always match the ids written in
     * the project's layout files.
     */
    public static final int notification_content_text = R.id.notification_content_text;
    public static final int notification_content_title = R.id.notification_content_title;
    public static final int notification_header_box = 2131230956;
    public static final int notification_main_column = 2131230957;
    public static final int notification_main_column_container = 2131230958;
    /**
     * Both navigation ids come from R.id as well; these two and the five R.id fields above are the
     * only entries that follow a rebuilt resource table.
     */
    public static final int notification_nav_left = R.id.notification_nav_left;
    public static final int notification_nav_right = R.id.notification_nav_right;
    public static final int right = 2131230984;
    public static final int right_icon = 2131230985;
    public static final int right_side = 2131230986;
    public static final int standard = 2131231037;
    public static final int start = 2131231038;
    public static final int status_bar_latest_event_content = 2131231039;
    public static final int tag_accessibility_actions = 2131231044;
    public static final int tag_accessibility_clickable_spans = 2131231045;
    public static final int tag_accessibility_heading = 2131231046;
    public static final int tag_accessibility_pane_title = 2131231047;
    public static final int tag_screen_reader_focusable = 2131231048;
    public static final int tag_transition_group = 2131231049;
    public static final int tag_unhandled_key_event_manager = 2131231050;
    public static final int tag_unhandled_key_listeners = 2131231051;
    public static final int text = 2131231054;
    public static final int text2 = 2131231055;
    public static final int time = 2131231065;
    public static final int title = 2131231066;
    public static final int top = 2131231069;
    public static final int wide = 2131231091;
}
