/*
 * Binds rows of a discussion cursor into list items showing avatar, name, text, an image grid and
 * up/down vote controls with their counts. CursorAdapter drives onCreateViewHolder and
 * onBindViewHolder, which hand off to newViewHolder and bind. bind reads each row's columns, sizes
 * the image grid from thumbnail sizes computed once in the constructor, and wires click handlers
 * that close over that row's values. A vote click calls likeDiscuss, which posts the row's counts
 * and the chosen state; on a success reply it recomputes the counts, writes them with the new
 * status to the DynamicTable row with the same share_id, and animates the tapped icon.
 */
package com.valrara.chunyu.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.support.libs.widgets.MyRecyclerView;
import com.support.libs.widgets.RoundedImageView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.provider.ChunyuContract;
import com.valrara.chunyu.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussAdapter2 extends CursorAdapter{

    public Context context;

    private boolean showActions;
    
    private OnDiscussClickListener listener;

    /**
     * Side length in pixels of one thumbnail cell, shared by every row because it depends only on
     * screen width and dimension resources.
     */
    private int imageWidth;
    
    /**
     * Width of the two-column grid used for exactly four images: two cells plus one margin between
     * them.
     */
    private int imageGridHeight;
    
    public DiscussAdapter2(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        Resources resources = context.getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int divide = resources.getDimensionPixelOffset(R.dimen.water_horizontal_margin);
        // Three cells share the screen width left after four margins and the left inset on both
        // sides; for example a 1080 px screen with a 10 px margin and a 20 px inset gives (1080 -
        // 40 - 40) / 3 = 333, so imageGridHeight is 333 * 2 + 10 = 676.
        imageWidth = (width - divide * 4 - resources.getDimensionPixelOffset(R.dimen.adapter_dynamic_img_left) * 2) / 3;
        imageGridHeight = imageWidth * 2 + divide;
    }

    public DiscussAdapter2(Activity context, Cursor cursor, boolean showActions) {
        this(context, cursor);
        this.showActions = showActions;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        bind((DiscussViewHolder)holder, cursor);
    }
    
    public void setListener(OnDiscussClickListener listener){
    	this.listener = listener;
    }

    /**
     * Called for every bind, including when a holder is recycled, so every listener and layout
     * setting is set again here rather than in the holder. Nothing is bound when the cursor is
     * null.
     */
    public void bind(final DiscussViewHolder holder, Cursor cursor) {
        if(cursor != null){
        	final String imgs = cursor.getString(cursor.getColumnIndex("content_image"));
            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final String share_id = cursor.getString(cursor.getColumnIndex("share_id"));
            final String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
            final String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
            final int status = cursor.getInt(cursor.getColumnIndex("status"));
            final int reply_number = cursor.getInt(cursor.getColumnIndex("reply_number"));
            final String user_head = cursor.getString(cursor.getColumnIndex("user_head"));
            final int like_number = cursor.getInt(cursor.getColumnIndex("like_number"));

            // A plain touch on the image grid area (finger lifted) opens the discussion with this
            // row's values captured at bind time.
            holder.imageList.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP && listener != null){
						listener.onDiscussClick(share_id, user_head, user_name, content);
					}
					
					// Returning false leaves the event unconsumed, so the inner RecyclerView still
					// scrolls and its thumbnails still receive their own clicks.
					return false;
				}
			});
            
            holder.contentView.setText(content);
            holder.nameView.setText(user_name);
            holder.likeNumberView.setText(CommonUtils.formatCount(String.valueOf(like_number)));
            holder.noLikeNumberView.setText(CommonUtils.formatCount(String.valueOf(reply_number)));
            
            /* 头像 */
            Glide.with(context)
            .load(user_head)
            .placeholder(R.drawable.default_header)
            .dontAnimate()
            .into(holder.avatarView);
            
            // Filled from the content_image column, which holds a JSON array of objects each
            // carrying a url field.
            List<String>imgList = new ArrayList<String>();
            
            if(!TextUtils.isEmpty(imgs)) {
            	holder.imageList.setVisibility(View.VISIBLE);
            	try {
					// For example [{"url":"a"},{"url":"b"}] yields two entries; if the text is not
					// a JSON array the exception is printed, the list stays empty and the grid is
					// still shown.
					JSONArray array = new JSONArray(imgs);
					if(array != null) {
						for(int i = 0, length = array.length(); i < length; i++) {
							JSONObject object = array.optJSONObject(i);
							imgList.add(object.optString("url"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            	PictureAdapter adapter = new PictureAdapter(context, imgList, false);
            	// Any thumbnail tap opens the whole discussion; the picture position is ignored.
            	adapter.setListener(new PictureAdapter.OnPictureClickListener() {
        			
        			@Override
        			public void onPictureClick(int position, boolean deleteAble) {
        				if(listener != null)
        					listener.onDiscussClick(share_id, user_head, user_name, content);
        			}

        		});
            	
            	// The cast requires the grid's parent in the item layout to be a LinearLayout.
            	android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.imageList.getLayoutParams();
            	// Four images are laid out 2 by 2 at the fixed grid width; every other count uses
            	// three columns with wrap-content width.
            	if(imgList.size() == 4) {
            		holder.imageList.setLayoutManager(new GridLayoutManager(context, 2));
            		params.width = imageGridHeight;
            	} else {
            		params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            		holder.imageList.setLayoutManager(new GridLayoutManager(context, 3));
            	}
            	
            	// More than three images gets the height of two rows (2 * imageWidth); one to
            	// three images get a single row.
            	if(imgList.size() > 3) {
            		params.height = imageWidth * 2;
            	} else {
            		params.height = imageWidth;
            	}
            	holder.imageList.setLayoutParams(params);
            	holder.imageList.setAdapter(adapter);
                	
            } else {
            	holder.imageList.setVisibility(View.GONE);
            }
            
            // Status 0 means no vote, status 1 highlights the up icon, and any other value
            // highlights the down icon.
            if(status == 0) {
            	holder.likeIcon.setSelected(false);
            	holder.noLikeIcon.setSelected(false);
            } else {
            	holder.likeIcon.setSelected(status == 1);
                holder.noLikeIcon.setSelected(status != 1);
            }
            
            // Both vote handlers pass the counts and status captured at bind time, plus "1" for up
            // or "-1" for down, and the icon to highlight.
            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					likeDiscuss(share_id, like_number, reply_number, "1", status, holder.likeIcon);
				}
			});
            
            holder.noLikeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					likeDiscuss(share_id, like_number, reply_number, "-1", status, holder.noLikeIcon);
				}
			});
        }
	}
    
    public DiscussViewHolder newViewHolder(ViewGroup parent, int viewType) {
    	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_discuss_item_layout, parent, false);
        return new DiscussViewHolder(view);
    }

    public class DiscussViewHolder extends RecyclerView.ViewHolder{
        RoundedImageView avatarView;
        TextView nameView;
        TextView noLikeNumberView;
        TextView contentView;
        MyRecyclerView imageList;
        ImageView likeIcon;
        ImageView noLikeIcon;
        
        TextView likeNumberView;
        LinearLayout likeLayout;
        LinearLayout noLikeLayout;
        
        public DiscussViewHolder(View view){
            super(view);
            avatarView = (RoundedImageView)view.findViewById(R.id.img_head);
            nameView = (TextView)view.findViewById(R.id.tv_title);
            noLikeNumberView = (TextView)view.findViewById(R.id.text_no_like_number);
            contentView = (TextView)view.findViewById(R.id.tv_content);
            imageList = (MyRecyclerView)view.findViewById(R.id.my_list);
            imageList.setBackgroundColor(context.getResources().getColor(R.color.white));
            
            likeIcon = (ImageView)view.findViewById(R.id.img_like);
            noLikeIcon = (ImageView)view.findViewById(R.id.img_no_like);
            
            likeNumberView = (TextView)view.findViewById(R.id.text_like_number);
            likeLayout = (LinearLayout)view.findViewById(R.id.img_like_layout);
            noLikeLayout = (LinearLayout)view.findViewById(R.id.img_no_like_layout);
        }
    }
    
    /**
     * 顶或踩话题
     * @param share_id
     */
    private void likeDiscuss(final String share_id, int count1, int count2, final String selected, final int lastSelected, final ImageView imgView){
    	// Sends a vote for one discussion and, when the server confirms it, updates the stored
    	// counts and status; nothing is sent if the current user has no token.
    	Map<String, String> params = new HashMap<String, String>();
    	String token = AccountManager.getCurrentUser().token;
    	if(!TextUtils.isEmpty(token)){
    		params.put("token", token);
    		params.put("id", share_id);
    		params.put("like_number", String.valueOf(count1));
    		// The down-vote count sent here is the value read from the reply_number column, which
    		// this adapter displays as the down-vote count.
    		params.put("no_like_number", String.valueOf(count2));
    		params.put("state", selected);
    		ActivityApi.request(context, "http://api.example/mei/api/v1/topic/like_topic", params, new JsonCallback() {

				@Override
				public void onError(String arg0) {
				}

				@Override
				public void onSuccess(JSONObject json, Map<String, String> params) {
					try {
						if(ActivityApi.isSuccess(json)){
							JSONObject result = json.optJSONObject("result");
							// Only a reply that passes ActivityApi.isSuccess and whose result
							// object has code "0" changes local state; onError does nothing.
							if(TextUtils.equals(result.optString("code"), "0")){
								int like_number = CommonUtils.parseInt(params.get("like_number"));
								int no_like_number = CommonUtils.parseInt(params.get("no_like_number"));
								boolean isLike = TextUtils.equals(params.get("state"), "1");
								
								ContentValues values = new ContentValues();
								// Counts come from the parameters handed back to onSuccess.
								// Example: like 5, down 2, previous status -1, voting up gives
								// like 6 and down 1; previous status 1, voting down gives like 4
								// and down 3. A repeated vote in the same direction still adds
								// one.
								if(isLike){
									like_number++;
									if(lastSelected == -1)
										no_like_number--;
								}else{
									if(lastSelected == 1)
										like_number--;
									no_like_number++;
								}
								values.put("like_number", like_number);
								// Written back to reply_number so the next bind shows the new
								// down-vote count in the same place it was read from.
								values.put("reply_number", no_like_number);
								// Status is stored as the sent state, "1" or "-1", which bind then
								// maps to the highlighted icon.
								values.put("status", params.get("state"));
								imgView.setSelected(true);
								animateScale(imgView);
								ToastUtils.showMessage(context, isLike ? "顶一下" : "踩一下");
								// Updates every DynamicTable row whose share_id matches; the icon,
								// animation and toast above have already run by this point.
								context.getContentResolver().update(ChunyuContract.DynamicTable.contentUri, values, "share_id =? ", new String[]{share_id});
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
     * Grows the icon to 1.5 times and back on both axes at once, timed by BounceInterpolator.
     */
    private void animateScale(ImageView imageView){
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0F, 1.5F, 1.0F);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0F, 1.5F, 1.0F);
		AnimatorSet set =new AnimatorSet();
		// One second for the full grow-and-shrink.
		set.setDuration(1*1000);
		/* 自己控制动画插补器 */
		set.setInterpolator(new BounceInterpolator(0.4F));
		/* 设置动画同时运行 */
		set.playTogether(animator1, animator2);
		set.start();
    }
    
    /**
     * 控制图片的来回缩放
     */
    public class BounceInterpolator implements Interpolator {  
        /**
         * Sets the oscillation period in the same units as the interpolation input, so 0.4 gives a
         * period of 0.4 of the animation's duration.
         */
        private float amplitude;  

        public BounceInterpolator(float amplitude) {  
            this.amplitude = amplitude;  
        }  

        @Override  
        public float getInterpolation(float time) {  
            // Damped sine around 1: at time 0 the sine term is sin(-π/2) = -1, giving 0; with
            // amplitude 0.4 at time 1 the factor 2^-10 leaves about 1.001, so the fraction settles
            // near 1 after overshooting in between.
            return (float) (Math.pow(2.0F, -10.0F * time) * Math.sin(
                    (time - this.amplitude / 4.0F) * Math.PI * 2.0F
                            / this.amplitude) + 1.0F);  
        }  
    }
    
    /**
     * Receives the discussion's share_id, avatar URL, user name and text when its images are
     * tapped.
     */
    public interface OnDiscussClickListener{
    	public void onDiscussClick(String shareId, String avatarUrl, String username, String content);
    }
    
}
