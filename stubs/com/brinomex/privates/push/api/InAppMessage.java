// Stand-in for the push SDK's in-app message: id, target, content, and click action and extras as JSON text.
package com.brinomex.privates.push.api;

public class InAppMessage {
    private final String messageId;
    private final String target;
    private final String content;
    private final String click;
    private final String extras;

    public InAppMessage(String messageId, String target, String content, String click, String extras) {
        this.messageId = messageId;
        this.target = target;
        this.content = content;
        this.click = click;
        this.extras = extras;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTarget() {
        return target;
    }

    public String getContent() {
        return content;
    }

    public String getClick() {
        return click;
    }

    public String getExtras() {
        return extras;
    }
}
