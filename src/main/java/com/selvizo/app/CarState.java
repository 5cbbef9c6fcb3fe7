/*
 * Tracks whether the device is in a car for the whole process. start registers one permanent
 * observer of the car connection type, which stores the type and notifies listeners only when the
 * overall inCar answer flips. inCar counts a projection or native connection, and otherwise falls
 * back to the car UI mode.
 */
package com.selvizo.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.car.app.connection.CarConnection;

import java.util.ArrayList;
import java.util.List;

/** Process-wide tracking of whether the device is connected to a car. */
final class CarState {
  interface Listener { void onCarChanged(boolean connected); }

  private static final List<Listener> listeners = new ArrayList<>();
  private static boolean started;
  private static int connection = CarConnection.CONNECTION_TYPE_NOT_CONNECTED;

  private CarState() {}

  static void start(final Context context) {
    // The body runs at most once, because the flag is set before the SDK check; below M, later
    // calls also do nothing.
    if (started) return;
    started = true;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    // The observer is never removed, so it holds the application context, never an Activity.
    final Context app = context.getApplicationContext();
    try {
      new CarConnection(app).getType().observeForever(type -> {
        // Comparing inCar before and after the update means a change from projection to native
        // stays true and notifies nobody.
        boolean before = inCar(app);
        connection = type == null ? CarConnection.CONNECTION_TYPE_NOT_CONNECTED : type;
        boolean after = inCar(app);
        if (before == after) return;
        // Looping over a copy lets a listener add or remove itself during its callback.
        for (Listener listener : new ArrayList<>(listeners)) listener.onCarChanged(after);
      });
    } catch (Throwable ignored) {
      // car connection tracking is optional
    }
  }

  static boolean inCar(Context context) {
    if (connection == CarConnection.CONNECTION_TYPE_PROJECTION
        || connection == CarConnection.CONNECTION_TYPE_NATIVE) return true;
    try {
      UiModeManager mgr = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
      return mgr != null && mgr.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    } catch (Exception ignored) {
      return false;
    }
  }

  static void add(Listener listener) {
    // Skipping duplicates means each listener is called once per change.
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  static void remove(Listener listener) {
    listeners.remove(listener);
  }
}
