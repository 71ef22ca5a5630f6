package com.evdenor.manager;

/**
 * Every layout id is read from R.layout rather than fixed as a literal, so these always match the
 * packaged layouts. This differs from the mostly literal drawable and view id classes.
 */
public final class LayoutIds {
    public static final int custom_dialog = R.layout.custom_dialog;
    public static final int item_carousel = R.layout.item_carousel;
    public static final int notification_action = R.layout.notification_action;
    public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
    public static final int notification_carousel_layout = R.layout.notification_carousel_layout;
    public static final int notification_media_action = R.layout.notification_media_action;
    public static final int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public static final int notification_template_big_media = R.layout.notification_template_big_media;
    public static final int notification_template_big_media_custom = R.layout.notification_template_big_media_custom;
    public static final int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public static final int notification_template_big_media_narrow_custom = R.layout.notification_template_big_media_narrow_custom;
    public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
    public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
    public static final int notification_template_lines_media = R.layout.notification_template_lines_media;
    public static final int notification_template_media = R.layout.notification_template_media;
    public static final int notification_template_media_custom = R.layout.notification_template_media_custom;
    public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time = R.layout.notification_template_part_time;
}
