/*
 * Composes and publishes a post, either a regular dynamic or a discuss entry, chosen by the
 * is_discuss extra. Images picked through MultiImageSelectorActivity are re-saved to the temp
 * cache and kept in imagePaths, which is shown in a three-column grid whose height is recalculated
 * after every change. Publishing runs as a chain: the confirm dialog calls submitTopic, checkInput
 * validates and calls uploadPendingImages, and that uploads one local file at a time. Each upload
 * success re-enters submitTopic, and only once imagePaths is empty is the create request sent.
 * selectedImages collects the uploaded URLs across those callbacks.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.support.libs.activity.BaseActivity;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.ImageUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.volley.callback.UploadCallback;
import com.support.libs.widgets.MyRecyclerView;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.adapter.PictureAdapter;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 发布动态和吐槽
 */
public class PublicDynamicActivity extends BaseActivity {

    private EditText contentEdit;

    private MyRecyclerView imageList;

    private PictureAdapter imageAdapter;

    /**
     * Grid entries in display order; the string "0" is a placeholder entry kept at the end while
     * fewer than six images are held, and entries are removed as they are uploaded during
     * publishing.
     */
    private List<String> imagePaths;

    private LinearLayout.LayoutParams gridParams;

    /**
     * Side length of one grid cell in pixels, derived once in setupView from the screen width.
     */
    private int imageSize;

    private LinearLayout noticeLayout;

    /**
     * Switches titles, hints, minimum text length, the image requirement and the channel value
     * between the two post kinds.
     */
    private boolean isDiscuss;

    /**
     * Uploaded image URLs keyed 0, 1, 2… in upload order; the TreeMap keeps that order when the
     * JSON array is built.
     */
    private Map<Integer, String> selectedImages;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_dynamic_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void setupView() {
        // Must be read before the views are set up, since the title, notice and hint depend on it.
        isDiscuss = getIntent().getBooleanExtra("is_discuss", false);
        if (isDiscuss)
            setTitleText("去吐槽");

        imagePaths = new ArrayList<String>();
        // Starts with only the placeholder, so a fresh grid shows one cell.
        imagePaths.add("0");
        // Width minus four water_horizontal_margin and two water_horizontal_margin_new, split into
        // three columns; e.g. 1080 px with margins of 30 and 15 gives (1080 - 120 - 30) / 3 = 310.
        imageSize = (getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.water_horizontal_margin) * 4 - getResources().getDimensionPixelOffset(R.dimen.water_horizontal_margin_new) * 2) / 3;

        contentEdit = (EditText) findViewById(R.id.et_content);
        imageList = (MyRecyclerView) findViewById(R.id.my_list);
        noticeLayout = (LinearLayout) findViewById(R.id.layout_notice);
        if (isDiscuss) {
            noticeLayout.setVisibility(View.GONE);
            contentEdit.setHint("请输入您想吐槽的内容");
        }
        gridParams = (LinearLayout.LayoutParams) imageList.getLayoutParams();
        imageList.setLayoutManager(new GridLayoutManager(PublicDynamicActivity.this, 3));
        imageList.setBackgroundColor(getResources().getColor(R.color.white));
        imageAdapter = new PictureAdapter(PublicDynamicActivity.this, imagePaths);
        imageAdapter.setListener(new PictureAdapter.OnPictureClickListener() {
            @Override
            public void onPictureClick(int position, boolean isEdit) {
                // Edit clicks remove an entry; other clicks open the picker with request code 2,
                // handled in onActivityResult.
                if (isEdit) {
                    // A full grid of six images has no placeholder, so after removing one the "0"
                    // is appended again to restore the add cell.
                    if (imagePaths.size() == 6 && !imagePaths.contains("0")) {
                        imagePaths.remove(position);
                        imagePaths.add(imagePaths.size(), "0");
                    } else if (imagePaths.size() > position) {
                        imagePaths.remove(position);
                    } else {
                        imagePaths.add("0");
                    }
                    updateImageGrid();
                    imageList.getAdapter().notifyDataSetChanged();
                } else {
                    startActivityForResult(new Intent(PublicDynamicActivity.this, MultiImageSelectorActivity.class).putExtra("select_count_mode", 0), 2);
                }
            }
        });
        imageList.setAdapter(imageAdapter);

        if (selectedImages == null)
            selectedImages = new TreeMap<Integer, String>();

        updateImageGrid();
    }

    private void addImage(String path) {
        // Caps the list at six images: ["a","b","c","d","e","0"] gets "f" inserted at index 5,
        // reaching size 7, and the "0" is then removed, leaving six images and no add cell.
        if (imagePaths.size() <= 7) {
            // With only the placeholder present the image goes in front of it; otherwise it goes
            // just before the last entry, which keeps "0" at the end.
            if (imagePaths.size() == 1 && imagePaths.contains("0")) {
                imagePaths.add(0, path);
            } else {
                imagePaths.add(imagePaths.size() - 1, path);
            }
            if (imagePaths.size() == 7 && imagePaths.contains("0")) {
                imagePaths.remove("0");
            }
        }
        updateImageGrid();
        imageList.getAdapter().notifyDataSetChanged();
    }

    private void updateImageGrid() {
        if (imageList != null && gridParams != null && imagePaths.size() >= 0) {
            gridParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            // The count includes the placeholder, so three images plus "0" is four entries and
            // needs a second row.
            if (imagePaths.size() > 3) {
                gridParams.height = (imageSize + getResources().getDimensionPixelOffset(R.dimen.icon_padding)) * 2;
            } else {
                gridParams.height = imageSize + getResources().getDimensionPixelOffset(R.dimen.icon_padding);
            }
            imageList.setLayoutParams(gridParams);
        }
    }

    /**
     * Called repeatedly during one publish; each call first runs checkInput, which returns false
     * while uploads are still pending, so the request below is sent only after imagePaths has been
     * fully drained.
     */
    private void submitTopic() {
        if (!checkInput()) return;
        Map<String, String> params = new HashMap<>();
        JSONObject contentObj = new JSONObject();
        try {
            contentObj.put("text", contentEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Entries are added in key order, so the images array matches the order in which the files
        // were uploaded.
        int imageCount = selectedImages == null ? 0 : selectedImages.size();
        if (imageCount != 0) {
            JSONArray imageArr = new JSONArray();
            for (Map.Entry<Integer, String> entry : selectedImages.entrySet()) {
                try {
                    JSONObject imgObj = new JSONObject();
                    imgObj.put("url", entry.getValue());
                    imageArr.put(imgObj);
                } catch (JSONException e) {
                }
            }
            if (imageArr.length() > 0) {
                try {
                    contentObj.put("images", imageArr);
                } catch (JSONException e) {
                }
            }
        }
        // The server receives the whole post as one JSON string, e.g.
        // {"text":"...","images":[{"url":"..."}]}.
        params.put("content", contentObj.toString());
        // The token is only sent when one is stored.
        if (!TextUtils.isEmpty(AccountManager.getToken()))
            params.put("token", AccountManager.getToken());
        params.put("channel", isDiscuss ? "4" : "1");
        ActivityApi.request(this, "http://api.example/app/api/v1/topic/create_topic", params, topicCallback, true);
    }

    JsonCallback topicCallback = new JsonCallback() {
        @Override
        public void onSuccess(JSONObject response, Map<String, String> params) {
            JSONObject result = response.optJSONObject("result");
            // Success is judged by result.code equal to "0"; any other code shows the server's
            // message and keeps the screen open.
            if ("0".equalsIgnoreCase(result.optString("code"))) {
                ToastUtils.showMessage(PublicDynamicActivity.this, "发布成功");
                // Result code 1 tells the starting screen that a post was created.
                setResult(1);
                finish();
            } else {
                String errorMsg = result.optString("message");
                ToastUtils.showMessage(ChunyuApp.instance, errorMsg);
            }
        }

        @Override
        public void onError(String errorMessage) {
        }
    };

    /**
     * Checks run in order, and only the first failure is shown: empty text, too few characters (50
     * for a dynamic, 10 for a discuss entry), then a dynamic holding only the placeholder. Passing
     * all of them hands off to uploadPendingImages, whose result is returned.
     */
    private boolean checkInput() {
        boolean result = false;

        String content = contentEdit.getText().toString().trim();

        if (TextUtils.isEmpty(content)) {
            ToastUtils.showMessage(PublicDynamicActivity.this, "请写点内容吧");
        } else if (!isDiscuss && content.length() < 50) {
            ToastUtils.showMessage(PublicDynamicActivity.this, "动态字数限制在50字以上");
        } else if (isDiscuss && content.length() < 10) {
            ToastUtils.showMessage(PublicDynamicActivity.this, "吐槽字数限制在10字以上");
        } else if (imagePaths == null || (imagePaths.size() == 1 && imagePaths.contains("0") && !isDiscuss)) {
            ToastUtils.showMessage(PublicDynamicActivity.this, "请上传至少一张图片");
        } else {
            result = uploadPendingImages();
        }

        return result;
    }

    private UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void onSuccess(String url, String filePath) {
            try {
                // The uploaded local path leaves imagePaths only on success, so a failed file
                // stays in the list and is tried again on the next publish.
                imagePaths.remove(filePath);
                selectedImages.put(selectedImages.size(), url);
                // A lone placeholder means nothing is left to upload, so it is dropped to let the
                // list become empty.
                if (imagePaths.contains("0") && imagePaths.size() == 1) {
                    imagePaths.remove("0");
                }
                if (imagePaths.size() > 0) {
                    uploadPendingImages();
                } else {
                    submitTopic();
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onFailure(String message, String filePath) {
            ToastUtils.showMessage(PublicDynamicActivity.this, "上传失败：" + message);
        }
    };

    /**
     * Returns true only when imagePaths is null or empty. Otherwise it handles the first entry
     * that needs work and returns false: a local path is uploaded and continues in uploadCallback,
     * an http URL is moved straight into selectedImages, and a lone "0" is dropped. Those last two
     * cases then recurse or call submitTopic themselves.
     */
    public boolean uploadPendingImages() {
        boolean result = true;
        if (imagePaths == null || imagePaths.size() <= 0) {
            return result;
        }
        // Each branch that changes imagePaths returns at once, so the loop never continues over a
        // list it has modified; the recursive call iterates again from the start.
        for (String path : imagePaths) {
            if (!path.startsWith("http") && !TextUtils.equals("0", path)) {
                ActivityApi.uploadFile(PublicDynamicActivity.this, "http://api.example/app/api/v1/file/upload", AccountManager.getToken(), "1", path, uploadCallback);
                return false;
            } else {
                if (path.startsWith("http")) {
                    imagePaths.remove(path);
                    selectedImages.put(selectedImages.size(), path);
                    if (imagePaths.size() == 0) {
                        submitTopic();
                    } else {
                        uploadPendingImages();
                    }
                    return false;
                } else if (TextUtils.equals("0", path)) {
                    // A placeholder with other entries after it is skipped; the loop moves on to
                    // them.
                    if (imagePaths.size() == 1) {
                        imagePaths.remove("0");
                        submitTopic();
                        return false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void clickLeftButton() {
        // More than one entry means at least one image, e.g. ["a","0"], so the discard prompt
        // appears for any text or image.
        if (contentEdit != null && (!TextUtils.isEmpty(contentEdit.getText().toString()) || imagePaths.size() > 1)) {
            showExitDialog();
        } else {
            super.clickLeftButton();
        }
    }

    private void showExitDialog() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(isDiscuss ? getString(R.string.discuss_edit_notice) : getString(R.string.dynamic_edit_notice)).setPositiveButton("是").setNegativeButton("否").setCancelable(true).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (DialogInterface.BUTTON_POSITIVE == which)
                    finish();
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        clickLeftButton();
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "发布";
    }

    @Override
    protected void clickRightButton() {
        CommonDialog.CommonDialogBuilder builder = new CommonDialog.CommonDialogBuilder(this);
        builder.setMessage(isDiscuss ? "是否发布吐槽？" : "是否发布动态？").setNegativeButton("继续编辑").setCancelable(true).setPositiveButton("发布").setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    submitTopic();
                }
                dialog.dismiss();
            }
        });
        CommonDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the grid unchanged.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 2: {
                // Only the first selected path is used, matching the picker being opened with
                // select_count_mode 0.
                if (resultCode == -1) {
                    ArrayList<String> resultList = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    String imagePath = resultList.get(0);
                    if (!TextUtils.isEmpty(imagePath)) {
                        Bitmap bitmap = null;
                        try {
                            bitmap = ImageUtils.decodeBitmap(imagePath);
                            if (null == bitmap || bitmap.isRecycled()) {
                                ToastUtils.showMessage(this, "获取图片失败!");
                            } else {
                                // The decoded image is written to a new file in the temp cache
                                // named by the current time in milliseconds, and that copy is what
                                // gets added and later uploaded.
                                imagePath = StoragePaths.tempCacheDir + System.currentTimeMillis() + ".jpg";
                                CommonUtils.saveBitmap(imagePath, bitmap);
                                addImage(imagePath);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            // The bitmap is recycled on every path once it has been saved, since
                            // only the saved file is kept.
                            if (null != bitmap) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
