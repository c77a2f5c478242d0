/*
 * Defines string key names as compile-time constants, grouped by concern: animation and swipe
 * thresholds, button sizing, box layout, colors, text, content, maps, interaction settings,
 * position values and swipe directions. The class is package-private, so although the fields are
 * public, only code in com.melvalor.android.internal can refer to them. Nothing here reads, checks
 * or supplies defaults for the values these keys name.
 */
package com.melvalor.android.internal;

class UIConstants {

    /**
     * The threshold and reset keys use the plural "swipes" prefix in their values, while the swipe
     * direction keys further down use "swipe", so go by the exact value when matching keys.
     */
    public static final String UI_ANIM_DURATION = "animDuration";
    public static final String UI_SWIPE_AXIS_LOCK_THRESHOLD = "swipesAxisLockThreshold";
    public static final String UI_SWIPE_KEEP_HOLD_THRESHOLD = "swipesKeepHoldThreshold";
    public static final String UI_SWIPE_RESET_ANIM_DURATION = "swipesResetAnimDuration";
    public static final String UI_SWIPE_TIME_THRESHOLD = "swipesTimeThreshold";
    public static final String UI_SWIPE_VELOCITY_THRESHOLD = "swipesVelocityThreshold";

    /**
     * Button sizing keys; buttonsWidthStrict sits beside the minimum width key, so keep both
     * distinct when adding new width rules.
     */
    public static final String UI_BUTTONS_HEIGHT_MIN = "buttonsHeightMin";
    public static final String UI_BUTTONS_SPACING = "buttonsSpacing";
    public static final String UI_BUTTONS_WIDTH_MIN = "buttonsWidthMin";
    public static final String UI_BUTTONS_WIDTH_STRICT = "buttonsWidthStrict";

    /**
     * Box layout keys for border, corners, minimum size, margins and padding, each split by axis
     * where it applies.
     */
    public static final String UI_BORDER_COLOR = "borderColor";
    public static final String UI_BORDER_WIDTH = "borderWidth";
    public static final String UI_CORNER_RADIUS = "cornerRadius";
    public static final String UI_HEIGHT_MIN = "heightMin";
    public static final String UI_MARGIN_HORIZONTAL = "marginHorizontal";
    public static final String UI_MARGIN_VERTICAL = "marginVertical";
    public static final String UI_PADDING_HORIZONTAL = "paddingHorizontal";
    public static final String UI_PADDING_VERTICAL = "paddingVertical";
    public static final String UI_WIDTH_MIN = "widthMin";

    public static final String UI_BACKGROUND_COLOR = "backgroundColor";
    public static final String UI_TEXT_COLOR = "textColor";

    public static final String UI_TEXT_ALIGNMENT = "textAlignment";
    public static final String UI_TEXT_STYLE = "textStyle";

    /**
     * Content keys; "text" is a separate key from "title" and "body".
     */
    public static final String UI_TITLE = "title";
    public static final String UI_BODY = "body";
    public static final String UI_TEXT = "text";

    public static final String UI_BUTTON_MAP = "buttonMap";
    public static final String UI_INTERACTION_MAP = "interactionMap";

    /**
     * The interaction values below are bare words such as "hide" and "tap", with no prefix, unlike
     * most other keys here.
     */
    public static final String UI_INTERACTION_SETTINGS = "interactionSettings";
    public static final String UI_INTERACTION_HIDE = "hide";
    public static final String UI_INTERACTION_LINK = "link";
    public static final String UI_INTERACTION_TAP = "tap";
    public static final String UI_INTERACTION_TRACK_ACTION = "trackAction";
    public static final String UI_INTERACTION_TRACK_DISMISSAL = "trackDismissal";

    /**
     * UI_POSITION is the key, and the three values after it are the positions it can hold.
     */
    public static final String UI_POSITION = "position";
    public static final String UI_POSITION_BOTTOM = "bottom";
    public static final String UI_POSITION_CENTER = "center";
    public static final String UI_POSITION_TOP = "top";

    /**
     * Swipe direction keys; each value is the camelCase form of its constant name.
     */
    public static final String UI_SWIPE_DOWN = "swipeDown";
    public static final String UI_SWIPE_LEFT = "swipeLeft";
    public static final String UI_SWIPE_RIGHT = "swipeRight";
    public static final String UI_SWIPE_UP = "swipeUp";

}
