/*
 * Lists customer records from a Cursor in a RecyclerView. Each row shows a name, discount, store
 * and date, plus a status icon. Whether the store line appears depends on the logged-in user from
 * AccountManager. That check runs once, when a holder is created. bindCustomerItem fills the views
 * from the current cursor row and replaces the row's layout params on every bind. The margins
 * depend on whether the row is at cursor position 0. The Activity passed to the constructor is
 * kept for resources and for inflating rows.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.DeviceUtil;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

import java.text.SimpleDateFormat;

public class CustomerAdapter extends CursorAdapter{

	private SimpleDateFormat dateFormat;
	/**
	 * Holds the Activity passed in. It supplies drawables, dp-to-pixel resources and the inflater.
	 */
	private Context context;
	
	public CustomerAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createCustomerViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindCustomerItem((CustomerViewHolder)holder, cursor);
	}
	
	public class CustomerViewHolder extends RecyclerView.ViewHolder{

		TextView nameText;
		TextView timeText;
		TextView discountText;
		TextView storeText;
		ImageView statusImage;
		
		public CustomerViewHolder(View itemView) {
			super(itemView);
			timeText = (TextView) itemView.findViewById(R.id.text_customer_time);
			nameText = (TextView) itemView.findViewById(R.id.text_customer_name);
			storeText = (TextView) itemView.findViewById(R.id.text_store_address);
			discountText = (TextView) itemView.findViewById(R.id.text_discount);
			statusImage = (ImageView) itemView.findViewById(R.id.img_check_status);
			
			// Hidden by default and shown only when the current user's isManager equals "1";
			// TextUtils.equals also tolerates a null isManager. Because this runs in the
			// constructor, a later change of user only affects holders created afterward.
			storeText.setVisibility(View.GONE);
			if (AccountManager.getCurrentUser() != null && TextUtils.equals("1", AccountManager.getCurrentUser().isManager)) {
				storeText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void bindCustomerItem(CustomerViewHolder holder, Cursor cursor){

		if(cursor != null){
			
			int nameIndex = cursor.getColumnIndex("customer_name");
			String name = cursor.getString(nameIndex);
			
			int storeIndex = cursor.getColumnIndex("exchange_store");
			String store = cursor.getString(storeIndex);
			
			int discountIndex = cursor.getColumnIndex("discount");
			String discount = cursor.getString(discountIndex);
			
			int statusIndex = cursor.getColumnIndex("status");
			int status = cursor.getInt(statusIndex);
			
			int timeIndex = cursor.getColumnIndex("created_at");
			long time = cursor.getLong(timeIndex);
			
			// The created_at value is treated as epoch milliseconds and printed as year, month and
			// day separated by dots.
			String data = dateFormat.format(time);
			
			holder.nameText.setText(name);
			holder.discountText.setText(discount);
			holder.timeText.setText(data);
			holder.storeText.setText(store);

			// Statuses 0 to 3 each get their own icon, and every other value, negative ones
			// included, falls through to icon 4.
			if(status == 0){
				holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_0));
			}else if(status == 1){
				holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_1));				
			}else if(status == 2){
				holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_2));				
			}else if(status == 3){
				holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_3));				
			}else{
				holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_4));				
			}
			
			// New params are made on every bind because holders are recycled. A view first bound
			// at position 0 would otherwise keep its top margin, so the else branch resets the top
			// to 0. For example, row 0 gets 20dp above and below, and every later row only 20dp
			// below, so rows end up 20dp apart.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			if(cursor.getPosition() == 0){
				params.setMargins(0, DeviceUtil.dpToPx(20.0F,context.getResources()), 0, DeviceUtil.dpToPx(20.0F,context.getResources()));
			}else{
				params.setMargins(0, 0, 0, DeviceUtil.dpToPx(20.0F,context.getResources()));
			}
			holder.itemView.setLayoutParams(params);
		}
		
		
	}
	
	public CustomerViewHolder createCustomerViewHolder(ViewGroup parent, int viewType){
		// Inflates with the stored Activity rather than the parent's context; the parent is still
		// passed so the layout params resolve.
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_customer_layout, parent, false);
		CustomerViewHolder holder = new CustomerViewHolder(view);
		return holder;
	}
}
