/*
 * Binds rows of a post cursor into list items with avatar, name, relative time, text, reply and
 * like counts, an image grid, and a review-status label. The constructor computes thumbnail sizes
 * once from the screen width. bind reads each row, builds the image list from a JSON column, lays
 * it out as a two- or three-column grid and attaches handlers that report the row's share_id and
 * user_id to the OnDynamicClickListener set through setListener. No requests are sent; the adapter
 * only displays stored values.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.widgets.MyRecyclerView;
import com.support.libs.widgets.RoundedImageView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicAdapter extends CursorAdapter{

    public Context context;

    private boolean hideStatus;
    
    private OnDynamicClickListener listener;

    /**
     * Side length of one thumbnail cell: a third of the screen width left after four margins and
     * the left inset on both sides.
     */
    private int imageWidth;
    
    /**
     * Width of the 2 by 2 grid used for four images: two cells plus one margin.
     */
    private int imageGridHeight;
    
    public DynamicAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        Resources resources = context.getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int divide = resources.getDimensionPixelOffset(R.dimen.water_horizontal_margin);
        imageWidth = (width - divide * 4 - resources.getDimensionPixelOffset(R.dimen.adapter_dynamic_img_left) * 2) / 3;
        imageGridHeight = imageWidth * 2 + divide;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        bind((DynamicViewHolder)holder, cursor);
    }
    
    public void setListener(OnDynamicClickListener listener){
    	this.listener = listener;
    }

    /**
     * Runs on every bind, including recycled holders, so listeners and grid layout are reset each
     * time; a null cursor binds nothing.
     */
    public void bind(DynamicViewHolder holder, Cursor cursor) {
        if(cursor != null){
        	final String imgs = cursor.getString(cursor.getColumnIndex("content_image"));
            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final int status = cursor.getInt(cursor.getColumnIndex("status"));
            final String share_id = cursor.getString(cursor.getColumnIndex("share_id"));
            final String name = cursor.getString(cursor.getColumnIndex("user_name"));
            final String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
            // Counts are read as strings here and passed straight to CommonUtils.formatCount.
            final String replyNumber = cursor.getString(cursor.getColumnIndex("reply_number"));
            final String header_url = cursor.getString(cursor.getColumnIndex("user_head"));
            final String likeNumber = cursor.getString(cursor.getColumnIndex("like_number"));
            final String time = CommonUtils.formatTimeAgo(cursor.getLong(cursor.getColumnIndex("created_at")));

            // Lifting a finger on the image area opens the post only when both share_id and
            // user_id are non-empty; returning false lets the inner list still scroll and handle
            // thumbnail clicks.
            holder.imageList.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
					if(arg1.getAction() == MotionEvent.ACTION_UP && listener != null){
						if(!TextUtils.isEmpty(share_id) && !TextUtils.isEmpty(user_id))
							listener.onDynamicClick(share_id, user_id);
					}
					
					return false;
				}
			});
            
            holder.contentView.setText(content);
            holder.nameView.setText(name);
            holder.timeView.setText(time);
            holder.replyNumberView.setText(CommonUtils.formatCount(replyNumber));
            
            /* 头像 */
            Glide.with(context)
            .load(header_url)
            .placeholder(R.drawable.default_header)
            .dontAnimate()
            .into(holder.avatarView);
            
            // Collected from the content_image JSON array, one url per element; on a JSON parse
            // failure the list stays empty while the grid remains visible.
            List<String>imgList = new ArrayList<String>();
            
            if(!TextUtils.isEmpty(imgs)) {
            	holder.imageList.setVisibility(View.VISIBLE);
            	try {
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
            	adapter.setListener(new PictureAdapter.OnPictureClickListener() {
        			
        			@Override
        			public void onPictureClick(int position, boolean deleteAble) {
        				// Thumbnail taps forward share_id and user_id without the emptiness check
        				// used by the touch handler.
        				if(listener != null)
        					listener.onDynamicClick(share_id, user_id);
        			}

        		});
            	
            	// The cast requires the grid's parent in the item layout to be a LinearLayout.
            	android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.imageList.getLayoutParams();
            	// Exactly four images use two columns at the fixed grid width; any other count
            	// uses three columns and wraps its width.
            	if(imgList.size() == 4) {
            		holder.imageList.setLayoutManager(new GridLayoutManager(context, 2));
            		params.width = imageGridHeight;
            	} else {
            		params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            		holder.imageList.setLayoutManager(new GridLayoutManager(context, 3));
            	}
            	
            	// More than three images get two rows of height, otherwise one row.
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
            
            // The label is hidden for status 1 or when hideStatus is true; otherwise status 0
            // shows the under-review text and any other value the failed-review text.
            int show = status == 1 || hideStatus ? View.GONE : View.VISIBLE;
            holder.statusView.setVisibility(show);
            String statusName = status == 0 ? "审核中..." : "未通过审核";
            holder.statusView.setText(statusName);
            holder.likeNumberView.setText(CommonUtils.formatCount(likeNumber));
        }
	}
    
    public DynamicViewHolder newViewHolder(ViewGroup parent, int viewType) {
    	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_dynamic_item_layout, parent, false);
        return new DynamicViewHolder(view);
    }

    public class DynamicViewHolder extends RecyclerView.ViewHolder{
        RoundedImageView avatarView;
        TextView nameView;
        TextView replyNumberView;
        TextView timeView;
        TextView contentView;
        TextView statusView;
        MyRecyclerView imageList;
        ImageView likeIcon;
        TextView likeNumberView;
        
        public DynamicViewHolder(View view){
            super(view);
            avatarView = (RoundedImageView)view.findViewById(R.id.img_head);
            nameView = (TextView)view.findViewById(R.id.tv_title);
            replyNumberView = (TextView)view.findViewById(R.id.tv_reply_number);
            timeView = (TextView)view.findViewById(R.id.tv_time);
            contentView = (TextView)view.findViewById(R.id.tv_content);
            statusView = (TextView)view.findViewById(R.id.text_status);
            imageList = (MyRecyclerView)view.findViewById(R.id.my_list);
            imageList.setBackgroundColor(context.getResources().getColor(R.color.white));
            
            likeIcon = (ImageView)view.findViewById(R.id.img_like);
            likeNumberView = (TextView)view.findViewById(R.id.text_like_number);
        }
    }
    
    public interface OnDynamicClickListener{
    	public void onDynamicClick(String shareId, String userId);
    }
    
}
