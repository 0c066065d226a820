/*
 * RecyclerView that wraps every adapter it is given in a HeaderFooterAdapter built from its header
 * and footer view lists. It reports height changes of more than 200 pixels to a listener as
 * numeric codes.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.support.libs.adapter.HeaderFooterAdapter;

import java.util.ArrayList;

public class MyRecyclerView extends RecyclerView {
    private HeaderFooterAdapter adapter;
    private KeyboardStateListener keyboardListener;
    private ArrayList<View> headerViews = new ArrayList<>();
    private ArrayList<View> footerViews = new ArrayList<>();

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds to the list that setAdapter passes to each wrapper it builds.
     */
    public void addHeaderView(View v) {
        headerViews.add(v);

        // wrap the adapter if it is not wrapped yet
        if (adapter != null && !(adapter instanceof HeaderFooterAdapter)) {
            adapter = new HeaderFooterAdapter(headerViews, footerViews, adapter);
        }
    }

    /**
     * The list is created with the field, so this is simply its size.
     */
    public int getHeaderSize() {
        return (headerViews == null) ? 0 : headerViews.size();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Indicates keyboard state by comparing actual height of RecyclerView with new value
        // oldh == 0 at first layout
        if (oldh != 0) {
            if ((h - oldh) > 200) {
                // height grew
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardStateChanged(-2);
                }
            } else {
                if ((oldh - h) > 200) {
                    // height shrank
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardStateChanged(-3);
                    }
                }
            }
        }
    }

    /**
     * Every adapter, null included, is wrapped before it reaches the base class, so after this
     * call the field holds the wrapper.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = new HeaderFooterAdapter(headerViews, footerViews, adapter);

        // set adapter
        super.setAdapter(this.adapter);
    }

    public void setKeyboardStateListener(KeyboardStateListener keyboardStateListener) {
        keyboardListener = keyboardStateListener;
    }

    /**
     * Ignored until setAdapter has built the wrapper. The listener goes to the wrapper, not to the
     * wrapped adapter.
     */
    public void setOnItemClickListener(HeaderFooterAdapter.ItemClickListener onItemClickListener) {
        if (adapter != null) {
            adapter.setItemClickListener(onItemClickListener);
        }
    }

    public interface KeyboardStateListener {
        void onKeyboardStateChanged(int keyboardState);
    }
}
