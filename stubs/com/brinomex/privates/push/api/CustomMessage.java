// Stand-in for the push SDK's custom (silent) message: id, content and extras.
package com.brinomex.privates.push.api;

import android.os.Bundle;

public class CustomMessage {
    private final String messageId;
    private final String content;
    private final Bundle extras;

    public CustomMessage(String messageId, String content, Bundle extras) {
        this.messageId = messageId;
        this.content = content;
        this.extras = extras;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public Bundle getExtras() {
        return extras;
    }
}
