/*
 * Supplies list rows for DtoInflater items, each showing a thumbnail loaded from the item's URL
 * and two lines of text. Rows are reused through convertView, so getView resets every view it
 * touches on each call.
 */
package org.brinerex.feditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class InflaterListAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater = null;
	private ArrayList<DtoInflater> listDtoInflater = null;
	
	public InflaterListAdapter(Context context, ArrayList<DtoInflater> _listDtoInflater)
	{
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listDtoInflater = _listDtoInflater;
	}
	
	public int getCount(){return listDtoInflater.size();}
	public Object getItem(int position){return listDtoInflater.get(position);}
	public long getItemId(int position){return position;}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView==null){convertView = layoutInflater.inflate(R.layout.inflater, null);}
		
		String thumbUrl = listDtoInflater.get(position).getThumbUrl();
		ImageView inflaterLeft = (ImageView)convertView.findViewById(R.id.idLeft);
		// The placeholder and the URL tag are set before the download starts. A reused row must
		// not keep the previous item's picture, and DownloadTask reads the tag in its constructor
		// and compares it later to decide whether its result still belongs to this row.
		inflaterLeft.setImageResource(R.drawable.none);
		inflaterLeft.setTag(thumbUrl);
		
		TextView inflaterTop = (TextView)convertView.findViewById(R.id.idTop);
		TextView inflaterBottom = (TextView)convertView.findViewById(R.id.idBottom);
		
		DownloadTask dt = new DownloadTask(inflaterLeft);
		dt.execute(thumbUrl);
		
		inflaterTop.setText(listDtoInflater.get(position).getTextTop());
		inflaterBottom.setText(listDtoInflater.get(position).getTextBottom());
		
		return convertView;
	}
}
