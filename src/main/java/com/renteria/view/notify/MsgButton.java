/*
 * Gson model for a dialog button with a "text" label and a "type" code, both marked for
 * serialization by Expose. The IntDef limits the type to the two constants, but only as a
 * source-level lint check.
 */
package com.renteria.view.notify;

import android.support.annotation.IntDef;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MsgButton {
    public static final int TYPE_DISABLE = 1;
    public static final int TYPE_NONE = 2;

    @Expose
    @SerializedName("text")
    private String _text;
    @Expose
    @SerializedName("type")
    private
    @TypeEnum
    int _type;

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public
    @TypeEnum
    int getType() {
        return _type;
    }

    public void setType(@TypeEnum int type) {
        _type = type;
    }

    /**
     * SOURCE retention means only lint enforces this set; Gson can still assign any integer read
     * from JSON.
     */
    @IntDef({TYPE_DISABLE, TYPE_NONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeEnum {
    }
}
