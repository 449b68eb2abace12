/*
 * Robolectric tests that drive MainActivity against the local NewsServer and check what the user
 * sees, what the server was asked for and what landed in the SQLite file new_ajam.db. They cover
 * the start-up sync, how cards render, pull to refresh, paging, the topics menu, a resync after a
 * long pause, cache clearing on a new API version and the error notes. The last test checks
 * BGTextView wrapping and drawing on its own. Expected ids, titles and colours all come from
 * mData, a parsed copy of news.json. setUp runs before each test, and most tests then call
 * start(), which launches the activity and fills the shared mController, mActivity and mList
 * fields that every list helper reads. Tests that send requests elsewhere change http.proxyPort
 * and put it back in a finally block.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatro.simple.cache.ArticleBaseDataSource;
import com.alsatro.simple.cache.ArticleCategoryDataSource;
import com.alsatro.simple.cache.ArticleV2;
import com.alsatro.simple.cache.Category;
import com.alsatro.simple.cache.DatabaseManager;
import com.alsatro.simple.lazylist.FileCache;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpServer;

import localserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the start and sync, the card list, refresh, paging, the topics menu, the long pause and errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardListTest {

    /**
     * One hour in milliseconds (60 × 60 × 1000). It is used to date the sleep start back by more
     * than three hours.
     */
    private static final long HOUR = 3600000L;

    /**
     * Parsed from the same resource path as NewsServer's class, and built again for each test
     * instance. Every expected card, topic and colour is read from here rather than hard-coded.
     */
    private final JsonObject mData = JsonParser.parseReader(new InputStreamReader(
            NewsServer.class.getResourceAsStream("/localserver/news.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    /**
     * Set by start(), or directly by the first test. It stays null until then, so helpers that use
     * it must run after a launch.
     */
    private ActivityController<MainActivity> mController;

    private MainActivity mActivity;

    private ListView mList;

    @Before
    public void setUp() {
        // The device state is reset before the server is touched, so each test starts from the
        // same place.
        Device.reset();
        NewsServer.start();
    }

    @Test
    public void startShowsSplashThenTheServersCardsStoredInSqlite() {
        // The request log's length before launch, so that only requests made after this point are
        // examined below.
        int before = NewsServer.start().requests().size();
        // The activity is built here instead of through start(), so the splash can be checked
        // before any waiting.
        mController = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        mActivity = mController.get();
        mList = (ListView) mActivity.findViewById(R.id.articleListView);
        assertTrue(fragment(R.id.splash).isVisible());

        // The list must be both visible and filled, because the splash hiding alone does not prove
        // the sync finished.
        Device.until("the synced list", 20000, () -> !fragment(R.id.splash).isVisible() && mList.getCount() > 0);

        List<String> all = serverCards(null);
        // The first page shows the server's first ten cards, in the server's order.
        assertEquals(all.subList(0, 10), shownIds());
        List<String> fetched = new ArrayList<>();
        // Collection begins at the first /v2/cards request and then takes every /v2/ request after
        // it. Earlier, unrelated requests in the slice are therefore ignored.
        for (String r : NewsServer.start().requests().subList(before, NewsServer.start().requests().size())) {
            // a service thread of an earlier test may still be finishing its requests
            if (r.contains("/v2/cards") || !fetched.isEmpty() && r.contains("/v2/")) {
                // The path is reduced to its endpoint plus any id. For example, a request for
                // /v2/story?id=12&lang=x becomes "story?id=12", and /v2/cards becomes "cards".
                fetched.add(r.replaceAll(".*/v2/(\\w+)(\\?id=\\d+)?.*", "$1$2"));
            }
        }
        List<String> expected = new ArrayList<>();
        expected.add("cards");
        // The exact sequence is expected: one summary fetch, then one story fetch for each shown
        // card, in list order.
        for (String id : all.subList(0, 10)) expected.add("story?id=" + id);
        assertEquals(expected, fetched);
        // ArticleBase keeps every card of the summary in insert order, not just the ten shown.
        assertEquals(all, column("SELECT article_id FROM ArticleBase ORDER BY _id"));
        // Only the ten shown cards get stored details. Ids are cast so they sort as numbers (with
        // text sorting, "100" would come before "99"), which makes the equality depend on the
        // server listing ids in ascending order.
        assertEquals(all.subList(0, 10),
                column("SELECT article_id FROM ArticleDetails ORDER BY CAST(article_id AS INTEGER)"));
        List<String> topics = titles("topics");
        topics.addAll(titles("trending"));
        topics.addAll(titles("extra_topics"));
        // Category ids follow the server's lists in order: topics, then trending, then extra
        // topics.
        assertEquals(topics, column("SELECT title FROM Category ORDER BY category_id"));
    }

    @Test
    public void cardsShowTopicColourImageTeaserAuthorDateReadMarkAndSwitchToCompact() throws Exception {
        // the walkthrough was seen before, so back closes the detail, not the walkthrough
        PreferenceHelper.setFTU(Device.app(), false);
        start();
        for (int i = 0; i < 2; i++) {
            // Cards are looked up by the id actually shown, so the check holds whatever order the
            // rows have.
            JsonObject card = card(shownIds().get(i));
            View row = mList.getChildAt(i);
            int colour = topicColour(card.get("topic").getAsString());
            TextView topic = (TextView) row.findViewById(R.id.topicText);
            assertEquals(card.get("topic").getAsString().toUpperCase(), topic.getText().toString());
            assertEquals(colour, ((ColorDrawable) topic.getBackground()).getColor());
            assertEquals(colour, ((TextView) row.findViewById(R.id.authorText)).getCurrentTextColor());
            assertEquals(card.get("author").getAsString(), text(row, R.id.authorText));
            // A single trailing period or comma is dropped before the row appends " ...". For
            // example, "Rain falls." is shown as "Rain falls ...".
            String teaser = card.get("teaser").getAsString().replaceAll("[.,]$", "");
            assertEquals(teaser + " ...", text(row, R.id.shortText));
            // publishedAt is read as UTC at minute precision, then formatted in the device's
            // default zone the way the row shows it.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(new SimpleDateFormat("LLL d, h:mma").format(utc.parse(card.get("publishedAt").getAsString())),
                    text(row, R.id.dateText));
            assertEquals(View.VISIBLE, row.findViewById(R.id.articleUnread).getVisibility());
            assertEquals(View.INVISIBLE, row.findViewById(R.id.articleRead).getVisibility());

            ImageView image = (ImageView) row.findViewById(R.id.articleBackImage);
            Device.until("the card image", 10000, () -> image.getDrawable() instanceof BitmapDrawable);
            Bitmap served;
            // The served image is decoded at the same 16-bit depth, so the sampled colours can be
            // compared exactly.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream in = new URL(card.get("mediumImgUrl").getAsString()).openStream()) {
                served = BitmapFactory.decodeStream(in, null, options);
            }
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // A pixel near the served image's corner is compared with the centre of the shown
            // bitmap. The check therefore holds only when the image has the same colour at both
            // spots, whatever scaling the view applied.
            assertEquals(served.getPixel(10, 10), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        // a card read in its detail gets the read mark when the list comes back
        mList.performItemClick(mList.getChildAt(0), 0, 0);
        Device.settle(500);
        mActivity.onBackPressed();
        Device.until("the read mark", 5000,
                () -> mList.getChildAt(0).findViewById(R.id.articleRead).getVisibility() == View.VISIBLE);

        View icon = mActivity.findViewById(R.id.topBarCollapseIcon);
        // The collapse icon switches the list to compact rows, and its selected state follows the
        // mode.
        assertTrue(icon.performClick());
        Device.settle(300);
        assertTrue(icon.isSelected());
        View row = mList.getChildAt(0);
        // Compact rows hide both the teaser and the image. Toggling again brings both back.
        assertEquals(View.GONE, row.findViewById(R.id.shortText).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.articleBackImage).getVisibility());
        icon.performClick();
        Device.settle(300);
        assertFalse(icon.isSelected());
        row = mList.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.shortText).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.articleBackImage).getVisibility());
    }

    @Test
    public void aPromotionWithItsImageHasNoTopTitleMargin() {
        start();
        // the row as the list binds it, without scrolling to it (which would load the next cards)
        View row = mList.getAdapter().getView(serverCards(null).indexOf("109"), null, mList);
        assertEquals(View.VISIBLE, row.findViewById(R.id.articleBackImage).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.promoTitle).getVisibility());
        // When a promotion has an image, the spacer above its title is gone.
        assertEquals(View.GONE, row.findViewById(R.id.titleTextMarginTop).getVisibility());
    }

    @Test
    public void pullingTheListDownFetchesTheCardsAgainWithTheLoadingBar() {
        start();
        // The summary fetches made so far, so that exactly one more can be expected after the
        // pull.
        int cards = count("/v2/cards");
        ArticleV2 first = (ArticleV2) mList.getItemAtPosition(0);

        // Dragging from y 40 to y 400 pulls the list down by 360 px, which triggers the refresh.
        drag(mList, 150, 40, 400);
        // the refresh starts after the pull's own delays; the service has not run yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The loading bar is already up while the fetch is still pending.
        assertTrue(fragment(R.id.loadMoreBottom).isVisible());

        Device.until("the refresh", 10000, () -> !fragment(R.id.loadMoreBottom).isVisible());
        // Exactly one new summary fetch is expected.
        assertEquals(cards + 1, count("/v2/cards"));
        assertEquals(serverCards(null).subList(0, 10), shownIds());
        // A different object at position 0 shows the list was rebuilt from the new fetch, not
        // kept.
        assertNotSame(first, mList.getItemAtPosition(0));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextCardsAndFetchesTheirStories() {
        start();
        List<String> all = serverCards(null);
        scrollToEnd();

        // Appending stops once the list holds every server card, so the count equals the summary's
        // full size.
        Device.until("the next cards", 15000, () -> mList.getCount() == all.size());
        assertEquals(all, shownIds());
        Device.until("their stories", 10000,
                () -> column("SELECT article_id FROM ArticleDetails").containsAll(all.subList(10, all.size())));
        for (String id : all.subList(10, all.size())) {
            // The "&" after the id stops a shorter id from matching a longer one; for example,
            // "id=10" would otherwise also count "id=101". Each appended card's story is asked for
            // exactly once.
            assertEquals(1, count("/v2/story?id=" + id + "&"));
        }
    }

    @Test
    public void topicsMenuShowsTheServersTopicsAndPickingOneShowsItsCards() {
        start();
        // A fast swipe from x 20 to x 300 at the left edge opens the topics menu.
        swipe(mList, 20, 300);
        Device.settle(500);
        assertTrue(MainActivity.isTopicsMenuOpen());
        ListView menu = (ListView) mActivity.findViewById(R.id.topicMenuListView);
        List<String> expected = new ArrayList<>();
        // The menu lists "TOP NEWS", then the topics, then the trending topics. Extra topics are
        // not listed.
        expected.add("TOP NEWS");
        expected.addAll(titles("topics"));
        expected.addAll(titles("trending"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) shown.add(((TopicData) menu.getItemAtPosition(i)).getTitle());
        assertEquals(expected, shown);

        // the hamburger closes and opens it as well
        View hamburger = mActivity.findViewById(R.id.topicsButton);
        hamburger.performClick();
        Device.settle(500);
        assertFalse(MainActivity.isTopicsMenuOpen());
        // tapped again while the arrow still forms, it turns back into the hamburger
        hamburger.performClick();
        // mEndY is the hamburger's reflected animation value. Running the main looper one task at
        // a time stops the animation midway, once mEndY reaches 2.
        while ((float) ReflectionHelpers.getField(hamburger, "mEndY") < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        hamburger.performClick();
        Device.settle(500);
        assertFalse(MainActivity.isTopicsMenuOpen());
        // An mEndY of zero or less means the icon's first line is back to flat.
        assertTrue("the first line is level again", (float) ReflectionHelpers.getField(hamburger, "mEndY") <= 0);
        hamburger.performClick();
        Device.settle(500);
        assertTrue(MainActivity.isTopicsMenuOpen());

        // Because the shown titles equal the expected list, this index is also the menu position.
        // Using it as a child index assumes the menu is scrolled to its top with Sport's row laid
        // out.
        int sport = expected.indexOf("Sport");
        menu.performItemClick(menu.getChildAt(sport), sport, sport);
        List<String> sportCards = serverCards("Sport");
        // After picking a topic, the list holds exactly that topic's cards, in the server's order.
        Device.until("the topic's cards", 15000, () -> shownIds().equals(sportCards));
        assertFalse(MainActivity.isTopicsMenuOpen());
    }

    @Test
    public void backAfterMoreThanThreeHoursSyncsAfresh() {
        start();
        int cards = count("/v2/cards");
        // a short pause keeps the list
        mController.pause().stop();
        mController.restart().resume();
        Device.settle(500);
        assertEquals(cards, count("/v2/cards"));

        mController.pause().stop();
        // The sleep start is set to now minus 3 × 3,600,000 ms minus 60,000 ms, which is three
        // hours and one minute ago. That passes the three-hour mark.
        PreferenceHelper.setSleepStateStarted(mActivity, System.currentTimeMillis() - 3 * HOUR - 60000);
        mController.restart().resume();
        // The long pause shows the splash again straight after resume.
        assertTrue(fragment(R.id.splash).isVisible());
        Device.until("the fresh sync", 10000, () -> !fragment(R.id.splash).isVisible());
        assertEquals(cards + 1, count("/v2/cards"));
        assertEquals(serverCards(null).subList(0, 10), shownIds());
        // The sleep start is cleared to zero once the fresh sync is done.
        assertEquals(0L, PreferenceHelper.getSleepStateStarted(mActivity));
    }

    @Test
    public void aHigherApiVersionClearsTheCachesOnce() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), FileCache.CACHE_DIR + "/old");
        // mkdirs returns false when the folder already exists, so this needs the cache folder to
        // be absent at the start.
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        start();
        // On a first launch, the stale file in the image cache is removed.
        assertFalse(old.exists());
        // The stored API version now matches the one in the resources.
        assertEquals(Integer.parseInt(mActivity.getString(R.string.api_version_number)),
                PreferenceHelper.getApiVersion(mActivity));

        // Destroying the activity and launching again with the same stored version must leave a
        // new file untouched. This shows the clearing happens once.
        mController.pause().stop().destroy();
        assertTrue(old.createNewFile());
        start();
        assertTrue(old.exists());
    }

    @Test
    public void aFailedFetchShowsTheErrorNoteWhichHidesItself() throws Exception {
        start();
        String port = System.getProperty("http.proxyPort");
        // The socket is bound to get a free port and then closed on leaving the block. Requests
        // sent through the proxy setting therefore reach a port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            scrollToEnd();
            Device.until("the next cards", 15000, () -> mList.getCount() > 10);
            Device.settle(500);
            // the card's story could not be fetched: the tap waits for it, then says so
            mList.performItemClick(mList.getChildAt(10 - mList.getFirstVisiblePosition()), 10, 10);
            // A progress dialog is expected while the tap waits for the story.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            Device.until("the error note", 15000, () -> fragment(R.id.errorMessage).isVisible());
            // The dialog is closed before the error note appears.
            assertFalse(progress.isShowing());
            assertEquals(mActivity.getString(R.string.no_article_details),
                    text(fragment(R.id.errorMessage).getView(), R.id.textView));
            Device.until("the note to hide itself", 5000, () -> !fragment(R.id.errorMessage).isVisible());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void aSummaryOfFewerThanTenCardsIsStoredAndShown() throws Exception {
        start();
        // The real summary is fetched directly, so the smaller version below keeps the server's
        // own card format.
        JsonObject summary = JsonParser.parseReader(new InputStreamReader(new URL(
                mActivity.getString(R.string.base_url_v2) + "/cards").openStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray five = new JsonArray();
        // Only the first five cards are kept, which is fewer than one ten-card page.
        for (int i = 0; i < 5; i++) five.add(summary.getAsJsonArray("cards").get(i));
        summary.add("cards", five);
        byte[] body = summary.toString().getBytes(StandardCharsets.UTF_8);
        // the server of this test answers /cards with the five cards; their stories are stored already
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean cards = exchange.getRequestURI().getPath().endsWith("/cards");
            // Paths ending in /cards get 200 with the five-card body. Every other path gets 404,
            // where a length of -1 means no body.
            exchange.sendResponseHeaders(cards ? 200 : 404, cards ? body.length : -1);
            if (cards) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            drag(mList, 150, 40, 400);
            // The list shrinks to the five served cards.
            Device.until("the five cards", 15000, () -> mList.getCount() == 5);
        } finally {
            System.setProperty("http.proxyPort", port);
            server.stop(0);
        }
        assertEquals(serverCards(null).subList(0, 5), shownIds());
        // ArticleBase is replaced by the new summary rather than appended to, so only the five ids
        // remain.
        assertEquals(serverCards(null).subList(0, 5), column("SELECT article_id FROM ArticleBase ORDER BY _id"));
    }

    @Test
    public void aStoryFetchedAgainReplacesItsDetailsAndRelatedLinks() {
        start();
        String id = shownIds().get(0);
        String links = "SELECT related_article_id FROM RelatedDetailsArticles WHERE article_details_id=" + id;
        // The related links stored for the first card before the refresh.
        List<String> related = column(links);
        // the stored story came without its update time, so the refresh fetches it again
        exec("UPDATE ArticleDetails SET updatedAt=NULL WHERE article_id='" + id + "'");
        int cards = count("/v2/cards");
        drag(mList, 150, 40, 400);
        Device.until("the refresh", 15000, () -> count("/v2/cards") > cards && !fragment(R.id.loadMoreBottom).isVisible());
        // The refetched story brings the server's updatedAt back into its row.
        assertEquals(List.of(card(id).get("updatedAt").getAsString()),
                column("SELECT updatedAt FROM ArticleDetails WHERE article_id='" + id + "'"));
        // The links after the refetch equal those before it, so replacing the details neither
        // drops nor duplicates them.
        assertEquals(related, column(links));
    }

    @Test
    public void cachedArticlesAndTopicsReadBackAsStored() {
        start();
        // an article updated in the cache keeps its place, and reads back with its read mark
        ArticleV2 third = (ArticleV2) mList.getItemAtPosition(2);
        third.setTitle("Changed title");
        ArticleBaseDataSource articles = new ArticleBaseDataSource(Device.app());
        // The changed article is written back through the data source.
        articles.updateTransaction(List.of(third));
        // The order of ArticleBase by _id is unchanged, so the update kept the row's place.
        assertEquals(serverCards(null), column("SELECT article_id FROM ArticleBase ORDER BY _id"));
        exec("UPDATE ArticleReadHistory SET read=1 WHERE article_id='" + third.getArticleId() + "'");
        // getWithTransaction reads from the data source's database field, so a database is opened
        // into it first and closed afterwards.
        articles.database = DatabaseManager.getInstance().openDatabase();
        ArticleV2 stored = articles.getWithTransaction(Integer.parseInt(third.getArticleId()));
        DatabaseManager.getInstance().closeDatabase();
        assertEquals("Changed title", stored.getTitle());
        // The read flag set directly in ArticleReadHistory shows up on the article read back.
        assertEquals(1, stored.isArticleRead());

        // each topic keeps its colours and its kind: topic, trending or extra
        List<String> expected = new ArrayList<>();
        for (String list : new String[] {"topics", "trending", "extra_topics"}) {
            for (JsonElement e : mData.getAsJsonArray(list)) {
                JsonObject t = e.getAsJsonObject();
                expected.add(t.get("title").getAsString() + " " + t.get("color").getAsString() + " "
                        + t.get("gradient").getAsString() + " " + list);
            }
        }
        ArticleCategoryDataSource topics = new ArticleCategoryDataSource(Device.app());
        // The listed categories are extended with the row whose id is one past their count. The
        // comparison then covers that row as well.
        List<Category> all = topics.getAllCategories();
        topics.database = DatabaseManager.getInstance().openDatabase();
        all.add(topics.getWithTransaction(all.size() + 1));
        DatabaseManager.getInstance().closeDatabase();
        List<String> read = new ArrayList<>();
        for (Category c : all) {
            read.add(c.getTitle() + " " + c.getColor() + " " + c.getGradientColor() + " "
                    + (c.getTrending() == 1 ? "trending" : c.getExtraTopic() == 1 ? "extra_topics" : "topics"));
        }
        assertEquals(expected, read);
    }

    @Test
    public void backgroundTextWrapsEvenWhenNarrowRemeasuresOnANewSizeAndFillsItsLetters() throws Exception {
        // Measured directly, without a parent, at a given width.
        BGTextView narrow = new BGTextView(Device.app());
        narrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        narrow.setText("Flood plan");
        // narrower than one letter: a letter a line
        assertEquals(Arrays.asList("F", "l", "o", "o", "d", "p", "l", "a", "n"), wrap(narrow, 5));
        narrow.setText("-1234567890 below");
        // a first word that starts with a hyphen and is wider than the view is cut where it fills a line
        List<String> lines = wrap(narrow, 60);
        // No empty line appears where the long hyphenated word is cut.
        assertFalse(lines.contains(""));
        // Joined together, the lines give back the text without its space.
        assertEquals("-1234567890below", String.join("", lines));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BGTextView text = new BGTextView(screen);
        text.setText("Flood plan");
        screen.setContentView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Device.settle(50);
        // The height after the first layout, at the default text size.
        int height = text.getHeight();
        // a new size after layout measures the view again
        text.setTextSize(60);
        Device.settle(50);
        // With a text size of 60, the view must be laid out again at more than twice its old
        // height.
        assertTrue(text.getHeight() > 2 * height);

        // the letters are as solid as the same text filled by a plain paint
        Bitmap shown = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        // The view drawn onto a transparent bitmap.
        text.draw(new Canvas(shown));
        Bitmap filled = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        // A plain paint, serif and subpixel at size 60, serves as the reference for how much of
        // the area the letters cover.
        TextPaint ink = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        ink.setTypeface(Typeface.SERIF);
        ink.setSubpixelText(true);
        ink.setTextSize(60);
        Rect bounds = new Rect();
        ink.getTextBounds("Flood plan", 0, 10, bounds);
        // Drawing at y = -bounds.top puts the top of the tallest glyph on the bitmap's top edge,
        // because bounds.top is negative, measured from the baseline.
        new Canvas(filled).drawText("Flood plan", 0, -bounds.top, ink);
        int inkShown = 0;
        int inkFilled = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                // The view's pixels count as ink when their red channel is over half. The
                // reference's pixels count when their alpha is over half.
                if (Color.red(shown.getPixel(x, y)) > 127) inkShown++;
                if (Color.alpha(filled.getPixel(x, y)) > 127) inkFilled++;
            }
        }
        // In integer maths, 1000 reference pixels would require more than 900 drawn ones.
        assertTrue(inkShown + " of " + inkFilled, inkShown > inkFilled * 9 / 10);
    }

    /** Measures the view at the width on a thread of its own, so that a wrap that never ends fails. */
    private static List<String> wrap(BGTextView view, int width) throws InterruptedException {
        // The height is unspecified, so the view chooses it from the lines it makes.
        Thread measure = new Thread(() -> view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
        // As a daemon, a thread stuck in the wrap cannot keep the JVM alive after the test fails.
        measure.setDaemon(true);
        measure.start();
        // The wait is at most five seconds. If the thread is still alive after that, the assertion
        // below fails.
        measure.join(5000);
        assertFalse("the wrap ends", measure.isAlive());
        return view.getLines();
    }

    @Test
    public void aNewErrorNoteShowsForItsOwnThreeSeconds() {
        start();
        Device.network(false);
        Fragment note = fragment(R.id.errorMessage);
        // each pull while offline says so
        drag(mList, 150, 40, 400);
        // The main looper clock is advanced by 700 ms, enough for the pull to finish and the note
        // to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(note.isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        drag(mList, 150, 40, 400);
        // about 3.9 s after the first note and 2.4 s after the second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        // The note shown is the offline text.
        assertEquals(mActivity.getString(R.string.currentlyoffline), text(note.getView(), R.id.textView));
        assertTrue("the second note is not cut short by the first one's timer", note.isVisible());
        Device.until("the note to hide itself", 5000, () -> !note.isVisible());
    }

    private void start() {
        // Launches through Device, then waits for the splash to go and at least one card to
        // appear. This is the state every list helper expects.
        mController = Device.launch(MainActivity.class, launcher());
        mActivity = mController.get();
        mList = (ListView) mActivity.findViewById(R.id.articleListView);
        Device.until("the synced list", 20000, () -> !fragment(R.id.splash).isVisible() && mList.getCount() > 0);
    }

    private static Intent launcher() {
        // The same MAIN and LAUNCHER intent a home screen sends, so the activity takes its normal
        // start path.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private Fragment fragment(int id) {
        // The fragment held in the container with this id, or null if there is none.
        return mActivity.getSupportFragmentManager().findFragmentById(id);
    }

    private void scrollToEnd() {
        // At most 40 upward drags of 300 px each, with 100 ms of settling between them. The count
        // is read again on each pass, because appended pages move the end.
        for (int i = 0; i < 40 && mList.getLastVisiblePosition() < mList.getCount() - 1; i++) {
            drag(mList, 150, 400, 100);
            Device.settle(100);
        }
    }

    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        // Reads through the adapter, so every card is included, not just the rows on screen.
        for (int i = 0; i < mList.getCount(); i++) ids.add(((ArticleV2) mList.getItemAtPosition(i)).getArticleId());
        return ids;
    }

    /** The server's card ids in order, all or those of one topic. */
    private List<String> serverCards(String topic) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("cards")) {
            JsonObject card = e.getAsJsonObject();
            // A null topic keeps every card. Otherwise only cards with that exact topic title are
            // kept.
            if (topic == null || topic.equals(card.get("topic").getAsString())) ids.add(card.get("id").getAsString());
        }
        return ids;
    }

    private JsonObject card(String id) {
        for (JsonElement e : mData.getAsJsonArray("cards")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        // An unknown id fails the test at once instead of returning null.
        throw new AssertionError("no card " + id);
    }

    private List<String> titles(String list) {
        List<String> titles = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray(list)) titles.add(e.getAsJsonObject().get("title").getAsString());
        return titles;
    }

    private int topicColour(String title) {
        for (String list : new String[] {"topics", "trending", "extra_topics"}) {
            for (JsonElement e : mData.getAsJsonArray(list)) {
                JsonObject topic = e.getAsJsonObject();
                if (topic.get("title").getAsString().equals(title)) {
                    // The first title match is taken, searching topics, then trending, then extra
                    // topics. Its colour string is parsed into an ARGB int.
                    return Color.parseColor(topic.get("color").getAsString());
                }
            }
        }
        throw new AssertionError("no topic " + title);
    }

    private static int count(String part) {
        int n = 0;
        // Counts substring matches over the whole recorded log, so callers compare against a count
        // taken earlier.
        for (String r : NewsServer.start().requests()) {
            if (r.contains(part)) n++;
        }
        return n;
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // The app's database file is opened on its own, read-only, and returns the first column of
        // each row as text.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getDatabasePath("new_ajam.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        } finally {
            // Closing here releases the handle even when the query fails.
            db.close();
        }
        return values;
    }

    private static void exec(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getDatabasePath("new_ajam.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql);
        } finally {
            db.close();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger moving down (or up) the view. */
    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Event times start from the current uptime, so the list treats the gesture as happening
        // now.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves at 20 ms steps split the distance evenly. For example, 40 to 400 moves 36
            // px per step, and the lift comes at 220 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** A quick horizontal swipe across the view. */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The row height is fixed at y 150, so the gesture stays horizontal.
        float y = 150;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves at 10 ms steps. For example, 20 to 300 covers 56 px per step, and the
            // lift at 60 ms makes it a fast fling.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
