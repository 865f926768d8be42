/*
 * Holds an HTTP status code with the raw body text and parses that body on demand, as an error
 * member, a whole object or a result member. Each accessor returns null rather than throwing when
 * the body is absent or unparseable.
 */
package com.bd.android.shared.cloudcom;

import com.bd.android.shared.eventbus.Events;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class BdCloudCommResponse {

    private int statusCode;
    private String body;

    /**
     * Any response whose error object has code 32004 leads to an Events.InvalidCredentials being
     * passed to post() on the default EventBus. This includes responses built locally for failed
     * requests.
     */
    public BdCloudCommResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;

        JSONObject err = getError();
        if (err != null && err.optInt("code") == 32004) {
            EventBus.getDefault().post(new Events.InvalidCredentials());
        }
    }

    /**
     * Accepts the error member either as a nested object or as a string holding JSON, which is how
     * locally built failure bodies such as {"error": text} arrive; a plain-text error string
     * yields null.
     */
    public JSONObject getError() {

        if (body == null)
            return null;

        JSONObject responseJson = null;
        try {
            responseJson = new JSONObject(body);

            if (!responseJson.has("error"))
                return null;

            return responseJson.getJSONObject("error");
        } catch (JSONException parsingException) {
            if (responseJson != null) {
                try {
                    // Reached when the body parsed but its error member is not an object.
                    return new JSONObject(responseJson.getString("error"));
                } catch (JSONException parsingException2) {
                    // Intentionally ignored
                }
            }
        }
        return null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getBodyJson() {
        if(body == null)
            return null;
        try {
            return new JSONObject(body);
        } catch (JSONException e) {

        }
        return null;
    }

    public String getBody() {
        return body;
    }

    @SuppressWarnings("unused")
    public JSONObject getResult() {
        if(body == null)
            return null;
        try {
            JSONObject jsonBody = new JSONObject(body);
            // Null when result is missing or is not an object.
            return jsonBody.optJSONObject("result");
        } catch (JSONException e) {

        }
        return null;
    }
}
