/*
 * Hosts a voice live fragment for the room id and user type passed in, and registers it as the
 * message receiver's listener until the activity is destroyed. Back, through clickLeftButton,
 * leaves at once for user type 0 and asks for confirmation for any other type. In both paths an
 * existing fragment is told to report a join state of -1, and the activity does not finish itself
 * there. Activity results are passed straight to the hosted fragment.
 */
package com.valrara.chunyu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.support.libs.activity.BaseActivity;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.R;
import com.valrara.chunyu.fragment.VoiceLiveFragment;
import com.valrara.chunyu.im.MessageReceiver;

public class VoiceLiveActivity extends BaseActivity {
    private int roomId;
    private int userType;
    /**
     * The same object that createFragment returns, kept with its own type so reportJoinState can
     * be called on it.
     */
    private VoiceLiveFragment liveFragment;

    @Override
    public void onBackPressed() {
        clickLeftButton();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setupView() {
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_without_toolbar_layout;
    }

    @Override
    protected void clickLeftButton() {
        // Any user type other than 0 must confirm before leaving.
        if(userType == 0) {
            if (liveFragment != null) {
                // With a fragment present, leaving goes through reportJoinState(-1), and finish is
                // not called here.
                liveFragment.reportJoinState(-1);
            } else {
                InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Sets result 1 before finishing; the confirmation dialog's positive button does
                // the same.
                setResult(1);
                finish();
            }
        }else{
            confirmExit();
        }
    }

    private void confirmExit() {
        CommonDialog.CommonDialogBuilder dialogBuilder = new CommonDialog.CommonDialogBuilder(this);
        dialogBuilder.setMessage(getString(R.string.exit_live_room)).setPositiveButton("是").setNegativeButton("否").setCancelable(true)
                .setOnClickListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            if(liveFragment != null){
                                liveFragment.reportJoinState(-1);
                            }else {
                                setResult(1);
                                finish();
                            }
                        }
                    }
                });
        CommonDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    protected Fragment createFragment() {
        roomId = getIntent().getIntExtra("room_id", 0);
        userType = getIntent().getIntExtra("user_type", 0);
        liveFragment = VoiceLiveFragment.newInstance(roomId, userType);
        // The listener is held on MessageReceiver itself, not on this activity, so onDestroy
        // clears it.
        MessageReceiver.setListener(liveFragment);
        return liveFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageReceiver.setListener(null);
    }
}
