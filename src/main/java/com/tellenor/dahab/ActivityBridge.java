/*
 * Adapts MainActivity to the Host interface by forwarding each call to the wrapped activity.
 */
package com.tellenor.dahab;

import org.json.JSONObject;

// Host implementation backed by MainActivity.
public final class ActivityBridge implements Host {
  public final MainActivity activity;

  public ActivityBridge(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public JSONObject invokeFunction(String name, JSONObject payload) throws Exception {
    return activity.callableResult(activity.callFunction(name, payload));
  }

  @Override
  public String errorMessageFor(Exception e) {
    // A null exception message becomes an empty string, so friendlyError never receives null.
    String message = e.getMessage() == null ? "" : e.getMessage();
    return activity.friendlyError(message);
  }

  @Override
  public void openDashboard() {
    activity.showDashboard();
  }
}
