/*
 * Shows a list of ItemClass rows in a ListView, holding the caller's list by reference, so changes
 * to that list appear after notifyDataSetChanged. Row views are inflated once and reused; a
 * ViewHolder stored in each view's tag caches its child views, looking each one up on first use.
 * Tag text is shown only for MP3 rows and cleared for the others.
 */
package com.syvifen.mp3tag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MP3ListAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private List<ItemClass> myitems;
	private Context mContext ;

	public MP3ListAdapter(Context context, List<ItemClass> m) 
	{
		mInflater = LayoutInflater.from(context);
		myitems = m ;
		mContext = context ;
	}

	@Override
	public int getCount() 
	{
		return myitems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return myitems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are positions, so they change when the list is sorted or refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		if (convertView == null) 
		{
			// Inflated without a parent and tagged with a new holder; reused views take their
			// holder back from the tag.
			convertView = mInflater.inflate(R.layout.item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.getFileName().setText(myitems.get(position).filename);
		holder.getIcon().setImageDrawable(myitems.get(position).icon);
		TextView artist = holder.getArtist();
		TextView title = holder.getTitle();
		TextView album = holder.getAlbum();
		// lsize above -1 marks an MP3 row; clearing the text for other rows stops a reused view
		// from showing an earlier song's tags.
		if(myitems.get(position).lsize > -1)
		{
			artist.setText(myitems.get(position).artist);
			title.setText(myitems.get(position).title);
			album.setText(myitems.get(position).album);
		}
		else
		{
			artist.setText("");
			title.setText("");
			album.setText("");
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView size ;
		private TextView filename ;
		private ImageView icon ;
		private TextView artist ;
		private TextView album ;
		private TextView title ;

		private View baseView;

		private ViewHolder(View v) {
			baseView = v;
		}

		private TextView getFileName() {
			// Each getter does its findViewById once per row view and returns the cached view
			// after that.
			if (filename == null) filename = (TextView) baseView.findViewById(R.id.item_filename);

			return filename;
		}
		
		private ImageView getIcon() {
			if (icon == null) icon = (ImageView) baseView.findViewById(R.id.icon);

			return icon;
		}
		
		private TextView getArtist() {
			if (artist == null) artist = (TextView) baseView.findViewById(R.id.item_artist);

			return artist;
		}

		private TextView getAlbum() {
			if (album == null) album = (TextView) baseView.findViewById(R.id.item_album);

			return album;
		}

		private TextView getTitle() {
			if (title == null) title = (TextView) baseView.findViewById(R.id.item_title);

			return title;
		}
	}
}
