/*
 * Shows every JPEG and PNG in the device media store in a grid, newest first, with a drop-down
 * list of the folders they sit in, and reports picks to the host activity. The loader fills
 * allImages and folders in onLoadFinished. showFolder then copies one of those lists into the grid
 * adapter and re-marks the paths in resultList, which is the single record of the multi-select
 * choice. A grid tap either opens the camera (first cell, only in the all-images view) or toggles
 * a path. The camera round trip keeps the new media-store entry in cameraUri, which survives state
 * saving, until onActivityResult either reports the file or deletes the entry.
 */
package com.support.libs.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.adapter.FolderAdapter;
import com.support.libs.adapter.ImageAdapter;
import com.support.libs.model.Folder;
import com.support.libs.model.Image;
import com.support.libs.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片选择：从媒体库读出全部图片，按所在文件夹分组，单选或多选(有最大数量)，
 * 选择结果通过SelectionCallback交给所在的Activity
 */
public class MultiImageSelectorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Must be implemented by the host activity, since onAttach refuses any other context. Single
     * mode only ever calls onSingleImageSelected, multi mode calls the selected/unselected pair
     * after resultList has changed, and onCameraShot only receives a file that exists and is not
     * empty.
     */
    public interface SelectionCallback {
        void onSingleImageSelected(String path);

        void onImageSelected(String path);

        void onImageUnselected(String path);

        void onCameraShot(File imageFile);
    }

    /* 预选图片的路径，Activity以这个键传入 */
    private static final String EXTRA_DEFAULT_RESULT = "default_result";
    /* 保存拍照条目用的键 */
    private static final String STATE_CAMERA_URI = "camera_uri";

    /**
     * The only loader id; every cursor delivered for it rebuilds both image lists from scratch.
     */
    private static final int LOADER_ALL = 0;
    /**
     * Matched in onActivityResult; any other result passing through this fragment is ignored.
     */
    private static final int REQUEST_CAMERA = 100;

    /**
     * onLoadFinished looks up the first three columns by name, and DATA is used as a file path,
     * since it is checked with File.exists().
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media._ID};

    private SelectionCallback callback;
    /**
     * Upper bound on resultList in multi mode, 9 when no argument is given; checked on an image
     * tap and again before opening the camera.
     */
    private int maxCount;
    private int mode;
    private boolean showCamera;
    /* 已选图片的路径 */
    private ArrayList<String> resultList = new ArrayList<>();

    /**
     * Every existing image from the last load, newest first; folders holds the same Image objects
     * grouped by parent directory, each folder's list also newest first.
     */
    private final List<Image> allImages = new ArrayList<>();
    private final List<Folder> folders = new ArrayList<>();

    private GridView imageGrid;
    private ListView folderList;
    private TextView folderButton;
    private ImageAdapter imageAdapter;
    private FolderAdapter folderAdapter;
    /* 拍照时媒体库为照片建的条目 */
    private Uri cameraUri;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here, at attach time, is what lets every later callback call skip a null or type
        // check.
        if (!(context instanceof SelectionCallback)) {
            throw new ClassCastException(context + " must implement MultiImageSelectorFragment.SelectionCallback");
        }
        callback = (SelectionCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a pending camera entry so that a result arriving after the fragment was
        // recreated can still be matched and cleaned up.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
        }
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // Missing arguments fall back to 9 images, multi mode and a camera cell.
        maxCount = args.getInt(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
        mode = args.getInt(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        showCamera = args.getBoolean(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        ArrayList<String> defaults = args.getStringArrayList(EXTRA_DEFAULT_RESULT);
        // Preselected paths are only taken in multi mode; in single mode resultList stays empty
        // and no mark is shown.
        if (mode == MultiImageSelectorActivity.MODE_MULTI && defaults != null) {
            resultList = new ArrayList<>(defaults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_multi_image_selector_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View root) {
        imageGrid = (GridView) root.findViewById(R.id.image_grid);
        folderList = (ListView) root.findViewById(R.id.folder_list);
        folderButton = (TextView) root.findViewById(R.id.folder_button);

        // 三列四道间距，与ImageAdapter计算格子大小用的间距一致
        int space = getResources().getDimensionPixelOffset(R.dimen.space_size);
        imageGrid.setPadding(space, space, space, 0);
        imageGrid.setHorizontalSpacing(space);
        imageGrid.setVerticalSpacing(space);

        // The grid starts empty; images arrive when the loader finishes.
        imageAdapter = new ImageAdapter(activity, new ArrayList<Image>(), showCamera);
        // 单选时不显示选中标记
        imageAdapter.setShowMark(mode == MultiImageSelectorActivity.MODE_MULTI);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(this);

        folderAdapter = new FolderAdapter(activity, new ArrayList<Folder>(), R.layout.fragment_image_folder_item_layout);
        folderList.setAdapter(folderAdapter);
        // Picking a folder swaps the grid contents and closes the list that folderButton opens and
        // closes.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(position);
                folderList.setVisibility(View.GONE);
            }
        });

        folderButton.setText(R.string.folder_all);
        folderButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader after a configuration change, so the callbacks
        // below may get the last cursor without a new query.
        getLoaderManager().initLoader(LOADER_ALL, null, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.folder_button) {
            folderList.setVisibility(folderList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 显示第position个文件夹的图片，0为全部图片；只有全部图片时显示拍照格子
     */
    private void showFolder(int position) {
        // The row is marked first, so the adapter's selected position is the one onLoadFinished
        // reuses on the next reload.
        folderAdapter.setSelectedPosition(position);
        Folder folder = folderAdapter.getFolder(position);
        // A null folder means the all-images entry; only there may the camera cell appear, and
        // then only if showCamera allows it.
        if (folder == null) {
            folderButton.setText(R.string.folder_all);
            imageAdapter.setShowCamera(showCamera);
            // A copy is handed over, so the adapter never shares the list that onLoadFinished
            // clears and refills.
            imageAdapter.setImages(new ArrayList<>(allImages));
        } else {
            folderButton.setText(folder.name);
            imageAdapter.setShowCamera(false);
            imageAdapter.setImages(new ArrayList<>(folder.images));
        }
        // 换了图片列表后重新标记已选的图片
        imageAdapter.selectPaths(resultList);
        imageGrid.smoothScrollToPosition(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The camera cell is position 0 only while the adapter shows it; in a folder view position
        // 0 is an ordinary image.
        if (imageAdapter.isShowCamera() && position == 0) {
            // A full selection also blocks the camera in multi mode; single mode has no limit
            // here.
            if (mode == MultiImageSelectorActivity.MODE_MULTI && resultList.size() >= maxCount) {
                ToastUtils.showMessage(activity, "最多只能选择" + maxCount + "张图片");
                return;
            }
            openCamera();
            return;
        }
        // The position goes to the adapter unchanged; a null image is ignored.
        Image image = imageAdapter.getImage(position);
        if (image != null) {
            selectImage(image);
        }
    }

    private void selectImage(Image image) {
        // Single mode reports at once and leaves resultList and the marks untouched.
        if (mode == MultiImageSelectorActivity.MODE_SINGLE) {
            callback.onSingleImageSelected(image.path);
            return;
        }
        if (resultList.contains(image.path)) {
            resultList.remove(image.path);
            callback.onImageUnselected(image.path);
        } else {
            // At the limit, adding is refused before any state changes, so marks and resultList
            // stay in step. With maxCount 9 and nine paths held, a tenth image only shows a toast,
            // while tapping a held image still removes it.
            if (resultList.size() >= maxCount) {
                ToastUtils.showMessage(activity, "最多只能选择" + maxCount + "张图片");
                return;
            }
            resultList.add(image.path);
            callback.onImageSelected(image.path);
        }
        // The mark flips only after resultList has changed, in either direction.
        imageAdapter.toggleSelection(image);
    }

    /**
     * 先在媒体库为照片建一个条目，相机把照片写进去
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app there is nothing to launch, and no media-store entry is created.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            ToastUtils.showMessage(activity, "没有可用的相机");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            // Any failure while inserting ends as a null entry and a toast below.
            cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            cameraUri = null;
        }
        if (cameraUri == null) {
            ToastUtils.showMessage(activity, "无法保存照片");
            return;
        }
        // The camera writes straight into the new entry, so the photo is stored under the title
        // set above.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also ignores a camera result when no entry is pending, for example one that was already
        // handled.
        if (requestCode != REQUEST_CAMERA || cameraUri == null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        String path = null;
        // On cancel, path stays null and the entry is deleted below.
        if (resultCode == android.app.Activity.RESULT_OK) {
            Cursor cursor = null;
            try {
                // The DATA column turns the content URI back into a file path for the callback.
                cursor = resolver.query(cameraUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } catch (Exception e) {
                path = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        // An existing but zero-length file counts as a failed shot, so its empty entry is removed
        // too.
        if (file != null && file.exists() && file.length() > 0) {
            callback.onCameraShot(file);
        } else {
            // 没有拍照或照片没写成，删掉空条目
            try {
                resolver.delete(cameraUri, null, null);
            } catch (Exception ignored) {
            }
        }
        // Cleared in every case, so a repeated result for this request does nothing.
        cameraUri = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // 新的在前
        return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.Media.MIME_TYPE + "=? OR " + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Both lists are rebuilt on every load, so images that disappeared also leave their
        // folders.
        allImages.clear();
        folders.clear();
        if (data != null && data.moveToFirst()) {
            int pathColumn = data.getColumnIndexOrThrow(IMAGE_PROJECTION[0]);
            int nameColumn = data.getColumnIndexOrThrow(IMAGE_PROJECTION[1]);
            int timeColumn = data.getColumnIndexOrThrow(IMAGE_PROJECTION[2]);
            // Insertion order keeps folders ordered by their newest image, because rows arrive
            // newest first; for the same reason each folder's cover is its most recent image.
            Map<String, Folder> folderMap = new LinkedHashMap<>();
            do {
                String path = data.getString(pathColumn);
                // 媒体库里可能还留着已删除的图片
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    continue;
                }
                Image image = new Image(path, data.getString(nameColumn), data.getLong(timeColumn));
                allImages.add(image);
                File dir = new File(path).getParentFile();
                // An image without a parent directory still shows in the all-images view but joins
                // no folder.
                if (dir == null) {
                    continue;
                }
                String dirPath = dir.getAbsolutePath();
                Folder folder = folderMap.get(dirPath);
                if (folder == null) {
                    folder = new Folder(dir.getName(), dirPath);
                    folder.cover = image;
                    folderMap.put(dirPath, folder);
                }
                folder.images.add(image);
            } while (data.moveToNext());
            folders.addAll(folderMap.values());
        }
        folderAdapter.setFolders(new ArrayList<>(folders));
        // Keeps the folder chosen before the reload; folder rows follow the all-images entry, so
        // folders.size() is the last valid position. If a reload drops from five folders to three
        // while the fifth was open, the third is shown instead.
        showFolder(Math.min(folderAdapter.getSelectedPosition(), folders.size()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
