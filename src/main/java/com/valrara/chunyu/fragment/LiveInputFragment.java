/*
 * Runs a live-room input bar: a text box with emoji, voice and image triggers, and three header
 * panels (host, top, discuss) that each show an avatar and one line of text. In onViewInflated a
 * SoftInputHelper is given the panel container, the edit text and the four trigger views, and it
 * reports the tapped trigger through onPanelShown, where the bar switches between voice and
 * keyboard layouts or opens the image picker. Sent text, finished recordings and picked images
 * leave only through InputListener. The panel TextViews also serve as state: whether one is empty,
 * together with isTopMode and topAvatarUrl, decides where a new line lands in showDiscuss and
 * updateTop.
 */
package com.valrara.chunyu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.fragment.EmoFragment;
import com.support.libs.model.Emo;
import com.support.libs.utils.SpannableUtils;
import com.support.libs.utils.SoftInputHelper;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.widget.AudioSendButton;

import java.util.ArrayList;

/**
 * 输入栏
 */
public class LiveInputFragment extends BaseFragment implements EmoFragment.EmoListener, SoftInputHelper.OnPanelShowListener, AudioSendButton.AudioFinishListener {

    private LinearLayout hostLayout;
    private LinearLayout topLayout;
    private LinearLayout discussLayout;
    private ImageView hostImage;
    private ImageView topImage;
    private ImageView discussImage;
    private TextView hostContent;
    private TextView topContent;
    private TextView discussContent;
    private LinearLayout discussAreaLayout;
    private View fragmentContainer;
    private View emoInputButton;
    private View voiceInputButton;
    private View keyboardInputButton;
    private View commitButton;
    private View imageInputButton;
    private View keyboardInputLayout;
    private AudioSendButton audioSendButton;
    private EditText editText;
    private SoftInputHelper inputManager;
    /**
     * Read when the view is inflated and when returning to keyboard mode, to decide whether the
     * emoji trigger is shown; it starts true and this class never changes it.
     */
    private Boolean emoVisible = true;
    /**
     * Comes from the "is_type" argument: 1 keeps voice, keyboard and image triggers, 0 hides all
     * three, and any other value hides voice and keyboard but keeps image.
     */
    private int inputType;

    /**
     * Set by updateTopAndDiscuss and updateTop; while true, showDiscuss overwrites the discuss
     * panel instead of shifting lines between the top and discuss panels.
     */
    private boolean isTopMode = false;
    /**
     * Avatar URL of the line now in the top panel, kept so that when that line moves down into the
     * discuss panel its avatar can move with it.
     */
    private String topAvatarUrl;

    public interface LiveStateListener {
    }

    public interface DiscussListener {
        // 查看讨论内容
        public void onDiscuss();
    }

    /**
     * The only way composed content leaves the fragment; every callback is skipped while no
     * listener is set, so it must be set before the user can send.
     */
    public interface InputListener{
        public void onVoiceSend(String sound, float time);
        public void onImagesSelected(ArrayList<String> images);
        public void onTextSend(String result);
    }

    private LiveStateListener liveStateListener;
    private DiscussListener discussListener;
    private InputListener inputListener;

    public LiveInputFragment() {

    }

    /**
     * The layout id goes under "layoutResId" and the type under "is_type", which onViewInflated
     * reads back with a default of 0.
     */
    public static LiveInputFragment newInstance(int type) {
        LiveInputFragment fragment = new LiveInputFragment();

        Bundle args = new Bundle(1);
        args.putInt("layoutResId", R.layout.fragment_live_input_layout);
        args.putInt("is_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns quietly before inflation, when editText is still null; any exception from the
     * service lookup or the hide call is swallowed, so onResume always completes.
     */
    private void hideKeyboard() {
        if (editText == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {

        }

    }



    public void clearInput(){
        if (editText != null) {
            editText.setText("");
        }
    }

    @Override
    public void onAudioFinished(float time, String url) {
        // Caps the reported length: 59.4 passes unchanged, but 59.8 or 75 becomes 60, so the
        // listener never sees more than 60.
        if (time > 59) {
            time = 60;
        }
        if (inputListener != null) {
            inputListener.onVoiceSend(url, time);
        }
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        inputType = getArguments().getInt("is_type", 0);
        hostLayout = (LinearLayout) rootView.findViewById(R.id.live_host_layout);
        topLayout = (LinearLayout) rootView.findViewById(R.id.live_top_layout);
        discussLayout = (LinearLayout) rootView.findViewById(R.id.live_discuss_layout);

        hostImage = (ImageView) rootView.findViewById(R.id.live_host_img);
        topImage = (ImageView) rootView.findViewById(R.id.live_top_img);
        discussImage = (ImageView) rootView.findViewById(R.id.live_discuss_img);

        hostContent = (TextView) rootView.findViewById(R.id.live_host_content);
        topContent = (TextView) rootView.findViewById(R.id.live_top_content);
        discussContent = (TextView) rootView.findViewById(R.id.live_discuss_content);
        discussAreaLayout = (LinearLayout) rootView.findViewById(R.id.discuss_area_layout);
        // Both this area and the commit button are routed to this fragment's onClick, which tells
        // them apart by view id.
        discussAreaLayout.setOnClickListener(this);

        editText = (EditText) rootView.findViewById(R.id.text_edit);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        emoInputButton = rootView.findViewById(R.id.emo_input);
        if (!emoVisible) {
            emoInputButton.setVisibility(View.GONE);
        }
        voiceInputButton = rootView.findViewById(R.id.voice_input);
        keyboardInputButton = rootView.findViewById(R.id.keyboard_input);
        keyboardInputLayout = rootView.findViewById(R.id.keyboard_input_layout);
        audioSendButton = (AudioSendButton) rootView.findViewById(R.id.voice_input_button);
        audioSendButton.setAudioFinishListener(this);
        commitButton = rootView.findViewById(R.id.input_commit);
        commitButton.setOnClickListener(this);
        imageInputButton = rootView.findViewById(R.id.image_input);

        // The panel container starts hidden; it is shown only after SoftInputHelper is told a
        // trigger was tapped.
        fragmentContainer.setVisibility(View.GONE);

        // Each trigger is registered so that its taps go through the helper, which then calls
        // onPanelShown with that view; start() comes last, after all views are attached.
        inputManager = SoftInputHelper.create(activity)
                .setPanelView(fragmentContainer)
                .setEditText(editText).addTriggerView(voiceInputButton)
                .addTriggerView(keyboardInputButton).addTriggerView(imageInputButton)
                .addTriggerView(emoInputButton).start();

        inputManager.setListener(this);

        // 仅类型1显示语音输入；类型0不显示图片输入
        if (inputType != 1) {
            voiceInputButton.setVisibility(View.GONE);
            keyboardInputButton.setVisibility(View.GONE);
            // For example, type 2 loses voice and keyboard but keeps the image trigger, while type
            // 0 loses all three.
            imageInputButton.setVisibility(inputType == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPanelShown(View trigger, int panelHeight) {
        // The tapped trigger's id picks the mode; an emoji tap changes nothing here and leaves the
        // panel as the helper shows it.
        switch (trigger.getId()) {
            case R.id.emo_input:
                break;

            case R.id.voice_input:
                // The helper is reset before the text row is swapped for the recording button;
                // from this mode only the keyboard and image triggers remain available.
                inputManager.reset();
                audioSendButton.setVisibility(View.VISIBLE);
                keyboardInputLayout.setVisibility(View.GONE);
                emoInputButton.setVisibility(View.GONE);
                voiceInputButton.setVisibility(View.GONE);
                keyboardInputButton.setVisibility(View.VISIBLE);
                imageInputButton.setVisibility(View.VISIBLE);
                break;

            case R.id.keyboard_input:
                // The container is hidden directly and the text row is restored; the emoji trigger
                // follows emoVisible, and the image trigger is left as it was.
                hideContainer();
                audioSendButton.setVisibility(View.GONE);
                keyboardInputLayout.setVisibility(View.VISIBLE);
                emoInputButton.setVisibility(emoVisible ? View.VISIBLE : View.GONE);
                voiceInputButton.setVisibility(View.VISIBLE);
                keyboardInputButton.setVisibility(View.GONE);
                break;

            case R.id.image_input:
                inputManager.reset();
                Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
                intent.putExtra("select_count_mode", 0);
                // Request code 200 is the one onActivityResult checks; since the picker is started
                // from the host activity, the result reaches this fragment only if that activity
                // passes it on.
                activity.startActivityForResult(intent, 200);
                break;
        }
    }

    @Override
    public void onEmoClick(Emo emo) {
        // Keeps the text at 300 characters or fewer: with 296 characters and a 4-character emoji
        // code, 296 <= 296 and the emoji is inserted, while at 297 it is silently dropped.
        if (editText.getText().length() <= 300 - emo.character.length()) {
            SpannableString spannableString = SpannableUtils.getEmoSpan(getActivity(), emo.resId, emo.character);
            int index = editText.getSelectionStart();
            editText.getText().insert(index, spannableString);
            // The cursor is moved past the whole inserted span, so a following emoji lands after
            // this one rather than inside it.
            int location = index + spannableString.length();
            editText.setSelection(location);
        }
    }

    public void setLiveStateListener(LiveStateListener listener) {
        liveStateListener = listener;
    }

    public void setDiscussListener(DiscussListener listener) {
        discussListener = listener;
    }

    public void setInputListener(InputListener listener) {this.inputListener = listener;}

    /**
     * Does nothing before inflation; the avatar is loaded only on the main thread and while the
     * activity is not finishing, otherwise the old image stays but the text still changes.
     */
    public void showHost(String url, String text) {
        if (hostLayout == null) {
            return;
        }
        if (hostLayout.getVisibility() == View.GONE) {
            hostLayout.setVisibility(View.VISIBLE);
        }
        if (Util.isOnMainThread() && !activity.isFinishing()) {
            Glide.with(activity).load(url).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(hostImage);
        }

        hostContent.setText(text);
    }




    /**
     * A true discussPanelHidden makes the touched panels visible and false hides them. In top mode
     * the new line simply replaces the discuss panel. Otherwise the panels act as a two-line feed:
     * with lines A, B, C arriving in turn, A fills the empty discuss panel, B goes to the top
     * panel, and C moves B down into the discuss panel and takes the top.
     */
    public void showDiscuss(String text, String url, boolean discussPanelHidden) {
        if (isTopMode) {
            discussLayout.setVisibility(discussPanelHidden ? View.VISIBLE : View.GONE);
            discussContent.setText(text);

            if (Util.isOnMainThread() && !activity.isFinishing()) {
                Glide.with(activity).load(url).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(discussImage);
            }
        }
        // 2.没置顶的情况
        else {

            // 如果讨论框为空
            if (TextUtils.isEmpty(discussContent.getText().toString())) {
                // First line while the discuss panel is empty: it goes there and the top panel is
                // left untouched.
                discussLayout.setVisibility(discussPanelHidden ? View.VISIBLE : View.GONE);
                discussContent.setText(text);
                if (Util.isOnMainThread() && !activity.isFinishing()) {
                    Glide.with(activity).load(url).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(discussImage);
                }
            } else {
                discussLayout.setVisibility(discussPanelHidden ? View.VISIBLE : View.GONE);
                topLayout.setVisibility(discussPanelHidden ? View.VISIBLE : View.GONE);

                if (!TextUtils.isEmpty(topContent.getText().toString())) {
                    // The old top line and its saved avatar move down before the new line takes
                    // the top panel.
                    discussContent.setText(topContent.getText().toString());
                    topContent.setText(text);
                    if (Util.isOnMainThread() && !activity.isFinishing()) {
                        Glide.with(activity).load(topAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().into(discussImage);
                        Glide.with(activity).load(url).placeholder(R.drawable.default_header).dontAnimate().into(topImage);
                    }
                } else {
                    topContent.setText(text);
                    if (Util.isOnMainThread() && !activity.isFinishing()) {
                        Glide.with(activity).load(url).placeholder(R.drawable.default_header).dontAnimate().into(topImage);
                    }
                }
                // Saved so that the next shift can carry this avatar down with its text.
                topAvatarUrl = url;
            }
        }
    }

    public void setPanelsVisible(boolean visible) {
        if (hostLayout == null || topLayout == null || discussLayout == null) {
            return;
        }
        // A panel shows only when visible is true and its text is non-empty, so a panel that never
        // received a line stays gone even when visible is true.
        hostLayout.setVisibility(visible && !TextUtils.isEmpty(hostContent.getText().toString()) ? View.VISIBLE : View.GONE);
        topLayout.setVisibility(visible && !TextUtils.isEmpty(topContent.getText().toString()) ? View.VISIBLE : View.GONE);
        discussLayout.setVisibility(visible && !TextUtils.isEmpty(discussContent.getText().toString()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Overwrites isTopMode and refreshes both panels from the given values, with canVisible
     * deciding their visibility. In top mode the top panel always takes topstring, and the discuss
     * panel changes only when discussString is non-empty. In non-top mode a non-empty
     * discussString fills both panels, while an empty one puts topstring into the discuss panel
     * and leaves the top panel alone.
     */
    public void updateTopAndDiscuss(boolean isTop, String topAvatarUrl, String topstring, String discussAvatarUrl, String discussString, boolean canVisible) {
        isTopMode = isTop;
        // 置顶模式
        if (isTopMode) {
            // 置顶框显示
            if (topLayout != null) {
                topLayout.setVisibility(canVisible ? View.VISIBLE : View.GONE);
                topContent.setText(topstring);
                this.topAvatarUrl = topAvatarUrl;
                if (Util.isOnMainThread() && !activity.isFinishing()) {
                    // Loads through the application object rather than the activity, so this Glide
                    // request is not tied to the activity's lifecycle.
                    Glide.with(ChunyuApp.instance).load(topAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(topImage);
                }
            }

            // 讨论框显示
            if (!TextUtils.isEmpty(discussString) && discussLayout != null) {
                discussLayout.setVisibility(canVisible ? View.VISIBLE : View.GONE);
                discussContent.setText(discussString);
                // With an empty discussAvatarUrl the text changes but the previous discuss avatar
                // stays.
                if (!TextUtils.isEmpty(discussAvatarUrl)) {
                    if (Util.isOnMainThread() && !activity.isFinishing()) {
                        Glide.with(activity).load(discussAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(discussImage);
                    }
                }
            }

        }
        // 非置顶模式
        else {
            // 讨论栏有内容
            if (!TextUtils.isEmpty(discussString)) {
                // 置顶框显示
                if (topLayout != null) {
                    topLayout.setVisibility(canVisible ? View.VISIBLE : View.GONE);
                    this.topAvatarUrl = discussAvatarUrl;
                    topContent.setText(topstring);
                    if (Util.isOnMainThread() && !activity.isFinishing()) {
                        // topAvatarUrl on this line is the parameter, which shadows the field
                        // assigned just above from discussAvatarUrl.
                        Glide.with(activity).load(topAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(topImage);
                    }
                }

                // 讨论框显示
                if (discussLayout != null) {
                    discussLayout.setVisibility(canVisible ? View.VISIBLE : View.GONE);
                    discussContent.setText(discussString);
                    if (Util.isOnMainThread() && !activity.isFinishing()) {
                        Glide.with(activity).load(discussAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(discussImage);
                    }
                }
            }
            // 讨论栏没有内容，直接显示
            else {
                if (discussLayout != null) {
                    discussLayout.setVisibility(canVisible ? View.VISIBLE : View.GONE);
                    discussContent.setText(topstring);
                    if (Util.isOnMainThread() && !activity.isFinishing()) {
                        // Again the parameter topAvatarUrl, so the discuss panel shows the avatar
                        // that was passed in for the top line.
                        Glide.with(activity).load(topAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(discussImage);
                    }
                }
            }
        }
    }

    public void updateTop(boolean isTop, String topAvatarUrl, String topString, boolean canTopVisible) {
        // 非置顶模式才往下传
        if (!isTopMode) {

            // The move below runs only while the fragment was not already in top mode; isTop is
            // stored first, so a call with isTop false still moves the old line down and stays in
            // non-top mode.
            isTopMode = isTop;

            if (topContent != null) {
                if (!TextUtils.isEmpty(topContent.getText().toString())) {
                    if (discussLayout != null) {
                        discussLayout.setVisibility(canTopVisible ? View.VISIBLE : View.GONE);
                        discussContent.setText(topContent.getText().toString());
                        // The moved line keeps its saved avatar only when one was recorded;
                        // otherwise the discuss image keeps whatever it showed before.
                        if (!TextUtils.isEmpty(this.topAvatarUrl) && Util.isOnMainThread() && !activity.isFinishing()) {
                            Glide.with(activity).load(this.topAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(discussImage);
                        }
                    }
                }
            }
        }

        // Runs on every call: the top panel is replaced with the new text and avatar, and the URL
        // is kept for a later shift.
        if (topLayout != null) {
            topLayout.setVisibility(canTopVisible ? View.VISIBLE : View.GONE);
            topContent.setText(topString);
            this.topAvatarUrl = topAvatarUrl;
            if (Util.isOnMainThread() && !activity.isFinishing()) {
                Glide.with(ChunyuApp.instance).load(topAvatarUrl).placeholder(R.drawable.default_header).dontAnimate().centerCrop().into(topImage);
            }
        }
    }

    /**
     * Only hides the container view; it does not reset the helper or touch the keyboard.
     */
    public void hideContainer(){
        if(fragmentContainer.getVisibility()==View.VISIBLE) {

            fragmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPanelTouch() {

    }

    /**
     * Acts as backspace for the emoji panel. If the character before the cursor is "]" and the
     * last "[" before the cursor is fewer than 6 characters back, the whole bracket token is
     * removed: "hi[ab]" with the cursor at 6 finds "[" at 2, 6 - 2 = 4, leaving "hi". "[abcdef]"
     * at 8 gives 8 > 5, so only "]" goes. With the cursor at 0 nothing happens.
     */
    @Override
    public void onDeleteClick() {
        int index = editText.getSelectionStart();
        String content = editText.getText().toString();
        if (index <= 0) {
            return;
        }
        String lastChar = content.substring(index - 1, index);
        // 光标前是表情时整段删除
        if ("]".equals(lastChar)) {
            String subStr = content.substring(0, index);
            int lastIndex = subStr.lastIndexOf("[");
            if (lastIndex >= 0 && index - lastIndex < 6) {
                editText.getText().delete(lastIndex, index);
                return;
            }
        }
        editText.getText().delete(index - 1, index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 200 with RESULT_OK is forwarded; a cancelled pick reports nothing, and the
        // list goes to the listener exactly as the picker returned it.
        if(requestCode==200&&resultCode== Activity.RESULT_OK){
            ArrayList<String> photoList = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            if (inputListener != null) {
                inputListener.onImagesSelected(photoList);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_commit:
                if (inputListener != null) {
                    // The trimmed text is sent, but the box is cleared only when its untrimmed
                    // length is at least 5: after sending "hi" the text stays, after "hello" it is
                    // cleared.
                    inputListener.onTextSend(editText.getText().toString().trim());
                }

                if(editText.length()>=5){
                    clearInput();
                }
                break;

            case R.id.discuss_area_layout:
                if (discussListener != null) {
                    // Without a DiscussListener the tap does nothing, not even resetting the
                    // helper.
                    inputManager.reset();
                    discussListener.onDiscuss();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (editText != null) {
            // Focus is removed while paused and restored in onResume.
            editText.setFocusable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (editText != null) {
            // On Android, making a view focusable in touch mode also makes it focusable again,
            // which undoes the onPause change.
            editText.setFocusableInTouchMode(true);
        }
        // When the panel container is still showing on return, the keyboard is hidden.
        if (fragmentContainer != null && fragmentContainer.getVisibility() == View.VISIBLE) {
            hideKeyboard();
        }
    }

}
