package it.velderex.separatedphotoeditingapp.utils;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * The value under key as text (a number as its digits, an array or object as its JSON text),
     * or defaultValue when the key is missing or null.
     */
    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null || jsonObject.isNull(key)) {
            return defaultValue;
        }
        return String.valueOf(jsonObject.opt(key));
    }
}
