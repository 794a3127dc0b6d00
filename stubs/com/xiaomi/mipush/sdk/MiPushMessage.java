// Stands in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage: a pushed message.
package com.xiaomi.mipush.sdk;

/**
 * Holds a message's id, notify type, title and content; toString prints all four.
 */
public class MiPushMessage {

    private final String messageId;
    private final int notifyType;
    private final String title;
    private final String content;

    public MiPushMessage(String messageId, int notifyType, String title, String content) {
        this.messageId = messageId;
        this.notifyType = notifyType;
        this.title = title;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{messageId=" + messageId + ", notifyType=" + notifyType + ", title=" + title + ", content=" + content + "}";
    }
}
