/*
 * Shows exchange records from a cursor as rows with a name, a level name, a formatted creation day
 * and a status icon. bind turns the row's created_at value into a year-month-day string with a
 * single SimpleDateFormat kept by the adapter and picks one of five icons from an integer read
 * from the description column.
 */
package com.valrara.chunyu.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.valrara.chunyu.R;

import java.text.SimpleDateFormat;

public class ExchangeAdapter extends CursorAdapter{

    private Context context;
    
    /**
     * Created once and reused for every row; it uses the default locale and time zone.
     */
    private SimpleDateFormat dateFormat;
    
    public ExchangeAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor)
    {
        bind((ExchangeViewHolder)holder, cursor);
    }
    
    public void bind(ExchangeViewHolder holder, Cursor cursor) {
        if(cursor != null){
        	String expert_name = cursor.getString(cursor.getColumnIndex("name"));
        	String score_name = cursor.getString(cursor.getColumnIndex("level_name"));
        	// The status code is read from the description column as an integer and only selects
        	// the icon below.
        	int status = cursor.getInt(cursor.getColumnIndex("description"));
        	long time = cursor.getLong(cursor.getColumnIndex("created_at"));
        	// SimpleDateFormat.format treats the long as milliseconds since the epoch, so
        	// created_at must be stored in milliseconds.
        	String date = dateFormat.format(time);
        	holder.nameView.setText(expert_name);
        	holder.timeView.setText(date);
        	holder.typeView.setText(score_name);
        	// Codes 0 to 3 pick the matching icon; any other value, including negatives, falls
        	// through to the status 4 icon.
        	if(status == 0)
        		holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_0));
        	else if(status == 1)
        		holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_1));
        	else if(status == 2)
        		holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_2));
        	else if(status == 3)
        		holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_3));
        	else
        		holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_expert_status_4));
        }
	}

    public ExchangeViewHolder newViewHolder(ViewGroup parent, int viewType) {
    	View view = LayoutInflater.from(context).inflate(R.layout.adapter_exchange_layout, parent, false);
        return new ExchangeViewHolder(view);
    }

    public class ExchangeViewHolder extends RecyclerView.ViewHolder{
        TextView timeView;
        TextView nameView;
        TextView typeView;
        ImageView statusIcon;
        
        public ExchangeViewHolder(View view){
            super(view);
            timeView = (TextView)view.findViewById(R.id.text_exchange_time);
            nameView = (TextView)view.findViewById(R.id.text_exchange_name);
            typeView = (TextView)view.findViewById(R.id.text_exchange_type);
            statusIcon = (ImageView)view.findViewById(R.id.img_exchange_status);
        }
    }

}
