/*
 * Bottom sheet, full width and three fifths of the screen high, that lists caller-supplied Tag
 * stores with no filtering. Setup happens in onCreate: the content view is set first, then the
 * window is sized, then the list and adapter are wired. A tap records the name and id, moves the
 * adapter's highlight and redraws every row. It then reports the choice and dismisses, but only
 * when a listener is set.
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
import com.support.libs.widgets.MyRecyclerView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.model.Tag;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bottom sheet listing stores. The first store is pre-selected, and the listener gets its name and
 * id.
 */
public class StoreDialog extends Dialog implements OnClickListener {

    private Context context;
    private MyRecyclerView recycler;
    private StoreAdapter adapter;
    private StoreSelectListener listener;
    /**
     * The same list object is handed to the adapter, so both index into identical data.
     */
    private CopyOnWriteArrayList<Tag> stores;
    private int selectedIndex;
    private String selectedName;
    private String selectedId;

    public StoreDialog(Context context,
                       CopyOnWriteArrayList<Tag> stores, StoreSelectListener listener) {
        super(context, R.style.Theme_Dialog_From_Bottom);
        this.context = context;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.listener = listener;
        this.stores = stores;
        // With a null list, dismiss is called right away and no selection is recorded. With an
        // empty list, name and id stay null.
        if (this.stores == null) {
            dismiss();
        } else {
            if (this.stores.size() > 0) {
                selectedName = this.stores.get(0).name;
                selectedId = this.stores.get(0).id;
            }
        }
    }

    private void applyWindowSize() {
        final Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        params.width = displayMetrics.widthPixels;
        // Divides before multiplying: a 1920-pixel screen gives 384 * 3 = 1152.
        params.height = displayMetrics.heightPixels / 5 * 3;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    private void setupList() {
        recycler = (MyRecyclerView) findViewById(R.id.choose_store_right_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);

        adapter = new StoreAdapter(context, stores);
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
                    }
                }
                // Redraws every row so the highlight moves to the tapped store.
                recycler.getAdapter().notifyDataSetChanged();
                // Without a listener, a tap only moves the highlight, and the dialog stays open.
                if (listener != null) {
                    listener.onStoreSelected(selectedName, selectedId);
                    dismiss();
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

    public interface StoreSelectListener {

        public void onStoreSelected(String name, String id);
    }

    public class StoreAdapter extends BaseRecyclerAdapter {

        private CopyOnWriteArrayList<Tag> stores;
        /**
         * Starts at 0, matching the first store pre-selected in the constructor.
         */
        private int selectedPosition;

        public StoreAdapter(Context context, CopyOnWriteArrayList<Tag> listData) {
            super(context, listData);
            this.stores = listData;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((StoreViewHolder) holder, position);
        }

        public void bindItem(StoreViewHolder holder, int position) {
            Tag tag = stores.get(position);

            holder.nameText.setText(tag.name);
            holder.itemView.setSelected(selectedPosition == position);
            // Every row uses the same text color; the selection shows only through the item view's
            // selected state.
            holder.nameText.setTextColor(context.getResources().getColor(R.color.default_text_color));
        }

        public StoreViewHolder createItemView(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_store_item_layout, parent, false);
            StoreViewHolder holder = new StoreViewHolder(convertView);
            return holder;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public class StoreViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;

            public StoreViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.choose_store_tv);
            }
        }

    }
}
