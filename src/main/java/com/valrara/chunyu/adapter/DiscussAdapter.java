/*
 * Binds discussion rows from a Cursor into RecyclerView items showing avatar, emoji-aware content
 * and a top button, and sends a top request when that button is clicked. Binding and clicking are
 * linked through view tags: bindDiscussItem writes the row's ids onto the button, and the holder's
 * onClick reads them back. The request result goes to one shared callback, which tells the
 * registered OnTopListener on success or toasts the server message otherwise. Only the listener
 * learns of a change; the adapter never rebinds the row itself.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DiscussAdapter extends CursorAdapter {

	/**
	 * Fixed at construction and read by every holder's constructor; only the value 2 makes the top
	 * button visible and clickable.
	 */
	private int position;
	private OnTopListener topListener;
	/**
	 * Shared by every top request, so results cannot be told apart per row. A success only reaches
	 * the single OnTopListener set at that moment.
	 */
	JsonCallback topRequestCallback = new JsonCallback() {

		@Override
		public void onError(String jsonStr) {
		}

		@Override
		public void onSuccess(JSONObject jsonObject, Map<String, String> jsonObjectParams) {
			JSONObject resultObject = jsonObject.optJSONObject("result");
			String code = resultObject.optString("code");
			// A result code of "0" means success and notifies the listener. Any other code shows
			// the server's message as a toast instead.
			if ("0".equalsIgnoreCase(code)) {
				if (topListener != null) {
					topListener.onTopChanged();
				}
			} else {
				String message = resultObject.optString("message");
				ToastUtils.showMessage(ChunyuApp.instance, message);
			}
		}

	};

	public DiscussAdapter(Activity context, Cursor cursor,int pos) {
		super(context, cursor);
		position = pos;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createDiscussViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindDiscussItem((DiscussViewHolder)holder, cursor);
	}
	
	/**
	 * The holder is its own click listener, but it is registered only when position is 2, so
	 * onClick never runs otherwise.
	 */
	public class DiscussViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		TextView contentText;
		ImageView headerImage;
		Button topButton;
		
		public DiscussViewHolder(View itemView) {
			super(itemView);
			contentText = (TextView) itemView.findViewById(R.id.question_content);
			headerImage = (ImageView) itemView.findViewById(R.id.header_image);
			topButton = (Button) itemView.findViewById(R.id.discuss_top_btn);
			if (position == 2) {
				topButton.setVisibility(View.VISIBLE);
				topButton.setOnClickListener(this);
				topButton.setSelected(true);
			}
		}

		@Override
		public void onClick(View v) {
			// The tags are written by bindDiscussItem. R.id.reply_id carries the value read from
			// the "floor" column, and R.id.position carries the one from "reply_id". An empty
			// detail id means the row was not eligible, so no request goes out.
			String live_stream_id = (String) v.getTag(R.id.reply_id);
			String detail_id = (String) v.getTag(R.id.position);
			if (!TextUtils.isEmpty(detail_id)) {
				requestTopDetail(live_stream_id,detail_id);
			}
		}
	}
	
	/**
	 * Each call posts the current token with both ids, and the answer always goes to
	 * topRequestCallback.
	 */
	private void requestTopDetail(String live_stream_id, String detail_id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", AccountManager.getToken());
		params.put("live_stream_id", live_stream_id);
		params.put("detail_id", detail_id);
		ActivityApi.request(context, "http://api.example/mei/api/v1/live/top_detail", params, topRequestCallback, true);
	}
	
	public void bindDiscussItem(DiscussViewHolder holder, Cursor cursor){
		if(cursor != null){
			int columnIndex = cursor.getColumnIndex("reply_content");
			String content = cursor.getString(columnIndex);
			
			int headerIndex = cursor.getColumnIndex("header_url");
			String headerUrl = cursor.getString(headerIndex);
			
			int liveStreamIdIndex = cursor.getColumnIndex("floor");
			String live_stream_id = cursor.getString(liveStreamIdIndex);
			
			int detailIdIndex = cursor.getColumnIndex("reply_id");
			String detail_id = cursor.getString(detailIdIndex);
			
			// The pinned flag comes from the "reply_number" column. The button is selected for any
			// value other than 1, and only 1 shows the pinned label.
			int isTopIndex = cursor.getColumnIndex("reply_number"); 
			int is_top = cursor.getInt(isTopIndex);
			holder.topButton.setSelected(is_top != 1 ? true : false);
			holder.topButton.setText(is_top == 1 ? "已置顶" : "置顶");
			// Tags are set only for a flag of 0 and cleared otherwise, so a recycled holder never
			// keeps a previous row's ids. For example, a flag of 2 shows a selected, unpinned
			// button whose click is ignored because the tags are null.
			if(is_top == 0){
				holder.topButton.setTag(R.id.reply_id, live_stream_id);
				holder.topButton.setTag(R.id.position, detail_id);
			} else {
				holder.topButton.setTag(R.id.reply_id, null);
				holder.topButton.setTag(R.id.position, null);
			}
			// Content goes through SpannableUtils before display rather than being set as plain
			// text.
			SpannableString spanString = SpannableUtils.toSpannable(context, content);
			holder.contentText.setText(spanString);
			Glide.with(context).load(headerUrl).dontAnimate().placeholder(R.drawable.default_header).into(holder.headerImage);
			
		}
	}
	
	public DiscussViewHolder createDiscussViewHolder(ViewGroup parent, int viewType){
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_discuss_layout, parent, false);
		DiscussViewHolder holder = new DiscussViewHolder(view);
		return holder;
	}
	
	/**
	 * Implemented by the owner to reload or react after a successful top request.
	 */
	public static interface OnTopListener {
		public void onTopChanged();
	}

	public void setTopListener(OnTopListener topListener) {
		this.topListener = topListener;
	}
}
