package com.selvizo.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deterministic radio schedule. Pure given (channel data, instant) — no player state, so every
 * device computes the identical item for the identical instant. Days are counted as a continuous
 * radio-day index from the configured epoch.
 */
final class RadioPlan {
  /** Seconds reserved per slot. */
  static final int[] SLOT_SEC = {28800, 10800, 14400, 32400};
  /** Lead-in seconds at the start of each slot, not available for packed QA items. */
  static final int[] LEAD = {45 * 60, 25 * 60, 25 * 60, 25 * 60};
  /** Padding in seconds added after each item when fitting. */
  static final int ANN_PAD = 12;
  /** Fallback QA duration in seconds when none is known. */
  static final int EST_QA = 30 * 60;
  /** Seconds that must remain before the next slot for an item of unknown duration. */
  static final int GUARD_UNKNOWN = 7200;
  static final boolean HOST_VOICE = false;
  static final boolean EVENT_KATHA = false;
  static final long DAY = 86400000L;

  private final SkaData data;
  private final JSONObject radio;
  private final TimeZone tz;

  RadioPlan(SkaData data, TimeZone tz) {
    this.data = data;
    this.radio = data.radio;
    this.tz = tz;
  }

  /** Positive modulo (Java % can be negative). */
  static int mod(int v, int n) {
    // For example, mod(-3, 7) = 4. Radio days before the epoch are negative, and this keeps
    // rotation indices in range.
    return ((v % n) + n) % n;
  }

  /**
   * "HH:MM" to minutes of day, e.g. "05:30" gives 330. Input without a colon throws.
   */
  static int toMin(String hhmm) {
    String[] t = hhmm.split(":");
    return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
  }

  private JSONArray slots() {
    return radio.optJSONArray("slots");
  }

  private Calendar cal(long ms) {
    Calendar c = Calendar.getInstance(tz);
    c.setTimeInMillis(ms);
    return c;
  }

  static final class Day {
    JSONObject slot;
    int si;
    int day; // continuous radio-day index since the configured epoch
    String date; // yyyy-MM-dd of the broadcast day
  }

  Day radioDay(long ms) {
    Calendar c = cal(ms);
    int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    JSONArray s = slots();
    int idx = -1;
    for (int i = 0; i < s.length(); i++) {
      JSONObject sl = s.optJSONObject(i);
      int f = toMin(sl.optString("from")), t = toMin(sl.optString("to"));
      // For example, 22:00 to 02:00 matches m >= 1320 or m < 120.
      boolean hit = (f < t) ? (m >= f && m < t) : (m >= f || m < t); // normal or past-midnight
      if (hit) {
        idx = i;
        break;
      }
    }
    // A time matching no slot falls back to slot 0.
    if (idx < 0) idx = 0;
    // The local calendar date is moved to UTC midnight so day differences are whole days,
    // unaffected by daylight-saving shifts.
    Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // calendar day → UTC midnight
    u.clear();
    u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    long dayEpochMs = u.getTimeInMillis();
    // Times before the first slot's start belong to the previous radio day. With a first slot at
    // 04:00, 02:30 counts as yesterday.
    if (m < toMin(s.optJSONObject(0).optString("from"))) dayEpochMs -= DAY; // pre-first-slot = previous day
    Day d = new Day();
    d.si = idx;
    d.slot = s.optJSONObject(idx);
    d.date = ymd(dayEpochMs);
    String[] ep = radio.optString("epoch").split("-");
    Calendar e = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    e.clear();
    e.set(Integer.parseInt(ep[0]), Integer.parseInt(ep[1]) - 1, Integer.parseInt(ep[2]));
    long epochMs = e.getTimeInMillis();
    // Both ends are UTC midnights, so the quotient is already whole.
    d.day = (int) Math.round((double) (dayEpochMs - epochMs) / DAY);
    return d;
  }

  static String ymd(long ms) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis(ms);
    return String.format(Locale.ROOT, "%04d-%02d-%02d", c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  /** yyyy-MM-dd + delta days (UTC arithmetic on calendar dates). */
  static String addDay(String d, int plus) {
    String[] p = d.split("-");
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
    c.add(Calendar.DATE, plus);
    return ymd(c.getTimeInMillis());
  }

  /** Start instant of a slot's H:M on a broadcast day, in the plan's time zone. */
  long slotStartMs(String date, String hhmm) {
    String[] p = date.split("-");
    int[] hm = {toMin(hhmm) / 60, toMin(hhmm) % 60};
    Calendar c = Calendar.getInstance(tz);
    c.clear();
    c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), hm[0], hm[1], 0);
    return c.getTimeInMillis();
  }

  long nextSlotMs(Day st, int idx) {
    JSONArray s = slots();
    // The slot after the last one is slot 0 on the next broadcast day.
    if (idx < s.length() - 1) return slotStartMs(st.date, s.optJSONObject(idx + 1).optString("from"));
    return slotStartMs(addDay(st.date, 1), s.optJSONObject(0).optString("from"));
  }

  /** Resolve a source entry to the playable parts of the matching visible series. */
  List<Item> resolve(JSONObject e) {
    List<Item> out = new ArrayList<>();
    if (e == null || !e.has("net")) return out;
    SkaData.Series match = null;
    for (SkaData.Series x : data.net)
      if (x.n.equals(e.optString("net")) && x.g.equals(e.optString("g")) && !x.hide) {
        match = x;
        break;
      }
    if (match == null) return out;
    // An absent or empty "say" falls back to the series name.
    String say = e.optString("say", match.n);
    if (say.isEmpty()) say = match.n;
    for (SkaData.Part it : match.parts) out.add(new Item(it, "slot", false, -1, null, say, null));
    return out;
  }

  private List<Item> slotList(JSONObject v) {
    List<Item> out = new ArrayList<>();
    JSONArray src = v.optJSONArray("src");
    if (src == null) return out;
    for (int i = 0; i < src.length(); i++) out.addAll(resolve(src.optJSONObject(i)));
    return out;
  }

  private List<Item> qaPlayable() {
    return resolve(radio.optJSONObject("qa"));
  }

  private int dailyQaIndex(int day) {
    int n = qaPlayable().size();
    return n > 0 ? mod(day, n) : -1;
  }

  /** QA items packed into one slot's room, and the packing cursor after them. */
  private static final class Packed {
    final List<Item> out;
    final int next;
    Packed(List<Item> out, int next) {
      this.out = out;
      this.next = next;
    }
  }

  /** Slot reserve minus its lead-in, never negative. */
  private int roomSec(int idx) {
    // For example, slot 0 gives 28800 - 2700 = 26100 s. An index past either array counts that
    // part as 0.
    return Math.max(0, ((idx < SLOT_SEC.length) ? SLOT_SEC[idx] : 0)
        - ((idx < LEAD.length) ? LEAD[idx] : 0));
  }

  /**
   * Pack consecutive QA items from the cursor into one room while they fit (each padded), going
   * round the list at most once. {@code skip} is the day's due item, which is never packed.
   */
  private Packed packRoom(List<Item> q, int startCursor, int skip, int windowSec, int slotIndex) {
    List<Item> out = new ArrayList<>();
    if (q.isEmpty() || windowSec <= 0) return new Packed(out, startCursor);
    int cursor = startCursor;
    double fit = 0.0;
    for (int g = 0; g < q.size(); g++) {
      int idx = mod(cursor, q.size());
      // The skipped due item still advances the cursor.
      if (idx == skip) { cursor++; continue; }
      Item it = q.get(idx);
      double d = data.durOf(it.p.url);
      // An unknown duration counts as EST_QA, 1800 s.
      if (d <= 0.0) d = EST_QA;
      // Packing stops at the first item that does not fit, leaving the cursor on it for the next
      // room. Padding is added only after an item fits.
      if (fit + d > windowSec) break;
      out.add(new Item(it.p, "qa", true, slotIndex, SkaData.neatStem(it.p.url), it.say, null));
      fit += d + ANN_PAD;
      cursor++;
      // Stops once the cursor wraps back to its start, so a room holds each item at most once.
      if (cursor != startCursor && mod(cursor, q.size()) == mod(startCursor, q.size()) && !out.isEmpty()) break;
    }
    return new Packed(out, cursor);
  }

  /**
   * Packing cursor before slot {@code upTo} (exclusive) on radio day {@code d}, replaying the
   * packing of all earlier days so the rotation continues across days.
   */
  private int cursorAt(List<Item> q, int d, int upTo) {
    // The replay walks every day since the epoch, so the work grows with d. For d <= 0 only
    // today's earlier slots are replayed.
    int nSlots = slots().length();
    int cursor = 0;
    for (int dd = 0; dd < d; dd++) {
      // max(1, …) avoids a modulo by zero when there is no QA item.
      int dueD = mod(dd, Math.max(1, q.size()));
      int skipD = q.isEmpty() ? -1 : dueD;
      for (int s = 0; s < nSlots; s++) cursor = packRoom(q, cursor, skipD, roomSec(s), s).next;
    }
    // Must equal buildList's due index, or the replayed cursor drifts from the real one.
    int due = q.isEmpty() ? -1 : mod(d, q.size());
    for (int s = 0; s < upTo; s++) cursor = packRoom(q, cursor, due, roomSec(s), s).next;
    return cursor;
  }

  /** A resolved broadcast item. */
  static final class Item {
    final SkaData.Part p;
    final String role; // "slot" | "qa"
    final boolean fill;
    final int after;
    final String stem; // neatened QA title
    final String say;
    final Long start; // slot start instant (slots)

    Item(SkaData.Part p, String role, boolean fill, int after, String stem, String say, Long start) {
      this.p = p;
      this.role = role;
      this.fill = fill;
      this.after = after;
      this.stem = stem;
      this.say = say;
      this.start = start;
    }

    String label() {
      if ("qa".equals(role)) {
        return "\u0a38\u0a35\u0a3e\u0a32-\u0a1c\u0a35\u0a3e\u0a2c · " + ((stem != null && !stem.isEmpty()) ? stem : p.title()) + " · © Example Studio";
      }
      return p.s.n + " · " + SkaData.part(p.n) + " · © Example Studio";
    }
  }

  /** Deterministic broadcast list for the radio day containing {@code ms}. */
  List<Item> buildList(long ms) {
    Day st = radioDay(ms);
    List<Item> out = new ArrayList<>();
    List<Item> q = qaPlayable();
    int due = dailyQaIndex(st.day);
    Item duePeek = null;
    if (!q.isEmpty()) {
      Item dueItem = q.get(mod(st.day, q.size()));
      // Marked as not fill, so stream never skips it for lack of room.
      duePeek = new Item(dueItem.p, "qa", false, -1, SkaData.neatStem(dueItem.p.url), dueItem.say, null);
    }
    int cursor = cursorAt(q, st.day, 0); // catch-up across days
    JSONArray slots = slots();
    for (int i = 0; i < slots.length(); i++) {
      JSONObject v = slots.optJSONObject(i);
      List<Item> hosts = slotList(v);
      // A slot with no resolvable host is dropped together with its due and packed QA items.
      if (hosts.isEmpty()) continue;
      // The host rotates by radio day.
      Item host = hosts.get(mod(st.day, hosts.size()));
      long slotStart = slotStartMs(st.date, v.optString("from"));
      out.add(new Item(host.p, "slot", false, i, null, host.say, slotStart));
      // The day's due item follows every slot's host.
      if (duePeek != null) out.add(new Item(duePeek.p, "qa", false, i, duePeek.stem, duePeek.say, null));
      Packed p = packRoom(q, cursor, due, roomSec(i), i);
      out.addAll(p.out);
      cursor = p.next;
    }
    return out;
  }

  /** The item airing at {@code ms}: the last slot start at/before now (the slot covers the gap). */
  static int currentIndex(List<Item> plan, long ms) {
    // Stays 0 when no entry starts at or before ms.
    int idx = 0;
    for (int k = 0; k < plan.size(); k++) {
      if (plan.get(k).start != null && plan.get(k).start <= ms) idx = k;
    }
    return idx;
  }

  /** One scheduled play instruction; seek > 0 resumes mid-file. */
  static final class Play {
    final Item it;
    final double seek;
    final long at; // the instant this play should start, ms
    Play(Item it, double seek, long at) {
      this.it = it;
      this.seek = seek;
      this.at = at;
    }
  }

  /**
   * Whether a fill item of {@code dur} seconds, plus padding, ends at least 250 ms before
   * {@code slotMs}; with unknown duration it fits only while at least two hours remain.
   */
  static boolean willFit(double dur, long slotMs, long nowMs) {
    // For example, with dur 600 it fits if now + 612000 ms <= slotMs - 250.
    if (dur > 0.0) return nowMs + (dur + ANN_PAD) * 1000 <= slotMs - 250;
    return (slotMs - nowMs) >= GUARD_UNKNOWN * 1000L;
  }

  /**
   * Up to {@code need} play instructions starting at {@code nowMs}. A fill item that would not end
   * before the next slot is skipped, and play jumps to that slot's entry. Identical for identical
   * (data, nowMs).
   */
  List<Play> stream(long nowMs, int need) {
    List<Play> out = new ArrayList<>();
    if (radio == null) return out;
    List<Item> plan = buildList(nowMs);
    if (plan.isEmpty()) return out;
    int idx = currentIndex(plan, nowMs);
    Item it = plan.get(idx);
    double resume = 0.0;
    // Seconds since the slot started. This can exceed the host's length, which is handled below.
    if (it.start != null) resume = Math.max(0.0, (nowMs - it.start) / 1000.0);
    double unknownDur = 1800.0; // fallback length for unknown durations
    long at = nowMs;
    long day = nowMs; // an instant on the radio day whose list idx walks; at may run past it
    boolean first = true;
    int guard = 0;
    // Caps the iterations at need * 6 so skipped or finished items cannot loop without end.
    while (out.size() < need && guard++ < need * 6) {
      if (it != null) {
        double dur = data.durOf(it.p.url);
        // Only the first item can be finished already. It is dropped when under a second of it
        // remains.
        if (first && dur > 0 && resume >= dur - 1.0) {
          // less than a second left — finished already, just move on
        } else {
          double seek = first ? resume : 0.0;
          out.add(new Play(it, seek, at));
          // An unknown duration counts as 1800 s; one resumed past that moves the clock no further.
          at += (long) (Math.max(0.0, (dur > 0 ? dur : unknownDur) - seek) * 1000);
        }
        first = false;
      }
      // advance to the next item of the plan
      Day st = radioDay(day);
      // Same radio day gives the same list, so idx stays valid after the rebuild.
      List<Item> p = buildList(day);
      idx += 1;
      if (idx >= p.size()) {
        // This is the start of the next radio day's first slot, not clock midnight.
        long midnight = slotStartMs(addDay(st.date, 1), slots().optJSONObject(0).optString("from"));
        // The extra second places the instant inside that first slot for radioDay.
        List<Item> np = buildList(midnight + 1000);
        if (np.isEmpty()) break;
        // The clock only moves forward.
        if (midnight > at + 500) at = midnight; // jump to the next radio day's first slot
        day = midnight + 1000;
        idx = 0;
        it = np.get(idx);
        continue;
      }
      Item cand = p.get(idx);
      boolean jumped = false;
      if (cand.fill) {
        long slotEnd = nextSlotMs(st, cand.after);
        double cd = data.durOf(cand.p.url);
        if (!willFit(cd, slotEnd, at)) {
          jumped = true; // won't fit: continue with the next slot's entry
          cand = slotEntryAfter(st, cand.after, at);
          at = Math.max(at, slotEnd);
          if (cand == null) return out;
          day = at;
          // Re-finds the jumped-to entry so the next increment continues after it. If it is not
          // found, the walk restarts at 0.
          idx = indexOfSlot(buildList(at), cand);
          if (idx < 0) idx = 0;
        }
      }
      // A start within 1.5 s is played at once instead of waited for.
      if (!jumped && cand.start != null && cand.start > at + 1500) {
        at = cand.start; // wait for the slot's start
      }
      it = cand;
    }
    return out;
  }

  /** Index of the entry with the same start instant and part, or -1. */
  private static int indexOfSlot(List<Item> p, Item sref) {
    for (int x = 0; x < p.size(); x++)
      if (p.get(x).start != null && sref.start != null && p.get(x).start.equals(sref.start)
          && p.get(x).p == sref.p) return x;
    return -1;
  }

  /** The entry of the slot following slot {@code after}, or null if none is found. */
  private Item slotEntryAfter(Day st, int after, long at) {
    JSONArray sl = slots();
    if (after < sl.length() - 1) {
      List<Item> p = buildList(at);
      for (Item x : p)
        if ("slot".equals(x.role) && x.start != null && x.after == after + 1) return x;
      for (Item x : p) if (x.start != null && x.start > at) return x;
      return null;
    }
    // After the last slot comes slot 0 of the next broadcast day.
    List<Item> np = buildList(slotStartMs(addDay(st.date, 1), sl.optJSONObject(0).optString("from")) + 1000);
    for (Item x : np) if ("slot".equals(x.role) && x.after == 0) return x;
    return null;
  }
}
