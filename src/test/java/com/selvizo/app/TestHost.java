package com.selvizo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.car.app.connection.CarConnection;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Joins the app's parts as Android does under Robolectric, and waits for their async work. */
final class TestHost {
  private TestHost() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Creates CarMediaService and lets bindService reach it, as the system would. */
  static CarMediaService bindService() {
    ComponentName cn = new ComponentName(app(), CarMediaService.class);
    CarMediaService service = Robolectric.setupService(CarMediaService.class);
    shadowOf(app()).setComponentNameAndServiceForBindService(cn,
        service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)));
    return service;
  }

  /** A browser connected to the service, as a car or another app (by its context) would. */
  static MediaBrowser browser(Context context) {
    return await(new MediaBrowser.Builder(context,
        new SessionToken(context, new ComponentName(app(), CarMediaService.class))).buildAsync());
  }

  static void until(BooleanSupplier done) {
    for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    if (!done.getAsBoolean()) throw new AssertionError("timed out");
  }

  static <T> T await(Future<T> f) {
    until(f::isDone);
    try {
      return f.get();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * CarState is process-wide, and Robolectric keeps static fields between tests: put it back to a
   * new process's state and run the application's onCreate again.
   */
  static void restartProcessState() throws Exception {
    set("started", false);
    set("connection", CarConnection.CONNECTION_TYPE_NOT_CONNECTED);
    ((List<?>) field("listeners").get(null)).clear();
    app().onCreate();
  }

  private static Field field(String name) throws Exception {
    Field f = CarState.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static void set(String name, Object value) throws Exception {
    field(name).set(null, value);
  }

  /** The car host's connection provider, answering with the given connection type. */
  static void connectCar(int type) {
    CarHost.type = type;
    ProviderInfo info = new ProviderInfo();
    info.authority = "androidx.car.app.connection";
    Robolectric.buildContentProvider(CarHost.class).create(info);
    app().sendBroadcast(new Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"));
  }

  public static final class CarHost extends ContentProvider {
    static int type;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {"CarConnectionState"});
      c.addRow(new Object[] {type});
      return c;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }
}
