/*
 * Shows a video detail fragment for the id extra and, while creating it, marks the matching
 * message notifications as read. A back press first goes to the fragment, which may use it up by
 * closing its input.
 */
package com.valrara.chunyu.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.chunyu.R;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.fragment.VideoDetailFragment;
import com.valrara.chunyu.provider.ChunyuContract;

public class VideoDetailActivity extends BaseActivity {

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_without_toolbar_layout;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected Fragment createFragment() {
        // Reads the extras without a null check; a missing id skips the read marking and is passed
        // to the fragment as null.
        String videoId = getIntent().getExtras().getString("id");
        markAsRead(videoId);
        return VideoDetailFragment.newInstance(videoId);
    }

    private void markAsRead(String typeId){
        if (!TextUtils.isEmpty(typeId)) {
            try {
                ContentValues values = new ContentValues(1);
                // Setting is_new to 0 marks the rows read, but only rows with system_type 2, this
                // type_id and the current user's id.
                values.put("is_new", 0);

                getContentResolver().update(ChunyuContract.MessageNotifyTable.contentUri,
                        values,
                        "system_type =? AND type_id =? AND userId =? ",
                        new String[]{String.valueOf(2), typeId, AccountManager.getUserId()});
            } catch (Exception e) {
                // Failures are only logged, so the detail screen still opens.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When closeInput returns true the press has been used up; otherwise normal back handling
        // runs.
        if (mFragment != null && mFragment instanceof VideoDetailFragment) {
            if (!((VideoDetailFragment) mFragment).closeInput()) {
                super.onBackPressed();
            }
        }
    }
}
