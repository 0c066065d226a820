/*
 * Preference with a custom layout whose background depends on a position attribute and whose
 * widget frame can show an arrow icon. The click listener set by callers is stored apart from the
 * one the base class holds. When the preference has an intent, getView installs a shared default
 * listener. That listener unchecks the preference, lets the caller's listener handle the click and
 * otherwise launches the intent. Each binding through getView and onBindView finds the widget
 * frame again.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.support.libs.R;
import com.support.libs.utils.DeviceUtil;
import com.support.libs.utils.LogUtil;

public class MyPreference extends Preference {
    /**
     * Shared by every instance, so it reads all state from the preference passed in. If
     * startActivity fails, a toast is shown and the click still counts as handled.
     */
    private static final OnPreferenceClickListener defaultClickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = false;

            MyPreference myPreference = (MyPreference) preference;
            if (myPreference.isChecked()) {
                myPreference.setChecked(false, true);
            }

            OnPreferenceClickListener userClickListener = preference.getOnPreferenceClickListener();
            if (userClickListener != null && userClickListener.onPreferenceClick(preference)) {
                handled = true;
            } else {
                Intent intent = preference.getIntent();
                if (intent != null) {
                    try {
                        preference.getContext().startActivity(intent);
                    } catch (Throwable t) {
                        Toast.makeText(preference.getContext(), "No activity found to handle intent: " + intent, Toast.LENGTH_SHORT).show();
                    }

                    handled = true;
                }
            }

            return handled;
        }
    };
    private boolean checked;
    private ViewGroup widgetFrame;
    /**
     * Background choice for setBackgroundByPosition. It is 3 when the attribute is absent, which
     * selects the solo background.
     */
    private int position;
    /**
     * The listener set by callers, kept even while the base class holds the default listener
     * instead.
     */
    private OnPreferenceClickListener userClickListener;
    private boolean showWidget;

    public MyPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_layout);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PositionablePreference, defStyle, 0);
        position = ta.getInt(R.styleable.PositionablePreference_position, 3);
        showWidget = ta.getBoolean(R.styleable.PositionablePreference_showWidget, true);
        if (showWidget) {
            setWidgetLayoutResource(R.layout.preference_widget_right_arrow);
        }
        ta.recycle();
    }

    /**
     * 0 is top, 1 middle, 2 bottom and any other value solo; a null view is ignored.
     */
    public static void setBackgroundByPosition(View view, int position) {
        if (view != null) {
            switch (position) {
                case 2:
                    view.setBackgroundResource(R.drawable.bg_preference_bottom_normal);
                    break;
                case 1:
                    view.setBackgroundResource(R.drawable.bg_preference_middle_normal);
                    break;
                case 0:
                    view.setBackgroundResource(R.drawable.bg_preference_top_normal);
                    break;
                default:
                    view.setBackgroundResource(R.drawable.bg_preference_solo_normal);
                    break;
            }
        }
    }

    /**
     * With manual true only the icon is refreshed and the frame's visibility is left alone. The
     * frame's first child is taken to be an ImageView.
     */
    private void updateWidget(boolean manual) {
        if (widgetFrame != null) {
            if (!manual) {
                widgetFrame.setVisibility(showWidget ? View.VISIBLE : View.GONE);
            }

            if (showWidget) {
                ImageView imageView = (ImageView) widgetFrame.getChildAt(0);
                imageView.setImageResource(checked ? R.drawable.ic_preference : R.drawable.ic_preference); // same icon for both states
            }
        }
    }

    private void refreshWidget() {
        updateWidget(false);
    }

    /**
     * Only a real change is stored, and the widget is redrawn only when update is true.
     */
    public void setChecked(boolean checked, boolean update) {
        if (this.checked != checked) {
            this.checked = checked;
            if (update) {
                updateWidget(true);
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        return userClickListener;
    }

    /**
     * The base listener is chosen again on every call, so it follows whether an intent is set at
     * that moment. widgetFrame is cleared so a frame from an earlier view is not used before
     * onBindView finds the new one. Any failure in the base getView is logged and null is
     * returned.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (getIntent() != null) {
            super.setOnPreferenceClickListener(defaultClickListener);
        } else {
            super.setOnPreferenceClickListener(userClickListener);
        }

        widgetFrame = null;

        View view = null;
        try {
            view = super.getView(convertView, parent);
        } catch (Throwable t) {
            LogUtil.error("Lib.MyPreference", "Exception in Preference.getView()", t);
        }

        return view;
    }

    @Override
    protected void onBindView(View view) {
        // The view is null when the base getView failed.
        if (view != null) {
            super.onBindView(view);

            // find widget frame and update widget
            widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
            refreshWidget();

            if (!DeviceUtil.useSystemStyle()) {
                View v = view.findViewById(R.id.preference_background);
                setBackgroundByPosition(v, position);
            }
        }
    }

    /**
     * With an intent the listener is only stored, for the default listener to call; otherwise it
     * also goes straight to the base class.
     */
    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        if (getIntent() != null) {
            userClickListener = onPreferenceClickListener;
        } else {
            userClickListener = onPreferenceClickListener;
            super.setOnPreferenceClickListener(onPreferenceClickListener);
        }
    }
}
