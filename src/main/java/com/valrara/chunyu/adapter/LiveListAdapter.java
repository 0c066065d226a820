/*
 * Binds live-stream rows from a Cursor into cards showing cover, title, counts, start time and a
 * like toggle. Binding stores each row's like state, id, count and image view as tags on the like
 * image, and a tap on the like area reads those tags back. The tap then sends a like or unlike
 * request. On a successful reply, the adapter swaps the icon, plays an elastic scale animation on
 * a like, toasts, and writes the new count and state to the content provider. The list is
 * refreshed through the provider rather than by touching the bound text.
 */
package com.valrara.chunyu.adapter;

import static java.lang.Math.pow;
import static java.lang.Math.sin;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LiveListAdapter extends CursorAdapter {

	/**
	 * Formats created_at for the start-time line; the suffix or prefix wrapped around it depends
	 * on user_type.
	 */
	private SimpleDateFormat chineseTimeFormat;
	/**
	 * Formats created_at for the always-visible time label.
	 */
	private SimpleDateFormat dateTimeFormat;
	/**
	 * Side length in pixels that every cover image is forced to, read once from
	 * R.dimen.expert_live_height.
	 */
	private int mImageSize;

	public LiveListAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mImageSize = context.getResources().getDimensionPixelOffset(R.dimen.expert_live_height);
		chineseTimeFormat = new SimpleDateFormat("MM月dd日HH点mm分");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");

	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createLiveViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindLiveItem((LiveViewHolder) holder, cursor);
	}

	public class LiveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ImageView coverImage;
		private TextView titleText;
		private TextView descriptionText;
		private TextView readerNumberText;
		private TextView replyNumberText;
		private TextView likeNumberText;
		private LinearLayout likeLayout;
		private ImageView likeImage;
		private LinearLayout liveLayout;
		private TextView startTimeText;
		private TextView timeLabel;

		public LiveViewHolder(View itemView) {
			super(itemView);

			coverImage = (ImageView) itemView.findViewById(R.id.voice_live_image);
			titleText = (TextView) itemView.findViewById(R.id.voice_live_title);
			descriptionText = (TextView) itemView.findViewById(R.id.voice_live_des);
			readerNumberText = (TextView) itemView.findViewById(R.id.voice_live_reader_number);
			replyNumberText = (TextView) itemView.findViewById(R.id.voice_live_reply_number);
			likeNumberText = (TextView) itemView.findViewById(R.id.voice_live_like_number);
			likeLayout = (LinearLayout) itemView.findViewById(R.id.voice_live_like_layout);
			likeImage = (ImageView) itemView.findViewById(R.id.voice_live_like);
			liveLayout = (LinearLayout) itemView.findViewById(R.id.voice_live_layout);
			startTimeText = (TextView) itemView.findViewById(R.id.voice_live_time);
			timeLabel = (TextView) itemView.findViewById(R.id.voice_live_time_tv);
			
			// Hidden by default; bindLiveItem decides per row whether to show it again.
			liveLayout.setVisibility(View.GONE);
			likeLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The unboxing casts rely on bindLiveItem having set all four tags before any tap.
			// Binding always does, because the holder exists only after onCreateViewHolder and is
			// bound before display.
			int likeStatus = (Integer) likeImage.getTag(R.id.like_status);
			String likeId = (String) likeImage.getTag(R.id.reply_id);
			int likeNumber = (Integer) likeImage.getTag(R.id.like_number);
			ImageView likeIamge = (ImageView) likeImage.getTag(R.id.like_img);

			// Nothing is sent without a row id or when no user token exists. In that case the tap
			// is silently ignored.
			if (!TextUtils.isEmpty(likeId) && likeIamge != null) {
				if (!TextUtils.isEmpty(AccountManager.getCurrentUser().token)) {
					sendLikeRequest(likeId, likeStatus == 1 ? true : false, likeNumber, likeIamge);
				}
			}

		}

	}

	/**
	 * Damped sine easing that overshoots and settles at 1. With period 0.4, input 0 gives
	 * 1·sin(-π/2)+1 = 0, and input 1 gives 2^-10·sin(4.5π)+1 ≈ 1.001.
	 */
	public class ElasticInterpolator implements Interpolator {
		private float period;

		public ElasticInterpolator (float period) {
			this.period = period;
		}

		@Override
		public float getInterpolation(float input) {
			return (float) (pow(2.0, -10.0F * input) * sin((input - this.period / 4.0F) * 6.283185307179586D / this.period)+1.0);
		}
	}

	/**
	 * Scales the heart 1 → 1.5 → 1 on both axes together over one second. The elastic interpolator
	 * makes it wobble before settling.
	 */
	private void animateLike(ImageView view) {
		ObjectAnimator animScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0F, 1.5F, 1.0F);
		ObjectAnimator animScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0F, 1.5F, 1.0F);
		AnimatorSet animSet = new AnimatorSet();
		animSet.setDuration(1000L);
		animSet.setInterpolator(new ElasticInterpolator(0.4F));
		animSet.playTogether(animScaleX, animScaleY);
		animSet.start();
	}

	/**
	 * The state sent is the target state: "1" to like when isLike is false, "0" to unlike. For
	 * example, a count of 5 not yet liked sends state "1", and on success stores like_number 6 and
	 * is_like "1".
	 */
	private void sendLikeRequest(final String live_stream_id, boolean isLike, final int likeNumber, final ImageView likeImage) {

		Map<String, String> params = new HashMap<String, String>();
		String token = AccountManager.getCurrentUser().token;
		if (!TextUtils.isEmpty(token)) {
			params.put("token", token);
			params.put("live_stream_id", live_stream_id);
			params.put("like_number", String.valueOf(likeNumber));
			params.put("state", isLike ? "0" : "1");

			ActivityApi.request(context, "http://api.example/mei/api/v1/live/like_live_stream", params, new JsonCallback() {

				@Override
				public void onError(String jsonStr) {

				}

				@Override
				public void onSuccess(JSONObject jsonObject, Map<String, String> jsonObjectParams) {

					try {
						if (ActivityApi.isSuccess(jsonObject)) {
							JSONObject result = jsonObject.optJSONObject("result");
							String code = result.optString("code");
							if (TextUtils.equals(code, "0")) {
								// The new count and state are read from jsonObjectParams, not from
								// the captured arguments. A non-numeric like_number throws inside
								// the try and skips every update below.
								String likeNumber = jsonObjectParams.get("like_number");
								boolean isLiked = TextUtils.equals(jsonObjectParams.get("state"), "1") ? true : false;
								ContentValues values = new ContentValues();
								values.put("like_number", isLiked ? Integer.valueOf(likeNumber) + 1 : Integer.valueOf(likeNumber) - 1);
								values.put("is_like", jsonObjectParams.get("state"));
								likeImage.setImageDrawable(context.getResources().getDrawable(isLiked ? R.drawable.icon_like : R.drawable.icon_no_like));
								if (isLiked) {
									animateLike(likeImage);
								}
								ToastUtils.showMessage(context, isLiked ? "点赞成功" : "取消点赞");
								// Only the provider row matching live_id is updated. The displayed
								// count changes once the cursor behind this adapter is reloaded.
								context.getContentResolver().update(ChunyuContract.VoiceLiveTable.contentUri, values, "live_id =? ", new String[] { live_stream_id });
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, false);
		}
	}

	/**
	 * Reads all columns by name on each bind, and resets every view that depends on row state so
	 * recycled holders show nothing stale.
	 */
	public void bindLiveItem(LiveViewHolder holder, Cursor cursor) {

		if (cursor != null) {
			int liveTitleIndex = cursor.getColumnIndex("live_title");
			String liveTitle = cursor.getString(liveTitleIndex);

			int userTypeIndex = cursor.getColumnIndex("user_type");
			int userType = cursor.getInt(userTypeIndex);

			int liveIdIndex = cursor.getColumnIndex("live_id");
			String liveId = cursor.getString(liveIdIndex);

			int descriptionIndex = cursor.getColumnIndex("live_des");
			String description = cursor.getString(descriptionIndex);

			int liveStatusIndex = cursor.getColumnIndex("live_status");
			int liveStatus = cursor.getInt(liveStatusIndex);

			int createTimeIndex = cursor.getColumnIndex("created_at");
			long createTime = cursor.getLong(createTimeIndex);

			int readerIndex = cursor.getColumnIndex("view_number");
			String readerNumber = cursor.getString(readerIndex);

			int replyIndex = cursor.getColumnIndex("audio_number");
			String replyNumber = cursor.getString(replyIndex);

			int likeIndex = cursor.getColumnIndex("like_number");
			int likeNumber = cursor.getInt(likeIndex);

			int likeStatusIndex = cursor.getColumnIndex("is_like");
			int likeStatus = cursor.getInt(likeStatusIndex);

			int liveImageIndex = cursor.getColumnIndex("url");
			String liveImage = cursor.getString(liveImageIndex);

			// Reset first because the holder may have shown a previous row with the live layout
			// visible.
			holder.liveLayout.setVisibility(View.GONE);
			holder.timeLabel.setText(dateTimeFormat.format(createTime));
			// Any live_status other than 2 shows the start-time line. user_type 0 puts the text
			// before the time, and any other type puts it after.
			if(liveStatus != 2){
				holder.liveLayout.setVisibility(View.VISIBLE);
				if(userType == 0){
					holder.startTimeText.setText("开播时间: "+chineseTimeFormat.format(createTime));					
				}else{
					holder.startTimeText.setText(chineseTimeFormat.format(createTime)+"前进入直播间");					
				}
			}
			
			holder.titleText.setText(liveTitle);
			holder.descriptionText.setText(description);
			holder.readerNumberText.setText(CommonUtils.formatCount(readerNumber));
			holder.replyNumberText.setText(CommonUtils.formatCount(replyNumber));
			holder.likeNumberText.setText(CommonUtils.formatCount(String.valueOf(likeNumber)));

			// The cover is forced to a mImageSize square. Layout params are reassigned only when
			// the width differs, which avoids a new layout pass on every bind.
			ViewGroup.LayoutParams params = holder.coverImage.getLayoutParams();
			if (params != null && params.width != mImageSize) {
				params.width = mImageSize;
				params.height = mImageSize;
				holder.coverImage.setLayoutParams(params);
			}
			Glide.with(context).load(liveImage).placeholder(R.drawable.default_loading).dontAnimate().into(holder.coverImage);
			
			// Icon and tags come from the same row so that onClick sends the state, id and count
			// that match what is shown.
			holder.likeImage.setImageDrawable(context.getResources().getDrawable(likeStatus == 1 ? R.drawable.icon_like : R.drawable.icon_no_like));
			holder.likeImage.setTag(R.id.like_status, likeStatus);
			holder.likeImage.setTag(R.id.reply_id, liveId);
			holder.likeImage.setTag(R.id.like_number, likeNumber);
			holder.likeImage.setTag(R.id.like_img, holder.likeImage);

		}

	}

	/**
	 * Inflates from the parent's context, not the adapter's, and attaches nothing to the parent;
	 * RecyclerView adds the view itself.
	 */
	public LiveViewHolder createLiveViewHolder(ViewGroup parent, int viewType){
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_live_list_layout, parent, false);
		LiveViewHolder holder = new LiveViewHolder(view);
		return holder;
	}
}
