/*
 * Drives the channel finder end to end under Robolectric: each test opens the drop-down panel from
 * MainActivity's header and gets a zip code, either typed or found from a simulated location fix.
 * It waits for the provider list and checks what a pick stores in PreferenceHelper and what the
 * panel and header then show. The helpers chain in a fixed order: tap builds DropDownActivity from
 * the recorded intent, lookUp submits the zip and hands over to providerList, pick clicks a row
 * and settles, and programList waits for the schedule. Every wait goes through Device.until or
 * Device.settle, which run started services and move the main looper while real time passes, so
 * the app's background results arrive between polls. The last test checks the parsing of a
 * schedule time with an offset directly, without any UI.
 */
package com.alsatro.simple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsatro.simple.utils.CommonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelFinderTest {

    /**
     * The launcher activity, built fresh for each test in setUp; a test that needs a second
     * MainActivity launches its own.
     */
    private Activity mMain;

    @Before
    public void setUp() {
        // Must come before the launch: it finishes and forgets the previous test's services, the
        // geocoder's known places and the cached database instance, so no state carries over
        // between tests.
        Device.reset();
        // NewsServer is started before MainActivity is launched, so it is already up for anything
        // the activity does at start.
        NewsServer.start();
        // The same action and category the launcher sends; Device.launch then points the intent at
        // MainActivity and settles 300 ms.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mMain = Device.launch(MainActivity.class, main).get();
    }

    @Test
    public void zipCodeFetchesTheProvidersAndAPickIsStored() {
        // tap clicks the header's channel button and builds the DropDownActivity from the intent
        // that the click recorded.
        DropDownActivity dropDown = tap(mMain, R.id.channelButton);
        ChannelFinderInputFragment input = (ChannelFinderInputFragment) shown(dropDown);
        TextView zip = dropDown.findViewById(R.id.zipcodeText);

        // Four digits are expected to be rejected, with the invalid-zip string set as the field's
        // error.
        zip.setText("1000");
        zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(dropDown.getString(R.string.invalidzipcode), String.valueOf(zip.getError()));

        // A five-digit code is typed and submitted through lookUp, which waits up to 10 s for the
        // list to fill.
        ListView list = lookUp(dropDown, "10001");
        // Two providers come back, then the fixed no-provider row; rows reads them past any header
        // views.
        assertEquals(List.of("Harbor Cable", "Metro Fiber TV", dropDown.getString(R.string.spinnernoprovider)), rows(list));

        // Position 1 is the second provider, Metro Fiber TV; position 2 is the no-provider row
        // that noProviderListsTheProvidersToCall picks.
        pick(list, 1);
        assertTrue(PreferenceHelper.hasSelectedProvider(dropDown));
        assertEquals("212", PreferenceHelper.getChannelNumber(dropDown));
        assertEquals("712", PreferenceHelper.getHDChannelNumber(dropDown));
        // The stored provider name joins the provider's name and the zip with a newline.
        assertEquals("Metro Fiber TV\n10001", PreferenceHelper.getProviderName(dropDown));
        assertEquals("10001", PreferenceHelper.getZipcode(dropDown));
        // After the pick the input fragment is no longer added, since the result step takes its
        // place.
        assertFalse(input.isAdded());
    }

    @Test
    public void aLocationFoundByTheDeviceFillsTheZipCode() {
        Address place = new Address(Locale.US);
        place.setLatitude(40.7506);
        place.setLongitude(-73.9972);
        place.setAddressLine(0, "370 8th Ave");
        place.setAddressLine(1, "New York, NY 10001");
        place.setPostalCode("10001");
        // The geocoder shadow in DeviceShadows.Places answers any Geocoder instance the app makes,
        // for points within 0.01 degrees of this place or for names containing its postal code.
        DeviceShadows.Places.KNOWN.add(place);

        DropDownActivity dropDown = tap(mMain, R.id.channelButton);
        ShadowLocationManager gps = shadowOf((LocationManager) dropDown.getSystemService(Context.LOCATION_SERVICE));
        // The app must have registered for updates before a fix is simulated, or simulateLocation
        // would reach no listener.
        Device.until("a location request", 5000, () -> !gps.getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 0.0001 degrees off the place on each axis, well inside the shadow's
        // 0.01-degree match, so a reverse lookup returns the 10001 address.
        here.setLatitude(40.7505);
        here.setLongitude(-73.9971);
        gps.simulateLocation(here);

        // No zip is typed here: the list fills from the postal code that the reverse lookup
        // returned.
        ListView list = providerList(dropDown);
        assertEquals("10001", ((TextView) dropDown.findViewById(R.id.zipcodeLargeNumber)).getText().toString());
        // The location line is the second address line without its postal code: "New York, NY
        // 10001" is shown as "New York, NY".
        assertEquals("New York, NY", ((TextView) dropDown.findViewById(R.id.zipcodeLocation)).getText().toString());
        // Three rows, as in the typed-zip test: two providers and the no-provider row.
        assertEquals(3, list.getAdapter().getCount());
        pick(list, 1);
        assertEquals("Metro Fiber TV\n10001", PreferenceHelper.getProviderName(dropDown));
    }

    @Test
    public void aPickShowsTheChannelsScheduleAndBadge() {
        DropDownActivity dropDown = tap(mMain, R.id.channelButton);
        pick(lookUp(dropDown, "10001"), 1);
        // programList waits until the schedule holds more than its header and footer rows.
        ListView programs = programList(dropDown);

        assertTrue(shown(dropDown) instanceof ChannelFinderResultFragment);
        // Row 0 is the header: it names the HD number, 712, as the channel and the SD number, 212,
        // as the alternative.
        assertEquals("CHANNEL 712", text(programs, R.id.channelTitle));
        assertEquals("ALSO ON CHANNEL 212(SD)", text(programs, R.id.alsoOnSD));
        // Once a provider is stored, the header's channel badge shows the HD number.
        assertEquals("712", ((TextView) dropDown.findViewById(R.id.channelButtonFilled)).getText().toString());
        // Position 1 is the first programme after the header; its title is the on-now string
        // followed by the upper-cased title of the programme that programmeNow picks for the
        // current hour.
        View first = programs.getAdapter().getView(1, null, programs);
        assertEquals(dropDown.getString(R.string.channel_on_now) + " " + programmeNow().toUpperCase(Locale.US),
                ((TextView) first.findViewById(R.id.titleText)).getText().toString());

        // The last row is the footer, and clicking it is expected to open InAppBrowserActivity
        // with the full-schedule link as PARAM_URL.
        View footer = programs.getAdapter().getView(programs.getAdapter().getCount() - 1, null, programs);
        footer.performClick();
        Intent browser = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(dropDown.getString(R.string.ajam_full_schedule_link), browser.getStringExtra("PARAM_URL"));

        // Choosing a new provider brings back the input step and clears the stored pick; the 300
        // ms settle lets the fragment swap run.
        dropDown.findViewById(R.id.newProviderButton).performClick();
        Device.settle(300);
        assertTrue(shown(dropDown) instanceof ChannelFinderInputFragment);
        assertFalse(PreferenceHelper.hasSelectedProvider(dropDown));
    }

    @Test
    public void theHeaderBadgeOfAStoredProviderOpensTheSchedule() {
        // Stores Metro Fiber TV through the panel; a second MainActivity is then launched to show
        // what it reads from the preferences.
        pick(lookUp(tap(mMain, R.id.channelButton), "10001"), 1);

        Activity main = Device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        TextView badge = main.findViewById(R.id.channelButtonFilled);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("712", badge.getText().toString());
        DropDownActivity dropDown = tap(main, R.id.channelButtonFilled);
        // 11 rows: the header, the footer and nine programmes between them.
        assertEquals(11, programList(dropDown).getAdapter().getCount());
    }

    @Test
    public void noProviderListsTheProvidersToCall() {
        // Telephony is declared present for this test, since picking the no-provider row here is
        // expected to end in dialing a provider.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        DropDownActivity dropDown = tap(mMain, R.id.channelButton);
        ListView list = lookUp(dropDown, "10001");
        // Position 2 is the no-provider row, so no channel number is stored.
        pick(list, 2);

        assertNull(PreferenceHelper.getChannelNumber(dropDown));
        ListView call = (ListView) dropDown.findViewById(R.id.providerList);
        // Waits up to 15 s for more than one row in the list now shown under the providerList id.
        Device.until("the providers to call", 15000, () -> call.getAdapter().getCount() > 1);
        assertEquals(List.of("Citywave Cable", "Northstar Dish"), rows(call));
        // A click on position 1 is expected to start ACTION_DIAL with that provider's tel: URI,
        // which opens the dialer rather than placing the call.
        call.performItemClick(null, 1, 1);
        Intent dial = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1-800-555-0177", dial.getDataString());
    }

    @Test
    public void aScheduleTimeWithAMinusFourHourOffsetKeepsItsOffset() {
        // Noon at UTC−4 is 16:00 UTC; a parse that dropped the offset or read the time in the
        // local zone would give another instant.
        String time = "2015-06-01T12:00:00.000-04:00";
        // A one-element array with the schedule's fields, read through ProgramItem.fromJson.
        List<ProgramItem> items = ProgramItem.fromJson(
                "[{\"title\":\"World Desk\",\"description\":\"\",\"premiere\":false,\"starts_at\":\"" + time + "\"}]");
        assertEquals(Instant.parse("2015-06-01T16:00:00Z"), items.get(0).getStartTime().toInstant());
        // CommonUtils.parseISODate must give the same instant as the value read through
        // ProgramItem.
        assertEquals(Instant.parse("2015-06-01T16:00:00Z"), CommonUtils.parseISODate(time).toInstant());
    }

    /** Taps a header button and starts the DropDownActivity that it asks for. */
    private static DropDownActivity tap(Activity activity, int button) {
        // The click can record other activity starts as well; the loop drains the recorded starts
        // until it reaches the DropDownActivity one. With none recorded, the loop ends on a null
        // intent and throws.
        activity.findViewById(button).performClick();
        Intent intent;
        do {
            intent = shadowOf(Device.app()).getNextStartedActivity();
        } while (!DropDownActivity.class.getName().equals(intent.getComponent().getClassName()));
        // Robolectric only records the start, so the test builds the activity through to resumed
        // itself, then settles 300 ms for its first fragment.
        DropDownActivity dropDown = Robolectric.buildActivity(DropDownActivity.class, intent).setup().get();
        Device.settle(300);
        return dropDown;
    }

    private static Object shown(DropDownActivity dropDown) {
        // The fragment currently in the panel's container tells the input step from the result
        // step.
        return dropDown.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the zip code, presses Done and waits for the providers. */
    private static ListView lookUp(DropDownActivity dropDown, String zip) {
        TextView text = dropDown.findViewById(R.id.zipcodeText);
        text.setText(zip);
        // Done is sent to the text view itself, as the keyboard would send it, and that starts the
        // lookup.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return providerList(dropDown);
    }

    private static ListView providerList(DropDownActivity dropDown) {
        ListView list = dropDown.findViewById(R.id.providerList);
        // Polls until the adapter has any row and fails after 10 s; the list must already have an
        // adapter, since getAdapter gives null without one.
        Device.until("the providers", 10000, () -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static void pick(ListView list, int position) {
        // The row view is passed as null, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        // The 300 ms settle lets the pick's stores and the fragment change finish before the
        // caller checks them.
        Device.settle(300);
    }

    private static ListView programList(DropDownActivity dropDown) {
        ListView list = dropDown.findViewById(R.id.programList);
        // the header and the footer, then the programmes
        Device.until("the schedule", 10000, () -> list.getAdapter().getCount() > 2);
        return list;
    }

    /** The text of each row: the provider's name, or the "no provider" row's. */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // Starts past the header views, so a header's text is never read as a row.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Provider rows and the no-provider row use different layouts: one carries its text
            // under the text id, the other under the name id.
            TextView name = row.findViewById(R.id.text) != null ? row.findViewById(R.id.text) : row.findViewById(R.id.name);
            names.add(name.getText().toString());
        }
        return names;
    }

    private static String text(ListView list, int id) {
        // Row 0 of the schedule list is its header, which holds the channel title and the SD line.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** The title of the programme that the schedule's data set airs in the current hour. */
    private static String programmeNow() {
        // Reads the programmes array from the news.json resource packaged with NewsServer.
        JsonArray programmes = JsonParser.parseReader(new InputStreamReader(NewsServer.class.getResourceAsStream(
                "/localserver/news.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("programmes");
        // Hours since the epoch, modulo the number of programmes, give the slot: hour 400000 with
        // 24 programmes gives 400000 % 24 = 16. A run that crosses an hour boundary between the
        // schedule fetch and this call can land on another slot.
        int slot = (int) (System.currentTimeMillis() / 3600000L % programmes.size());
        return programmes.get(slot).getAsJsonObject().get("title").getAsString();
    }
}
