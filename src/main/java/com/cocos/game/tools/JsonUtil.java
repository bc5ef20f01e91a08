package com.cocos.game.tools;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a string map into the JSON object text that the script receives.
 */
public class JsonUtil {
    private final Map<String, String> values;

    public JsonUtil(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}
