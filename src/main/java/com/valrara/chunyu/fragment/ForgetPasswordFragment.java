/*
 * A password-reset screen with a new-password field, a confirmation field and a next button. The
 * fragment itself handles the click, and pressing next opens MainActivity and closes the host
 * activity.
 */
package com.valrara.chunyu.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.support.libs.fragment.BaseFragment;
import com.valrara.chunyu.R;
import com.valrara.chunyu.activity.MainActivity;
import com.valrara.chunyu.callback.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordFragment extends BaseFragment {

    private Map<String,String> params;

    private EditText passwordInput;

    private EditText confirmInput;

    private Button nextButton;

    private ResultCallback callback;

    private void initViews(View container){
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();

        nextButton = (Button)container.findViewById(R.id.btn_next);
        passwordInput = (EditText)container.findViewById(R.id.et_password);
        confirmInput = (EditText)container.findViewById(R.id.et_password_confirm);

        // Clicks are routed to this fragment's onClick, which switches on the view id.
        nextButton.setOnClickListener(this);
    }


    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        params = new HashMap<>();

        initViews(view);
    }

    /**
     * Stores the callback to use for the result of this screen.
     */
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_forget_psw_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The host activity is finished after MainActivity starts, so pressing back does
                // not return to this screen.
                startActivity(new Intent(activity, MainActivity.class));
                getActivity().finish();

                break;
        }
    }
}
