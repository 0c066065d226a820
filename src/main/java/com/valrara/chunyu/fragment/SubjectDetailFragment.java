/*
 * Lists the forum items of one subject, fetched a page at a time and cached in the forum item
 * table under tag 39. onDataReady posts the page, subject id and size. parseResponse turns the
 * reply's data.rows into rows for a bulk insert, and createLoader reads them back for
 * SubjectDetailAdapter. A tapped row opens an article or a video screen with request code 100, and
 * a return with result code 0 or 1 reloads the list. The subject id and the optional picture come
 * from the arguments that newInstance stores and initViews reads.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.ArticleDetailActivity;
import com.valrara.chunyu.activity.VideoDetailActivity;
import com.valrara.chunyu.adapter.SubjectDetailAdapter;
import com.valrara.chunyu.provider.ChunyuContract.ForumItemTable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectDetailFragment extends BaseCursorListFragment {

	private String subjectId;
	private String subjectPic;
	
	/**
	 * Builds the arguments the base list uses (tag "39", load id 39, item layout) plus the subject
	 * id and picture URL that initViews reads back.
	 */
	public static BaseCursorListFragment newInstance(String subjectId , String subjectPic){
		BaseCursorListFragment fragment = new SubjectDetailFragment();
		Bundle bundle = null;
		if (fragment != null){
			bundle = new Bundle(5);
			bundle.putString("tagId", String.valueOf(39));
			bundle.putInt("load_id", 39);
			bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
			bundle.putString("subject_id", subjectId);
			bundle.putString("subject_pic", subjectPic);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected void onCursorLoaded(Cursor cursor) {
		String mId = cursor.getString(cursor.getColumnIndex("forum_id"));
		String url = cursor.getString(cursor.getColumnIndex("web_url"));
		String reply = cursor.getString(cursor.getColumnIndex("reply_number"));
		String like = cursor.getString(cursor.getColumnIndex("like_number"));
		
		// A missing like count is passed on as "0", so the article screen always gets a number
		// string.
		if (TextUtils.isEmpty(like)){
			like = "0";
		}
		int is_like = cursor.getInt(cursor.getColumnIndex("is_like"));
		// Category 1 opens as an article with its like count, view count, like flag and url. Any
		// other category opens the video screen with only its id. Both use request code 100, which
		// onActivityResult answers.
		int type = cursor.getInt(cursor.getColumnIndex("category_id"));
		if (type == 1){
			startActivityForResult(new Intent(activity , ArticleDetailActivity.class).putExtra("article_id", mId).putExtra("like_number",like).putExtra("view_number",cursor.getString(cursor.getColumnIndex("view_number"))).putExtra("is_like" , is_like).putExtra("url", url), 100);
		}else{
			startActivityForResult(new Intent(activity , VideoDetailActivity.class).putExtra("id", mId), 100);
		}
	}

	@Override
	protected boolean parseResponse(JSONObject response) {
		// Returns true only when the reply passes ActivityApi.isSuccess, carries data.rows and
		// bulkInsert reports at least one row.
		boolean isSucc = false;
		if (ActivityApi.isSuccess(response)){
			JSONObject o = response.optJSONObject("data");
			JSONArray array = o.optJSONArray("rows");
			if (array != null){
				int length = array.length();
				ContentResolver resolver = activity.getContentResolver();
				ContentValues[] values = new ContentValues[length];
				 // An empty page 1 clears this tag's cached rows and shows the no-data state. An
				 // empty later page leaves the cache alone and returns false.
				 if (length <= 0) {
			            if (currentPage == 1) {
			            	activity.getContentResolver().delete(ForumItemTable.contentUri ,"type=? " , new String[]{tagId} );
			            	onNoCache();
			            }
				 }else {
			            for (int i = 0; i < length; i++) {
			                JSONObject obj = array.optJSONObject(i);

			                ContentValues contentValues = new ContentValues();
			                try {
			                    // Server fields are renamed here: target_id becomes forum_id and
			                    // path becomes web_url. The server's type goes to category_id,
			                    // because the type column holds the tag id that createLoader
			                    // filters on.
			                    contentValues.put("forum_id", obj.optString("target_id"));
			                    contentValues.put("title",obj.optString("title"));
			                    contentValues.put("content", obj.optString("content_text"));
			                    contentValues.put("web_url", obj.optString("path"));
			                    contentValues.put("view_number", obj.optString("view_num"));
			                    contentValues.put("reply_number" , obj.optString("reply_num"));
			                    contentValues.put("like_number" ,obj.optString("like_num"));
			                    contentValues.put("is_like" ,obj.optString("is_like"));
			                    contentValues.put("url", obj.optString("url"));
			                    contentValues.put("created_at" , obj.optString("created_at"));
			                    contentValues.put("category_id", obj.optString("type"));
			                    contentValues.put("type", tagId);
			                    // Only the first row of page 1 carries first_page. For example, a
			                    // 10-row page 1 marks values[0] only, and page 2 marks none.
			                    if (i == 0 && currentPage == 1) {
			                    	contentValues.put("first_page", true);
			                    }
			                } catch (Exception e) {
			                    e.printStackTrace();
			                }
			                values[i] = contentValues;
			            }
			            if (resolver != null && resolver.bulkInsert(ForumItemTable.contentUri, values) > 0) {
			                isSucc = true;
			            }
				 }
			}
		}
		return isSucc;
	}

	@Override
	protected boolean shouldRequest(boolean mode, boolean no_net, long dateline) {
		// Always true, so a request is made whatever mode, network state or cache time the base
		// class passes in.
		return true;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Reads every cached row for tag 39, unsorted. Rows from an earlier subject stay until page 1
		// of this one arrives: its first_page row makes the provider replace the tag's rows, and an
		// empty page 1 deletes them.
		return new CursorLoader(activity , ForumItemTable.contentUri ,null , "type=? " , new String[]{tagId} , null);
	}

	@Override
	protected void initViews(LayoutInflater inflater, View view) {
		subjectId = getArguments().getString("subject_id");
		subjectPic = getArguments().getString("subject_pic");
		
		// The picture header is added only when newInstance was given a non-null URL.
		if (subjectPic != null){
			View header = inflater.inflate(R.layout.subject_detail_header_layout, recyclerView, false);
			ImageView subjectPicture = (ImageView) header.findViewById(R.id.img_subject_picture);
			Glide.with(activity).load(subjectPic).dontAnimate().into(subjectPicture);
			
			recyclerView.addHeaderView(header);
		}
		
		recyclerView.setBackgroundColor(activity.getResources().getColor(R.color.white));
	}

	@Override
	protected CursorAdapter newAdapter() {
		return new SubjectDetailAdapter(activity, null);
	}

	@Override
	protected void onDataReady() {

		// Nothing is requested until initViews has stored a non-empty subject id. currentPage and
		// pageSize come from the base class, and the reply goes to its requestCallback.
		if (!TextUtils.isEmpty(subjectId)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(currentPage));
			params.put("subject_id", subjectId);
			params.put("size", String.valueOf(pageSize));


			ActivityApi.request(activity, "http://api.example/mei/api/v1/subject/subject_detail", params, requestCallback, false);
		}
	
	}
	
    @Override
    protected void onNoCache() {
        // The empty view is set to no-data but kept hidden, and the list stays visible, so a
        // picture header still shows.
        if (emptyView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyView.setState(EmptyView.State.NO_DATA,"暂无专题", R.drawable.ico_empty_message);
        }
    }
  
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Refreshes after result code 0, which is Activity.RESULT_CANCELED, or after result code
    	// 1. A RESULT_OK (-1) return leaves the list as it is.
    	if (resultCode == 1 || resultCode == 0){
    		refresh();
    	}
    	
    }


}
