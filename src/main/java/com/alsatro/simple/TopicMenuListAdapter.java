/*
 * Backs a list of topics in which one row is marked selected, keeping the selection both in each
 * TopicData flag and in mPosition. setTopics only stores the list reference, while
 * setDefaultPosition and updateData rewrite the flags, record the index and call
 * notifyDataSetChanged. getView then paints the selected row as white text on a colour derived
 * from its title, and every other row as black on white.
 */
package com.alsatro.simple;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alsatro.simple.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TopicMenuListAdapter extends ArrayAdapter {

	private List<TopicData> mTopics = new ArrayList<TopicData>();
	private Context mContext;
	private ViewHolder mViewHolder;
	private int mPosition;

	public TopicMenuListAdapter(Context context) {
		// The -1 resource id is never used for inflation, since getView inflates
		// topic_menu_list_item itself.
		super(context, -1);
		mContext = context;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (mTopics != null) {
			size = mTopics.size();
		}
		return size;
	}

	@Override
	public TopicData getItem(int i) {
		TopicData topicData = null;
		// Returns null for a missing or empty list, but an index past the end of a non-empty list
		// still throws from List.get.
		if (mTopics != null && mTopics.size() > 0) {
			topicData = mTopics.get(i);
		}
		return topicData;
	}

	public void setTopics(List<TopicData> topics) {
		mTopics = topics;
	}

	public String getTitle(int position) {
		String title = "";
		if (mTopics != null && position < mTopics.size()) {
			// Row 0 always reports the fixed label TOP NEWS instead of its own title, and a
			// position past the end yields an empty string.
			if (position == 0) {
				title = "TOP NEWS";
			} else {
				title = mTopics.get(position).getTitle();
			}
		}
		return title;
	}

	public int getSelectedPosition() {
		return mPosition;
	}

	public void setDefaultPosition() {
		mPosition = 0;
		if (mTopics != null && mTopics.size() > 0) {
			for (int i = 0; i < mTopics.size(); i++) {
				mTopics.get(i).setSelected(false);
			}
			mTopics.get(0).setSelected(true);
			notifyDataSetChanged();
		}
	}

	public void updateData(int position) {
		if (mTopics != null) {
			// A position outside the list, such as 5 with three topics, clears every flag and
			// leaves mPosition at its previous value.
			for (int i = 0; i < mTopics.size(); i++) {
				if (i == position) {
					mTopics.get(i).setSelected(true);
					mPosition = i;
				} else {
					mTopics.get(i).setSelected(false);
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.topic_menu_list_item,
					parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.mTitleText = (TextView) convertView
					.findViewById(R.id.topicItemTitle);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		if (mTopics != null && mTopics.size() > 0) {
			TopicData topicData = getItem(position);
			mViewHolder.mTitleText.setText(topicData.getTitle());
			mViewHolder.mTitleText.setTypeface(FontHelper.Helvetica_Bold_Condensed(mContext));

			if (topicData.isSelected()) {
				mViewHolder.mTitleText.setTextColor(Color.WHITE);
				mViewHolder.mTitleText.setBackgroundColor(CommonUtils
						.getCardColor(mContext, topicData.getTitle()));
			} else {
				mViewHolder.mTitleText.setTextColor(Color.BLACK);
				mViewHolder.mTitleText.setBackgroundColor(Color.WHITE);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		public TextView mTitleText;
	}

}
