/*
 * Drives the article detail screen under Robolectric against the local news server, starting each
 * time from the app's own launch. Each test opens cards from the main list and checks what the
 * detail shows or starts: related stories, the in-app browser, video, galleries, text selection,
 * scrolling and sharing. setUp resets the device, starts the server, marks the walkthrough as
 * seen, launches MainActivity and waits for the list to fill; tearDown takes the activity down
 * again. Activities the app starts are only recorded, so nextStarted reads them back and the tests
 * build them with Robolectric.buildActivity. The helpers at the end send taps and swipes, open
 * cards and read text from views.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alsatro.simple.utils.CommonUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alsatro.simple.sharing.ShareDialog;
import com.alsatro.simple.twitter.TwitterUser;
import com.alsatro.simple.cache.ArticleDetailsDataSource;
import com.alsatro.simple.cache.RelatedArticleV2;
import com.alsatro.simple.cache.StoryData;
import com.nostra13.universalimageloader.core.ImageLoader;

import localserver.NewsServer;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the article detail and what it leads to (J7-J10, J12, J13), from the app's start on the server's data. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTest {

    /**
     * Headline of the server's story 101, which the first card opens.
     */
    private static final String STORY_101 = "Coastal towns agree on a shared flood plan";

    /**
     * Kept so tearDown and the tests that leave and return to the app drive the lifecycle of this
     * same activity.
     */
    private ActivityController<MainActivity> mController;

    private MainActivity mMain;

    private ListView mList;

    @Before
    public void setUp() {
        Device.reset();
        NewsServer.start();
        // a returning user: the walkthrough was seen before
        PreferenceHelper.setFTU(Device.app(), false);
        mController = Device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        mMain = mController.get();
        mList = mMain.findViewById(R.id.articleListView);
        // Waits up to 20 s for at least ten cards; the list fills asynchronously, and tests open
        // positions up to 8.
        Device.until("the cards", 20000, () -> mList.getAdapter().getCount() >= 10);
        // the device's WebView loads what it is given
        shadowOf(detailWebView()).performSuccessfulPageLoadClientCallbacks();
    }

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy so nothing from this test keeps
        // running into the next.
        mController.pause().stop().destroy();
    }

    @Test
    public void cardOpensItsStoryHeaderTapScrollsUpAndBackClosesItMarkedRead() throws Exception {
        // The first card is read before opening so the test can show its read marker appearing
        // afterwards.
        View card = mList.getChildAt(0);
        String cardDate = text(card, R.id.dateText);
        assertFalse(card.findViewById(R.id.articleRead).getVisibility() == View.VISIBLE);

        openCard(0);

        Fragment detail = mMain.getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        assertTrue(detail.isVisible());
        View view = detail.getView();
        assertEquals("WORLD", text(view, R.id.topicText));
        assertEquals(STORY_101, text(view, R.id.titleText));
        assertEquals("Mara Lind", text(view, R.id.authorText));
        assertFalse(cardDate.isEmpty());
        // The detail shows the card's date string; the empty check keeps two blank dates from
        // passing.
        assertEquals(cardDate, text(view, R.id.dateText));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(detailWebView()).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/web/", page.baseUrl);
        String template = asset("web/main.html");
        // The page is the asset template with the story body in place of the BODY marker: all text
        // before the marker, then the body's first paragraph, and at the end the body's last words
        // followed by everything after the marker.
        int body = template.indexOf("<!--BODY-->");
        assertTrue(page.data.startsWith(template.substring(0, body)
                + "<p>Six coastal councils signed a plan on Monday to build one shared sea wall.</p>"));
        assertTrue(page.data.endsWith("of their own.</p>" + template.substring(body + "<!--BODY-->".length())));
        assertEquals(View.VISIBLE, view.findViewById(R.id.relatedArticlesLayout).getVisibility());
        ViewGroup related = view.findViewById(R.id.relatedArticlePlaceholder);
        // The two related stories are shown in the order the server gives them.
        assertEquals(2, related.getChildCount());
        assertEquals("Delta villages prepare for the spring floods", text(related.getChildAt(0), R.id.headline));
        assertEquals("Mountain road reopens after a rock fall", text(related.getChildAt(1), R.id.headline));

        ScrollView scroll = view.findViewById(R.id.scrollView);
        // Scrolled off the top first so the header tap has something to undo.
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());
        tap(mMain.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HEADER").getView(), 100, 24);
        // one tap is one header click: the story is at its top (a second click would move it by 1 px)
        assertEquals(0, scroll.getScrollY());

        // Back closes only the detail: the fragment is hidden, the activity stays and the first
        // card now shows its read marker.
        mMain.onBackPressed();
        Device.settle(1000);
        assertTrue(detail.isHidden());
        assertFalse(mMain.isFinishing());
        assertEquals(View.VISIBLE, mList.getChildAt(0).findViewById(R.id.articleRead).getVisibility());
    }

    @Test
    public void pullingTheStoryDownPastItsTopAndLettingGoClosesIt() {
        openCard(0);
        Fragment detail = mMain.getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        View scroll = detail.getView().findViewById(R.id.scrollView);
        // The finger goes down at y 100 and drags down in ten 30 px steps 20 ms apart, reaching y
        // 400, pulling the story down past its top.
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 100, 100 + i * 30, 0));
        }
        // the finger rests a moment before it lets go, so the view springs back instead of flinging
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, 100, 400, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 420, MotionEvent.ACTION_UP, 100, 400, 0));
        // the device draws frames, and each frame moves the spring-back on
        View window = mMain.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms, about one second, each drawn before the looper moves on, give the
        // spring-back time to end at scroll 0.
        for (int i = 0; i < 60; i++) {
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(0, scroll.getScrollY());
        // The close follows the spring-back, so the fragment is checked only after another second.
        Device.settle(1000);
        assertTrue(detail.isHidden());
        assertFalse(mMain.isFinishing());
    }

    @Test
    public void relatedArticleBodyLinkAndPromotionOpenTheInAppBrowser() {
        openCard(0);
        ViewGroup related = mMain.findViewById(R.id.relatedArticlePlaceholder);
        // The second related card opens its story's page in the in-app browser.
        related.getChildAt(1).performClick();
        assertBrowser("http://www.news.example/world/110");
        WebView web = detailWebView();
        // A plain http link in the body is taken over by the app (true is returned) and opened in
        // the in-app browser instead of the detail WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bodyLink("http:")));
        assertBrowser("http://www.news.example/world/104");
        mMain.onBackPressed();
        Device.settle(1000);
        // Card 8 is a promotion: it opens its page in the browser instead of a detail.
        openCard(8);
        Intent promotion = assertBrowser("http://www.news.example/live");

        // Built from the recorded intent, because the started activity is only recorded, not run.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, promotion).setup().get();
        WebView page = (WebView) ((ViewGroup) browser.findViewById(R.id.webViewLayout)).getChildAt(0);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://www.news.example/live", shadow.getLastLoadedUrl());
        // the device's WebView loads each page it is given and keeps it in its history
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.performSuccessfulPageLoadClientCallbacks();
        // A link followed inside the page loads in the same WebView and becomes the second history
        // entry, which enables back.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://www.news.example/world/101");
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        Device.settle(100);
        View back = browser.findViewById(R.id.browserBackButton);
        View forward = browser.findViewById(R.id.browserForwardButton);
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals("http://www.news.example/live", page.getUrl());
        shadow.getWebViewClient().onPageFinished(page, page.getUrl());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("http://www.news.example/world/101", page.getUrl());
        browser.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // An outside browser that takes http links is installed so the share button has an app to
        // hand the page to; the asserts show it is given the address the browser was opened with,
        // not the page it shows after forward.
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        install("org.example.browser", http);
        browser.findViewById(R.id.shareButton).performClick();
        Intent view = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.news.example/live", view.getDataString());
    }

    @Test
    public void aRelatedCardViewReusedForAnotherStoryShowsOpensAndPadsThatStory() {
        openCard(0);
        Fragment detail = mMain.getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        // The related list is read from the fragment's private mStoryData so the adaptor gets the
        // detail's own data.
        List<RelatedArticleV2> related = ((StoryData) ReflectionHelpers.getField(detail, "mStoryData")).getRelated();
        RelatedArticleAdaptor adaptor = new RelatedArticleAdaptor(related, mMain);
        List<RelatedArticleV2> tapped = new ArrayList<>();
        // Taps are collected in order, so the final equality also proves which item each tap
        // reported.
        adaptor.setListener(tapped::add);
        ViewGroup parent = mMain.findViewById(R.id.relatedArticlePlaceholder);
        // The first card has left padding greater than zero, the second has none, so a reused view
        // must switch between the two.
        int padding = adaptor.getView(0, null, parent).findViewById(R.id.relatedItemParent).getPaddingLeft();
        assertTrue(padding > 0);

        // as a list does: the second card's view is reused for the first, then for the second again
        View view = adaptor.getView(0, adaptor.getView(1, null, parent), parent);
        assertEquals(related.get(0).getTitle(), text(view, R.id.headline));
        assertEquals(padding, view.findViewById(R.id.relatedItemParent).getPaddingLeft());
        // The image loader records the URI it is loading into the view; it is checked by prefix
        // only.
        String image = ImageLoader.getInstance().getLoadingUriForView((ImageView) view.findViewById(R.id.relatedImage));
        assertTrue(image, image.startsWith(related.get(0).getImageUrl()));
        view.performClick();
        view = adaptor.getView(1, view, parent);
        assertEquals(0, view.findViewById(R.id.relatedItemParent).getPaddingLeft());
        view.performClick();
        // Each tap reports the item the view shows at that moment: item 0, then item 1 after the
        // rebind.
        assertEquals(related, tapped);
    }

    @Test
    public void aVideoBlockWithoutAnImageOpensNoVideo() {
        openCard(0);
        // The cached story is changed so its body ends with a video block that holds only text.
        ArticleDetailsDataSource db = new ArticleDetailsDataSource(mMain);
        StoryData story = db.get("101");
        story.setHtmlBody(story.getHtmlBody() + "<div class=\"videoplayer\"><p>The video follows soon.</p></div>");
        db.update(story);

        // The call must not start any activity for such a block.
        mMain.FragmentListener_onGalleryOrVideoClick(MainActivity.VIDEO_TYPE);
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void copyAndDefineActOnTheSelectedText() {
        openCard(0);
        TextSelectionWebView web = detailWebView();

        // The mode's menu holds the app's copy and define items; running an item makes the page
        // evaluate a selection script whose callback is answered by hand.
        ActionMode mode = web.startActionMode(new Selection());
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_copy, 0));
        // the page answers the selection script with a JSON string
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"shared sea wall\"");
        ClipboardManager clipboard = (ClipboardManager) mMain.getSystemService(Context.CLIPBOARD_SERVICE);
        // The JSON quotes are removed before the text goes to the clipboard, and a toast confirms
        // the copy.
        assertEquals("shared sea wall", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mMain.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        // a selection over two paragraphs, or with quotation marks, is copied as it reads
        String[][] selections = {{"\"sea wall.\\nThe plan\"", "sea wall.\nThe plan"},
                {"\"one \\\"shared\\\" wall\"", "one \"shared\" wall"}};
        // Each pair is the JSON string the page returns and the clipboard text expected from it:
        // an escaped n becomes a line break, an escaped quote a quotation mark.
        for (String[] selection : selections) {
            mode = web.startActionMode(new Selection());
            assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_copy, 0));
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(selection[0]);
            assertEquals(selection[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }

        mode = web.startActionMode(new Selection());
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_define, 0));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"sirens\"");
        Intent define = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, define.getAction());
        // Define sends a search for the word with define in front, e.g. sirens gives the query
        // define sirens.
        assertEquals("define sirens", define.getData().getQueryParameter("q"));
    }

    @Test
    public void aFlungArticleReportsTheEndOfScrollOnlyAsItComesToRest() {
        openCard(0);
        ExtendedScrollView scroll = mMain.findViewById(R.id.scrollView);
        // An array so the anonymous listener can count the end-of-scroll reports.
        int[] ends = {0};
        scroll.setListener(new ExtendedScrollViewListener() {
            public boolean onSwipeRight() { return false; }
            public boolean onSwipeLeft() { return false; }
            public void onOverScrollChange(int overScrollValue) { }
            public void onEndScroll() { ends[0]++; }
        });
        // the finger flicks up 40 px in 40 ms and lifts
        long now = SystemClock.uptimeMillis();
        float x = scroll.getWidth() / 2f;
        float y = scroll.getHeight() / 2f;
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 10, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y - 40, 0));
        // No end is reported at the lift, since the fling still moves the view.
        assertEquals("still flinging at the lift", 0, ends[0]);
        // the display draws a frame every 16 ms, and the fling moves on with each
        Canvas display = new Canvas(Bitmap.createBitmap(scroll.getWidth(), scroll.getHeight(), Bitmap.Config.ARGB_8888));
        boolean slowed = false;
        for (int frame = 0; frame < 60; frame++) {
            int before = scroll.getScrollY();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            mMain.getWindow().getDecorView().draw(display);
            // A frame that moves 1 px or less counts as slowed, and once set, slowed stays true.
            slowed |= Math.abs(scroll.getScrollY() - before) <= 1;
            // Until the fling slows, any end report fails the test and names the frame.
            if (!slowed) assertEquals("still flinging in frame " + frame, 0, ends[0]);
        }
        // Within 60 frames, about 0.96 s, the fling must slow and report its end at least once.
        assertTrue("the end is reported as it slows to rest", slowed && ends[0] > 0);
    }

    @Test
    public void shareIconOffersTheShortUrlWithEachAppsText() throws Exception {
        // Four apps that take text/plain shares are installed; the chooser must offer each of them
        // its own text.
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        for (String app : new String[] {"com.facebook.katana", "com.twitter.android", "com.android.email",
                "org.example.notes"}) {
            install(app, text);
        }
        openCard(0);

        mMain.findViewById(R.id.topBarShareIcon).performClick();

        Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(mMain.getString(R.string.shareDialogTitle), chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Map<String, Intent> targets = new HashMap<>();
        // The main intent and the initial intents are keyed by package, so the size check of 4
        // proves one intent per app.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        targets.put(first.getPackage(), first);
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.put(((Intent) p).getPackage(), (Intent) p);
        }
        assertEquals(4, targets.size());
        String url = "http://nws.example/s101";
        // The first app gets only the short URL; the Twitter app gets headline, colon, URL and a
        // via suffix; the others get headline, colon, URL and the share text, and email also gets
        // a subject ending in the headline.
        assertEquals(url, targets.get("com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(STORY_101 + ": " + url + ", via " + mMain.getString(R.string.atajam),
                targets.get("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
        String plain = STORY_101 + ": " + url + " " + mMain.getString(R.string.share_text);
        assertEquals(plain, targets.get("org.example.notes").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(plain, targets.get("com.android.email").getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(targets.get("com.android.email").getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": " + STORY_101));
    }

    @Test
    public void videoCardAndBodyVideoLinkPlayTheVideoWithItsCaptions() throws Exception {
        // The stream and captions of the video that card 4 opens directly.
        String stream = "http://c.brightcove.com/services/mobile/streaming/index/master.m3u8?videoId=4000000000105";
        String captions = "http://media.news.example/captions/105.vtt";
        openCard(4);
        Intent card = nextStarted(VideoActivity.class);
        assertEquals(stream, card.getStringExtra("data-src"));
        assertEquals(captions, card.getStringExtra("data-caption-url"));

        openCard(1);
        WebView web = detailWebView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bodyLink("app://video"));
        Intent link = nextStarted(VideoActivity.class);
        assertEquals(stream, link.getStringExtra("data-src"));
        assertEquals(captions, link.getStringExtra("data-caption-url"));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, link).setup().get();
        VideoView view = video.findViewById(R.id.ajamvideoview);
        assertEquals(stream, shadowOf(view).getVideoURIString());
        // the device has the stream ready
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(150000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(stream);
        player.prepare();
        // The prepared callback is fired by hand with a ready player, which lets the activity add
        // its captions.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        // The VideoView's private list of pending subtitle tracks receives the captions stream
        // once it has downloaded; the test waits up to 10 s.
        List<Pair<InputStream, ?>> tracks = ReflectionHelpers.getField(view, "mPendingSubtitleTracks");
        Device.until("the captions", 10000, () -> !tracks.isEmpty());
        String vtt = new String(tracks.get(0).first.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(vtt.startsWith("WEBVTT"));
        assertTrue(vtt.contains("This kiln is just glass, wood and one small fan."));
        // the progress through the 150 s video, as the quarter it has reached
        assertEquals(Long.valueOf(25), CommonUtils.getPercValueOf(37500, 150000));
        assertEquals(Long.valueOf(50), CommonUtils.getPercValueOf(75000, 150000));
        assertEquals(Long.valueOf(75), CommonUtils.getPercValueOf(112500, 150000));
    }

    @Test
    public void galleryCardAndBodySlideLinkShowTheImagesPageByPage() {
        // Card 2 opens a three-image gallery; the heading shows position over count, 1/3, and
        // becomes 2/3 after a left swipe.
        openCard(2);
        SlideShowActivity gallery = Robolectric.buildActivity(SlideShowActivity.class,
                nextStarted(SlideShowActivity.class)).setup().get();
        assertEquals("1/3", text(gallery, R.id.heading));
        assertEquals("The first comet rises above the ridge", text(gallery, R.id.caption));
        assertEquals("Image Credit: Ana Pereira", text(gallery, R.id.credit));
        swipeLeft(gallery.findViewById(R.id.viewPager));
        assertEquals("2/3", text(gallery, R.id.heading));
        assertEquals("A camera on a tripod at the old fire tower", text(gallery, R.id.caption));

        openCard(3);
        WebView web = detailWebView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bodyLink("app://slide"));
        SlideShowActivity slides = Robolectric.buildActivity(SlideShowActivity.class,
                nextStarted(SlideShowActivity.class)).setup().get();
        assertEquals("1/2", text(slides, R.id.heading));
        assertEquals("Sandbags stacked along the river road", text(slides, R.id.caption));
        assertEquals("Image Credit: Jon Okafor", text(slides, R.id.credit));
    }

    @Test
    public void videoPausedByTheUserStaysPausedWhenTheWindowRegainsFocus() {
        openCard(4);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                nextStarted(VideoActivity.class)).setup().windowFocusChanged(true);
        VideoView view = video.get().findViewById(R.id.ajamvideoview);
        view.start();
        // another screen comes over the video and goes: the video plays on
        video.windowFocusChanged(false).pause().resume().windowFocusChanged(true);
        assertTrue(view.isPlaying());
        // the user pauses it with the controller, then pulls the notification shade down and back up
        view.pause();
        // Only focus changes here, with no pause or resume, so the user's pause must hold.
        video.windowFocusChanged(false).windowFocusChanged(true);
        assertFalse(view.isPlaying());
    }

    @Test
    public void galleryUpdatedWithNewImagesShowsThemOnItsPages() {
        openCard(2);
        SlideShowActivity gallery = Robolectric.buildActivity(SlideShowActivity.class,
                nextStarted(SlideShowActivity.class)).setup().get();
        SlideShowAdapter adapter = (SlideShowAdapter) ((ViewPager) gallery.findViewById(R.id.viewPager)).getAdapter();
        // Two items parsed from JSON replace the gallery's content.
        adapter.update(SlideShowItem.from("[{\"url\":\"http://img.news.example/g/1.png\",\"caption\":\"Dawn\",\"credit\":\"Ana\"},"
                + "{\"url\":\"http://img.news.example/g/2.png\",\"caption\":\"Dusk\",\"credit\":\"Jon\"}]"));
        Device.settle(100);
        // The first page's fragment keeps the item it shows in its PARAM argument.
        SlideShowItem shown = (SlideShowItem) adapter.getFragment(0).getArguments().getSerializable("PARAM");
        assertEquals("http://img.news.example/g/1.png", shown.getUrl());
    }

    @Test
    public void twitterUserFetchedWhileTheAppIsAwayOpensTheTweetDialogOnReturn() {
        // The share dialog is shown first; the later user result is expected to open the tweet
        // dialog under the tag SharingTwitterDialog.
        new ShareDialog().show(mMain.getSupportFragmentManager(), "share");
        Device.settle(100);
        // the user leaves the app while the Twitter user is fetched
        mController.pause().saveInstanceState(new Bundle()).stop();
        // onPostExecute is called directly with an empty TwitterUser, as a download that ends
        // while the app is stopped would call it.
        ReflectionHelpers.callInstanceMethod(new ShareDialog.DownloadTwitterUser(), "onPostExecute",
                ClassParameter.from(TwitterUser.class, new TwitterUser()));
        mController.restart().resume();
        Device.settle(100);
        assertTrue(mMain.getSupportFragmentManager().findFragmentByTag("SharingTwitterDialog").isVisible());
    }

    /** Scrolls the card list to the card and taps it. */
    private void openCard(int position) {
        // setSelection brings the card on screen; its child index is the position minus the first
        // visible one, e.g. position 8 with 6 first visible is child 2.
        mList.setSelection(position);
        Device.settle(200);
        View card = mList.getChildAt(position - mList.getFirstVisiblePosition());
        mList.performItemClick(card, position, mList.getItemIdAtPosition(position));
        // One second of simulated time lets the detail open and load.
        Device.settle(1000);
    }

    /** An app on the device with one activity that takes such intents. */
    private static void install(String app, IntentFilter filter) {
        // The activity is named after the package plus .Main; adding it only if absent lets one
        // app receive several filters.
        ComponentName activity = new ComponentName(app, app + ".Main");
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private TextSelectionWebView detailWebView() {
        return mMain.findViewById(R.id.webview);
    }

    /** The first link in the shown story whose address starts so, as the WebView hands it over on a tap. */
    private String bodyLink(String start) {
        String html = shadowOf(detailWebView()).getLastLoadDataWithBaseURL().data;
        // Selects anchors whose href starts with the given text; first() is null when none match,
        // and the test then fails with an exception.
        return Jsoup.parse(html).select("a[href^=" + start + "]").first().attr("href");
    }

    private Intent assertBrowser(String url) {
        Intent intent = nextStarted(InAppBrowserActivity.class);
        assertEquals(url, intent.getStringExtra(InAppBrowserActivity.PARAM_URL));
        return intent;
    }

    private static Intent nextStarted(Class<? extends Activity> cls) {
        // Each call takes the next recorded intent off the queue, so calls read intents in the
        // order they were started; with none left the intent is null and getComponent throws.
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String asset(String path) throws Exception {
        try (InputStream in = mMain.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void tap(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart reads as a tap, not as a drag or a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drag from right to left across most of the view. */
    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // From 90% to 10% of the width in ten steps 10 ms apart, e.g. a 1000 px wide pager is
        // dragged from 900 to 100 in 80 px steps.
        float from = view.getWidth() * 0.9f;
        float to = view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, to, y, 0));
        // Half a second lets the pager settle on the next page.
        Device.settle(500);
    }

    /** What the WebView hands to startActionMode when the user long-presses text in the page. */
    private static final class Selection implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // true lets the action mode start; the other callbacks add nothing of their own.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
