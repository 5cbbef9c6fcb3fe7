/*
 * Launches MainActivity through the real launcher intent, with a real CarMediaService bound, and
 * drives its WebView through Robolectric's ShadowWebView. The tests cover the offline panel,
 * full-screen video and Back, the now-playing bar and its buttons, and the hand-off of page audio
 * when a car connects. Page answers to READ_AUDIO are played back by calling the captured
 * evaluateJavascript callback by hand with a JSON string. A separate MediaBrowser stands in for
 * the car, so its view of the queue shows what the activity's commands did to the shared player.
 */
package com.selvizo.app;

import static com.selvizo.app.TestHost.app;
import static com.selvizo.app.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.car.app.connection.CarConnection;
import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity from the launcher, with the real CarMediaService behind it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {
  private CarMediaService service;
  private ActivityController<MainActivity> screen;
  private MainActivity activity;
  private ShadowWebView web;

  @Before
  public void open() throws Exception {
    // Reset before binding, so car state and listeners left by other tests do not trigger an early
    // hand-off.
    TestHost.restartProcessState();
    service = TestHost.bindService();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app().getPackageName());
    // Fails if the manifest no longer routes the launcher intent to MainActivity.
    assertEquals(MainActivity.class.getName(),
        app().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
    screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = screen.get();
    web = shadowOf((WebView) activity.findViewById(R.id.webview));
    until(() -> true);
  }

  @After
  public void close() {
    // Taking the activity through stop releases its controller before the service it points at is
    // destroyed.
    screen.pause().stop().destroy();
    service.onDestroy();
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static WebResourceRequest request(boolean mainFrame) {
    // A request for the start URL whose only varying property is the main-frame flag, which
    // decides whether the error handler shows the panel.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(MainActivity.START_URL); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void launcherOpensTheSite() {
    assertEquals(MainActivity.START_URL, web.getLastLoadedUrl());
  }

  /** Enters a car and returns the page's answer to MainActivity's audio read. */
  private ValueCallback<String> enterCar() {
    TestHost.connectCar(CarConnection.CONNECTION_TYPE_PROJECTION);
    until(() -> web.getLastEvaluatedJavascriptCallback() != null);
    // Proves the activity ran exactly the READ_AUDIO script, so answers given to this callback
    // reach onCarChanged's parsing.
    assertEquals(MainActivity.READ_AUDIO, web.getLastEvaluatedJavascript());
    return web.getLastEvaluatedJavascriptCallback();
  }

  @Test
  public void mainFrameErrorShowsTheOfflinePanelAndRetryReloads() {
    WebResourceError error = new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "offline"; }
    };
    WebView view = activity.findViewById(R.id.webview);
    // A subresource error must leave the panel hidden, because only main-frame errors reach the
    // activity's handler.
    web.getWebViewClient().onReceivedError(view, request(false), error);
    assertFalse(shown(R.id.error_panel));
    web.getWebViewClient().onReceivedError(view, request(true), error);
    assertTrue(shown(R.id.error_panel));
    activity.findViewById(R.id.error_retry).performClick();
    assertFalse(shown(R.id.error_panel));
    // Retry both hides the panel and reloads exactly once.
    assertEquals(1, web.getReloadInvocations());
  }

  @Test
  public void customViewFillsTheScreenAndBackLeavesIt() {
    View video = new View(activity);
    boolean[] hidden = {false};
    web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    assertTrue(shown(R.id.fullscreen_container));
    assertEquals(video, ((ViewGroup) activity.findViewById(R.id.fullscreen_container)).getChildAt(0));
    // The first Back only leaves full screen and runs the custom-view callback, without touching
    // history even if the page could go back.
    activity.onBackPressed();
    assertFalse(shown(R.id.fullscreen_container));
    assertTrue(hidden[0]);
    assertEquals(0, web.getGoBackInvocations());
    web.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    // With history available, Back goes back in the WebView instead of finishing the activity.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void barShowsThePlayingItemAndItsButtonsControlThePlayer() {
    assertFalse(shown(R.id.np_bar));
    MediaBrowser car = TestHost.browser(app());
    // Queues series 0 from part index 1, so the next button can later move to index 2.
    car.setMediaItem(new MediaItem.Builder().setMediaId("n:0.1").build());
    until(() -> shown(R.id.np_bar));
    // The title is the series name, then the part label built by SkaData.part: index 1 is shown as
    // part 2.
    until(() -> "Morning Light · ਭਾਗ 2 · Part 2".equals(
        ((TextView) activity.findViewById(R.id.np_title)).getText().toString()));
    activity.findViewById(R.id.np_play).performClick();
    until(car::getPlayWhenReady);
    ImageView play = activity.findViewById(R.id.np_play);
    // The icon turns to pause only after the service reports the change back through
    // onNativeChanged.
    until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
    activity.findViewById(R.id.np_next).performClick();
    until(() -> car.getCurrentMediaItemIndex() == 2);
    activity.findViewById(R.id.np_close).performClick();
    // Close sends QUIET, and the bar hides once the player holds no item.
    until(() -> !shown(R.id.np_bar));
    assertEquals(0, car.getMediaItemCount());
    car.release();
  }

  @Test
  public void enteringACarHandsThePageAudioToTheService() {
    enterCar().onReceiveValue(
        "{\"url\":\"https://media.example.org/katha/river_of_names-02.mp3\","
            + "\"position\":12.5,\"play\":false}");
    MediaBrowser car = TestHost.browser(app());
    until(() -> car.getMediaItemCount() == 2);
    assertEquals("n:1.1", car.getCurrentMediaItem().mediaId);
    assertEquals(12500, car.getCurrentPosition());
    car.release();
  }

  @Test
  public void noHandOffWithoutAPageAudioSource() {
    ValueCallback<String> page = enterCar();
    // Both a page without an audio element and one with an empty source URL must lead to no
    // command.
    page.onReceiveValue("null");
    page.onReceiveValue("{\"url\":\"\",\"position\":0}");
    MediaBrowser car = TestHost.browser(app());
    TestHost.await(car.getItem("root")); // queued behind any hand-off on the service's io thread
    assertNull(car.getCurrentMediaItem());
    car.release();
  }
}
