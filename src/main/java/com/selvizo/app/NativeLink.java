package com.selvizo.app;

import android.os.Handler;
import android.os.Looper;

/** Forwards native playback changes to the attached phone UI on the main thread. */
final class NativeLink {
  interface Phone { void onNativeChanged(); }

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static Phone phone;

  private NativeLink() {}

  static void attach(Phone p) { phone = p; }
  /**
   * Only the currently attached phone can clear itself; a late detach from an older one leaves a
   * newer one attached.
   */
  static void detach(Phone p) { if (phone == p) phone = null; }

  static void notifyPhone() {
    // The phone is read when the post runs, so a detach before then drops the notification.
    MAIN.post(() -> { Phone p = phone; if (p != null) p.onNativeChanged(); });
  }

  static void onCarPlayback() { notifyPhone(); }
}
