/*
 * Drives CarMediaService through MediaBrowser instances, as a car, a voice assistant or the app's
 * own screen would. The tests cover browsing, paging, search, queueing, radio scheduling, saving
 * and resuming the position, hand-off and quiet commands, and rights that depend on the calling
 * package. Each test binds a fresh service and browser in connect, then releases the browser and
 * destroys the service in release. Media ids have a prefix per level: g: for a group, s: for a
 * series, n: for a part, and r: for radio items. State passes between the tests and the service
 * through the "car" SharedPreferences.
 */
package com.selvizo.app;

import static com.selvizo.app.TestHost.app;
import static com.selvizo.app.TestHost.await;
import static com.selvizo.app.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CarMediaService as car, voice and the app's own controllers reach it. */
@RunWith(RobolectricTestRunner.class)
public class CarMediaServiceTest {
  private CarMediaService service;
  private MediaBrowser browser;

  @Before
  public void connect() {
    service = TestHost.bindService();
    browser = TestHost.browser(app());
  }

  @After
  public void release() {
    browser.release();
    service.onDestroy();
  }

  /**
   * Returns only the media ids of one page of children, so each assertion compares plain lists.
   */
  private List<String> ids(String parent, int page, int size) {
    LibraryResult<ImmutableList<MediaItem>> r = await(browser.getChildren(parent, page, size, null));
    List<String> out = new ArrayList<>();
    for (MediaItem m : r.value) out.add(m.mediaId);
    return out;
  }

  private List<String> queue() {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < browser.getMediaItemCount(); i++) out.add(browser.getMediaItemAt(i).mediaId);
    return out;
  }

  /** Sets one item and waits for the queue that the service makes of it. */
  private void play(MediaItem item) {
    browser.setMediaItem(item);
    // Waits until the queue stops being just the requested id, because the service replaces the
    // one item the browser set with a queue it builds.
    until(() -> !queue().equals(List.of(item.mediaId)));
  }

  private static MediaItem voice(String query) {
    // An item with no media id and only a search query, the way voice requests arrive.
    return new MediaItem.Builder().setRequestMetadata(
        new MediaItem.RequestMetadata.Builder().setSearchQuery(query).build()).build();
  }

  private SessionResult command(MediaBrowser b, String action, Bundle args) {
    return await(b.sendCustomCommand(new SessionCommand(action, Bundle.EMPTY), args));
  }

  private static SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE, and this is the same preferences file the service reads and writes.
    return app().getSharedPreferences("car", 0);
  }

  @Test
  public void browseWalksRootAudioGroupsSeriesAndParts() {
    assertEquals("root", await(browser.getLibraryRoot(null)).value.mediaId);
    assertEquals(List.of("audio", "radio"), ids("root", 0, 10));
    assertEquals(List.of("g:katha", "g:vichar", "g:qa"), ids("audio", 0, 10));
    // The hidden series s:5 is absent from this group's browse list, yet s:1 below can still be
    // fetched by id, so hiding only affects listing.
    assertEquals(List.of("s:3", "s:4"), ids("g:vichar", 0, 10)); // the hidden s:5 is left out
    assertEquals(List.of("n:0.0", "n:0.1", "n:0.2"), ids("s:0", 0, 10));
    assertEquals(List.of("radio:play"), ids("radio", 0, 10));
    for (String id : List.of("root", "audio", "radio", "radio:play", "g:qa", "s:1", "n:1.1")) {
      assertEquals(id, await(browser.getItem(id)).value.mediaId);
    }
  }

  @Test
  public void pagingIsClampedToTheList() {
    // The katha group has three series: page 1 of size 2 holds only the third, and page 2 starts
    // past the end.
    assertEquals(List.of("s:2"), ids("g:katha", 1, 2));
    assertEquals(List.of(), ids("g:katha", 2, 2));
    // A page number this large must give an empty page, not an exception or a wrapped-around
    // index.
    assertEquals(List.of(), ids("g:katha", Integer.MAX_VALUE / 2, 4)); // page * size overflows int
  }

  @Test
  public void unknownIdsAreRefused() {
    // Refused ids include an unknown prefix, an unknown group, an out-of-range series, a
    // non-numeric series and a part past the end of its series.
    for (String id : List.of("x", "g:none", "s:99", "s:one", "n:0.9")) {
      assertEquals(id, LibraryResult.RESULT_ERROR_BAD_VALUE, await(browser.getItem(id)).resultCode);
    }
  }

  @Test
  public void searchFindsVisibleSeriesByNameAndTheRadioWhenAsked() {
    await(browser.search("MORNING", null));
    // Matching is case-insensitive: the upper-case query finds series s:0.
    assertEquals("s:0", await(browser.getSearchResult("MORNING", 0, 10, null)).value.get(0).mediaId);
    List<String> radio = new ArrayList<>();
    for (MediaItem m : await(browser.getSearchResult("radio", 0, 10, null)).value) radio.add(m.mediaId);
    assertEquals(List.of("radio:play"), radio);
    // The query matches only a hidden series, so it must return nothing, not fall back to the
    // radio.
    assertTrue(await(browser.getSearchResult("draft", 0, 10, null)).value.isEmpty());
  }

  @Test
  public void playingAPartQueuesItsWholeSeries() {
    play(new MediaItem.Builder().setMediaId("n:0.1").build());
    assertEquals(List.of("n:0.0", "n:0.1", "n:0.2"), queue());
    // The whole series is queued, but playback starts at the chosen part, index 1.
    assertEquals(1, browser.getCurrentMediaItemIndex());
    assertEquals("Morning Light", browser.getMediaMetadata().albumTitle.toString());
  }

  @Test
  public void voiceQueriesPlayTheFirstMatchOrTuneInToTheRadio() {
    play(voice("long road"));
    assertEquals("n:2.0", browser.getCurrentMediaItem().mediaId);
    // A hidden series is never found, so naming one tunes in to the radio.
    for (String q : List.of("play the radio", "draft recordings")) {
      play(voice(q));
      assertTrue(q, browser.getCurrentMediaItem().mediaId.startsWith("r:"));
    }
  }

  @Test
  public void radioFollowsThePlanInTheChosenZoneAndTopsUpItsQueue() {
    // Etc/GMT-12 is UTC+12, because POSIX reverses the sign. A zone 24 hours away is used as the
    // contrast, and its plan must differ from the queue.
    prefs().edit().putString("radioZone", "Etc/GMT-12").commit();
    SkaData data = SkaRepo.get(app());
    long now = System.currentTimeMillis();
    play(new MediaItem.Builder().setMediaId("radio:play").build());
    List<String> parts = new ArrayList<>();
    // Keeps only the text after the last colon of each radio id, which is the part id that
    // RadioPlan gives.
    for (String id : queue()) parts.add(id.substring(id.lastIndexOf(':') + 1));
    List<String> planned = new ArrayList<>();
    List<String> otherZone = new ArrayList<>();
    for (RadioPlan.Play p : new RadioPlan(data, TimeZone.getTimeZone("Etc/GMT-12")).stream(now, 48)) {
      planned.add(p.it.p.id());
    }
    for (RadioPlan.Play p : new RadioPlan(data, TimeZone.getTimeZone("Etc/GMT+12")).stream(now, 48)) {
      otherZone.add(p.it.p.id());
    }
    assertEquals(planned, parts);
    assertNotEquals(otherZone, parts);
    browser.seekTo(43, 0);
    // Seeking near the end of the 48 queued items must make the service append more radio items.
    until(() -> browser.getMediaItemCount() > 48);
  }

  @Test
  public void addedItemsKeepOnlyPlayableIds() {
    browser.addMediaItems(List.of(new MediaItem.Builder().setMediaId("n:4.0").build(),
        new MediaItem.Builder().setMediaId("s:4").build(),
        new MediaItem.Builder().setMediaId("g:qa").build(),
        new MediaItem.Builder().setMediaId("n:9.9").build()));
    // The browser shows all four at once, until the service's answer replaces them.
    until(() -> browser.getMediaItemCount() != 4);
    assertEquals(List.of("n:4.0"), queue());
  }

  @Test
  public void positionIsSavedOnTransitionsAndResumed() {
    play(new MediaItem.Builder().setMediaId("n:0.0").build());
    browser.seekToNextMediaItem();
    // Moving to the next item must store that item's id as "last".
    until(() -> "n:0.1".equals(prefs().getString("last", null)));
    browser.clearMediaItems();
    // Written while the queue is empty, so play() below has nothing to play and must resume from
    // these saved values.
    prefs().edit().putString("last", "n:3.1").putLong("pos", 42000).commit();
    browser.play();
    until(() -> browser.getMediaItemCount() > 0);
    // A second browser sees the resumed item and position, which shows the resume happened in the
    // service's player and not in this browser.
    MediaBrowser car = TestHost.browser(app());
    assertEquals("n:3.1", car.getCurrentMediaItem().mediaId);
    assertEquals(42000, car.getCurrentPosition());
    car.release();
  }

  @Test
  public void resumptionWithoutAValidPartTunesInToTheRadio() {
    // The saved id points at a part that does not exist, so resumption falls back to the radio.
    prefs().edit().putString("last", "n:9.9").putLong("pos", 42000).commit();
    browser.play();
    until(() -> browser.getMediaItemCount() > 0);
    assertTrue(browser.getCurrentMediaItem().mediaId.startsWith("r:"));
  }

  @Test
  public void handoffMovesAPartOrTheRadioAndQuietStops() {
    Bundle args = new Bundle();
    args.putString("url", "https://media.example.org/katha/river_of_names-02.mp3");
    args.putLong("position", 5000);
    args.putBoolean("play", false);
    assertEquals(SessionResult.RESULT_SUCCESS, command(browser, CarMediaService.HANDOFF, args).resultCode);
    // The URL belongs to part n:1.1, so the service queues its two-part series, keeps the 5000 ms
    // position, and respects play=false.
    until(() -> browser.getMediaItemCount() == 2);
    assertEquals("n:1.1", browser.getCurrentMediaItem().mediaId);
    assertEquals(5000, browser.getCurrentPosition());
    assertFalse(browser.getPlayWhenReady());

    // The same URL with radio=true switches to a radio queue, whose current id ends in that part's
    // id, and the album title becomes the radio's.
    args.putBoolean("radio", true);
    command(browser, CarMediaService.HANDOFF, args);
    until(() -> browser.getMediaItemCount() > 2);
    assertTrue(browser.getCurrentMediaItem().mediaId.endsWith(":0:1.1"));
    assertEquals("Riverstone ਰੇਡੀਓ · Riverstone Radio",
        browser.getMediaMetadata().albumTitle.toString());

    assertEquals(SessionResult.RESULT_SUCCESS,
        command(browser, CarMediaService.QUIET, Bundle.EMPTY).resultCode);
    // QUIET empties the queue.
    until(() -> browser.getMediaItemCount() == 0);
  }

  @Test
  public void ownCommandsAreRefusedForOtherPackagesAndUnknownParts() {
    Bundle args = new Bundle();
    args.putString("url", "https://media.example.org/none.mp3");
    // A URL missing from the catalogue is refused even for this app's own package.
    assertEquals(SessionError.ERROR_BAD_VALUE, command(browser, CarMediaService.HANDOFF, args).resultCode);
    // A context reporting another package name makes the service see a foreign controller, which
    // is refused both commands whatever their arguments.
    MediaBrowser car = TestHost.browser(new ContextWrapper(app()) {
      @Override public String getPackageName() { return "com.example.car"; }
    });
    args.putString("url", "https://media.example.org/katha/river_of_names-02.mp3");
    assertEquals(SessionError.ERROR_PERMISSION_DENIED,
        command(car, CarMediaService.HANDOFF, args).resultCode);
    assertEquals(SessionError.ERROR_PERMISSION_DENIED,
        command(car, CarMediaService.QUIET, Bundle.EMPTY).resultCode);
    car.release();
    // None of the three refused commands queued anything.
    assertEquals(0, browser.getMediaItemCount());
  }

  @Test
  public void notificationOpensTheAppAndOnlyAnIdleServiceStopsWithItsTask() {
    Bundle args = new Bundle();
    args.putString("url", "https://media.example.org/katha/river_of_names-02.mp3");
    command(browser, CarMediaService.HANDOFF, args);
    until(() -> shadowOf(service).getLastForegroundNotification() != null);
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals(R.drawable.ic_stat_ska, n.getSmallIcon().getResId());
    // Tapping the notification must open MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    service.onTaskRemoved(null);
    // While the service still holds an item, removing the task does not stop it; after QUIET
    // empties the player, it stops itself.
    assertFalse(shadowOf(service).isStoppedBySelf());
    command(browser, CarMediaService.QUIET, Bundle.EMPTY);
    service.onTaskRemoved(null);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
