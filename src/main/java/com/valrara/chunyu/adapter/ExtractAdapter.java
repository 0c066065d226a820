/*
 * Lists extraction records from a Cursor in a RecyclerView. onCreateViewHolder inflates one row
 * layout, and each ExtractViewHolder caches its phone, number and time TextViews. onBindViewHolder
 * casts the holder back, and bindRecordItem reads the current row's charge_* columns by name and
 * writes them without prefixes. A single date formatter built in the constructor is reused for
 * every bind.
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

public class ExtractAdapter extends CursorAdapter{

	private SimpleDateFormat dateFormat; 
	
	public ExtractAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createRecordViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		// Safe as a cast only because createRecordViewHolder is the sole source of this adapter's
		// holders.
		bindRecordItem((ExtractViewHolder)holder, cursor);
	}
	
	public class ExtractViewHolder extends RecyclerView.ViewHolder{
		
		TextView phoneText;
		TextView numberText;
		TextView timeText;
		
		public ExtractViewHolder(View itemView) {
			super(itemView);
			phoneText = (TextView) itemView.findViewById(R.id.extract_phone_text);
			numberText = (TextView) itemView.findViewById(R.id.extract_number_text);
			timeText = (TextView) itemView.findViewById(R.id.extract_time_text);
		}
	}
	
	public void bindRecordItem(ExtractViewHolder holder, Cursor cursor){

		if(cursor != null){
			
			int imageUrlIndex = cursor.getColumnIndex("charge_url");
			String imageUrl = cursor.getString(imageUrlIndex);
			
			// The phone shown in the row is read from the charge_des column, not from a phone
			// column.
			int phoneIndex = cursor.getColumnIndex("charge_des");
			String phone = cursor.getString(phoneIndex);
			
			int numberIndex = cursor.getColumnIndex("charge_number");
			String number = cursor.getString(numberIndex);
			
			int timeIndex = cursor.getColumnIndex("charge_time");
			Long time = cursor.getLong(timeIndex);
			
			// getLong's value is boxed and handed to SimpleDateFormat as a Number of epoch
			// milliseconds.
			String data = dateFormat.format(time);
			
			// The number is shown exactly as stored, with no unit suffix added.
			holder.numberText.setText(number);
			holder.phoneText.setText(phone);
			holder.timeText.setText(data);
		}
		
		
	}
	
	public ExtractViewHolder createRecordViewHolder(ViewGroup parent, int viewType){
		// attachToRoot is false because the RecyclerView adds the view itself; viewType plays no
		// part in the chosen layout.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_extract_layout, parent, false);
		ExtractViewHolder holder = new ExtractViewHolder(view);
		return holder;
	}
}
