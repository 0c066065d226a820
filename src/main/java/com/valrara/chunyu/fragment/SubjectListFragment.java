/*
 * Lists subjects page by page from the subject_list endpoint, caching them in the expert table
 * under tag 38 and reading them back with a loader filtered on that tag. parseResponse maps each
 * subject onto the expert columns, and onCursorLoaded reads the same columns back to open
 * SubjectDetailActivity with the subject's id and picture. Unlike SubjectDetailFragment, it keeps
 * the base shouldRequest and shows the empty view when page 1 comes back empty.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.SubjectDetailActivity;
import com.valrara.chunyu.adapter.SubjectAdapter;
import com.valrara.chunyu.provider.ChunyuContract.ExpertTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectListFragment extends BaseCursorListFragment {



	
	public static BaseCursorListFragment newInstance(){
		// Passes load id 38, tag "38" and the shared item layout, along with a new instance, to
		// the base class helper.
		return newInstance(38, String.valueOf(38), R.layout.base_fragment_item_layout1, new SubjectListFragment());
	}
	@Override
	protected void onCursorLoaded(Cursor cursor) {
		// expert_id holds the subject id and expert_head holds the picture URL, because the
		// columns were filled that way in parseResponse.
		String expert_id = cursor.getString(cursor.getColumnIndex("expert_id"));
		String url = cursor.getString(cursor.getColumnIndex("expert_head"));
		// The extra keys are the same names SubjectDetailFragment.newInstance stores as arguments,
		// subject_id and subject_pic.
		startActivity(new Intent(activity , SubjectDetailActivity.class).putExtra("subject_id", expert_id).putExtra("subject_pic", url));
	}

	@Override
	protected boolean parseResponse(JSONObject response) {
		boolean isSucc = false;
        // Success is read from result.code == 0. A body without a "result" object never gets
        // here: BaseRecyclerListFragment.onResponse skips it.
        JSONObject resultObj = response.optJSONObject("result");
        
        int code = resultObj.optInt("code");
        
        // A non-zero code returns false without touching the cache.
        if (code != 0) {
            return isSucc;
        }

        // Here the rows sit directly under data, not under data.rows as in the subject detail
        // reply.
        JSONArray array = response.optJSONArray("data");
        if (array != null) {
          int length = array.length();
          if (length <= 0) {
        	  // An empty first page deletes every row with this tag and shows the empty view. An
        	  // empty later page just returns false.
        	  if (currentPage == 1) {
                  activity.getContentResolver().delete(ExpertTable.contentUri, "type =? ", new String[]{tagId});
                  onNoCache();
              }
          } else{
        	  ContentResolver resolver = activity.getContentResolver();
              ContentValues[] values = new ContentValues[length];
              for (int i = 0; i < length; i++) {
                  JSONObject obj = array.optJSONObject(i);

                  ContentValues contentValues = new ContentValues();
                  try {
                      // expert_des holds the title with newlines removed, so "A\nB" becomes "AB",
                      // while expert_name keeps the raw title.
                      contentValues.put("expert_des",obj.optString("title" ).replaceAll("\n", ""));
                      contentValues.put("expert_id", obj.optString("id"));
                      contentValues.put("expert_head", obj.optString("url"));
                      contentValues.put("expert_name", obj.optString("title"));
                      contentValues.put("experience",obj.optString("exp"));
                      contentValues.put("created_at",obj.optString("created_at"));
                      
                      contentValues.put("type", tagId);
                      // Only the first row of page 1 is flagged first_page, so a later page never
                      // carries the flag.
                      if (i == 0 && currentPage == 1) {
                          contentValues.put("first_page", true);
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  values[i] = contentValues;
              }

              // Success needs the provider to report at least one inserted row.
              if (resolver != null && resolver.bulkInsert(ExpertTable.contentUri, values) > 0) {
                  isSucc = true;
              }
          }
        }
        return isSucc;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		return new CursorLoader(activity , ExpertTable.contentUri ,null , "type =? " , new String[]{tagId} , null);
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		recyclerView.setBackgroundColor(activity.getResources().getColor(R.color.white));
		
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new SubjectAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(currentPage));
		params.put("size", String.valueOf(pageSize));


		ActivityApi.request(activity, "http://api.example/mei/api/v1/subject/subject_list", params, requestCallback, false);
	
	}
	@Override
	protected void onNoCache() {
		// Makes the empty view visible in its no-data state, which SubjectDetailFragment leaves
		// hidden.
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setState(EmptyView.State.NO_DATA,"暂无专题", R.drawable.ico_empty_message);
	}

}
