/*
 * Shows the signed-in user's notification messages straight from the local message table; nothing
 * is fetched, so pull-to-refresh is turned off. Setting up the view marks each of the user's
 * messages as read and zeroes a per-user counter in preferences. Tapping a message opens a screen
 * chosen by its system_type and type_id. A long press asks before deleting that row by _id, and a
 * null or empty cursor shows the no-data view. The query, the read update and the preference key
 * are all keyed by AccountManager.getUserId().
 */
package com.valrara.chunyu.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.CommonDialog.CommonDialogBuilder;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.DynamicDetailActivity;
import com.valrara.chunyu.activity.ExpertDetailActivity;
import com.valrara.chunyu.activity.QuestionDetailActivity;
import com.valrara.chunyu.activity.ReplyListActivity;
import com.valrara.chunyu.adapter.MessageAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.provider.ChunyuContract.MessageNotifyTable;

import org.json.JSONObject;

/**
 * 系统消息
 */
public class SystemMessageFragment extends BaseCursorListFragment {
	
	/**
	 * Messages are read only from the local table and never fetched. requestData is empty and
	 * parseResponse always returns false.
	 */
	public static BaseCursorListFragment newInstance(){
		return newInstance(7, String.valueOf(7), R.layout.base_fragment_item_layout1, new SystemMessageFragment());
	}
	
	/**
	 * Sets is_new to 0 on all of the user's rows in one update. Any exception is printed and
	 * ignored, so view setup goes on.
	 */
	private void markAsRead() {
        try {
            ContentValues values = new ContentValues(1);
            values.put("is_new", 0);
            activity.getContentResolver().update(MessageNotifyTable.contentUri, values, "userId =? ", new String[]{AccountManager.getUserId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onCursorLoaded(Cursor cursor) {
        if (cursor != null) {
            int system_type = cursor.getInt(cursor.getColumnIndex("system_type"));
            String type_id = cursor.getString(cursor.getColumnIndex("type_id"));
            // Nothing opens when type_id is empty or when system_type is not 10, 11, 12, 13, 15 or
            // 16.
            if (!TextUtils.isEmpty(type_id)){
                
                // Type 12 opens the question together with the current user's id.
                if (system_type == 12 ) {
                    startActivity(new Intent(activity, QuestionDetailActivity.class).putExtra("question_id", type_id).putExtra("user_id", AccountManager.getUserId()));
                } else if (system_type == 13) {
                    // Type 13 needs the data column, which is passed as question_id beside type_id
                    // as topic_id. It sends text_content as user_id, and nothing opens when data
                    // is empty.
                    String data = cursor.getString(cursor.getColumnIndex("data"));
                    String user_id = cursor.getString(cursor.getColumnIndex("text_content"));
                    if (data != null && !TextUtils.isEmpty(data)){
                        startActivity(new Intent(activity, ReplyListActivity.class).putExtra("topic_id", type_id).putExtra("question_id",data).putExtra("user_id",user_id));
                    }
                }else if (system_type == 10 || system_type == 11 || system_type == 15){
                	String topic_id = cursor.getString(cursor.getColumnIndex("type_id"));
                	if (!TextUtils.isEmpty(topic_id)){
                		startActivity(new Intent(activity , DynamicDetailActivity.class).putExtra("shareId", topic_id));
                	}
                }else if (system_type == 16){
                	String expert_id = cursor.getString(cursor.getColumnIndex("type_id"));
                	if (!TextUtils.isEmpty(expert_id)){
                		startActivity(new Intent(activity , ExpertDetailActivity.class).putExtra("expert_id", expert_id));
                	}
                }
            }
        }
	}

	@Override
	protected boolean parseResponse(JSONObject response) {
		// Always false, since no request is ever made to produce a response.
		return false;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Loads all of the current user's messages in provider order, as no sort order is given.
		return new CursorLoader(activity, MessageNotifyTable.contentUri, null, "userId=? " , new String[]{AccountManager.getUserId()} , null);
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		// Pull-to-refresh is off because there is no request to repeat.
		setRefreshEnabled(false);
		markAsRead();
		
		if (!TextUtils.isEmpty(AccountManager.getUserId())){
			// Zeroes the per-user counter stored under the user id plus "my_dynamic_message", but
			// only when a user id exists.
			PrefsUtil.putInt2(activity, AccountManager.getUserId() + "my_dynamic_message", 0);
		}
	}

	@Override
	public void onItemLongClick(View view, final int position) {
        // position is final so that the dialog listener can move the shared cursor to it when the
        // user confirms.
        CommonDialogBuilder dialog = new CommonDialogBuilder(activity);
        dialog.setMessage("是否删除这条消息？");
        dialog.setNegativeButton("取消").setPositiveButton("确定");
        dialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog closes on either button. Only the positive button deletes, and only
                // when the cursor can reach position; the row is deleted by its _id.
                dialogInterface.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == i && cursor != null && cursor.moveToPosition(position)) {
                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    getActivity().getContentResolver().delete(MessageNotifyTable.contentUri, "_id =? ", new String[]{_id});
                }
            }
        });
        dialog.create().show();
	}

    @Override
    protected void showCursorData(Cursor cursor) {
        // No response ever arrives to report emptiness, so the empty state is shown here: after
        // the base class displays the cursor, a null or empty one calls onNoCache.
        super.showCursorData(cursor);
        if (cursor == null || cursor.getCount() == 0) {
            onNoCache();
        }
    }

	@Override
	protected CursorAdapter newAdapter() {
		return new MessageAdapter(activity , null);
	}

	@Override
	protected void onDataReady() {
		
	}
    @Override
    protected void onNoCache() {
        if (emptyView != null) {
            // Removes any click listener from the empty view before showing the no-data state with
            // its message and icon.
            emptyView.setOnClickListener(null);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA,"暂无消息", R.drawable.ico_empty_message);
        }
    }
}
