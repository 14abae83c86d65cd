/*
 * Stand-in for the Facebook Android SDK's GraphRequest, limited to the "me" request: nothing is
 * sent anywhere. executeAsync() answers the callback on the main thread with the local identity
 * of the token's user: {"id", "name", "email", "picture": {"data": {"url"}}}, where name, email
 * and picture URL come from the JVM system properties facebook.name, facebook.email and
 * facebook.picture (with fixed defaults). A "fields" parameter limits the keys loosely ("id" is
 * always there). Without an access token the response carries an error and an empty object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        final JSONObject object;
        final GraphResponse response;
        if (accessToken == null) {
            object = new JSONObject();
            response = new GraphResponse(new FacebookRequestError(
                    "An active access token must be used to query information about the current user."));
        } else {
            object = me(accessToken.getUserId(), parameters.getString("fields"));
            response = new GraphResponse(null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(object, response);
            }
        });
    }

    private static JSONObject me(String id, String fields) {
        // "name,email,picture.type(large)" asks for name, email and picture.
        Set<String> wanted = null;
        if (fields != null && !fields.trim().isEmpty()) {
            wanted = new HashSet<>();
            for (String field : fields.split(",")) {
                String name = field.trim();
                int end = name.length();
                for (char c : new char[] {'.', '{', '('}) {
                    int index = name.indexOf(c);
                    if (index >= 0 && index < end) end = index;
                }
                wanted.add(name.substring(0, end));
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            if (wanted == null || wanted.contains("name"))
                object.put("name", System.getProperty("facebook.name", "Local Tester"));
            if (wanted == null || wanted.contains("email"))
                object.put("email", System.getProperty("facebook.email", "tester@example.com"));
            if (wanted == null || wanted.contains("picture")) {
                String url = System.getProperty("facebook.picture",
                        "https://graph.facebook.com/" + id + "/picture?type=large");
                object.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
