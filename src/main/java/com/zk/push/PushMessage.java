/*
 * Holds one push message in a form shared across vendor channels: message id, notification id,
 * title, body and a channel code. It offers setters and a toString that prints every field.
 */
package com.zk.push;

/**
 * 统一的推送消息
 */
public class PushMessage {

    private String messageID;
    private int notifyID;
    private String title;
    private String message;
    private int romType;

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setNotifyID(int notifyID) {
        this.notifyID = notifyID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRomType(int romType) {
        this.romType = romType;
    }

    @Override
    public String toString() {
        // Unset strings print as null and unset ints as 0.
        return "PushMessage{messageID='" + messageID + "', notifyID=" + notifyID + ", title='" + title
                + "', message='" + message + "', romType=" + romType + "}";
    }
}
