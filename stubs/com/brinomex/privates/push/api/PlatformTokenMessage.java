// Stand-in for the push SDK's vendor token report: the platform number and its token.
package com.brinomex.privates.push.api;

public class PlatformTokenMessage {
    private final int platform;
    private final String token;

    public PlatformTokenMessage(int platform, String token) {
        this.platform = platform;
        this.token = token;
    }

    @Override
    public String toString() {
        return "PlatformTokenMessage{platform=" + platform + ", token=" + token + "}";
    }
}
