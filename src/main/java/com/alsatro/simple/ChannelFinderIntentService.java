/*
 * Downloads the program schedule as JSON, keeps the programs that start within the next twelve
 * hours, and replaces the stored programs with them. It reports success or failure to the
 * ResultReceiver passed in the starting intent. IntentService runs onHandleIntent on a worker
 * thread, one intent at a time.
 */
package com.alsatro.simple;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alsatro.simple.utils.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Intent service used for downloading programs
 */
public class ChannelFinderIntentService extends IntentService {
    @SuppressWarnings("unused")
    private static final String TAG = ChannelFinderIntentService.class.getSimpleName();

    public static final String RECEIVER_TAG = "receiverTag";

    public static final int RESULT_OK = 1;
    private static final int RESULT_FAILED = -1;

    private final String BASEURL = "http://schedule.news.example/schedule.json";

    /**
     * The constructor.
     */
    public ChannelFinderIntentService() {
        super(ChannelFinderIntentService.class.getSimpleName());
    }

    /**
     * Called to handle the intent
     *
     * @param intent an Intent describing the service to be started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        ResultReceiver rec = intent.getParcelableExtra(RECEIVER_TAG);
        // Without a receiver nothing is downloaded or stored.
        if (rec != null) {
            String json = CommonUtils.downloadString(BASEURL);
            if (json != null) {
                ProgramDataSource db = new ProgramDataSource(this);
                List<ProgramItem> items = ProgramItem.fromJson(json);
                // When fromJson yields null, the stored programs are left as they were, yet
                // RESULT_OK is still sent.
                if (items != null) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("EST"));
					/*
					 * Keep only the programs starting within the next 12 hours.
					 */
                    final int addHours = 12;
                    cal.add(Calendar.HOUR, addHours);
                    Date nowPlusTwelve = cal.getTime();

                    Iterator<ProgramItem> iter = items.iterator();
                    while(iter.hasNext()) {
                        ProgramItem item = iter.next();
                        // Programs without a start time, and those already started, are kept; only
                        // starts later than the cutoff are dropped.
                        if (item.getStartTime() != null && item.getStartTime().after(nowPlusTwelve)) {
                            iter.remove();
                        }
                    }
                    // Cleared first so the store holds only the programs from this download.
                    db.clear();
                    db.add(items);
                }
                rec.send(RESULT_OK, Bundle.EMPTY);
            } else {
                // A null download result is reported as RESULT_FAILED, with no data.
                rec.send(RESULT_FAILED, Bundle.EMPTY);
            }
        }
    }
}
