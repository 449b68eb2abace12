// Stand-in for the comScore SDK (not served by any registry here): a plain support FragmentActivity.
package com.comscore.instrumentation;

import android.support.v4.app.FragmentActivity;

public class InstrumentedFragmentActivity extends FragmentActivity {
}
