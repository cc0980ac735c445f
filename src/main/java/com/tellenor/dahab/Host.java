package com.tellenor.dahab;

import org.json.JSONObject;

/**
 * What a controller calls in the app; ActivityBridge implements it over MainActivity.
 */
public interface Host {
    JSONObject invokeFunction(String name, JSONObject payload) throws Exception;

    String errorMessageFor(Exception e);

    void openDashboard();
}
