/*
 * A FrameLayout that wraps an inflated EditText and a clear button. The button is visible only
 * while the field has focus and holds non-empty text. Visibility is recomputed after every text
 * change and on every focus change, and clicking the button empties the field and hides the
 * button.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.valrara.chunyu.R;

/**
 * 可清除的EditText
 */
public class ClearableTextView extends FrameLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

	private EditText editText;
	private ImageButton clearButton;

	public ClearableTextView(Context context) {
		super(context);
		initView(context);
	}

	public ClearableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ClearableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// The layout is inflated without a parent and then added with MATCH_PARENT params centred
		// vertically. The clear button starts hidden.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_clearable_textview, null);
		editText = (EditText) view.findViewById(R.id.et_input);
		clearButton = (ImageButton) view.findViewById(R.id.ib_delete);
		editText.addTextChangedListener(this);
		editText.setOnFocusChangeListener(this);
		clearButton.setOnClickListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		addView(view, params);

		setClearVisible(false);
	}

	/**
	 * 设置Clear按钮是否可见
	 */
	public void setClearVisible(boolean isVisible) {
		// Uses INVISIBLE rather than GONE, so the button keeps its layout space. The checks skip
		// setVisibility calls that would not change anything.
		if (isVisible) {
			if (clearButton.getVisibility() != View.VISIBLE)
				clearButton.setVisibility(View.VISIBLE);
		} else {
			if (clearButton.getVisibility() != View.INVISIBLE)
				clearButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setHintText(String color) {
		editText.setHint(color);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		updateClearVisibility();
	}

	@Override
	public void onClick(View v) {
		if (clearButton == v) {
			// Clearing the text also fires afterTextChanged, which hides the button again; the
			// explicit call below does the same.
			editText.getText().clear();
			setClearVisible(false);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		updateClearVisibility();
	}

	/**
	 * 更新clear按钮是否可见
	 */
	private void updateClearVisibility() {
		String text = editText.getText().toString();
		boolean hasFocus = editText.isFocused();
		// Both conditions are needed: text left in a field that has lost focus shows no button.
		if (!TextUtils.isEmpty(text) && hasFocus) {
			setClearVisible(true);
		} else {
			setClearVisible(false);
		}
	}

	/**
	 * 获取去除首尾空白的文本
	 */
	public String getString() {
		// Leading and trailing whitespace is trimmed, so input made only of spaces returns an
		// empty string.
		String token = editText.getText().toString().trim();
		return token;
	}

}
