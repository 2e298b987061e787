/*
 * One media file for the status lists: path, display name, last-modified time, image or video
 * type, listing index and selection flag. ModelManager sets all but the flag, and toString gives
 * the name, or Object's default text when the name is null or empty.
 */
package com.zalbelio.whatsapp.status.downloader.model;

import android.text.TextUtils;

public class Model {

    public boolean isSelect = false;
    public long lastModify;
    public String name;
    public String filePath;
    public Type type;
    public int index;

    public enum Type {
        IMAGE(1),
        VIDEO(2);

        int iconId;

        private Type(int iconId) {
            this.iconId = iconId;
        }

        public int getIconId() {
            return iconId;
        }
    }


    @Override
    public String toString() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else {
            return super.toString();
        }
    }
}
