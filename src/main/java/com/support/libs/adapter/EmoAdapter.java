/*
 * Fills each cell of one emoji panel page with its emoji image. BaseListAdapter supplies the
 * items, the inflater and the layout. This class only inflates the cell and sets the image
 * resource on the first ImageView found in it.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.support.libs.model.Emo;

import java.util.List;

/**
 * 表情面板一页的表情格子
 */
public class EmoAdapter extends BaseListAdapter<Emo> {

    public EmoAdapter(Context context, List<Emo> items, int layoutRes) {
        super(context, items, layoutRes);
    }

    @Override
    protected View createView(int position) {
        // The cell is inflated without a parent, so the root's layout_ attributes are not resolved
        // against a parent.
        return inflater.inflate(layoutRes, null);
    }

    @Override
    protected void bindView(View view, int position) {
        Emo emo = (Emo) getItem(position);
        ImageView image = findImageView(view);
        if (image != null && emo != null) {
            image.setImageResource(emo.resId);
        }
    }

    /**
     * 格子本身或其中的第一个ImageView
     */
    private static ImageView findImageView(View view) {
        // Depth-first search: a cell whose root is an ImageView is used directly; otherwise
        // children are searched in order and the first hit at any depth wins. It returns null when
        // there is none, and bindView then leaves the cell unchanged.
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView child = findImageView(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
