/*
 * Exposes the app's audio catalogue to media controllers such as car systems through a Media3
 * library session backed by one ExoPlayer. Browse, item, search, play and handoff requests go
 * through withData, which reloads the catalogue on a single background thread and then answers on
 * the main thread, so each answer uses the latest data. A play request becomes either a
 * whole-series queue that starts at the requested part or a rolling radio queue built from
 * RadioPlan. The shared radioMode flag records which kind is loaded, so the player listener knows
 * whether to top up or restart the radio queue. The current id and position are saved to the "car"
 * preferences every ten seconds while playing and on playback changes, and onPlaybackResumption
 * reads them back.
 */
package com.selvizo.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaConstants;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSession.ConnectionResult;
import androidx.media3.session.MediaSession.ControllerInfo;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Media library service for car and voice controllers: a browsable audio
 * tree, series search, a scheduled radio stream and playback resumption.
 */
public class CarMediaService extends MediaLibraryService {
    /**
     * Fixed browse ids: ROOT holds the AUDIO and RADIO folders, and RADIO holds the single
     * playable RADIO_PLAY item. All other ids carry a prefix ("g:", "s:", "n:" or "r:") that
     * itemForId, children and onSetMediaItems parse back.
     */
    static final String ROOT = "root";
    static final String AUDIO = "audio";
    static final String RADIO = "radio";
    static final String RADIO_PLAY = "radio:play";
    /**
     * Custom command actions, advertised in onConnect and accepted in onCustomCommand only for
     * controllers from this app's own package.
     */
    static final String HANDOFF = "ska.handoff";
    static final String QUIET = "ska.quiet";
    /**
     * Number of plays asked of RadioPlan each time a radio queue is built or topped up.
     */
    private static final int RADIO_QUEUE = 48;

    /**
     * Session callbacks and player calls run on this main-thread handler, while the single-thread
     * io executor runs catalogue loads one after another.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ExoPlayer player;
    private MediaLibrarySession session;
    /**
     * Written on the io thread and read on the main thread, hence volatile; it stays null until
     * the first load returns, and most lookups yield empty results until then.
     */
    private volatile SkaData data;
    /**
     * True while the player queue holds radio items; the listener uses it to top up the queue or
     * restart radio when playback ends.
     */
    private boolean radioMode;

    /**
     * Reposts itself every 10 s for the whole life of the service; only removeCallbacksAndMessages
     * in onDestroy ends the loop.
     */
    private final Runnable keepPos = new Runnable() {
        @Override public void run() {
            if (player != null && player.isPlaying()) saveResume();
            main.postDelayed(this, 10000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // With cross-protocol redirects turned off, a redirect between http and https fails the
        // load instead of being followed.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("RiverstoneApp/" + BuildConfig.VERSION_NAME)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(false);
        // The true passed with the audio attributes makes the player manage audio focus itself,
        // and noisy handling pauses playback when audio output becomes noisy, for example when
        // headphones are unplugged.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(this, http)))
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setHandleAudioBecomingNoisy(true)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true)
                .build();
        // Tapping the session in a controller opens the launcher activity, and SINGLE_TOP reuses
        // that activity if it is already on top.
        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaLibrarySession.Builder(this, player, new Callbacks())
                .setSessionActivity(pi).build();
        DefaultMediaNotificationProvider prov =
                new DefaultMediaNotificationProvider.Builder(this).build();
        prov.setSmallIcon(R.drawable.ic_stat_ska);
        setMediaNotificationProvider(prov);
        // First catalogue load in the background; withData loads it again before each request.
        io.execute(() -> data = SkaRepo.get(this));
        main.postDelayed(keepPos, 10000);
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean p) {
                saveResume(); NativeLink.notifyPhone();
            }
            @Override public void onPlaybackStateChanged(int s) {
                NativeLink.notifyPhone();
                // Once a radio queue has played out completely, a fresh one is built from the
                // current wall-clock time and playback continues.
                if (s == Player.STATE_ENDED && radioMode && data != null) {
                    startRadio(System.currentTimeMillis(), true);
                }
            }
            @Override public void onMediaItemTransition(MediaItem m, int reason) {
                saveResume(); NativeLink.notifyPhone();
                // Tops up when fewer than 6 items remain, counting from the current one: with 48
                // items at index 43 there are 5 left, so another batch is appended. That batch is
                // scheduled from now plus the estimated time left in the queue, so it follows on
                // after the last queued play.
                if (radioMode && player.getMediaItemCount()
                        - player.getCurrentMediaItemIndex() < 6 && data != null) {
                    List<MediaItem> more = radioItems(
                            System.currentTimeMillis() + remainingQueueMs(), RADIO_QUEUE);
                    if (!more.isEmpty()) player.addMediaItems(more);
                }
            }
            @Override public void onPlayerError(PlaybackException e) { NativeLink.notifyPhone(); }
        });
    }

    /**
     * Radio items are saved as RADIO_PLAY rather than their own "r:" id, which names one scheduled
     * play, so resumption tunes in to live radio. Negative positions are stored as 0.
     */
    private void saveResume() {
        MediaItem m = player.getCurrentMediaItem();
        if (m == null) return;
        String id = m.mediaId.startsWith("r:") ? RADIO_PLAY : m.mediaId;
        getSharedPreferences("car", MODE_PRIVATE).edit()
                .putString("last", id)
                .putLong("pos", Math.max(0, player.getCurrentPosition())).apply();
    }

    /**
     * Every controller shares the one session.
     */
    @Override public MediaLibrarySession onGetSession(ControllerInfo info) { return session; }

    /**
     * When the app's task is swiped away, the service stops unless items are queued, play is
     * requested and playback has not ended.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0
                || player.getPlaybackState() == Player.STATE_ENDED) stopSelf();
    }

    /**
     * The session is released before the player it wraps; clearing the handler also stops the
     * keepPos loop.
     */
    @Override public void onDestroy() {
        if (session != null) session.release();
        if (player != null) player.release();
        io.shutdown(); main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * An android.resource URI for the bundled drawable, so controllers in other processes can load
     * it as artwork.
     */
    private Uri art() {
        return Uri.parse("android.resource://" + getPackageName()
                + "/" + R.drawable.ska_art);
    }

    private MediaItem folder(String id, String title, String sub) {
        return new MediaItem.Builder().setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title).setSubtitle(sub)
                        .setIsBrowsable(true).setIsPlayable(false)
                        .setArtworkUri(art())
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build())
                .build();
    }

    /**
     * The "n:" prefix plus the part id forms the id that itemForId, onSetMediaItems and
     * onPlaybackResumption resolve back into this part.
     */
    private MediaItem part(SkaData.Part p) {
        return new MediaItem.Builder().setMediaId("n:" + p.id()).setUri(p.url)
                .setMimeType(MimeTypes.AUDIO_MPEG)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(p.title()).setAlbumTitle(p.s.n)
                        .setArtist("Riverstone Institute")
                        .setIsBrowsable(false).setIsPlayable(true)
                        .setArtworkUri(art())
                        .setMediaType(MediaMetadata.MEDIA_TYPE_AUDIO_BOOK_CHAPTER).build())
                .build();
    }

    /**
     * A placeholder with no URI; when it is played, onSetMediaItems replaces it with a concrete
     * radio queue.
     */
    private MediaItem radioRoot() {
        return new MediaItem.Builder().setMediaId(RADIO_PLAY)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle("Riverstone ਰੇਡੀਓ · Riverstone Radio")
                        .setSubtitle("Audio only · Official RSI MP3s")
                        .setIsBrowsable(false).setIsPlayable(true)
                        .setArtworkUri(art())
                        .setArtist("Riverstone Institute")
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION).build())
                .build();
    }

    /** Queue item for one scheduled radio play; the id encodes start time,
     *  queue position and part id. */
    private MediaItem radioItem(RadioPlan.Play p, int i) {
        // The queue index i is built into the id, so two entries in one batch stay distinct even
        // when they play the same part.
        return new MediaItem.Builder()
                .setMediaId("r:" + p.at + ":" + i + ":" + p.it.p.id())
                .setUri(p.it.p.url).setMimeType(MimeTypes.AUDIO_MPEG)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(p.it.label())
                        .setAlbumTitle("Riverstone ਰੇਡੀਓ · Riverstone Radio")
                        .setArtist("Riverstone Institute")
                        .setIsBrowsable(false).setIsPlayable(true)
                        .setArtworkUri(art())
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION).build())
                .build();
    }

    /**
     * Returns an empty list when there is no data or no radio schedule; each call builds a new
     * RadioPlan starting at fromMs.
     */
    private List<MediaItem> radioItems(long fromMs, int n) {
        List<MediaItem> out = new ArrayList<>();
        if (data == null || data.radio == null) return out;
        List<RadioPlan.Play> plays = new RadioPlan(data, radioZone()).stream(fromMs, n);
        for (int i = 0; i < plays.size(); i++) out.add(radioItem(plays.get(i), i));
        return out;
    }

    /**
     * Reads the "radioZone" preference. The value "local", which is also the default, means the
     * device zone; any other string goes to TimeZone.getTimeZone, which gives GMT for an id it
     * does not recognise.
     */
    private TimeZone radioZone() {
        String z = getSharedPreferences("car", MODE_PRIVATE)
                .getString("radioZone", "local");
        return "local".equals(z) ? TimeZone.getDefault()
                : TimeZone.getTimeZone(z);
    }

    /**
     * Replaces the whole queue with plays starting at tune. When there is no data or no plays, it
     * returns without touching the player or radioMode.
     */
    private void startRadio(long tune, boolean playWhenReady) {
        if (data == null) return;
        List<RadioPlan.Play> plays = new RadioPlan(data, radioZone())
                .stream(tune, RADIO_QUEUE);
        if (plays.isEmpty()) return;
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < plays.size(); i++) items.add(radioItem(plays.get(i), i));
        radioMode = true;
        // Seek is in seconds and the player wants milliseconds, so a seek of 12.5 starts the first
        // item at 12500 ms and playback joins that scheduled play part way through.
        player.setMediaItems(items, 0, (long) (plays.get(0).seek * 1000));
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * ROOT and RADIO are answered without catalogue data; every other id needs data and returns an
     * empty list until it has loaded.
     */
    private List<MediaItem> children(String id) {
        List<MediaItem> out = new ArrayList<>();
        if (ROOT.equals(id)) {
            out.add(folder(AUDIO, "ਆਡੀਓ · Audio", "Official RSI MP3 library"));
            out.add(folder(RADIO, "ਰੇਡੀਓ · Radio", "Riverstone Radio"));
            return out;
        }
        if (RADIO.equals(id)) {
            out.add(radioRoot());
            return out;
        }
        if (data == null) return out;
        if (AUDIO.equals(id)) {
            for (String g : SkaData.GROUPS) {
                out.add(folder("g:" + g, SkaData.GROUP_TITLES.get(g),
                        SkaData.GROUP_SUBTITLES.get(g)));
            }
        } else if (id.startsWith("g:")) {
            for (SkaData.Series s : data.group(id.substring(2))) {
                out.add(folder("s:" + s.i, s.n,
                        s.parts.size() + " audio parts"));
            }
        } else if (id.startsWith("s:")) {
            // An "s:" id that is not a number throws inside parseInt, and the catch turns it into
            // an empty list.
            try {
                SkaData.Series s = data.series(Integer.parseInt(id.substring(2)));
                if (s != null) for (SkaData.Part p : s.parts) out.add(part(p));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Reloads the catalogue on io, then runs work on the main thread, where player access is
     * allowed. A null load keeps the previous data, and an exception thrown by work fails the
     * future instead of escaping.
     */
    private <T> ListenableFuture<T> withData(DataWork<T> work) {
        SettableFuture<T> f = SettableFuture.create();
        io.execute(() -> {
            SkaData fresh = SkaRepo.get(this);
            main.post(() -> {
                try {
                    if (fresh != null) data = fresh;
                    f.set(work.run());
                } catch (Exception e) { f.setException(e); }
            });
        });
        return f;
    }

    private interface DataWork<T> { T run(); }

    /** Session callbacks: library browsing, search, play requests from ids or
     *  voice queries, playback resumption and in-app commands. */
    private final class Callbacks implements MediaLibrarySession.Callback {
        /**
         * Controllers from other packages keep the default commands; only this app gets HANDOFF
         * and QUIET added.
         */
        @Override public ConnectionResult onConnect(MediaSession s, ControllerInfo c) {
            ConnectionResult r = MediaLibrarySession.Callback.super.onConnect(s, c);
            SessionCommands.Builder b = r.availableSessionCommands.buildUpon();
            if (c.getPackageName().equals(getPackageName())) {
                b.add(new SessionCommand(HANDOFF, Bundle.EMPTY));
                b.add(new SessionCommand(QUIET, Bundle.EMPTY));
            }
            return ConnectionResult.accept(b.build(), r.availablePlayerCommands);
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession s, ControllerInfo c, LibraryParams params) {
            // These hints ask car browsers to show both browsable and playable children as list
            // rows.
            Bundle hints = new Bundle();
            hints.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            hints.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
            hints.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
            return Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT,
                    "Riverstone", "Audio · Radio"),
                    new LibraryParams.Builder().setExtras(hints).build()));
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession s, ControllerInfo c, String parent, int page,
                int size, LibraryParams params) {
            return withData(() -> {
                List<MediaItem> all = children(parent);
                // Page bounds are computed in long to avoid int overflow, then clamped to the list
                // size. With 25 items and size 10, page 2 gives from 20 and to 25, while page 3
                // gives from 25 and to 25, an empty page.
                int from = (int) Math.min(all.size(), Math.max(0, (long) page * size));
                int to = (int) Math.min(all.size(), from + (long) size);
                return LibraryResult.ofItemList(all.subList(from, to), params);
            });
        }

        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession s, ControllerInfo c, String mediaId) {
            return withData(() -> {
                MediaItem m = itemForId(mediaId);
                return m == null ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                        : LibraryResult.ofItem(m, null);
            });
        }

        /** Resolves a requested id, or a voice search query, into a playable queue. */
        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession s, ControllerInfo c, List<MediaItem> items,
                int startIndex, long startPositionMs) {
            return withData(() -> {
                if (items.isEmpty() || data == null) {
                    return new MediaSession.MediaItemsWithStartPosition(ImmutableList.of(), 0, 0);
                }
                // startIndex is clamped into the list, and only that one requested item is
                // resolved.
                MediaItem first = items.get(Math.max(0, Math.min(startIndex, items.size() - 1)));
                String mediaId = first.mediaId;
                CharSequence query = first.requestMetadata.searchQuery;
                long start = startPositionMs;
                // A voice request with no id plays the first part of the first matching series
                // that has parts. If no series matches, or the query mentions radio, it plays
                // radio instead; an empty query matches no series and so gets radio.
                if ((mediaId == null || mediaId.isEmpty()) && query != null) {
                    List<SkaData.Series> hits = search(query.toString());
                    if (!hits.isEmpty() && !hits.get(0).parts.isEmpty()) {
                        mediaId = "n:" + hits.get(0).parts.get(0).id();
                        start = 0;
                    } else if (wantsRadio(query.toString()) || hits.isEmpty()) {
                        mediaId = RADIO_PLAY;
                        start = 0;
                    }
                }
                // Builds the same queue as startRadio but hands it back for the session to load,
                // seeking into the first play by its seek seconds.
                if (RADIO_PLAY.equals(mediaId)) {
                    radioMode = true;
                    List<RadioPlan.Play> plays =
                            new RadioPlan(data, radioZone()).stream(System.currentTimeMillis(), RADIO_QUEUE);
                    List<MediaItem> out = new ArrayList<>();
                    for (int i = 0; i < plays.size(); i++) out.add(radioItem(plays.get(i), i));
                    NativeLink.onCarPlayback();
                    return new MediaSession.MediaItemsWithStartPosition(out, 0,
                            plays.isEmpty() ? 0 : (long) (plays.get(0).seek * 1000));
                }
                // Queues the whole series and starts at the requested part; an unset start
                // position becomes 0.
                if (mediaId.startsWith("n:")) {
                    SkaData.Part p = data.partById(mediaId.substring(2));
                    if (p != null) {
                        List<MediaItem> queue = new ArrayList<>();
                        for (SkaData.Part q : p.s.parts) queue.add(part(q));
                        radioMode = false;
                        NativeLink.onCarPlayback();
                        return new MediaSession.MediaItemsWithStartPosition(queue,
                                Math.max(0, p.s.indexOf(p.j)),
                                start == C.TIME_UNSET ? 0 : start);
                    }
                }
                // Ids that resolve to nothing give an empty queue.
                return new MediaSession.MediaItemsWithStartPosition(ImmutableList.of(), 0, 0);
            });
        }

        /** Resume key = last id; pos is restored only while `last` is
         *  still valid — with no valid key, pos is never reused. */
        @Override public ListenableFuture<MediaSession.MediaItemsWithStartPosition>
                onPlaybackResumption(MediaSession s, ControllerInfo c) {
            return withData(() -> {
                SharedPreferences st =
                        getSharedPreferences("car", MODE_PRIVATE);
                // RADIO_PLAY is the default, so the very first resumption offers radio.
                String last = st.getString("last", RADIO_PLAY);
                long pos = st.getLong("pos", 0);
                // Only a saved "n:" id that still resolves to a part resumes that series; radio,
                // unknown ids, missing parts and absent data all fall through to live radio.
                if (data != null && last.startsWith("n:")) {
                    SkaData.Part p = data.partById(last.substring(2));
                    if (p != null) {
                        List<MediaItem> queue = new ArrayList<>();
                        for (SkaData.Part q : p.s.parts) queue.add(part(q));
                        radioMode = false;
                        return new MediaSession.MediaItemsWithStartPosition(queue,
                                Math.max(0, p.s.indexOf(p.j)), pos);
                    }
                }
                // Without data the radio queue is empty.
                radioMode = true;
                List<RadioPlan.Play> plays = data == null ? new ArrayList<>() :
                        new RadioPlan(data, radioZone()).stream(System.currentTimeMillis(), RADIO_QUEUE);
                List<MediaItem> out = new ArrayList<>();
                for (int i = 0; i < plays.size(); i++) out.add(radioItem(plays.get(i), i));
                return new MediaSession.MediaItemsWithStartPosition(out, 0,
                        plays.isEmpty() ? 0 : (long) (plays.get(0).seek * 1000));
            });
        }

        @Override public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibrarySession s, ControllerInfo c, String query, LibraryParams p) {
            return withData(() -> {
                // The count is the number of series matches plus one for the radio entry; it has
                // to agree with the list that onGetSearchResult builds for the same query.
                int n = search(query).size() + (wantsRadio(query) ? 1 : 0);
                s.notifySearchResultChanged(c, query, n, p);
                return LibraryResult.ofVoid();
            });
        }

        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession s, ControllerInfo c, String query, int page,
                int size, LibraryParams params) {
            return withData(() -> {
                List<MediaItem> all = new ArrayList<>();
                // The radio entry, when wanted, comes first, and series folders follow in search
                // order.
                if (wantsRadio(query)) all.add(radioRoot());
                for (SkaData.Series x : search(query))
                    all.add(folder("s:" + x.i, x.n, x.parts.size() + " audio parts"));
                int from = (int) Math.min(all.size(), Math.max(0, (long) page * size));
                int to = (int) Math.min(all.size(), from + (long) size);
                return LibraryResult.ofItemList(all.subList(from, to), params);
            });
        }

        /**
         * Only ids that resolve to items with a playable URI are kept; folders, radio placeholders
         * and unknown ids are dropped.
         */
        @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession s, ControllerInfo c, List<MediaItem> items) {
            return withData(() -> {
                List<MediaItem> out = new ArrayList<>();
                for (MediaItem im : items) {
                    MediaItem r = itemForId(im.mediaId);
                    if (r != null && r.localConfiguration != null) out.add(r);
                }
                return out;
            });
        }

        @Override public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession s, ControllerInfo c, SessionCommand command, Bundle args) {
            // Commands from other packages are refused here as well, even though onConnect
            // advertises them only to this app.
            if (!c.getPackageName().equals(getPackageName()))
                return Futures.immediateFuture(new SessionResult(SessionError.ERROR_PERMISSION_DENIED));
            // QUIET acts at once, without a data reload: it leaves radio mode, pauses and empties
            // the queue.
            if (QUIET.equals(command.customAction)) {
                radioMode = false; player.pause(); player.clearMediaItems();
                NativeLink.notifyPhone();
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            if (!HANDOFF.equals(command.customAction))
                return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
            return withData(() -> {
                if (data == null) return new SessionResult(SessionError.ERROR_IO);
                // The handoff arguments are a part URL, a part id, a radio flag, an autoplay flag
                // (default true) and a position in milliseconds, clamped to at least 0.
                String url = args.getString("url", "");
                String pid = args.getString("id", "");
                boolean isRadio = args.getBoolean("radio", false);
                boolean autoplay = args.getBoolean("play", true);
                long seek = Math.max(0, args.getLong("position", 0));
                // The part is looked up by URL first and by id only when the URL finds nothing.
                SkaData.Part p = data.byUrl.get(url);
                if (p == null && !pid.isEmpty()) p = data.partById(pid);
                // A radio handoff whose part can't be found simply tunes in to live radio.
                if (isRadio && p == null) {
                    startRadio(System.currentTimeMillis(), autoplay);
                    return new SessionResult(SessionResult.RESULT_SUCCESS);
                }
                if (p == null) return new SessionResult(SessionError.ERROR_BAD_VALUE);
                radioMode = isRadio;
                List<MediaItem> queue = new ArrayList<>();
                int index;
                // A radio handoff queues the handed-off part first, at the given position,
                // followed by a schedule starting when that part should end. A 600 s part at
                // 120000 ms ends at now + 480000 ms; the floor of 1000 ms covers an unknown
                // duration or a position past the end.
                if (isRadio) {
                    RadioPlan.Play cur = new RadioPlan.Play(new RadioPlan.Item(
                            p, "slot", false, -1, null, p.s.n, null),
                            seek / 1000.0, System.currentTimeMillis());
                    queue.add(radioItem(cur, 0));
                    long end = System.currentTimeMillis()
                            + (long) Math.max(1000.0,
                            data.durOf(p.url) * 1000.0 - seek);
                    queue.addAll(radioItems(end, RADIO_QUEUE));
                    index = 0;
                } else {
                    for (SkaData.Part q : p.s.parts) queue.add(part(q));
                    index = Math.max(0, p.s.indexOf(p.j));
                }
                // The position in milliseconds applies to the item at index, which is the
                // handed-off part in either case.
                player.setMediaItems(queue, index, seek);
                player.prepare();
                player.setPlayWhenReady(autoplay);
                NativeLink.notifyPhone();
                return new SessionResult(SessionResult.RESULT_SUCCESS);
            });
        }

        /**
         * Maps any browse or play id back to an item, answering the fixed folder ids without data;
         * it returns null for unknown ids, for "s:" ids that are not numbers and for ids that need
         * data before it has loaded.
         */
        private MediaItem itemForId(String id) {
            if (ROOT.equals(id)) return folder(ROOT, "Riverstone", "Audio · Radio");
            if (AUDIO.equals(id)) return folder(AUDIO, "ਆਡੀਓ · Audio", "Official RSI MP3s");
            if (RADIO.equals(id)) return folder(RADIO, "ਰੇਡੀਓ · Radio", "Riverstone Radio");
            if (RADIO_PLAY.equals(id)) return radioRoot();
            if (id.startsWith("n:") && data != null) {
                SkaData.Part p = data.partById(id.substring(2));
                return p == null ? null : part(p);
            }
            if (id.startsWith("s:") && data != null) {
                try {
                    SkaData.Series s = data.series(Integer.parseInt(id.substring(2)));
                    return s == null ? null : folder(id, s.n, s.parts.size() + " audio parts");
                } catch (Exception e) { return null; }
            }
            // A group id resolves only if its key has an entry in GROUP_TITLES.
            if (id.startsWith("g:") && SkaData.GROUP_TITLES.containsKey(id.substring(2))) {
                return folder(id, SkaData.GROUP_TITLES.get(id.substring(2)),
                        SkaData.GROUP_SUBTITLES.get(id.substring(2)));
            }
            return null;
        }
    }

    /** Case-insensitive substring match against the names of visible series. */
    private List<SkaData.Series> search(String query) {
        // A null or blank query returns no hits, as does missing data; matches keep the order of
        // data.net, and series with hide set are skipped.
        List<SkaData.Series> out = new ArrayList<>();
        if (data == null || query == null) return out;
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return out;
        for (SkaData.Series s : data.net) {
            if (s.hide) continue;
            if (s.n.toLowerCase(Locale.ROOT).contains(q)) out.add(s);
        }
        return out;
    }

    /** An empty query, or one mentioning radio (English or Punjabi), asks for the radio stream. */
    private static boolean wantsRadio(String query) {
        // A null query counts as empty and therefore asks for radio.
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        return q.isEmpty() || q.contains("radio") || q.contains("ਰੇਡੀਓ");
    }

    /**
     * Estimates the milliseconds until the queue runs out: it sums item durations from the current
     * item onward, counting 1800 s for any unknown duration, and subtracts the position in the
     * current item. A 600 s item at 100 s followed by two unknown items gives (600 + 1800 + 1800)
     * × 1000 − 100000 = 4100000 ms.
     */
    private long remainingQueueMs() {
        if (data == null) return 0;
        long sum = 0;
        for (int i = Math.max(0, player.getCurrentMediaItemIndex()); i < player.getMediaItemCount(); i++) {
            MediaItem m = player.getMediaItemAt(i);
            double d = m.localConfiguration == null ? 0 : data.durOf(m.localConfiguration.uri.toString());
            sum += (long) ((d > 0 ? d : 1800) * 1000);
        }
        return Math.max(0, sum - player.getCurrentPosition());
    }
}
