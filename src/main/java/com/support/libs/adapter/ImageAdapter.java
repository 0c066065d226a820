/*
 * Feeds a three-column image picker grid, optionally led by a camera cell at position 0, so with
 * the camera shown list position p holds image p-1. Two view types keep camera and image cells
 * apart: createView builds a square cell and turns it into a camera cell for type 0, and bindView
 * loads the image with Glide and sets the selection mark for type 1. Selection is held in
 * selectedImages, changed by toggleSelection or selectPaths and cleared by setImages; each of
 * these redraws the grid.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.support.libs.R;
import com.support.libs.config.StoragePaths;
import com.support.libs.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseListAdapter<Image> {

    private boolean showCamera = true;
    private boolean showMark = true;
    /**
     * Separate from the base class's context and inflater; this class reads these fields.
     */
    private Context context;
    private List<Image> selectedImages = new ArrayList<>();
    private LayoutInflater inflater;

    public ImageAdapter(Context context, List<Image> images, boolean showCamera) {
        super(context, images, 0);
        this.context = context;
        // Three cells share the width left after four spacing gaps: a 1080-pixel screen with
        // space_size 10 gives (1080 - 40) / 3 = 346.
        itemSize = (StoragePaths.screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.space_size) * 4) / 3;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
    }

    /**
     * 根据图片的保存路径，查找该图片实体
     *
     * @param path 图片的保存路径
     * @return 返回图片的实体
     */
    private Image findImage(String path) {
        if (items == null || items.size() <= 0)
            return null;
        for (Image image : items) {
            // Paths match ignoring case; the first match wins and null means no image has that
            // path.
            if (image.path.equalsIgnoreCase(path))
                return image;
        }
        return null;
    }

    @Override
    protected View createView(int position) {
        int type = getItemViewType(position);
        View view = inflater.inflate(R.layout.fragment_choose_image_item_layout, null);
        ImageHolder holder = new ImageHolder();
        holder.thumbnail = (ImageView) view.findViewById(R.id.choose_image);
        ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
        // The thumbnail and then the root are resized only when they carry layout params and are
        // not already itemSize high.
        if (params != null && params.height != itemSize) {
            params.width = itemSize;
            params.height = itemSize;
            holder.thumbnail.setLayoutParams(params);
        }
        holder.mark = (ImageView) view.findViewById(R.id.choose_image_mark);
        view.setTag(holder);
        // Type 0 cells show the camera views in place of the thumbnail and mark; since
        // getViewTypeCount is 2 the list recycles them only into camera positions.
        if (type == 0) {
            holder.thumbnail.setVisibility(View.GONE);
            holder.mark.setVisibility(View.GONE);
            view.findViewById(R.id.choose_camera).setVisibility(View.VISIBLE);
            view.findViewById(R.id.camera_text).setVisibility(View.VISIBLE);
        }
        params = view.getLayoutParams();
        if (params != null && params.height != itemSize) {
            params.width = itemSize;
            params.height = itemSize;
            view.setLayoutParams(params);
        }
        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        int type = getItemViewType(position);
        if (type == 1) {
            // Example: with the camera shown, position 3 binds image 2.
            if (showCamera)
                --position;
            if (items == null || position >= items.size() || position < 0) {
                return;
            }
            Image image = items.get(position);


            ImageHolder holder = (ImageHolder) view.getTag();

            if (holder == null || image == null)
                return;
            if (showMark) {
                holder.mark.setVisibility(View.VISIBLE);
                // contains relies on Image's equality, so the mark follows selectedImages.
                holder.mark.setImageResource(this.selectedImages.contains(image) ? R.drawable.choose_image_selected : R.drawable.choose_image_unselect);
            } else {
                holder.mark.setVisibility(View.GONE);
            }
            Glide.with(this.context).load(image.path).into(holder.thumbnail);
        }
    }

    public void toggleSelection(Image image) {
        // Uses the same equality as the mark, so toggling the same image twice leaves it
        // unselected.
        if (this.selectedImages.contains(image))
            this.selectedImages.remove(image);
        else {
            this.selectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    public void selectPaths(ArrayList<String> paths) {
        Image image;
        for (String path : paths) {
            image = findImage(path);
            if (image != null) {
                this.selectedImages.add(image);
            }
        }
        // Redraws only when something is selected afterwards, earlier selections included.
        if (this.selectedImages.size() > 0)
            notifyDataSetChanged();
    }

    //刷新数据
    public void setImages(List<Image> images) {
        // A new image set always drops the old selection; an empty or null set clears the current
        // list in place.
        this.selectedImages.clear();
        if (images != null && images.size() > 0)
            this.items = images;
        else
            this.items.clear();
        notifyDataSetChanged();
    }

    public void setShowMark(boolean showMark) {
        this.showMark = showMark;
    }


    public boolean isShowCamera() {
        return showCamera;
    }

    public Image getImage(int position) {

        // Position 0 with the camera shown has no image; other positions shift down by one.
        return showCamera ? (position == 0 ? null : items.get(position - 1)) : items.get(position);
    }

    public void setShowCamera(boolean showCamera) {
        if (this.showCamera != showCamera) {
            this.showCamera = showCamera;

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // One extra cell for the camera when shown.
        return showCamera ? (super.getCount() + 1) : super.getCount();
    }

    @Override
    public Object getItem(int i) {
        return getImage(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public int getItemViewType(int position) {
        // Only position 0 with the camera shown is type 0.
        if (showCamera && position == 0)
            return 0;
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    class ImageHolder {
        ImageView thumbnail;
        ImageView mark;
    }


}
