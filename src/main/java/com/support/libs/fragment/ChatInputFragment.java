/*
 * Chat input bar that switches between typed text, voice recording, an emoji panel and an image
 * picker, and also offers cancel, delete and select-all controls. SoftInputHelper watches the four
 * trigger views and calls onPanelShown with the one that was tapped, which then sets the
 * visibility of the buttons and layouts for that mode. The emoji panel is a child EmoFragment,
 * added into the panel container on first use. Finished text, recordings and picked images go out
 * through SendListener, and the cancel, delete and select-all actions go through InputListener.
 * onViewInflated must run before any mode switch, since every view field is found there.
 */
package com.support.libs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.support.libs.R;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.model.Emo;
import com.support.libs.utils.SpannableUtils;
import com.support.libs.utils.SoftInputHelper;
import com.valrara.chunyu.widget.AudioSendButton;

import java.util.ArrayList;

public class ChatInputFragment extends BaseFragment implements EmoFragment.EmoListener,
        SoftInputHelper.OnPanelShowListener, AudioSendButton.AudioFinishListener {
    private View container;
    private View voiceInput;
    private View keyboardInput;
    private View keyboardInputLayout;
    private View emoInput;
    private View inputCommit;
    private View imageInput;
    private RelativeLayout editLayout;
    /**
     * Created lazily on the first emoji tap and then kept for the fragment's lifetime.
     */
    private EmoFragment emoFragment;
    private EditText textEdit;
    private AudioSendButton voiceInputButton;
    private SoftInputHelper softInputHelper;
    private View listContainer;
    private CheckBox selectAllCheckBox;
    private InputListener inputListener;
    private Boolean emoEnabled = true;
    private SendListener sendListener;

    /**
     * Called by AudioSendButton when a recording finishes; path and length pass straight to the
     * send listener, in the opposite argument order.
     */
    @Override
    public void onAudioFinished(float length, String path) {
        if (sendListener != null) {
            sendListener.onVoiceSend(path, length);
        }
    }

    /**
     * Outgoing content; each call site skips its callback while no listener is set.
     */
    public interface SendListener {
        /**
         * send text message
         */
        public void onSend(String text);

        /**
         * send Voice
         */
        public void onVoiceSend(String path, float length);

        /**
         * send selected images
         */
        public void onImagesSelected(ArrayList<String> paths);
    }

    /**
     * Callbacks for the cancel, delete and select-all controls wired in onViewInflated.
     */
    public interface InputListener {
        /**
         * for hiding panel
         */
        public void onCancel();

        /**
         * called when the select-all state changes
         */
        public void onSelectAllChanged(boolean isChecked);

        public void onDelete();
    }

    /**
     * Touches on the emoji grids are ignored here.
     */
    @Override
    public void onPanelTouch() {


    }

    @Override
    public void onPanelShown(View trigger, int panelHeight) {
        int id = trigger.getId();
        // Keyboard mode shows the text row and the voice toggle and hides the keyboard toggle; the
        // send button replaces the image button only when text exists, the same rule the
        // TextWatcher applies while typing.
        if (R.id.keyboard_input == id) {
            hideEmoPanel();
            voiceInputButton.setVisibility(View.GONE);
            keyboardInputLayout.setVisibility(View.VISIBLE);
            emoInput.setVisibility((emoEnabled ? View.VISIBLE : View.GONE));
            voiceInput.setVisibility(View.VISIBLE);
            keyboardInput.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            if (textEdit.getText().length() > 0) {
                inputCommit.setVisibility(View.VISIBLE);
                imageInput.setVisibility(View.GONE);

            } else {
                imageInput.setVisibility(View.VISIBLE);
                inputCommit.setVisibility(View.GONE);
            }
        } else if (R.id.voice_input == id) {
            // Voice mode resets the helper, hides the text row and the emoji button, and shows the
            // recording button.
            softInputHelper.reset();
            voiceInputButton.setVisibility(View.VISIBLE);
            keyboardInputLayout.setVisibility(View.GONE);
            emoInput.setVisibility(View.GONE);
            voiceInput.setVisibility(View.GONE);
            keyboardInput.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            inputCommit.setVisibility(View.GONE);
            imageInput.setVisibility(View.VISIBLE);
        } else if (R.id.emo_input == id) {

            // The child fragment is added once, using the panel height reported by
            // SoftInputHelper; later taps only reveal the container again, so a later height is
            // not applied.
            if (emoFragment == null) {
                emoFragment = EmoFragment.newInstance(panelHeight);
                FragmentManager manager = getChildFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.fragment_container, emoFragment);
                // The listener is set before commit, so it is in place before the child's views
                // exist.
                emoFragment.setEmoListener(this);
                transaction.show(emoFragment);
                transaction.commit();
            }
            container.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        } else if (R.id.image_input == id) {
            // Request code 200 is matched in onActivityResult.
            softInputHelper.reset();
            Intent intent = new Intent(activity, MultiImageSelectorActivity.class);

            startActivityForResult(intent, 200);
        }
    }

    @Override
    public void onEmoClick(Emo emo) {
        // Keeps the text at 300 characters or fewer: with a 4-character token, 296 existing
        // characters still fit (296 <= 296), but 297 do not.
        if (textEdit.getText().length() <= 300 - emo.character.length()) {
            SpannableString spannableString = SpannableUtils.getEmoSpan(getActivity(), emo.resId, emo.character);
            int index = textEdit.getSelectionStart();
            Editable edit = textEdit.getText();// 获取编辑框内容
            edit.insert(index, spannableString);// 光标所在位置插入文字
            textEdit.setSelection(index + spannableString.length());
        }
    }

    /**
     * Unlike keyboard mode in onPanelShown, this leaves inputCommit as it was and always shows the
     * image button, even when text is present.
     */
    public void showTextInput() {
        if (inputListener != null) {
            inputListener.onCancel();
        }
        voiceInputButton.setVisibility(View.GONE);
        keyboardInputLayout.setVisibility(View.VISIBLE);
        emoInput.setVisibility((emoEnabled ? View.VISIBLE : View.GONE));
        voiceInput.setVisibility(View.VISIBLE);
        keyboardInput.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        imageInput.setVisibility(View.VISIBLE);
    }

    public void setSendListener(SendListener listener) {
        this.sendListener = listener;
    }

    public void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }

    public void clearInput() {
        if (textEdit != null) {
            textEdit.setText("");
        }
    }

    /**
     * Hides only the emoji container and the edit layout; the keyboard is left as it is.
     */
    public void hideEmoPanel() {
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
        }
        if (editLayout.getVisibility() == View.VISIBLE) {
            editLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDeleteClick() {
        // Works on the text before the cursor. Example: in "hi[ab]" with the cursor at 6, the text
        // ends in "]", the last "[" before it is at 2, and 6 - 2 = 4 < 6, so characters 2..6 are
        // removed at once; in "hi[abcdef]" the gap is 8, so only "]" is removed. A cursor at 0
        // deletes nothing.
        int position = textEdit.getSelectionStart();
        String content = textEdit.getText().toString();
        if (position > 0) {
            String text = content.substring(position - 1, position);
            if ("]".equals(text)) {
                String st = content.substring(0, position);
                int start = st.lastIndexOf("[");
                // an emoji token looks like "[xx]", delete it as a whole
                if (start >= 0 && position - start < 6) {
                    textEdit.getText().delete(start, position);
                    return;
                }
            }
            textEdit.getText().delete(position - 1, position);
        }

    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View root) {

        // Every view is looked up here, and SoftInputHelper is built last because it takes several
        // of them.
        textEdit = (EditText) root.findViewById(R.id.text_edit);
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text, even spaces, swaps the image button for the send button.
                boolean hasText = !TextUtils.isEmpty(s);
                imageInput.setVisibility((hasText ? View.GONE : View.VISIBLE));
                inputCommit.setVisibility((hasText ? View.VISIBLE : View.GONE));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // fragment_container is both the panel the helper shows and the host of the child
        // EmoFragment.
        container = root.findViewById(R.id.fragment_container);
        // This fragment is the click listener for the edit controls and the send button, and
        // onClick tells them apart by id.
        root.findViewById(R.id.cancel_btn).setOnClickListener(this);
        root.findViewById(R.id.delete_btn).setOnClickListener(this);
        root.findViewById(R.id.select_all_btn).setOnClickListener(this);
        selectAllCheckBox = (CheckBox) root.findViewById(R.id.select_all_cb);

        emoInput = root.findViewById(R.id.emo_input);
        if (!emoEnabled) {
            emoInput.setVisibility(View.GONE);
        }

        selectAllCheckBox.setOnClickListener(this);
        voiceInput = root.findViewById(R.id.voice_input);
        keyboardInput = root.findViewById(R.id.keyboard_input);
        keyboardInputLayout = root.findViewById(R.id.keyboard_input_layout);
        voiceInputButton = (AudioSendButton) root.findViewById(R.id.voice_input_button);
        voiceInputButton.setAudioFinishListener(this);

        inputCommit = root.findViewById(R.id.input_commit);
        inputCommit.setOnClickListener(this);
        imageInput = root.findViewById(R.id.image_input);

        // The panel starts hidden until the emoji trigger opens it.
        container.setVisibility(View.GONE);
        editLayout = (RelativeLayout) root.findViewById(R.id.edit_layout);
        softInputHelper = SoftInputHelper.create(activity)
                .setPanelView(container)
                .setListContainer(listContainer)
                .setEditText(textEdit)
                .addTriggerView(voiceInput)
                .addTriggerView(keyboardInput)
                .addTriggerView(imageInput)
                .addTriggerView(emoInput)
                .start();
        softInputHelper.setListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 200 matches the picker launch in onPanelShown; the list comes from the
        // EXTRA_RESULT extra.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {

            ArrayList<String> path = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            if (sendListener != null) {
                sendListener.onImagesSelected(path);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.input_commit == id) {
            // The text is trimmed before sending, so whitespace-only input reaches onSend as an
            // empty string; the field is cleared even when no listener is set.
            String text = textEdit.getText().toString().trim();
            if (sendListener != null) {
                sendListener.onSend(text);
            }

            clearInput();
        } else if (R.id.cancel_btn == id) {
            showTextInput();
        } else if (R.id.delete_btn == id) {

            if (inputListener != null) {
                inputListener.onDelete();
            }
            // After a delete, the bar returns to text mode with the same visibility settings as
            // showTextInput, but without calling onCancel.
            voiceInputButton.setVisibility(View.GONE);
            keyboardInputLayout.setVisibility(View.VISIBLE);
            emoInput.setVisibility((emoEnabled ? View.VISIBLE : View.GONE));
            voiceInput.setVisibility(View.VISIBLE);
            keyboardInput.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            imageInput.setVisibility(View.VISIBLE);
        } else if (R.id.select_all_cb == id || R.id.select_all_btn == id) {
            // The button toggles the checkbox in code; a tap on the checkbox itself has already
            // toggled it, so both paths report the new state.
            if (R.id.select_all_btn == id) {
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
            }
            if (inputListener != null) {
                inputListener.onSelectAllChanged(selectAllCheckBox.isChecked());
            }
        }
    }

    private void hideKeyboard() {
        if (textEdit != null) {
            try {
                // Exceptions, such as those from a fragment with no activity, are swallowed.
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (textEdit != null) {
            // The field is unfocusable while paused; onResume restores it through
            // setFocusableInTouchMode(true), which also makes the view focusable again.
            textEdit.setFocusable(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (textEdit != null) {
            textEdit.setFocusableInTouchMode(true);
        }
        // Keeps the keyboard down while the emoji panel is visible.
        if (container != null && container.getVisibility() == View.VISIBLE) {
            hideKeyboard();
        }

    }

}
