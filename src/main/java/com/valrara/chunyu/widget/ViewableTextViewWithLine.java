/*
 * Builds the same hide-or-show password field as ViewableTextView from a different layout, with
 * its own TextChangeListener whose callback is onTextChanged3. The internal TextWatcher toggles
 * the checkbox when the text goes between empty and non-empty and forwards each change. The
 * setters and getters pass through to the inner EditText or CheckBox.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.valrara.chunyu.R;

public class ViewableTextViewWithLine extends RelativeLayout {

	private CheckBox toggleCheck;
	private EditText editText;
	/**
	 * Starts false, so the first non-empty text makes the checkbox visible and clearing all the
	 * text hides it again.
	 */
	private boolean hasInput = false;
	private boolean isPlaceholder = false;
	private int hintColor, textColor;
	private TextChangeListener changeListener;

	public ViewableTextViewWithLine(Context context) {
		this(context, null);
	}

	public ViewableTextViewWithLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflation has to come first, since setEdittext and setCheckBox find their views inside
		// the inflated layout, and the listeners below need both views.
		LayoutInflater.from(context).inflate(R.layout.viewable_textview_line, this, true);
		setEdittext();
		setCheckBox();
		textColor = getResources().getColor(R.color.default_text_color);
		hintColor = getResources().getColor(R.color.default_text_color);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s) && hasInput){
					toggleCheck.setVisibility(View.GONE);
					hasInput = false;
				}else if(!TextUtils.isEmpty(s) && !hasInput){
					toggleCheck.setVisibility(View.VISIBLE);
					hasInput = true;
				} 
				if (changeListener != null) {
					// onTextChanged runs for each edit and for setText, handing the inner EditText
					// and the full new text to the listener.
					changeListener.onTextChanged3(editText, s.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		toggleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the characters and unchecked masks them; the cursor is then placed
				// at the end so the toggle does not leave it elsewhere.
				if (isChecked) {
				    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
				    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Editable etable = editText.getText();
				Selection.setSelection(etable, etable.length());
			}
		});
	}

	private void setEdittext(){
		editText = (EditText) findViewById(R.id.et_input);
	}
	
	private void setCheckBox(){
		toggleCheck = (CheckBox) findViewById(R.id.cb_view);
	}
	
	public interface TextChangeListener {
		void onTextChanged3(View view, String text);
	}
	
	/**
	 * 功能描述:获取错误信息
	 *
	 */
	public String getError(){
		// Returns an empty string if no error is currently set.
		CharSequence error = editText.getError();
		return error == null ? "" : error.toString().trim();
	}
	
	/**
	 * 功能描述:获取TextView上的文本
	 *
	 */
	public String getText(){
		// The returned text is trimmed, so leading and trailing spaces never reach the caller.
		return editText.getText().toString().trim();
	}
	
	/**
	 * 功能描述:设置错误信息
	 * @param s
	 */
	public void setError(String s){
		editText.setError(s);
	}
	
	/**
	 * 功能描述:设置提示文字的颜色
	 * @param color
	 */
	public void setHintColor(int color){
		editText.setHintTextColor(color);
	}
	
	public void setHintText(String s){
		editText.setHint(s);
	}

	/**
	 * 功能描述:设置是否可见的图标
	 * @param resId
	 */
	public void setImageResource(int resId){
		toggleCheck.setButtonDrawable(resId);
	}
	
	/**
	 * 限制TextView可输入的最大长度
	 * @param length
	 */
	public void setMaxlength(int length){
		// Any filters set earlier are dropped, because setFilters replaces the array; a length of
		// 6 keeps the input to at most 6 characters.
		InputFilter[] filters = {new InputFilter.LengthFilter(length)};
		editText.setFilters(filters);
	}
	
	/**
	 * 功能描述:设置输入框的焦点变化监听(为null时忽略)
	 * @param listener
	 */
	public void setNeedFocusChangeListener(OnFocusChangeListener listener){
		if(listener != null)
			editText.setOnFocusChangeListener(listener);
	}
	
	/**
	 * A single listener is held; a new call replaces it, and passing null turns the forwarding
	 * off.
	 */
	public void setOnChangeListener(TextChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * 功能描述:设置文本内容
	 * @param content
	 */
	public void setText(String content){
		editText.setText(content);
	}
	
	/**
	 * 功能描述:设置文本颜色
	 * @param color
	 */
	public void setTextColor(int color){
		editText.setTextColor(color);
	}

}
