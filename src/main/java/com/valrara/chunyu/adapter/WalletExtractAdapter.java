/*
 * Lists wallet entries from a Cursor in a RecyclerView. Each row shows an amount, a time and two
 * labels. The labels depend on the row's type column. onCreateViewHolder inflates the row layout,
 * and each WalletExtractViewHolder caches five TextViews. onBindViewHolder casts the holder back,
 * and bindExtractItem reads the current row by column name. It then splits into two cases: type 45
 * and every other type. One date formatter is reused across all binds.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

import java.text.SimpleDateFormat;

public class WalletExtractAdapter extends CursorAdapter{
	
	private SimpleDateFormat dateFormat;

	public WalletExtractAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createExtractViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindExtractItem((WalletExtractViewHolder)holder, cursor);
	}
	
	public class WalletExtractViewHolder extends RecyclerView.ViewHolder{
		
		/**
		 * The label views are written per row, alongside the value views, rather than fixed in the
		 * layout alone.
		 */
		TextView phoneLabel;
		TextView phoneText;
		TextView resultLabel;
		TextView amountText;
		TextView timeText;
		
		public WalletExtractViewHolder(View itemView) {
			super(itemView);
			phoneLabel = (TextView) itemView.findViewById(R.id.extract_phone);
			phoneText = (TextView) itemView.findViewById(R.id.extract_phone_text);
			resultLabel = (TextView) itemView.findViewById(R.id.extract_text);
			amountText = (TextView) itemView.findViewById(R.id.extract_number_text);
			timeText = (TextView) itemView.findViewById(R.id.extract_time_text);
		}
	}
	
	public void bindExtractItem(WalletExtractViewHolder holder, Cursor cursor){

		if(cursor != null){
			
			int imageUrlIndex = cursor.getColumnIndex("charge_url");
			String imageUrl = cursor.getString(imageUrlIndex);
			
			int typeIndex = cursor.getColumnIndex("type");
			String type = cursor.getString(typeIndex);

			int desIndex = cursor.getColumnIndex("charge_des");
			String des = cursor.getString(desIndex);
			
			int numberIndex = cursor.getColumnIndex("charge_number");
			String number = cursor.getString(numberIndex);
			
			int timeIndex = cursor.getColumnIndex("charge_time");
			// Boxed here and later formatted by SimpleDateFormat as epoch milliseconds.
			Long time = cursor.getLong(timeIndex);
			
			int phoneIndex = cursor.getColumnIndex("charge_phone");
			String phone = cursor.getString(phoneIndex);
			
			String data = dateFormat.format(time);
			
			// The yuan suffix is appended locally, so a null charge_number column reads as "null"
			// followed by that suffix.
			holder.amountText.setText(number + "元");
			holder.timeText.setText(data);
			//提现话费
			if(45 == CommonUtils.parseInt(type)){
				holder.phoneLabel.setText("提取手机号: ");
				holder.phoneText.setText(phone);
				holder.resultLabel.setText("提取成功: ");
			}else{
				// In this branch phoneText is never written, and phoneLabel changes only when des
				// is non-empty. Otherwise both keep the text they already hold, whether from the
				// layout or from an earlier bind of the same holder.
				holder.resultLabel.setText("奖励金额: ");
				if(!TextUtils.isEmpty(des)){
					holder.phoneLabel.setText(des);
				}
			}
		}
		
		
	}
	
	public WalletExtractViewHolder createExtractViewHolder(ViewGroup parent, int viewType){
		// The inflated layout is adapter_wallet_extract_layout; it must contain all five ids
		// looked up in WalletExtractViewHolder.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_wallet_extract_layout, parent, false);
		WalletExtractViewHolder holder = new WalletExtractViewHolder(view);
		return holder;
	}
}
