/*
 * Supplies the rows for a list whose titles come from texts, while urls holds a parallel list of
 * URL lists that getItem returns for each row. getView inflates a new row on every call and sizes
 * both the row container and its text to fractions of VideoIndex.sw. A row whose title is empty is
 * shown but cannot be focused, clicked or used.
 */
package Newpo.VideoPlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Adapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> texts;
	private ArrayList<ArrayList<String>> urls;
	public Adapter(Context context,ArrayList<String> texts,ArrayList<ArrayList<String>> urls){
		inflater = LayoutInflater.from(context);
		this.texts = texts;
		this.urls = urls;
	}
	@Override
	public int getCount() {
		// The count follows texts alone, so urls may be shorter; getItem copes with that case.
		return texts.size();
	}
	public String getItemTitle(int position){
		return texts.get(position);
	}
	@Override
	public Object getItem(int position) {
		ArrayList<String> arrayList;
		// Any lookup failure, such as a position past the end of urls, returns an empty list
		// instead of throwing.
		try{
			arrayList = urls.get(position);
		}catch(Exception e){
			arrayList = new ArrayList<String>();
		}
		return arrayList;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call costs a fresh inflation.
		convertView = inflater.inflate(R.layout.item_lists, null);
		
		LinearLayout layout_lists_item = (LinearLayout)convertView.findViewById(R.id.layout_lists_item);
		ViewGroup.LayoutParams lprams = layout_lists_item.getLayoutParams();
		// With VideoIndex.sw at 1280 the container becomes 290 wide (1280 / 4.4 = 290.9,
		// truncated) and the text 232 (1280 / 5.5 = 232.7).
		lprams.width = (int) (VideoIndex.sw / 4.4f);
		layout_lists_item.setLayoutParams(lprams);
		
		TextView textView = (TextView)convertView.findViewById(R.id.tv_lists_item);
		String text = texts.get(position);
		// An empty title marks a blank filler cell that the user cannot land on.
		if("".equals(text)){
			textView.setFocusable(false);
			textView.setClickable(false);
			textView.setEnabled(false);
		}
		textView.setText(text);
		ViewGroup.LayoutParams lp = textView.getLayoutParams();
		lp.width = (int) (VideoIndex.sw / 5.5f);
		textView.setLayoutParams(lp);
		return convertView;
	}

}
