package com.selvizo.app;

import android.app.Application;

/** Starts car connection tracking when the process starts. */
public class SkaApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Application.onCreate runs before any activity, so tracking is active before listeners
    // register.
    CarState.start(this);
  }
}
