package com.selvizo.app;

import static com.selvizo.app.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RadioPlan's schedule rules, on the shipped catalogue (epoch 2026-12-01, slots from 04, 12, 15, 19 h). */
@RunWith(RobolectricTestRunner.class)
public class RadioPlanTest {
  private final SkaData data = SkaRepo.get(app());
  private final RadioPlan plan = new RadioPlan(data, TimeZone.getTimeZone("UTC"));

  private long utc(String date, int h, int m) {
    return plan.slotStartMs(date, h + ":" + m);
  }

  private static String stem(RadioPlan.Item it) {
    return SkaData.neatStem(it.p.url);
  }

  @Test
  public void radioDayFindsTheSlotAcrossMidnightAndCountsDaysFromTheEpoch() {
    RadioPlan.Day d = plan.radioDay(utc("2026-12-01", 4, 0));
    assertEquals(0, d.si);
    assertEquals(0, d.day);
    assertEquals(1, plan.radioDay(utc("2026-12-02", 12, 0)).si);
    d = plan.radioDay(utc("2026-12-03", 2, 30)); // before the first slot: yesterday's last slot
    assertEquals(3, d.si);
    assertEquals("2026-12-02", d.date);
    assertEquals(1, d.day);
    assertEquals(-1, plan.radioDay(utc("2026-12-01", 3, 59)).day);
    assertEquals(-3, plan.radioDay(utc("2026-11-28", 10, 0)).day);
  }

  @Test
  public void dayPlanRotatesHostsAndPacksQaFromTheCarriedCursor() {
    List<RadioPlan.Item> day1 = plan.buildList(utc("2026-12-02", 5, 0));
    // Day 1: slot 0's host is part 2 of its five, the due QA item is the second, and packing
    // goes on from where day 0's last slot left off.
    assertEquals("morning light 02", stem(day1.get(0)));
    assertEquals(utc("2026-12-02", 4, 0), (long) day1.get(0).start);
    List<String> slot0 = new ArrayList<>();
    for (RadioPlan.Item it : day1.subList(1, 6)) slot0.add((it.fill ? "fill " : "due ") + stem(it));
    assertEquals(List.of("due how to begin", "fill where to sit", "fill when to rest",
        "fill why we sing", "fill what is service"), slot0);
    assertEquals("quiet mind 02", stem(day1.get(6)));
    assertEquals("how to begin", stem(day1.get(7)));
  }

  @Test
  public void willFitLeavesRoomBeforeTheNextSlot() {
    assertTrue(RadioPlan.willFit(600, 1_000_000L, 1_000_000L - 612_250));
    assertFalse(RadioPlan.willFit(600, 1_000_000L, 1_000_000L - 612_249));
    assertTrue(RadioPlan.willFit(0, 7_200_000L, 0));
    assertFalse(RadioPlan.willFit(0, 7_199_999L, 0));
  }

  @Test
  public void streamJumpsToTheNextSlotWhenAFillWouldOverrun() {
    List<RadioPlan.Play> plays = plan.stream(utc("2026-12-01", 11, 0), 2);
    // Slot 0's host is over; the due item plays past 12:00, so the fill items give way.
    assertEquals("due", plays.get(0).it.fill ? "fill" : "due");
    assertEquals(0.0, plays.get(0).seek, 0);
    RadioPlan.Item next = plays.get(1).it;
    assertEquals(1, next.after);
    assertEquals("slot", next.role);
    assertEquals(utc("2026-12-01", 11, 0) + 7_000_000L, plays.get(1).at);
  }

  @Test
  public void streamGoesOnIntoTheNextRadioDay() {
    // Day 0's last slot: its host is over, the due item and three fills play, the last fill would
    // overrun 04:00, so the next radio day's first host follows at 04:00.
    List<RadioPlan.Play> plays = plan.stream(utc("2026-12-01", 19, 30), 5);
    for (RadioPlan.Play p : plays.subList(1, 4)) assertTrue(p.it.fill);
    RadioPlan.Item next = plays.get(4).it;
    assertEquals("morning light 02", stem(next));
    assertEquals(0, next.after);
    assertEquals(utc("2026-12-02", 4, 0), plays.get(4).at);
    // Radio day -1 (before the epoch): the due item runs past 04:00; the stream then goes on with
    // day 0's first host, not with day 0's last slot.
    plays = plan.stream(utc("2026-12-01", 3, 30), 2);
    assertEquals("when to rest", stem(plays.get(0).it));
    assertEquals("morning light 01", stem(plays.get(1).it));
    assertEquals(utc("2026-12-01", 4, 0), plays.get(1).at);
  }

  @Test
  public void streamNeverMovesTheClockBackPastAHostOfUnknownLength() {
    // Slot 0's host without a known length, tuned in 2000 s into the slot: the 1800 s fallback is
    // already over, so the due item follows at once.
    String url = plan.buildList(utc("2026-12-01", 5, 0)).get(0).p.url;
    Double d = data.qaDur.remove(url);
    try {
      long now = utc("2026-12-01", 4, 0) + 2_000_000L;
      List<RadioPlan.Play> plays = plan.stream(now, 2);
      assertEquals(2000.0, plays.get(0).seek, 0);
      assertEquals(now, plays.get(1).at);
    } finally {
      data.qaDur.put(url, d);
    }
  }
}
