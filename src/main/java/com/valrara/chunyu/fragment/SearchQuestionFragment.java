/*
 * Drives the question search screen: the search field schedules work on a Handler, and the page's
 * results are written into SocialQuestionTable and read back through a CursorLoader that feeds
 * QuestionAdapter. Message 1 focuses the field, shows the keyboard and clears the stored results.
 * Message 2 clears the stored results, resets to page 1 and sends the search request.
 * parseResponse bulk-inserts each returned page under the same list_type and tagId selection the
 * loader queries, so the list updates from the provider and not from the response. Those rows are
 * deleted again in onDestroy, so results never outlive the screen.
 */
package com.valrara.chunyu.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.adapter.CursorAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.LayoutUtils;
import com.support.libs.widgets.CommonDialog;
import com.support.libs.widgets.EmptyView;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.PublicQuestionActivity;
import com.valrara.chunyu.activity.QuestionDetailActivity;
import com.valrara.chunyu.adapter.QuestionAdapter;
import com.valrara.chunyu.provider.ChunyuContract;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 搜索页
 */
public class SearchQuestionFragment extends BaseCursorListFragment {

    private MenuItem searchMenuItem;
    private EditText searchEdit;
    private String keyword;
    private Toolbar toolbar;
    private TextView cancelView;

    /**
     * Acts as a debouncer: callers remove any pending message 2 before posting, so only the latest
     * keyword is searched. Message 1 and message 2 both delete rows with list_type 1000 and this
     * fragment's tagId, the same selection createLoader uses, so the list empties before new
     * results arrive.
     */
    private Handler searchHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        searchEdit.requestFocus();
                        imm.showSoftInput(searchEdit, 0);
                    }
                    activity.getContentResolver().delete(ChunyuContract.SocialQuestionTable.contentUri, "list_type=? AND category_type=? ", new String[]{String.valueOf(1000), tagId});
                    break;
                case 2:
                    activity.getContentResolver().delete(ChunyuContract.SocialQuestionTable.contentUri, "list_type=? AND category_type=? ", new String[]{String.valueOf(1000), tagId});
                    // Page 1 makes parseResponse set the first_page flag and, when a search has no
                    // hits, clear the list and show the notice dialog.
                    if (currentPage != 1) {
                        currentPage = 1;
                    }
                    requestSearch(keyword);
                    break;
            }
        }
    };

    private void setupSearchBar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setHasOptionsMenu(true);
        // On KitKat and later, top padding equal to the status bar height keeps the toolbar
        // content below the status bar.
        if (isKitKat) {
            int statusBarHeight = LayoutUtils.getStatusBarHeight(activity);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        toolbar.inflateMenu(R.menu.menu_main);
        // Both inflated menu items are hidden here; the search field in the layout is used for
        // input instead.
        searchMenuItem = toolbar.getMenu().getItem(1);
        MenuItem item = toolbar.getMenu().getItem(0);
        searchMenuItem.setVisible(false);
        item.setVisible(false);
        cancelView = (TextView) view.findViewById(R.id.cancel_search);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden with the focused view's window token, or with null when
                // nothing has focus, before the activity is closed.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                activity.finish();
            }
        });

        searchEdit = (EditText) view.findViewById(R.id.et_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a query. A non-empty keyword searches
                // after one second. An empty one posts message 1, which clears the list and keeps
                // the keyboard open.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = searchEdit.getText().toString().trim();
                    searchHandler.removeMessages(2);
                    if (keyword.length() > 0) {
                        searchHandler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        searchHandler.sendEmptyMessageDelayed(1, 100);
                    }
                }
                // Returning false leaves the key event unconsumed.
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                keyword = s.toString().trim();
                searchHandler.removeMessages(2);
                if (keyword.length() <= 0) {
                    searchHandler.sendEmptyMessageDelayed(1, 100);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 按关键字请求搜索结果
     */
    private synchronized void requestSearch(String keyword) {
        // Page and size come from the inherited paging fields, and the response goes to the
        // inherited requestCallback. This method is synchronized, so overlapping calls cannot
        // interleave while building and sending a request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(currentPage));
        params.put("size", String.valueOf(pageSize));
        params.put("channel", "2");
        params.put("keyword", keyword);
        ActivityApi.request(activity, "http://api.example/mei/api/v1/topic/search_topic", params, requestCallback, false);
    }

    public static BaseCursorListFragment newInstance() {
        // The fixed arguments and this fragment's layout are passed to the inherited factory,
        // which returns the new instance.
        return newInstance(37, String.valueOf(37), R.layout.fragment_search_layout, new SearchQuestionFragment());
    }

    private void showNoticeDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(activity);
        // Only the positive button opens PublicQuestionActivity; the negative button and
        // cancelling just close the dialog.
        builder.setMessage(getString(R.string.dialog_search_notice)).setPositiveButton("去提问").setNegativeButton("继续搜索").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // 去提问
                    startActivity(new Intent(activity, PublicQuestionActivity.class));
                }
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCursorLoaded(Cursor cursor) {
        // The cursor is the clicked row. Its question_id and user_id open the detail screen with
        // request code 102, which onActivityResult checks.
        if (null != cursor) {
            String question_id = cursor.getString(cursor.getColumnIndex("question_id"));
            String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
            startActivityForResult(new Intent(activity, QuestionDetailActivity.class).putExtra("question_id", question_id).putExtra("user_id", user_id), 102);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // A null or empty cursor shows the empty view instead of leaving a blank list.
        if (cursor == null || cursor.getCount() == 0) {
            onNoCache();
        }
    }

    @Override
    protected boolean parseResponse(JSONObject obj) {
        boolean status = false;
        // The request counts as successful only when result.code is 0 and the data.topics.rows
        // path is present. Any missing level returns false without touching the table.
        JSONObject result = obj.optJSONObject("result");
        try {
            int code = result.getInt("code");
            if (code == 0) {
                JSONObject data = obj.optJSONObject("data");
                if (data == null)
                    return status;
                JSONObject topics = data.optJSONObject("topics");
                if (topics == null)
                    return status;
                JSONArray rows = topics.optJSONArray("rows");
                if (rows != null) {
                    int length = rows.length();
                    ContentResolver cr = activity.getContentResolver();
                    ContentValues[] values = new ContentValues[length];
                    // No rows on page 1 means the search had no hits: old results are removed, the
                    // empty view is shown, and a dialog offers to ask a question. An empty later
                    // page only returns false.
                    if (length <= 0) {
                        if (currentPage == 1) {
                            activity.getContentResolver().delete(ChunyuContract.SocialQuestionTable.contentUri, "list_type=? AND category_type=? ", new String[]{String.valueOf(1000), tagId});
                            onNoCache();
                            showNoticeDialog();
                        }
                        return status;
                    }
                    for (int i = 0; i < length; ++i) {
                        JSONObject current = rows.optJSONObject(i);
                        ContentValues cv = new ContentValues();
                        try {
                            String question = current.optString("content");
                            // The question's "content" field holds a JSON string; only its "text"
                            // value is stored. A row whose inner JSON fails to parse still goes
                            // into the insert, keeping whatever fields were set before the
                            // failure.
                            JSONObject questionObj = new JSONObject(question);
                            if (questionObj != null) {
                                String content = questionObj.optString("text");
                                cv.put("question", content.trim());
                            }
                            cv.put("question_id", current.optString("id"));
                            cv.put("user_id", current.optString("user_id"));
                            cv.put("answer_number", current.optString("reply_num"));
                            cv.put("question_time", current.optString("created_at"));
                            // Every row records the keyword that was searched when the response
                            // arrived.
                            cv.put("key_word", keyword);
                            JSONObject answer = current.optJSONObject("reply");
                            if (answer != null) {
                                String content = answer.optString("content");
                                JSONObject obj2 = new JSONObject(content);
                                if (obj2 != null) {
                                    String text = obj2.optString("text");
                                    cv.put("answer", text.trim());
                                }
                                cv.put("answer_time", answer.optString("created_at"));
                            }
                            // list_type and tagId must match the selection in createLoader and in
                            // the delete calls, or the rows would never be shown or cleared.
                            cv.put("list_type", 1000);
                            cv.put("category_type", tagId);
                            // Only the first row of page 1 is flagged first_page.
                            if (i == 0 && currentPage == 1) {
                                cv.put("first_page", true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        values[i] = cv;

                    }
                    if (null != cr) {
                        // Success depends on the provider reporting at least one inserted row.
                        // With a null resolver the method returns false even when the rows parsed.
                        int bulkInsert = cr.bulkInsert(ChunyuContract.SocialQuestionTable.contentUri, values);
                        if (bulkInsert > 0) {
                            status = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Queries all stored rows for this search list in the provider's default order, since no
        // sort order is given.
        return new CursorLoader(activity, ChunyuContract.SocialQuestionTable.contentUri, null, "list_type=? AND category_type=? ", new String[]{String.valueOf(1000), tagId}, null);
    }

    @Override
    protected void initViews(LayoutInflater inflater, View view) {
        setupSearchBar(view);
        setRefreshEnabled(false);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        // Posting message 1 after 100 ms focuses the field and opens the keyboard once the view is
        // laid out, and also clears rows left in the table.
        searchHandler.sendEmptyMessageDelayed(1, 100);
        setRefreshEnabled(false);

    }

    @Override
    protected CursorAdapter newAdapter() {
        return new QuestionAdapter(activity, null);
    }

    @Override
    protected void onDataReady() {
        // An empty keyword skips the request, so no search runs before the user has typed one.
        if (!TextUtils.isEmpty(keyword)) {
            requestSearch(keyword);
        }
    }

    @Override
    protected void onNoCache() {
        if (null != emptyView) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setState(EmptyView.State.NO_DATA, "暂无内容", R.drawable.ico_empty_message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 with result code 1 from the detail screen reloads the list.
        if (requestCode == 102 && resultCode == 1) {
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        // The search results are removed before the base class is torn down, because this method
        // still uses activity and tagId.
        if (activity.getContentResolver() != null) {
            activity.getContentResolver().delete(ChunyuContract.SocialQuestionTable.contentUri, "list_type=? AND category_type=? ", new String[]{String.valueOf(1000), tagId});
        }
        super.onDestroy();
    }
}
