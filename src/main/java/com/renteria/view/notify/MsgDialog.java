/*
 * Gson model for a server-sent message dialog, holding an id, a content text and the list of
 * MsgButton entries shown as its buttons.
 */
package com.renteria.view.notify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MsgDialog {

    @Expose
    @SerializedName("id")
    private long _id;

    @Expose
    @SerializedName("content")
    private String _describe;

    @Expose
    @SerializedName("buttonlist")
    private List<MsgButton> _buttons;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getDescribe() {
        return _describe;
    }

    public void setDescribe(String describe) {
        _describe = describe;
    }

    public List<MsgButton> getButtons() {
        return _buttons;
    }

    public void setButtons(List<MsgButton> buttons) {
        _buttons = buttons;
    }
}
