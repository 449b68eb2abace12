/*
 * Shows one tutorial page for a FirstTimeUseItem. init stores the item in the fragment's
 * arguments, onCreate reads it back, and onCreateView inflates a layout holding every page's text
 * and arrow views, of which populateView makes only the ones for this item's type visible. The
 * text view is chosen by device kind, Kindle first, then tablet, then the default, and the item's
 * highlight range is set in bold.
 */
package com.alsatro.simple;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsatro.simple.utils.CommonUtils;

public class FirstTimeUseItemFragment extends Fragment {
	private static final String PARAM = "PARAM";
	private FirstTimeUseItem mItem;
	/**
	 * 160 dpi is the platform's medium density; for types 5 and 6 the alternate arrow images are
	 * used only above it, and only on Kindle or tablet devices.
	 */
	private static int MDPI = 160;

	/**
	 * The fragment must be built through init: onCreate casts from getArguments(), which is null
	 * for a fragment created otherwise. The framework keeps the argument bundle when it recreates
	 * the fragment, so the item is restored too.
	 */
	public static FirstTimeUseItemFragment init(FirstTimeUseItem item) {
		FirstTimeUseItemFragment fragment = new FirstTimeUseItemFragment();
		// Supply the item as an argument.
		Bundle arg = new Bundle();
		arg.putSerializable(PARAM, item);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView(inflater, container);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItem = (FirstTimeUseItem) getArguments().getSerializable(PARAM);
	}

	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_first_time_item, container, false);

		populateView(view);
		return view;
	}

	private void populateView(View view) {
		if (mItem != null) {
			TextView tutorialTextLayout  = null;
			ImageView tutorialArrowImage = null;
			// Needs an attached activity; onCreateView runs while the fragment is attached.
			int densityDpi                 = PreferenceHelper.getDensityDpi(getActivity().getApplicationContext());
			boolean isKindle               = CommonUtils.isKindleDevice(getActivity().getApplicationContext());
			boolean isTablet               = PreferenceHelper.isTabletDevice(getActivity().getApplicationContext());

			switch (mItem.getType()) {
			case 1:
				// A Kindle that also counts as a tablet gets the Alt1 text, because the Kindle
				// check comes first.
				if (isKindle) {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText1Alt1);
				} else if (isTablet) {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText1Alt2);
				} else {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText1);
				}
				tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage1);
				break;
			case 2:
				if (isKindle) {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText2Alt1);
				} else if (isTablet) {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText2Alt2);
				} else {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText2);
				}
				tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage2);
				break;
			case 3:
				if (isKindle) {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText3Alt1);
				} else if (isTablet) {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText3Alt2);
				} else {
                    tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText3);
				}
				tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage3);
				break;
			case 4:
                tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText4);
				tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage4);
				break;
			case 5:
                tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText5);
				// At exactly 160 dpi the default arrow is used; at 240 dpi a Kindle or tablet gets
				// the alternate one.
				if (isKindle && densityDpi > MDPI) {
					tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage5Alt);
				} else if (isTablet && densityDpi > MDPI) {
					tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage5Alt2);
				} else {
					tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage5);
				}
				break;
			case 6:
                tutorialTextLayout = (TextView)view.findViewById(R.id.tutorialText6);
				if (isKindle && densityDpi > MDPI) {
					tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage6Alt);
				} else if (isTablet && densityDpi > MDPI) {
					tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage6Alt2);
				} else {
					tutorialArrowImage = (ImageView)view.findViewById(R.id.tutorialImage6);
				}
				break;
			// Any other type leaves both views null, so the page shows neither text nor arrow.
			default:
				//Not possible
				break;
			}

			if (tutorialTextLayout != null) {
				tutorialTextLayout.setVisibility(View.VISIBLE);
				// The bold span runs from highlightStart up to but not including highlightEnd,
				// e.g. 2 and 5 bold characters 2 to 4; a range beyond the text length makes
				// setSpan throw.
				SpannableString span = new SpannableString(mItem.getText());
				span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), mItem.getHighlightStart(), mItem.getHighlightEnd(),
						0);

				tutorialTextLayout.setText(span);
			}

			if (tutorialArrowImage != null) {
				tutorialArrowImage.setVisibility(View.VISIBLE);
			}
		}
	}
}
