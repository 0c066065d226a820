/*
 * Bottom sheet, full width and three fifths of the screen high, that lists Badge stores. The first
 * constructor loads the stores through StoreLoader and keeps course checking on. The second uses
 * the caller's list and turns the check off. A tap records the store, moves the adapter's
 * highlight and redraws. An accepted tap dismisses the dialog and notifies the listener, while a
 * rejected tap shows a toast and leaves the dialog open. The inner adapter shares the same list
 * and greys out stores that would be rejected.
 */
package com.valrara.chunyu.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.support.libs.adapter.BaseRecyclerAdapter;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.MyRecyclerView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.StoreLoader;
import com.valrara.chunyu.model.Badge;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Store picker that by default allows only stores with courses (isCourse 1). Passing an explicit
 * list turns that check off.
 */
public class OpenStoreDialog extends Dialog implements OnClickListener {

    private Context context;
    private MyRecyclerView recycler;
    private OpenStoreAdapter adapter;
    private OpenStoreSelectListener listener;
    /**
     * The same list object is passed to the adapter, so both index into identical data.
     */
    private CopyOnWriteArrayList<Badge> stores;
    private int selectedIndex;
    private String selectedName;
    private String selectedId;
    /**
     * Copied from the store's isCourse; 1 is the only value accepted while checkOpen is true.
     */
    private int selectedStatus;
    /**
     * Only the constructor that takes an explicit list sets this to false.
     */
    private boolean checkOpen = true;

    public OpenStoreDialog(Context context,
                           OpenStoreSelectListener listener) {
        super(context, R.style.Theme_Dialog_From_Bottom);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.listener = listener;
        // A null result is handled by loadSelection.
        stores = StoreLoader.loadStores(this.context);
        loadSelection();
    }

    public OpenStoreDialog(Context context,
                           CopyOnWriteArrayList<Badge> stores, OpenStoreSelectListener listener) {
        super(context, R.style.Theme_Dialog_From_Bottom);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.listener = listener;
        this.stores = stores;
        checkOpen = false;
        loadSelection();
    }

    /**
     * Pre-selects the first store's name, id and course status, and dismisses when the list is null.
     */
    private void loadSelection() {
        if (this.stores == null) {
            dismiss();
        } else {
            // With an empty list, name and id stay null and status stays 0.
            if (this.stores.size() > 0) {
                selectedName = this.stores.get(0).name;
                selectedId = this.stores.get(0).id;
                selectedStatus = this.stores.get(0).isCourse;
            }
        }
    }

    private void applyWindowSize() {
        final Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        params.width = displayMetrics.widthPixels;
        // Divides before multiplying, so a 1920-pixel screen gives 384 * 3 = 1152.
        params.height = displayMetrics.heightPixels / 5 * 3;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    private void setupList() {
        recycler = (MyRecyclerView) findViewById(R.id.choose_store_right_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);

        adapter = new OpenStoreAdapter(context, stores);
        recycler.setAdapter(adapter);
        recycler.setOnItemClickListener(new HeaderFooterAdapter.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The recycler position is used directly as the list index.
                selectedIndex = position;
                adapter.setSelectedPosition(selectedIndex);
                if (stores != null) {
                    if (stores.size() >= 0) {
                        selectedName = stores.get(selectedIndex).name;
                        selectedId = stores.get(selectedIndex).id;
                        selectedStatus = stores.get(selectedIndex).isCourse;
                    }
                }
                // Redraws every row so the highlight moves to the tapped store.
                recycler.getAdapter().notifyDataSetChanged();
                // On rejection, the selection fields still hold the rejected store, but the
                // listener is not called.
                if (selectedStatus == 1 || !checkOpen) {
                    dismiss();
                } else
                    ToastUtils.showMessage(context, "近期未开课门店无法选择");

                // The listener is told only when the choice was accepted.
                if (listener != null && (selectedStatus == 1 || !checkOpen)) {
                    listener.onStoreSelected(selectedName, selectedId);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_store_layout);
        applyWindowSize();
        setupList();
    }

    public interface OpenStoreSelectListener {

        public void onStoreSelected(String name, String id);
    }

    public class OpenStoreAdapter extends BaseRecyclerAdapter {

        private CopyOnWriteArrayList<Badge> stores;
        /**
         * Starts at 0, matching the first store that loadSelection pre-selects.
         */
        private int selectedPosition;

        /**
         * Keeps the dialog's list reference for binding rows.
         */
        public OpenStoreAdapter(Context context, CopyOnWriteArrayList<Badge> listData) {
            super(context, listData);
            this.stores = listData;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((OpenStoreViewHolder) holder, position);
        }

        public void bindItem(OpenStoreViewHolder holder, int position) {
            Badge badge = stores.get(position);

            holder.nameText.setText(badge.name);
            holder.itemView.setSelected(selectedPosition == position);
            // Every bind resets the color first, because a recycled holder may still carry the
            // other color.
            holder.nameText.setTextColor(context.getResources().getColor(R.color.default_button_bg));
            // Stores with open courses, or any store when not filtering, use the normal text color
            if (badge.isCourse == 1 || !checkOpen) {
                holder.nameText.setTextColor(context.getResources().getColor(R.color.default_text_color));
            }
        }

        public OpenStoreViewHolder createItemView(ViewGroup parent, int viewType) {
            // Inflates against the parent for layout params without attaching the view;
            // RecyclerView attaches it later.
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_store_item_layout, parent, false);
            OpenStoreViewHolder holder = new OpenStoreViewHolder(convertView);
            return holder;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public class OpenStoreViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;

            public OpenStoreViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.choose_store_tv);
            }
        }
    }
}
