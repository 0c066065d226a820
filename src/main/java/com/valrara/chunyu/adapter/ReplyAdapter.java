/*
 * Binds reply rows into list items with avatar, relative time, rich text content, a poster line
 * that can name the quoted user, and a reply button. bind appends each user's position to their
 * name, colours the poster line with ForegroundColorSpans built in the constructor, and stores
 * name, user id and reply id as tags on the reply button. ReplyViewHolder's click handler reads
 * those tags back and forwards them to the OnReplyClickListener set through setListener, so
 * setListener must be called before a reply can be started.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.utils.SpannableUtils;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.util.CommonUtils;

public class ReplyAdapter extends CursorAdapter{

    /**
     * When true, the reply button stays hidden on every row.
     */
    private boolean hideReply;
    
    private OnReplyClickListener listener;
    
    private ForegroundColorSpan themeSpan;

    private int themeColor;
    
    private int hintColor;
    
    private ForegroundColorSpan hintSpan;
    
    /**
     * The spans and colours are built once and reused for every bound row.
     */
    public ReplyAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        Resources res = context.getResources();
        themeColor = res.getColor(R.color.theme_color);
        hintColor = res.getColor(R.color.color_hint_text);
        hintSpan = new ForegroundColorSpan(hintColor);
        themeSpan = new ForegroundColorSpan(themeColor);
    }

    public ReplyAdapter(Activity context, Cursor cursor,boolean hideReply) {
        this(context, cursor);
        this.hideReply = hideReply;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        bind((ReplyViewHolder)holder, cursor);
    }
    
    public void setListener(OnReplyClickListener listener){
    	this.listener = listener;
    }
    
    public void bind(ReplyViewHolder holder, Cursor cursor) {
        if(cursor != null){
            String content = cursor.getString(cursor.getColumnIndex("reply_content"));
            String created_at = CommonUtils.formatTimeAgo(cursor.getLong(cursor.getColumnIndex("created_at")));
            String name = cursor.getString(cursor.getColumnIndex("user_name"));
            String header_url = cursor.getString(cursor.getColumnIndex("header_url"));
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String replyId = cursor.getString(cursor.getColumnIndex("reply_id"));
            String quoteName = cursor.getString(cursor.getColumnIndex("quote_user_name"));
            String userTips = cursor.getString(cursor.getColumnIndex("user_position"));
            String quoteTips = cursor.getString(cursor.getColumnIndex("quote_user_position"));
            // Position text follows the name after two spaces, so it is also part of the name
            // stored in the reply button's tag.
            if(!TextUtils.isEmpty(userTips))
            	name += "  " + userTips;
            if(!TextUtils.isEmpty(quoteTips))
            	quoteName += "  " + quoteTips;
            
            // The raw content goes through SpannableUtils.toSpannable before display; context here
            // is the one inherited from CursorAdapter.
            SpannableString replyContent = SpannableUtils.toSpannable(context, content);
            holder.contentView.setText(replyContent);
            holder.timeView.setText(created_at);
            holder.nameView.setText(name);
            // Hidden first because the holder may be recycled from a row where it was shown; it
            // reappears only for another user's reply while hideReply is false.
            holder.replyView.setVisibility(View.GONE);
            if(!TextUtils.equals(userId, AccountManager.getUserId()) && !hideReply)
            	holder.replyView.setVisibility(View.VISIBLE);
            
            if(!TextUtils.isEmpty(quoteName)){
            	// The joiner is four characters, a space, two characters and a space, which is why
            	// the theme span covers name.length() + 1 to name.length() + 3. For a name of
            	// length 3 the spans are set on 0 to 3, 4 to 6 and 6 to the end.
            	String text = name + " 回复 " + quoteName;
            	SpannableStringBuilder style = new SpannableStringBuilder(text);
            	style.setSpan(hintSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	style.setSpan(themeSpan, name.length() + 1, name.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	style.setSpan(hintSpan, name.length() + 3, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            	holder.nameView.setText(style);
            }else{
            	holder.nameView.setText(name);
            	// Without a quoted user the whole name is drawn in the hint colour.
            	holder.nameView.setTextColor(context.getResources().getColor(R.color.color_hint_text));
            }
            
            // Tags carry the row's values to the holder's single click handler, so they must be
            // refreshed on every bind.
            holder.replyView.setTag(R.id.reply_name, name);
            holder.replyView.setTag(R.id.reply_user_id, userId);
            holder.replyView.setTag(R.id.reply_reply_id, replyId);
            Glide.with(context)
            .load(header_url)
            .dontAnimate()
            .placeholder(R.drawable.default_header)
            .into(holder.headerImage);
        }
	}
    
    public ReplyViewHolder newViewHolder(ViewGroup parent, int viewType) {
    	View view = LayoutInflater.from(context).inflate(R.layout.fragment_dynamic_detail_layout, parent, false);
        return new ReplyViewHolder(view);
    }

    /**
     * Registers itself as the reply button's click listener once, and reads the current row's
     * values from the button's tags at click time.
     */
    public class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        
        TextView nameView;
        TextView timeView;
        TextView contentView;
        TextView replyView;
        ImageView headerImage;
        
        public ReplyViewHolder(View view){
            super(view);
            nameView = (TextView)view.findViewById(R.id.question_name);
            timeView = (TextView)view.findViewById(R.id.question_time);
            contentView = (TextView)view.findViewById(R.id.question_content);
            replyView = (TextView)view.findViewById(R.id.tv_reply);
            headerImage = (ImageView)view.findViewById(R.id.header_image);
            replyView.setOnClickListener(this);
            replyView.setVisibility(View.GONE);
        }

		@Override
		public void onClick(View v) {
			// Any failure while reading tags or calling the listener is caught and printed.
			try {
				String userId = (String)v.getTag(R.id.reply_user_id);
				String name = (String)v.getTag(R.id.reply_name);
				String replyId = (String)v.getTag(R.id.reply_reply_id);
				listener.onReplyClick(name, userId, replyId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Receives the replied-to user's name with position suffix, their user id and the reply id.
     */
    public interface OnReplyClickListener{
    	public void onReplyClick(String username, String userId, String replyId);
    }

}
