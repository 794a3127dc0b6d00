// Stands in for the Vivo push SDK's com.vivo.push.model.UPSNotificationMessage: a notification.
package com.vivo.push.model;

/**
 * Holds a notification's id, title and content, set once.
 */
public class UPSNotificationMessage {

    private final long msgId;
    private final String title;
    private final String content;

    public UPSNotificationMessage(long msgId, String title, String content) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
