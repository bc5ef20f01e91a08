// Stand-in for the push SDK's alias answer: the sequence of the request, its code (0 = success) and the alias.
package com.brinomex.privates.push.api;

public class AliasMessage {
    private final int sequence;
    private final int code;
    private final String alias;

    public AliasMessage(int sequence, int code, String alias) {
        this.sequence = sequence;
        this.code = code;
        this.alias = alias;
    }

    public int getSequence() {
        return sequence;
    }

    public int getCode() {
        return code;
    }

    public String getAlias() {
        return alias;
    }
}
