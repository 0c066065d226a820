/*
 * Lists charge records from a Cursor in a RecyclerView. onCreateViewHolder inflates one row
 * layout, and each ChargeViewHolder looks up its three TextViews once. onBindViewHolder casts the
 * holder back, and bindChargeItem reads the current row's columns by name and writes a prefixed
 * amount, a prefixed description and a formatted time. One date formatter is built in the
 * constructor and reused for every bind.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;

public class ChargeAdapter extends CursorAdapter {

	/**
	 * Formats in the device's default time zone and locale, giving text shaped like year-month-day
	 * followed by hours, minutes and seconds.
	 */
	private SimpleDateFormat dateFormat; 
	
	public ChargeAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createChargeViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		// The cast holds because every holder this adapter hands out comes from
		// createChargeViewHolder.
		bindChargeItem((ChargeViewHolder)holder, cursor);
	}
	
	public class ChargeViewHolder extends RecyclerView.ViewHolder{

		TextView amountText;
		TextView descriptionText;
		TextView timeText;
		
		public ChargeViewHolder(View itemView) {
			super(itemView);
			
			amountText = (TextView) itemView.findViewById(R.id.charge_number_text);
			descriptionText = (TextView) itemView.findViewById(R.id.charge_des_text);
			timeText = (TextView) itemView.findViewById(R.id.charge_time_text);
		}
	}
	
	public void bindChargeItem(ChargeViewHolder holder, Cursor cursor){

		if(cursor != null){
			
			int imageUrlIndex = cursor.getColumnIndex("charge_url");
			String imageUrl = cursor.getString(imageUrlIndex);
			
			int desIndex = cursor.getColumnIndex("charge_des");
			String des = cursor.getString(desIndex);
			
			int numberIndex = cursor.getColumnIndex("charge_number");
			String number = cursor.getString(numberIndex);
			
			int timeIndex = cursor.getColumnIndex("charge_time");
			Long time = cursor.getLong(timeIndex);
			
			// The Long goes through Format.format(Object), which SimpleDateFormat accepts as a
			// Number of milliseconds since the epoch.
			String data = dateFormat.format(time);
			
			StringBuilder builder = new StringBuilder();
			// String.valueOf and string concatenation turn a null column into the literal text
			// "null". The unit suffix comes from the charge_yuan string resource, not from the
			// cursor.
			builder.append("金额: ").append(String.valueOf(number)).append(context.getString(R.string.charge_yuan));
			holder.amountText.setText(builder.toString());
			holder.descriptionText.setText("新年祝福: " + des);
			holder.timeText.setText(data);
		}
	}
	
	public ChargeViewHolder createChargeViewHolder(ViewGroup parent, int viewType){
		// Passing parent with attachToRoot false lets the root's layout params resolve against the
		// RecyclerView, while the RecyclerView itself adds the view. Every row uses this layout
		// whatever viewType is.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_charge_layout, parent, false);
		ChargeViewHolder holder = new ChargeViewHolder(view);
		return holder;
	}
}
