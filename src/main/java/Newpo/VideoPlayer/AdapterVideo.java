/*
 * Turns a list of channel names into text rows. Each getView call restyles the row, new or
 * recycled, and compares its name with the static VideoIndex.videoNameNow, so a change to that
 * field shows only once the list draws its rows again.
 */
package Newpo.VideoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The player's channel list: one row a channel, its 1-based number and name; the channel
 * playing now (VideoIndex.videoNameNow) is drawn in yellow.
 */
public class AdapterVideo extends BaseAdapter {
	private Context context;
	private ArrayList<String> names;

	public AdapterVideo(Context context, ArrayList<String> names) {
		this.context = context;
		this.names = names;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list also show
	 * on the next redraw.
	 */
	public void setData(ArrayList<String> names) {
		this.names = names;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = convertView == null ? new TextView(context) : (TextView) convertView;
		String name = names.get(position);
		textView.setText((position + 1) + "  " + name);
		textView.setTextSize(24);
		textView.setPadding(20, 12, 20, 12);
		// Matching is by exact name, so two rows with the same name are both yellow.
		textView.setTextColor(name.equals(VideoIndex.videoNameNow) ? Color.YELLOW : Color.WHITE);
		return textView;
	}
}
