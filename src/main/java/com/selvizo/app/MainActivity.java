/*
 * Shows a website in a WebView with an offline panel and full-screen video, plus a now-playing bar
 * driven by a MediaController connected to CarMediaService. onStart connects the controller
 * asynchronously and registers with NativeLink and CarState, and onStop undoes both, so
 * `controller` is non-null only between a finished connection and the next stop. Player changes
 * arrive through onNativeChanged, which redraws the bar. When CarState reports a car, onCarChanged
 * reads and pauses the page's audio element and sends its URL, position and play state to the
 * service as a HANDOFF command.
 */
package com.selvizo.app;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone screen: the site in a WebView, an offline panel, full-screen video, a now-playing bar
 * for CarMediaService's player, and the hand-off of the page's audio when the phone enters a car.
 */
public class MainActivity extends Activity implements NativeLink.Phone, CarState.Listener {
  static final String START_URL = "https://www.example.org/";
  /** Reads the page's audio element as {url, position (s), play} and pauses it; null without one. */
  static final String READ_AUDIO = "(function(){var a=document.querySelector('audio');"
      + "if(!a)return null;var r={url:a.currentSrc,position:a.currentTime,play:!a.paused};"
      + "a.pause();return r;})()";

  /**
   * Loaded with JavaScript enabled, which READ_AUDIO and the site itself need.
   */
  private WebView web;
  private View errorPanel;
  private FrameLayout fullscreen;
  /**
   * Non-null exactly while a page video is full screen; onBackPressed and leaveFullscreen test it
   * to tell that state apart.
   */
  private View customView;
  /**
   * Saved with customView so leaveFullscreen can tell the WebView that the full-screen view was
   * dismissed.
   */
  private WebChromeClient.CustomViewCallback customCallback;
  private View bar;
  private TextView barTitle;
  private ImageButton barPlay;
  /**
   * Kept so onStop can release or cancel the connection even if it has not finished.
   */
  private ListenableFuture<MediaController> controllerFuture;
  /**
   * Null until the connection completes and again after onStop; every button and callback checks
   * it first.
   */
  private MediaController controller;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    web = findViewById(R.id.webview);
    errorPanel = findViewById(R.id.error_panel);
    fullscreen = findViewById(R.id.fullscreen_container);
    bar = findViewById(R.id.np_bar);
    barTitle = findViewById(R.id.np_title);
    barPlay = findViewById(R.id.np_play);
    // Needed for READ_AUDIO, which evaluateJavascript runs in the page.
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      // Called for main-frame errors only, on every API level.
      @Override
      public void onReceivedError(WebView view, int code, String description, String url) {
        errorPanel.setVisibility(View.VISIBLE);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Recording the view first makes Back and onHideCustomView leave full screen through the
        // same path.
        customView = view;
        customCallback = callback;
        fullscreen.addView(view);
        fullscreen.setVisibility(View.VISIBLE);
      }

      @Override
      public void onHideCustomView() {
        leaveFullscreen();
      }
    });
    findViewById(R.id.error_retry).setOnClickListener(v -> {
      errorPanel.setVisibility(View.GONE);
      web.reload();
    });
    // Toggles on getPlayWhenReady rather than on whether audio is audible, so a buffering item
    // still counts as playing and is paused.
    barPlay.setOnClickListener(v -> {
      if (controller == null) return;
      if (controller.getPlayWhenReady()) controller.pause(); else controller.play();
    });
    findViewById(R.id.np_next).setOnClickListener(v -> {
      if (controller != null) controller.seekToNextMediaItem();
    });
    // Sends the service's QUIET command and changes no view here; the bar hides only when
    // onNativeChanged later finds no current item.
    findViewById(R.id.np_close).setOnClickListener(v -> {
      if (controller != null) {
        controller.sendCustomCommand(new SessionCommand(CarMediaService.QUIET, Bundle.EMPTY),
            Bundle.EMPTY);
      }
    });
    web.loadUrl(START_URL);
  }

  @Override
  protected void onStart() {
    super.onStart();
    NativeLink.attach(this);
    CarState.add(this);
    // The token names CarMediaService, so this controller reaches the same player the car uses,
    // and buildAsync returns immediately.
    ListenableFuture<MediaController> f = new MediaController.Builder(this,
        new SessionToken(this, new ComponentName(this, CarMediaService.class))).buildAsync();
    controllerFuture = f;
    // Runs on whichever thread completes the future. If onStop has already released it, get throws
    // and the listener returns without touching the views.
    f.addListener(() -> {
      try {
        controller = f.get();
      } catch (Exception e) {
        return;
      }
      // Paints the bar once on connecting, because the player may already hold an item before any
      // change is reported.
      onNativeChanged();
    }, MoreExecutors.directExecutor());
  }

  @Override
  protected void onStop() {
    NativeLink.detach(this);
    CarState.remove(this);
    // Released before the fields are cleared, so a connection still pending is cancelled rather
    // than leaked.
    MediaController.releaseFuture(controllerFuture);
    controllerFuture = null;
    controller = null;
    super.onStop();
  }

  /** Shows the bar only while the player holds an item. */
  @Override
  public void onNativeChanged() {
    // The bar title shows the item's metadata title, and the button icon follows playWhenReady:
    // pause while it should play, play otherwise.
    MediaItem item = controller == null ? null : controller.getCurrentMediaItem();
    bar.setVisibility(item == null ? View.GONE : View.VISIBLE);
    if (item == null) return;
    barTitle.setText(item.mediaMetadata.title);
    barPlay.setImageResource(controller.getPlayWhenReady()
        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
  }

  /** Entering a car moves the page's audio to CarMediaService; leaving one changes nothing. */
  @Override
  public void onCarChanged(boolean connected) {
    if (!connected) return;
    // The callback gets the script result as JSON text: an object, or the text null, which the
    // JSONObject constructor rejects and the catch ignores.
    web.evaluateJavascript(READ_AUDIO, value -> {
      // Without a connected controller the page audio is still paused by the script but nothing is
      // handed over.
      if (controller == null) return;
      try {
        JSONObject a = new JSONObject(value);
        String url = a.optString("url");
        // optString returns an empty string when the key is missing, so an element with no source
        // also stops here.
        if (url.isEmpty()) return;
        Bundle args = new Bundle();
        args.putString("url", url);
        // Seconds to milliseconds, truncated: a position of 12.5 becomes 12500, and a missing
        // position becomes 0.
        args.putLong("position", (long) (a.optDouble("position", 0) * 1000));
        // A missing play flag counts as paused.
        args.putBoolean("play", a.optBoolean("play"));
        controller.sendCustomCommand(new SessionCommand(CarMediaService.HANDOFF, Bundle.EMPTY), args);
      } catch (JSONException e) {
        // "null": the page has no audio element
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Full-screen video is closed before page history is used, and the activity only gets the
    // default Back when there is neither.
    if (customView != null) leaveFullscreen();
    else if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  private void leaveFullscreen() {
    // Makes a second call a no-op, for example Back followed by the WebView's own
    // onHideCustomView.
    if (customView == null) return;
    fullscreen.removeView(customView);
    fullscreen.setVisibility(View.GONE);
    // Cleared before the callback, so if onCustomViewHidden leads back into onHideCustomView the
    // guard above returns at once.
    customView = null;
    customCallback.onCustomViewHidden();
  }
}
