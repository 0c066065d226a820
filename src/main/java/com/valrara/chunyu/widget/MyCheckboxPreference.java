/*
 * A CheckBoxPreference with the app's own row and checkbox layouts. It reads a position attribute
 * that chooses its background on bind and writes every setChecked value to PrefsUtil under its
 * key. The position defaults to 3, and the background step is skipped when AppConfig.isVivo is
 * set.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.support.libs.widgets.MyPreference;
import com.valrara.chunyu.R;
import com.valrara.chunyu.preference.AppConfig;
import com.valrara.chunyu.preference.PrefsUtil;

public class MyCheckboxPreference extends CheckBoxPreference {

	public MyCheckboxPreference(Context context) {
		this(context, null);
	}

	public MyCheckboxPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_layout);
		setWidgetLayoutResource(R.layout.preference_widget_checkbox);
		TypedArray style = null;
		try {
			style = context.obtainStyledAttributes(attrs, R.styleable.PositionablePreference, defStyle, 0);
			// Default 3 falls outside the 0 to 2 positions used for top, middle and bottom rows in
			// this package, which map to dedicated backgrounds.
			position = style.getInt(0, 3);
		} catch (NoSuchMethodError e) {
			// If the attribute lookup throws NoSuchMethodError, the same default position of 3 is
			// used.
			position = 3;
		} finally {
			if (style != null)
				style.recycle();
		}
	}
	
	private int position;
	
	@Override
	public boolean isChecked() {
		return super.isChecked();
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Each change is persisted straight after super updates the checkbox, under getKey().
		PrefsUtil.putBoolean2(getContext(), getKey(), checked);
	}
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (!AppConfig.isVivo) {
        	View backgroundView = view.findViewById(R.id.preference_background);
        	// Uses the helper from the imported com.support.libs.widgets.MyPreference, not the
        	// class in this package.
        	MyPreference.setBackgroundByPosition(backgroundView, position);
        }
    }
   
}
