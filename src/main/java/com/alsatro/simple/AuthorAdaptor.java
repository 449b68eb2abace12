/*
 * List adapter that shows AuthorV2 entries, one row per author with a name and a biography.
 * getView inflates author_item only when no recycled view is passed in. At inflation it sets the
 * two typefaces once and stores the text views in a ViewHolder tag, so reused rows skip
 * findViewById. Each call then fills in the name in upper case and renders the biography as HTML.
 */
package com.alsatro.simple;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsatro.simple.cache.AuthorV2;

import java.util.List;

public class AuthorAdaptor extends BaseAdapter {
	private final List<AuthorV2> mLst;
	private final LayoutInflater mInflater;
	private final Context mContext;

	public AuthorAdaptor(Context context, List<AuthorV2> lst) {
		mContext = context;
		mLst = lst;
		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
				);
	}

	@Override
	public int getCount() {
		return mLst.size();
	}

	@Override
	public Object getItem(int i) {
		return mLst.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids change whenever items move in the list.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final AuthorV2 item = (AuthorV2) getItem(position);
		ViewHolder holder = new ViewHolder();
		
		View v = view;
		if (v == null)
		{
			v = mInflater.inflate(R.layout.author_item, null);
			
			holder.name = (TextView)v.findViewById(R.id.name);	
			holder.name.setTypeface(FontHelper.Helvetica_Black(mContext));
			
			holder.bio = (TextView)v.findViewById(R.id.bio);
			holder.bio.setTypeface(FontHelper.Helvetica_Roman(mContext));
			
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)v.getTag();
		}
		
		if (item != null) {
			holder.name.setText(item.getName().toUpperCase());
			holder.bio.setText(Html.fromHtml(item.getBio()));
		}
		
		return v;
	}
	
	private class ViewHolder
	{	
		public TextView name;
		public TextView bio;
	}

}
