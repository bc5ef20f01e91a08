// Stand-in for the push SDK's tag answer: the sequence of the request, its code (0 = success), the tags, and whether a queried tag is set.
package com.brinomex.privates.push.api;

public class TagMessage {
    private final int sequence;
    private final int code;
    private final String[] tags;
    private final boolean queryTagValid;

    public TagMessage(int sequence, int code, String[] tags, boolean queryTagValid) {
        this.sequence = sequence;
        this.code = code;
        this.tags = tags;
        this.queryTagValid = queryTagValid;
    }

    public int getSequence() {
        return sequence;
    }

    public int getCode() {
        return code;
    }

    public String[] getTags() {
        return tags;
    }

    public boolean isQueryTagValid() {
        return queryTagValid;
    }
}
