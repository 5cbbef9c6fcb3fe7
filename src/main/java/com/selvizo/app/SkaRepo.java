package com.selvizo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Loads the catalogue shipped as an asset; once loaded, it is kept for the process. */
final class SkaRepo {
  static final String FILE = "ska.json";
  private static volatile SkaData data;

  private SkaRepo() {}

  /** The catalogue, or null when the asset cannot be read or parsed. */
  static SkaData get(Context context) {
    if (data != null) return data;
    try (InputStream in = context.getAssets().open(FILE)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return data = new SkaData(new JSONObject(out.toString("UTF-8")));
    } catch (IOException | JSONException e) {
      return null;
    }
  }
}
