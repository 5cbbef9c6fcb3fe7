package com.selvizo.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The audio catalogue: series of MP3 parts in groups, known durations and the radio schedule. */
final class SkaData {
  /** Group keys, in browse order. */
  static final List<String> GROUPS = Arrays.asList("katha", "vichar", "qa");
  /** Group key to its title. */
  static final Map<String, String> GROUP_TITLES = new HashMap<>();
  /** Group key to its subtitle. */
  static final Map<String, String> GROUP_SUBTITLES = new HashMap<>();

  static {
    GROUP_TITLES.put("katha", "ਕਥਾ · Discourses");
    GROUP_TITLES.put("vichar", "ਵਿਚਾਰ · Reflections");
    GROUP_TITLES.put("qa", "ਸਵਾਲ-ਜਵਾਬ · Questions and Answers");
    GROUP_SUBTITLES.put("katha", "Talks in series");
    GROUP_SUBTITLES.put("vichar", "Short reflections");
    GROUP_SUBTITLES.put("qa", "Listeners' questions answered");
  }

  /** The radio schedule, or null when the data has none. */
  final JSONObject radio;
  /** Every series, hidden ones too; a series' number is its index here. */
  final List<Series> net = new ArrayList<>();
  /** Known durations in seconds, by URL. */
  final Map<String, Double> qaDur = new HashMap<>();
  final Map<String, Part> byUrl = new HashMap<>();
  private final Map<String, Part> byId = new HashMap<>();

  SkaData(JSONObject o) throws JSONException {
    radio = o.optJSONObject("radio");
    JSONObject dur = o.getJSONObject("dur");
    for (Iterator<String> k = dur.keys(); k.hasNext(); ) {
      String url = k.next();
      qaDur.put(url, dur.getDouble(url));
    }
    JSONArray a = o.getJSONArray("net");
    for (int i = 0; i < a.length(); i++) {
      JSONObject so = a.getJSONObject(i);
      Series s = new Series(i, so.getString("n"), so.getString("g"), so.optBoolean("hide"));
      JSONArray urls = so.getJSONArray("parts");
      for (int j = 0; j < urls.length(); j++) {
        Part p = new Part(s, j, j + 1, urls.getString(j));
        s.parts.add(p);
        byUrl.put(p.url, p);
        byId.put(p.id(), p);
      }
      net.add(s);
    }
  }

  /** The file name of a URL without its extension, '_' and '-' made spaces. */
  static String neatStem(String url) {
    String f = url.substring(url.lastIndexOf('/') + 1);
    int dot = f.lastIndexOf('.');
    if (dot > 0) f = f.substring(0, dot);
    return f.replace('_', ' ').replace('-', ' ').trim();
  }

  static String part(int n) {
    return "ਭਾਗ " + n + " · Part " + n;
  }

  /** The visible series of a group. */
  List<Series> group(String g) {
    List<Series> out = new ArrayList<>();
    for (Series s : net) if (s.g.equals(g) && !s.hide) out.add(s);
    return out;
  }

  Series series(int i) {
    return i >= 0 && i < net.size() ? net.get(i) : null;
  }

  Part partById(String id) {
    return byId.get(id);
  }

  /** Known duration in seconds, or 0. */
  double durOf(String url) {
    Double d = qaDur.get(url);
    return d == null ? 0.0 : d;
  }

  static final class Series {
    final int i;
    final String n;
    final String g;
    final boolean hide;
    final List<Part> parts = new ArrayList<>();

    Series(int i, String n, String g, boolean hide) {
      this.i = i;
      this.n = n;
      this.g = g;
      this.hide = hide;
    }

    /** Position in parts of the part numbered j, or -1. */
    int indexOf(int j) {
      for (int k = 0; k < parts.size(); k++) if (parts.get(k).j == j) return k;
      return -1;
    }
  }

  static final class Part {
    final Series s;
    final int j;
    final int n;
    final String url;

    Part(Series s, int j, int n, String url) {
      this.s = s;
      this.j = j;
      this.n = n;
      this.url = url;
    }

    String id() {
      return s.i + "." + j;
    }

    String title() {
      return s.n + " · " + part(n);
    }
  }
}
