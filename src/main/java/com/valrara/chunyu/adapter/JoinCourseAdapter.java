/*
 * Shows a list of joined courses held in memory as Conversation2 objects and reports taps on a
 * row's sign-in text to a listener. bindItem fills the name, start-time and store lines and picks
 * between a status image and the clickable sign-in text. It also stores the author's id and status
 * as tags on the row layout, and the holder's click handler reads those tags back. The list
 * reference is kept as passed, not copied, and the listener is optional.
 */
package com.valrara.chunyu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.utils.DeviceUtil;
import com.valrara.chunyu.R;
import com.valrara.chunyu.model.Conversation2;

import java.text.SimpleDateFormat;
import java.util.List;

public class JoinCourseAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<Conversation2> courseList;
    /**
     * Null until setStatusListener is called; clicks are dropped while it is null.
     */
    private OnStatusClickListener statusListener;

    public JoinCourseAdapter(Context context, List<Conversation2> courseList) {
        this.context = context;
        this.courseList = courseList;
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JoinCourseHolder joinHolder = (JoinCourseHolder) holder;
        bindItem(joinHolder, position);
    }

    public void bindItem(JoinCourseHolder holder, int position) {
        // The author supplies the id, status, name and start time; the Conversation2 itself
        // supplies the store text through getCreatedAt and the sign-in flag through getUserName.
        Conversation2 model = courseList.get(position);

        // Tags are rewritten on every bind so a recycled holder reports the row it now shows; the
        // id goes under the R.id.position key and is read back as a String in onClick.
        holder.itemLayout.setTag(R.id.position, model.getAuthor().getId());
        holder.itemLayout.setTag(R.id.course_status, model.getAuthor().getStatus());
        holder.nameView.setText(model.getAuthor().getName());


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        // getStartTime must hold epoch milliseconds as digits; Long.parseLong throws
        // NumberFormatException for anything else, null included. A new formatter is built on each
        // bind.
        long time = Long.parseLong(model.getAuthor().getStartTime());
        String dateStr = sdf.format(time);
        holder.timeView.setText("课程开始时间: " + dateStr);
        holder.storeView.setText("门店地址: " + model.getCreatedAt());
        int status = model.getAuthor().getStatus();
        String signStatus = model.getUserName();
        // Status 2 takes priority over the sign-in flag: it shows the join_course_status image and
        // hides the sign-in text. Otherwise a flag of exactly "0" shows the clickable 我要签到 text.
        // Any other flag, null included, shows the join_course_sign image.
        if (status == 2) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageResource(R.drawable.join_course_status);
            holder.statusView.setVisibility(View.GONE);
        } else if (TextUtils.equals("0", signStatus)) {//未签到
            holder.imageView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText("我要签到");
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.imageView.setImageResource(R.drawable.join_course_sign);
            holder.imageView.setVisibility(View.VISIBLE);
        }
        // New params on every bind so a recycled view does not carry a margin from an earlier
        // position; only position 0 gets a 20 dp top margin, converted to pixels with the device's
        // resources.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (position == 0) {
            params.setMargins(0, DeviceUtil.dpToPx(20.0f, context.getResources()), 0, 0);
        }
        holder.itemView.setLayoutParams(params);
    }

    public void setStatusListener(OnStatusClickListener listener) {
        this.statusListener = listener;
    }

    public JoinCourseHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_article_item_status, parent, false);
        return new JoinCourseHolder(itemView);
    }

    /**
     * Only the sign-in text view is wired to this handler, so taps elsewhere on the row do nothing
     * here.
     */
    public class JoinCourseHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView nameView, timeView, storeView, statusView;
        private ImageView imageView;
        private LinearLayout itemLayout;

        public JoinCourseHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.join_course_name);
            timeView = (TextView) itemView.findViewById(R.id.join_course_time);
            storeView = (TextView) itemView.findViewById(R.id.join_course_store);
            imageView = (ImageView) itemView.findViewById(R.id.join_course_img);
            statusView = (TextView) itemView.findViewById(R.id.join_course_status);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.join_course_item_layout);
            statusView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both tags come from the latest bindItem; the status is unboxed from its Integer tag,
            // and status 2 rows never reach the listener.
            String courseId = (String) itemLayout.getTag(R.id.position);
            int status = (int) itemLayout.getTag(R.id.course_status);
            if (statusListener != null && status != 2) {
                statusListener.onStatusClick(courseId, status);
            }
        }
    }
    public interface OnStatusClickListener{
        void onStatusClick(String courseId, int status);
    }
}
