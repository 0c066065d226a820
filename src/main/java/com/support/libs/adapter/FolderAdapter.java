/*
 * Drives a list of image folders preceded by an extra "all" row at position 0, so list position p
 * shows folder p-1. The "all" row shows the total image count of every folder and the first
 * folder's cover. selectedPosition marks one row with a visible indicator, and changing it or the
 * folders redraws the list.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.R;
import com.support.libs.model.Folder;

import java.util.List;

public class FolderAdapter extends BaseListAdapter<Folder> {


    /**
     * 0 selects the "all" row at start.
     */
    int selectedPosition = 0;

    public FolderAdapter(Context context, List<Folder> folders, int layoutRes) {
        super(context, folders, layoutRes);
    }

    private int countImages() {
        int count = 0;
        if (items != null && items.size() > 0) {
            for (Folder folder : items) {
                count += folder.images.size();
            }
        }
        return count;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    protected View createView(int position) {
        FolderHolder holder = new FolderHolder();
        View view = inflater.inflate(layoutRes, null);
        holder.cover = (ImageView) view.findViewById(R.id.cover);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.size = (TextView) view.findViewById(R.id.size);
        holder.indicator = (ImageView) view.findViewById(R.id.indicator);
        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        FolderHolder holder = (FolderHolder) view.getTag();
        Folder folder = null;
        // Example: folders A with 3 images and B with 2 give three rows; row 0 shows 5 followed by
        // the zhang string, row 2 shows B and 2.
        if (position == 0) {
            folder = items.isEmpty() ? null : items.get(0);
            holder.name.setText(context.getString(R.string.folder_all));
            holder.size.setText(countImages() + context.getString(R.string.zhang));
        } else if (position <= items.size()) {
            folder = items.get(position - 1);
            holder.name.setText(folder.name);
            holder.size.setText(folder.images.size() + context.getString(R.string.zhang));
        }
        if (selectedPosition == position) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
        // With no folders the "all" row keeps whatever cover the view already had.
        if (folder != null) {
            Glide.with(context).load(folder.cover.path).into(holder.cover);
        }
    }

    //刷新数据
    public void setFolders(List<Folder> folders) {
        // An empty or null list clears the current list in place instead of replacing it, so items
        // must already be non-null.
        if (folders != null && folders.size() > 0) {
            this.items = folders;
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    public Folder getFolder(int position) {
        // Position 0, the "all" row, has no folder of its own.
        return position == 0 ? null : items.get(position - 1);
    }

    /**
     * 设置选中状态
     */
    public void setSelectedPosition(int position) {
        if (this.selectedPosition != position) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // One more than the folders for the "all" row; items must not be null here.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class FolderHolder {
        ImageView cover;
        TextView name;
        TextView size;
        ImageView indicator;
    }
}
