/*
 * Tests the settings panel and what it leads to under Robolectric: the FAQ and About links, the
 * hidden server switch on the About logo, audio mode with its jingle, speech and notification, the
 * audio service's status messages, the tutorial pager and its indicator, and the header after a
 * return from the background. Activities are moved through their lifecycles by hand with
 * ActivityController: start launches MainActivity and waits for its lists, openSettings pauses it
 * and builds DropDownActivity from the recorded intent, and backTo waits for the panel to finish
 * before MainActivity resumes. Timing rests on Device.settle and Device.until, which run the app's
 * started services and the main looper together. Gestures come from tap and stroke, which dispatch
 * hand-made touch events.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alsatro.simple.cache.ArticleUtils;

import localserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and what it leads to: About with the server switch, audio mode, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Forgets the previous test's services, geocoder places and database instance before
        // anything in this test is launched.
        Device.reset();
        NewsServer.start();
    }

    @Test
    public void settingsButtonOpensSettingsWhereFaqOpensTheBrowserAndASwipeCloses() {
        ActivityController<MainActivity> main = start();
        ActivityController<DropDownActivity> drop = openSettings(main);
        assertTrue(shownIn(drop.get()) instanceof SettingsFragment);

        // The FAQ row is expected to start InAppBrowserActivity; the test builds it from the
        // recorded intent and checks the URL its WebView last loaded.
        drop.get().findViewById(R.id.faqLayout).performClick();
        Intent faq = shadowOf(Device.app()).getNextStartedActivity();
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, faq).setup().get();
        // The page's WebView is the first child of the browser's layout.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(R.id.webViewLayout)).getChildAt(0);
        assertEquals(Device.app().getString(R.string.ajam_faq), shadowOf(page).getLastLoadedUrl());

        // A 150 px leftward stroke on the settings scroll view closes the panel, and backTo then
        // waits for it to finish.
        stroke(drop.get().findViewById(R.id.scrollViewSettings), -150, 0);
        backTo(main, drop);
    }

    @Test
    public void aboutShowsVersionAndLinksAndTheLogoSwitchesTheServer() {
        ActivityController<MainActivity> main = start();
        ActivityController<DropDownActivity> drop = openSettings(main);
        drop.get().findViewById(R.id.aboutLayout).performClick();
        // About replaces Settings in the container; the 100 ms settle lets that transaction run.
        Device.settle(100);
        assertTrue(shownIn(drop.get()) instanceof AboutFragment);
        assertEquals("Version 1.0", ((TextView) drop.get().findViewById(R.id.versionNumber)).getText().toString());
        // rows and urls are parallel arrays: a click on each row must open the browser with the
        // string at the same index as PARAM_URL.
        int[] rows = {R.id.aboutTwitterRow, R.id.aboutFacebookRow, R.id.aboutGooglePlusRow, R.id.aboutPrivacyRow};
        int[] urls = {R.string.ajam_twitter, R.string.ajam_fb, R.string.ajam_google_plus, R.string.ajam_privacy_policy_url};
        for (int i = 0; i < rows.length; i++) {
            drop.get().findViewById(rows[i]).performClick();
            Intent link = shadowOf(Device.app()).getNextStartedActivity();
            assertEquals(InAppBrowserActivity.class.getName(), link.getComponent().getClassName());
            assertEquals(Device.app().getString(urls[i]), link.getStringExtra("PARAM_URL"));
        }

        View logo = drop.get().findViewById(R.id.imgView_ajam_logo);
        // Six taps, a 600 ms pause, then one tap: there is no dialog, because the pause restarts
        // the count. That tap and the six that follow make seven in a row, and then the server
        // dialog is open.
        for (int i = 0; i < 6; i++) {
            tap(logo);
        }
        Device.settle(600);
        tap(logo);
        assertNull("a pause of over 500 ms starts the count again", ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < 6; i++) {
            tap(logo);
        }
        ListView servers = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        // The request count before the switch marks where the later fetches begin in the server's
        // request list.
        int before = NewsServer.start().requests().size();
        // Row 1 of the dialog's list selects staging, as the host checks below expect.
        servers.performItemClick(servers.getChildAt(1), 1, 1);

        // MainActivity is singleTask: it gets the intent and comes back over the panel, which closes
        Intent relaunch = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The panel pauses before MainActivity takes the new intent and resumes, and is stopped
        // and destroyed only after that, the order a device uses when one activity comes back over
        // another.
        drop.pause();
        main.newIntent(relaunch).resume();
        drop.stop().destroy();
        assertEquals(Device.app().getString(R.string.dev_mode_on_staging),
                ((TextView) main.get().findViewById(R.id.textView)).getText().toString());
        // Waits until a request arrives after the switch and the ArticleUtils service is no longer
        // running, so the whole sync is in the list.
        Device.until("the sync", 30000, () -> NewsServer.start().requests().size() > before
                && Device.running(ArticleUtils.class) == null);
        List<String> fetches = NewsServer.start().requests().subList(before, NewsServer.start().requests().size());
        // The first fetch after the switch must be the cards request to the staging host, and no
        // later fetch may reach api.news.example.
        assertTrue(fetches.get(0), fetches.get(0).startsWith("GET staging.news.example /v2/cards?"));
        assertFalse(fetches.toString(), fetches.toString().contains("api.news.example"));
    }

    @Test
    public void audioModeReadsTheArticleAfterTheJingle() throws Exception {
        // A device plays the jingle from the app's package. Robolectric's MediaPlayer has to be told
        // that it is there, and it knows an asset only by the asset's place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        AssetFileDescriptor asset = Device.app().getAssets().openFd("audio/ajam_jingle.mp3");
        DataSource jingle = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        // 4.3 kB at 32 kbit/s
        ShadowMediaPlayer.addMediaInfo(jingle, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the app creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ActivityController<MainActivity> main = start();
        ActivityController<DropDownActivity> drop = openSettings(main);
        drop.get().findViewById(R.id.audioModeOn).performClick();
        // prepareBind makes the app's bindService to StreamAudio return the service's own binder,
        // and creates the service if Device is not already running it.
        Device.prepareBind(StreamAudio.class);
        // By this point audio mode has made its player; the first one recorded is watched for the
        // rest of the test.
        ShadowMediaPlayer player = players.get(0);
        stroke(drop.get().findViewById(R.id.scrollViewSettings), -150, 0);
        backTo(main, drop);

        ListView list = (ListView) main.get().findViewById(R.id.articleListView);
        // Opens the first article; the detail fragment becomes visible once the article has
        // loaded.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Fragment detail = main.get().getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        Device.until("the article", 15000, detail::isVisible);
        View scroll = detail.getView().findViewById(R.id.scrollView);
        View audio = detail.getView().findViewById(R.id.audioButton);
        // A 200 px downward stroke on the article's scroll view is what brings up the audio
        // button.
        stroke(scroll, 0, 200);
        assertEquals("a scroll shows the audio button", View.VISIBLE, audio.getVisibility());
        audio.performClick();

        // The jingle starts first with nothing spoken yet, and speech begins only after the
        // jingle, within the 3 s wait.
        Device.until("the jingle", 1000, () -> player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(jingle, player.getDataSource());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        // isSpeaking comes from DeviceShadows.SpeakingTakesTime: it stays true until the
        // utterance's time runs out, at 60 ms per character.
        Device.until("speech", 3000, tts::isSpeaking);
        String text = shadowOf(tts).getLastSpokenText();
        // The spoken text opens with the title and the byline, then the body.
        assertTrue(text, text.startsWith("Coastal towns agree on a shared flood plan. By Mara Lind. "));
        assertTrue(text, text.contains("Six coastal councils signed a plan on Monday to build one shared sea wall."));

        audio.performLongClick();
        View pause = detail.getView().findViewById(R.id.pauseButton);
        // Pause stops the engine, so isSpeaking turns false; pressing it again speaks the whole
        // text anew, so the spoken list holds the same text twice.
        pause.performClick();
        Device.settle(100);
        assertFalse("paused", tts.isSpeaking());
        pause.performClick();
        Device.settle(100);
        assertTrue("resumed", tts.isSpeaking());
        assertEquals(Arrays.asList(text, text), shadowOf(tts).getSpokenTextList());

        NotificationManager notes = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With MainActivity stopped while audio plays, one notification carries the article's
        // title, and it is gone once the activity is back in front.
        main.pause().stop();
        Device.settle(100);
        assertEquals(1, shadowOf(notes).size());
        assertEquals("Coastal towns agree on a shared flood plan",
                shadowOf(shadowOf(notes).getAllNotifications().get(0)).getContentText());
        main.restart().resume();
        Device.settle(100);
        assertEquals(0, shadowOf(notes).size());

        // leaving the app ends the service: it lets go of both the speech engine and the player
        main.pause().stop().destroy();
        // The 100 ms settle lets Device run the service's teardown before the engine and the
        // player are checked.
        Device.settle(100);
        assertTrue("the engine is shut down", shadowOf(tts).isShutdown());
        assertEquals("the player is released", ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aNewArticleIsReadFromItsStartAfterAPausedOne() {
        // A TTSPlayer made straight on the application with no activity; the last TextToSpeech
        // instance is taken to be the one its constructor made.
        TTSPlayer reader = new TTSPlayer(Device.app());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // a long article is read in ten parts; the user pauses it with four parts left
        reader.setText(String.join("", Collections.nCopies(40, "Rain fell on the coast all night. ")));
        reader.speakText();
        // pause(4) leaves four parts to go; the new text must still be read from its start, so the
        // last spoken text is the whole short sentence.
        reader.pause(4);
        reader.setText("Mountain road reopens after a rock fall.");
        reader.speakText();
        assertEquals("Mountain road reopens after a rock fall.", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void audioStatusReachesEveryRegisteredClient() throws Exception {
        // The service is built and created directly and bound by calling its onBind, without going
        // through Device.
        StreamAudio service = Robolectric.buildService(StreamAudio.class).create().get();
        Messenger audio = new Messenger(service.onBind(new Intent(Device.app(), StreamAudio.class)));
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        // Two clients register, each with its own Messenger on the main looper that records the
        // what of every reply.
        for (List<Integer> received : Arrays.asList(first, second)) {
            Message register = Message.obtain(null, StreamAudio.MSG_REGISTER_CLIENT);
            register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> received.add(m.what)));
            audio.send(register);
        }
        // One pause message must reach both clients with the same two statuses, current then
        // playing; the 100 ms settle lets the main looper deliver them.
        audio.send(Message.obtain(null, StreamAudio.MSG_PAUSE));
        Device.settle(100);
        List<Integer> expected = Arrays.asList(StreamAudio.MSG_STATUS_CURRENT, StreamAudio.MSG_STATUS_PLAYING);
        assertEquals(expected, first);
        assertEquals(expected, second);
    }

    @Test
    public void tutorialShowsOnTheFirstStartOnlyAndOnReplay() {
        ActivityController<MainActivity> main = start();
        Fragment ftu = main.get().getSupportFragmentManager().findFragmentById(R.id.ftu);
        // On a first start the tutorial fragment shows without being asked for.
        Device.until("the tutorial", 3000, ftu::isVisible);
        ViewPager pages = (ViewPager) ftu.getView().findViewById(R.id.viewPager);
        assertEquals(6, pages.getAdapter().getCount());
        // Five leftward strokes walk pages 1 to 5, and each page gets time to land before its
        // index is checked.
        for (int page = 1; page < 6; page++) {
            stroke(pages, -150, 0);
            // a page takes up to 600 ms to settle
            Device.settle(700);
            assertEquals(page, pages.getCurrentItem());
        }
        assertTrue(ftu.isVisible());
        long swiped = System.nanoTime();
        // Swiping past the last page starts the fade-outs; the dispatch is timed with nanoTime and
        // must return in under 400 ms.
        stroke(pages, -150, 0);
        // the main thread is not held up while the fade-outs play: the swipe's touches return at once
        assertTrue(System.nanoTime() - swiped < 400_000_000L);
        Device.until("a swipe past the last page hides it", 3000, () -> !ftu.isVisible());
        // Finishing the tutorial clears the first-time flag, so the next start skips it.
        assertFalse(PreferenceHelper.isFTU(Device.app()));

        main.pause().stop().destroy();
        // A new MainActivity on the same preferences: its tutorial fragment exists but is not
        // visible.
        ActivityController<MainActivity> again = start();
        Fragment ftuAgain = again.get().getSupportFragmentManager().findFragmentById(R.id.ftu);
        assertFalse("seen once, not again", ftuAgain.isVisible());

        ActivityController<DropDownActivity> drop = openSettings(again);
        // Replay in settings is expected to close the panel; after backTo the tutorial shows again
        // from page 0.
        drop.get().findViewById(R.id.replayTutorialLayout).performClick();
        backTo(again, drop);
        assertTrue("replayed", ftuAgain.isVisible());
        assertEquals(0, ((ViewPager) ftuAgain.getView().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void pagerIndicatorWidensForMorePagesAndAnIncomingPageIsSeen() {
        // A plain Activity hosts the indicator, so its measured width can be read after a layout
        // pass.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalPagerIndicator dots = new VerticalPagerIndicator(screen);
        screen.setContentView(dots);
        Device.settle(50);
        // seven circles of 8 px with 2 px between them
        assertEquals(68, dots.getWidth());
        // Nine circles give 9 × 8 + 8 × 2 = 88 px, as the default seven give 7 × 8 + 6 × 2 = 68.
        dots.setCount(9);
        Device.settle(50);
        assertEquals(88, dots.getWidth());

        View page = new View(screen);
        SlideTransformaer slide = new SlideTransformaer();
        // two pages away it is hidden; then it comes in beneath the page that leaves
        slide.transformPage(page, 2f);
        slide.transformPage(page, 0.5f);
        // After coming in at position 0.5 the page is fully opaque, though at position 2 it was
        // hidden.
        assertEquals(1f, page.getAlpha(), 0f);
    }

    @Test
    public void backFromTheBackgroundTheHeaderButtonsStillLoadAFreshHeader() {
        // Marks the tutorial as seen, so this start shows none.
        PreferenceHelper.setFTU(Device.app(), false);
        ActivityController<MainActivity> main = start();
        // A trip to the background and back before the header is used.
        main.pause().stop();
        main.restart().resume();
        // The header fragment held before the panel opens; after the panel closes, a different
        // instance under the same tag must be the one shown.
        Fragment header = main.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_HEADER");
        ActivityController<DropDownActivity> drop = openSettings(main);
        stroke(drop.get().findViewById(R.id.scrollViewSettings), -150, 0);
        backTo(main, drop);
        Fragment shown = main.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_HEADER");
        assertNotSame(header, shown);
        assertTrue(shown.isVisible());
    }

    /** Launches the app and waits for the cards and the topics; the tutorial is shown or not then. */
    private static ActivityController<MainActivity> start() {
        // Device.launch builds MainActivity through to resumed and settles 300 ms.
        ActivityController<MainActivity> main = Device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView topics = (ListView) main.get().findViewById(R.id.topicMenuListView);
        // The topic menu filling is taken as the sign that cards and topics have loaded; the extra
        // 100 ms lets the tutorial decision run.
        Device.until("cards and topics", 10000, () -> topics.getAdapter().getCount() > 0);
        Device.settle(100);
        return main;
    }

    /** The header's settings button; the panel opens over MainActivity, which only pauses. */
    private static ActivityController<DropDownActivity> openSettings(ActivityController<MainActivity> main) {
        // The click only records the start; MainActivity is paused by hand before the panel is
        // built, as a device pauses the activity underneath.
        main.get().findViewById(R.id.settingButton).performClick();
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(DropDownActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<DropDownActivity> drop = Robolectric.buildActivity(DropDownActivity.class, intent).setup();
        Device.settle(100);
        return drop;
    }

    /** The panel closes (it finishes after its animation) and MainActivity comes back. */
    private static void backTo(ActivityController<MainActivity> main, ActivityController<DropDownActivity> drop) {
        // The panel finishes itself after its closing animation; the wait allows 3 s.
        Device.until("settings closed", 3000, () -> drop.get().isFinishing());
        // Pause the panel, resume MainActivity, then stop and destroy the panel: the order a
        // device uses when a finishing activity uncovers another.
        drop.pause();
        main.resume();
        drop.stop().destroy();
        Device.settle(100);
    }

    private static Fragment shownIn(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tap(View view) {
        // A down and an up 50 ms apart at (10, 10) make one quick tap, and both events share the
        // down time t.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A quick stroke from the middle of the view, dx and dy long. */
    private static void stroke(View view, float dx, float dy) {
        // The move is sent at half the distance 30 ms in and the up at the full distance 60 ms in,
        // so the whole stroke lasts 60 ms.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
