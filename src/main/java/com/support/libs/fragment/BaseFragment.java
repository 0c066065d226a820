/*
 * Base fragment that keeps the host activity, chooses a layout, inflates it and provides a shared
 * JSON request callback. onCreate takes layoutResId from the "layoutResId" argument and falls back
 * to getLayoutId when that gives 0. onCreateView inflates the layout without attaching it and
 * passes the view to onViewInflated. requestCallback sends non-null success bodies to onResponse
 * once the activity is known, and errors to showToast, which shows nothing unless debugEnabled is
 * true.
 */
package com.support.libs.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.config.StoragePaths;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment封装类
 */

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected static final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /* Layout资源id*/
    protected int layoutResId;
    /**
     * A shared callback that subclasses pass to requests; it forwards into the overridable
     * onResponse and showToast.
     */
    protected JsonCallback requestCallback = new JsonCallback() {

        @Override
        public void onError(String message) {
            showToast(message);
        }

        @Override
        public void onSuccess(JSONObject jsonResult, Map<String, String> headers) {
            // activity is null until onCreate runs, so responses arriving earlier are dropped.
            if (activity == null) {
                return;
            }
            if (jsonResult == null) {
                return;
            }
            // The body may have no "result" object; onResponse is still called then.
            onResponse(jsonResult);
        }


    };
    protected FragmentActivity activity;

    /**
     * 当控件渲染完成，子类可以进行相关的渲染设置
     * @param inflater 填充器
     * @param rootView 根控件
     */
    @SuppressWarnings("EmptyMethod")
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
    }

    protected void showToast(String message) {
        if (StoragePaths.debugEnabled) {
            // Error messages appear only while debugEnabled is true; otherwise failures are
            // silent.
            ToastUtils.showMessage(activity, message);
        }
    }

    protected void onResponse(@SuppressWarnings("unused") JSONObject jsonObject) {
    }

    protected int getLayoutId() {
        // Returns 0, meaning no layout; a subclass must supply a nonzero id through this or
        // through the argument before onCreateView inflates it.
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        final Bundle args = getArguments();
        if (args != null) {
            layoutResId = args.getInt("layoutResId");
        }
        // getInt returns 0 when the key is missing, so a fragment without the argument falls back
        // to getLayoutId.
        if (layoutResId == 0) {
            layoutResId = getLayoutId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment has no view, and subclasses must handle the null that
        // is returned.
        if (container == null) {
            return null;
        }
        View v = inflater.inflate(layoutResId, container, false);
        onViewInflated(inflater, v);
        return v;
    }

}
