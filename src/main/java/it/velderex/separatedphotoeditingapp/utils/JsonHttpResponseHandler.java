package it.velderex.separatedphotoeditingapp.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives the answer of a VolleyRestClientUtils request on the main thread: a JSON object goes to
 * onSuccess(JSONObject), any other body to onJSONError, and a transport or HTTP error to onFailure.
 */
public class JsonHttpResponseHandler {

    public void onSuccess(String responseString) {
        Object json;
        try {
            json = new JSONTokener(responseString.trim()).nextValue();
        } catch (JSONException e) {
            json = null;
        }
        if (json instanceof JSONObject) {
            onSuccess((JSONObject) json);
        } else {
            onJSONError(responseString);
        }
    }

    public void onErrorResponse(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        if (response != null) {
            onFailure(message, response.statusCode, response.headers, response.data);
        } else {
            onFailure(message, 0, Collections.<String, String>emptyMap(), null);
        }
    }

    public void onSuccess(JSONObject response) {
    }

    public void onJSONError(String responseString) {
    }

    public void onFailure(String errMessage, int statusCode, Map<String, String> headers, byte[] responseBytes) {
    }
}
