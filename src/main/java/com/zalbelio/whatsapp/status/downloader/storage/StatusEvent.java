/*
 * Defines the message posted on the EventBus. The type says what happened and the payload can
 * carry extra data; the one-argument constructor leaves the payload null. Subscribers check the
 * type and ignore events they do not handle.
 */
package com.zalbelio.whatsapp.status.downloader.storage;

public class StatusEvent {

    public enum EventType {
        FUNCTION_ANIM_KAPPI,
        FUNCTION_ANIM_OPTION,
        FUNCTION_ANIM_STICKER,
        FUNCTION_KAPPI_SHOW,
        FUNCTION_KAPPI_HIDE,
        FUNCTION_SWITCH_ENTRY,
        FUNCTION_MEME_STATE,
        FUNCTION_MAGIC_CHECK,
        FUNCTION_MAGIC_ICON_UPDATE,
        FUNCTION_MAGIC_ICON_LAYOUT_UPDATE,
        FUNCTION_HIDE_MORE_SUGGESTION,
        FUNCTION_SWITCH_STICKER,
        FUNCTION_CLEAN_NOTICE,
        KEYBOARD_REFRESH,
        KEYBOARD_RM_REPEAT_KEY,
        KEYBOARD_RM_LONG_PRESS,
        KEYBOARD_SHOW_MORE,
        KEYBOARD_SHOW_PANEL,
        KEYBOARD_HIDE_PANEL,
        KEYBOARD_MOVE_TASK,
        KEYBOARD_SWITCH_BG_NORMAL,
        KEYBOARD_SWITCH_TO_SYMBOL,
        KEYBOARD_BACK_FROM_SYMBOL,
        KEYBOARD_CODE_PRESS,
        KEYBOARD_CODE_INPUT,
        KEYBOARD_CODE_RELEASE,
        KEYBOARD_CODE_TEXT,
        KEYBOARD_CODE_FEEDBACK,
        DICTIONARY_AVAILABLE,
        FUN_BOTTOM_CHECK_SELECT,
        FUN_BOTTOM_CHECK_RD,
        FUN_REFRESH_AD,
        FUN_GIF_LOAD_UPDATE,
        /**
         * StatusAdapter posts this after a download or a deletion; a subscribed adapter answers by
         * reloading its models.
         */
        STATUS_ITEM_REFRESH,
        POPUP_GALLERY_ENTER_EDIT,
        POPUP_GALLERY_OUT_EDIT,
        POPUP_GALLERY_SELECT_ALL,
        POPUP_GALLERY_UN_SELECT_ALL
    }

    public EventType type;
    public Object payload;

    public StatusEvent(EventType type) {
        this(type, null);
    }

    public StatusEvent(EventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

}
