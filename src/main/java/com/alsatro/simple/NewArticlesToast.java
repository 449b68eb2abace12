/*
 * Builds a short Toast at the top of the screen reading "N NEW articles" in white on a black
 * strip. The caller must call show() on the returned Toast. Sizes are given in dp and turned into
 * pixels by pixels().
 */
package com.alsatro.simple;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class NewArticlesToast {

	private static int pixels(Context ctx, int dps) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		// Adds 0.5 and then rounds up, e.g. at density 2, 14 dp gives ceil(28.5) = 29 px.
		return (int) Math.ceil(dps * scale + 0.5f);
	}
	
	public static Toast articleNumber(Context ctx, int size) {
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		
		TextView text = new TextView(ctx);
		text.setGravity(Gravity.CENTER);
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setTypeface(FontHelper.Helvetica_Black(ctx));
		
		// Any size of 1 or less uses the singular string, e.g. 0 gives "0 NEW" plus the singular.
		String string = String.format("%d NEW %s",
				size,
				size > 1 ? ctx.getResources().getString(R.string.articles) : ctx.getResources().getString(R.string.article));

		text.setText(string);
		text.setWidth(pixels(ctx, 350));
		text.setTextColor(ctx.getResources().getColor(android.R.color.white));
		
		int p = pixels(ctx, 14);
		text.setPadding(p, p, p, p);
		
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		layout.addView(text);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Fixes the strip at 60 dp tall and 350 dp wide, matching the text width.
		param.height = pixels(ctx, 60);
		param.width = pixels(ctx, 350);
		layout.setLayoutParams(param);
		
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}

}
