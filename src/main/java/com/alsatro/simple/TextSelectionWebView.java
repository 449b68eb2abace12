package com.alsatro.simple;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;

/**
 * This custom webview will allow us to handle the ActionMode starting from the
 * actionBar and intercept menu item clicks
 * 
 */

@SuppressLint("NewApi")
public class TextSelectionWebView extends WebView {
	private ActionMode mActionMode;
	private final Context mContext;
	private final GestureDetector mGestureDetector;

	private final static String BASE_DEFINE_URI = "https://www.google.com/search?q=define ";

	private ActionMode.Callback mSelectActionModeCallback;

	// Constructor
	public TextSelectionWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Create gesture detector
		mGestureDetector = new GestureDetector(context,
				new CustomGestureListener());
	}

	// We override this to replace the ActionBar by intercepting its creation
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Without a parent no action mode can be shown, so null is returned.
		ViewParent parent = getParent();
		if (parent == null) {
			return null;
		}

		// Check which type of callback is given as parameter and save it
		if (callback.getClass().toString()
				.contains("SelectActionModeCallback")) {
			// Only WebView's own selection callback, recognised by its class name, is kept, so it
			// can be told when our mode ends.
			mSelectActionModeCallback = callback;
		}

		// Our callback replaces the caller's, so the default selection menu never appears.
		return parent.startActionModeForChild(this,
				new CustomActionModeCallback());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event only to catch taps. Normal WebView handling still runs.
		mGestureDetector.onTouchEvent(event);

		return super.onTouchEvent(event);
	}

	public void closeActionBar() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	/**
	 * Copy selected text to the clipboard
	 */
	public void copyTextToClipboard(String selectedText) {
		String text_copied = mContext
				.getString(R.string.text_copied_to_clipboard);
		// The text arrives as selected; handleCopyText decodes the JSON value of evaluateJavascript.
		ClipboardManager clipboard = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("", selectedText);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(mContext, text_copied, Toast.LENGTH_SHORT).show();

	}

	/**
	 * 
	 * Launch a web search for the definition of the selected text
	 */
	public void launchDefineQuery(String selectedText) {

		// The selection is encoded so spaces and symbols survive in the query.
		Uri defineUri = Uri.parse(BASE_DEFINE_URI
				+ Uri.encode(selectedText.replace("\"", "")));

		Intent defineIntent = new Intent(Intent.ACTION_VIEW, defineUri);

		mContext.startActivity(defineIntent);
	}

	/**
	 * Check API level to see how we handle the Copy operation in our new
	 * callback
	 */
	private void handleCopyText() {
		String javascript = "window.getSelection().toString();";
		// evaluateJavascript exists from API 19. Older versions load a javascript: URL that calls
		// an object the page sees as window.Android, and the result comes back through it instead
		// of a callback.
		if (Build.VERSION.SDK_INT < 19) {
			javascript = "javascript:window.Android.copyText(document.getSelection().toString());";
			loadUrl(javascript);
		} else {
			evaluateJavascript(javascript, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					// the result is a JSON value: a string arrives quoted, with its escapes
					copyTextToClipboard(new Gson().fromJson(value, String.class));
				}
			});
		}
	}

	/**
	 * Check API level to see how we handle the Define operation in our new
	 * callback
	 */
	private void handleDefineText() {
		String javascript = "window.getSelection().toString();";
		if (Build.VERSION.SDK_INT < 19) {
			javascript = "javascript:window.Android.defineQuery(document.getSelection().toString());";
			loadUrl(javascript);
		} else {
			evaluateJavascript(javascript, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					launchDefineQuery(new Gson().fromJson(value, String.class));
				}
			});
		}
	}

	// Our own ActionMode callback, which inflates our menu and intercepts
	// the menu item clicks
	private class CustomActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Hold a reference to the ActionMode
			mActionMode = mode;

			mode.getMenuInflater().inflate(R.menu.action_bar_menu, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false: the menu is left as inflated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_copy:
				handleCopyText();
				break;
			case R.id.menu_define:
				handleDefineText();
				break;
			default:
				break;
			}
			// The mode closes after any item, including unknown ones.
			mode.finish();
			return true;

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// If the callback we received was a SelectActionmodeCallback,
			// inform it as well
			if (mSelectActionModeCallback != null) {
				// null is passed because the selection callback never owned this mode.
				mSelectActionModeCallback.onDestroyActionMode(null);
			}
			mActionMode = null;
		}

	}

	private class CustomGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			boolean result = false;

			// A tap while the menu is open closes it and consumes the tap.
			if (mActionMode != null) {
				mActionMode.finish();

				result = true;
			}

			return result;
		}
	}

}
