/*
 * Runs a chat input bar made of a text field, an emoji panel and a commit button, and passes the
 * trimmed text and any reply target to an InputListener. SoftInputHelper switches between the
 * keyboard and the panel, and calls onPanelShown when the emoji trigger is tapped. The field
 * panelState records what is showing; the touch listener, onPanelShown, hidePanel and reset all
 * update it. replyTo puts the bar into reply mode, and reset leaves it and also clears cached
 * pictures on a background thread.
 */
package com.valrara.chunyu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.support.libs.config.StoragePaths;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.fragment.EmoFragment;
import com.support.libs.model.Emo;
import com.support.libs.utils.SpannableUtils;
import com.support.libs.utils.SoftInputHelper;
import com.valrara.chunyu.widget.AudioSendButton;
import com.valrara.chunyu.R;

import java.io.File;

public class InputFragment extends BaseFragment implements EmoFragment.EmoListener, SoftInputHelper.OnPanelShowListener, AudioSendButton.AudioFinishListener{

    private EditText textEdit;
    private View commitView;
    private LinearLayout panelLayout;
    private ImageView emoButton;

    private EmoFragment emoFragment;
    private SoftInputHelper keyboardHelper;
    private InputListener sendListener;
    private Fragment currentFragment;

    // 4: nothing shown, 3: keyboard shown, 2: emoji panel shown
    private int panelState = 4;

    /**
     * Read in onViewInflated from the "is_live" argument. newInstance never puts that key, so
     * Bundle.getBoolean gives false for those instances.
     */
    private boolean isLive;

    /**
     * Empty strings mean there is no reply target. replyTo fills these in, onSend receives them as
     * they are, and reset clears them.
     */
    private String replyId = "", replyName = "";

    /**
     * Uses the emoji-only layout. The base fragment reads the layout through the "layoutResId"
     * argument.
     */
    public static InputFragment newInstance() {
        InputFragment fragment = new InputFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("layoutResId", R.layout.fragment_input_only_emoj_layout);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Like newInstance, but uses the live layout and also stores the is_live flag.
     */
    public static InputFragment newLiveInstance(boolean isLive) {
        InputFragment fragment = new InputFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("layoutResId", R.layout.fragment_input_live_layout);
        bundle.putBoolean("is_live", isLive);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    protected void onViewInflated(LayoutInflater inflater, View view) {
        // Both factories set arguments, so this expects the fragment to come from one of them.
        Bundle args = getArguments();
        isLive = args.getBoolean("is_live");

        textEdit = (EditText) view.findViewById(R.id.text_edit);
        // On ACTION_DOWN the state moves to keyboard (3) and the emoji panel is hidden. The
        // listener returns false, so the EditText still handles the touch itself, such as placing
        // the cursor.
        textEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        panelState = 3;
                        textEdit.setFocusable(true);
                        textEdit.requestFocus();
                        hidePanelIfVisible();
                }

                return false;
            }
        });
        panelLayout = (LinearLayout) view.findViewById(R.id.input_panel);
        emoButton = (ImageView) view.findViewById(R.id.emo_input);
        // The helper gets the panel, the text field and the emoji button as its trigger. The
        // listener is set after start(), and from then on panel callbacks arrive at onPanelShown
        // and onPanelTouch.
        keyboardHelper = SoftInputHelper.create(activity)
                .setPanelView(panelLayout)
                .setEditText(textEdit)
                .addTriggerView(emoButton)
                .start();
        keyboardHelper.setListener(this);


        commitView = view.findViewById(R.id.input_commit);
        // Sends commit clicks to the onClick override below.
        commitView.setOnClickListener(this);
    }

    @Override
    public void onPanelShown(View trigger, int panelHeight) {
        // Hides whichever child was showing before. The EmoFragment is created and added to
        // input_panel only on the first emoji show, at the panel height reported then. Later shows
        // reuse it.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        int id = trigger.getId();
        switch (id) {
            case R.id.emo_input:
                if (emoFragment == null) {
                    emoFragment = EmoFragment.newInstance(panelHeight);
                    transaction.add(R.id.input_panel, emoFragment);
                    emoFragment.setEmoListener(this);
                }
                currentFragment = emoFragment;
                panelState = 2;
                break;

        }
        transaction.show(currentFragment);
        transaction.commit();
    }

    @Override
    public void onEmoClick(Emo emo) {
        // An emoji is inserted only if the text stays within 200 characters. For example, an emoji
        // character of length 4 is accepted while the text is 196 characters or shorter. It goes
        // in at the cursor, and the cursor then moves past the inserted span.
        if (textEdit.getText().length() <= (200 - emo.character.length())) {
            SpannableString spannableString = SpannableUtils.getEmoSpan(getActivity(), emo.resId, emo.character);
            int start = textEdit.getSelectionStart();
            Editable editable = textEdit.getText();
            editable.insert(start, spannableString);
            textEdit.setSelection(start + spannableString.length());
        }
    }

    @Override
    public void onAudioFinished(float percent, String path) {

    }

    public void setInputListener(InputListener l){
        this.sendListener = l;
    }

    /**
     * Forces focus and asks the input method to show the keyboard. The stored reply id is
     * replyTargetId, and the hint shows the name.
     */
    public void replyTo(String name, String id, String replyTargetId){
        textEdit.setFocusable(true);
        textEdit.setFocusableInTouchMode(true);
        textEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(textEdit, 0);

        textEdit.setHint("回复" + name + ":");
        replyId = replyTargetId;
        replyName = name;
    }
    public interface InputListener{
        void onSend(String content, String replyId, String replyName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_commit:
                // The trimmed text is sent even when it is empty or short, and nothing is sent if
                // no listener is set.
                String content = textEdit.getText().toString().trim();
                if(sendListener != null){
                    sendListener.onSend(content, replyId, replyName);
                }
                // reset runs only for content of 5 or more characters. Shorter text stays in the
                // field, and the reply target stays too.
                if(content.length() >= 5){
                    reset();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true whenever the state is not 4, including the keyboard state 3. It hides only the
     * panel layout, not the keyboard.
     */
    public boolean hidePanel(){
        boolean shownPanel = false;
        if(panelState != 4){
            panelLayout.setVisibility(View.GONE);
            panelState = 4;
            shownPanel = true;
        }
        return shownPanel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focusability comes back on resume; onPause turned it off. A panel that is still visible
        // hides the keyboard, so the two are never shown together.
        if(textEdit != null){
            textEdit.setFocusableInTouchMode(true);
        }
        if(panelLayout != null && panelLayout.getVisibility() == View.VISIBLE){
            hideKeyboard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(textEdit != null){
            textEdit.setFocusable(false);
        }
    }

    @Override
    public void onPanelTouch() {

    }

    public void showKeyboard(){
        textEdit.setFocusable(true);
        textEdit.setFocusableInTouchMode(true);
        textEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(textEdit, 0);
    }
    /**
     * Clears the reply target, the text and the hint, hides the keyboard and the panel, and sets
     * the state back to 4.
     */
    public void reset(){
        replyId = "";
        replyName = "";
        if(textEdit != null){
            textEdit.setText("");
            textEdit.setHint("请输入...");
            hideKeyboard();
            hidePanelIfVisible();
            panelState = 4;
        }
        // Remove cached .jpg files in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread. It deletes every file whose name contains ".jpg"
                    // in StoragePaths.picDir. Any failure, including a null result from listFiles,
                    // lands in the empty catch.
                    File temp = new File(StoragePaths.picDir);

                    if (temp.exists()) {
                        for (File file : temp.listFiles()) {
                            if (file.getName().contains(".jpg")) {
                                file.delete();
                            }
                        }
                    }
                } catch (Exception e) {

                }

            }
        }).start();

    }
    public void hidePanelIfVisible(){
        if(panelLayout.getVisibility() == View.VISIBLE){
            panelLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Hides the keyboard using the field's window token. Errors are ignored.
     */
    public void hideKeyboard(){
        if(textEdit != null){
            try {
                InputMethodManager manager = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
            } catch (Exception e) { }
        }
    }

    @Override
    public void onDeleteClick() {
        // Deletes a whole emoji token like "[xx]" or a single character
        int start = textEdit.getSelectionStart();
        String detail = textEdit.getText().toString();
        // Uses only the selection start. At position 0 nothing is deleted.
        if(start > 0){
            String mark = "]";
            String character = detail.substring(start - 1, start);
            if(mark.equals(character)){
                String leftPart = detail.substring(0, start);
                int predict = leftPart.lastIndexOf("[");
                // Removes a whole bracket token. For example, with "hi[ab]" and the cursor at 6,
                // the "[" is found at 2 and 6 - 2 = 4 < 6, so range 2 to 6 is deleted. A "]" with
                // no "[" within 5 characters before it deletes nothing.
                if (predict >= 0 && start - predict < 6) {
                    textEdit.getText().delete(predict, start);
                }
            }else{
                textEdit.getText().delete(start - 1, start);
            }
        }
    }
}
