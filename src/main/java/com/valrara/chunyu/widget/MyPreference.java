/*
 * A Preference row whose background depends on its position in a group (0 top, 1 middle, 2 bottom,
 * anything else solo) and which may show a right-arrow widget. When an Intent is set, getView
 * installs a shared interceptor, and the real listener is kept in savedClickListener. The
 * interceptor clears the checked state, calls the saved listener and, if that does not handle the
 * click, launches the Intent. Binding resets the widget frame, background and optional title
 * colour on every bind.
 */
package com.valrara.chunyu.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.support.libs.utils.LogUtil;
import com.valrara.chunyu.R;
import com.valrara.chunyu.preference.AppConfig;

/**
 * Preference with a background chosen by its position in a group and an
 * optional right arrow widget.
 */
public class MyPreference extends Preference {

    /**
     * Shared by all instances. getOnPreferenceClickListener is overridden to return
     * savedClickListener, so the call below reaches the user's listener rather than this
     * interceptor. A failed launch shows a toast and still counts as handled.
     */
    private static final OnPreferenceClickListener clickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final MyPreference me = (MyPreference) preference;
            if (me.isCheckedState()) {
                me.setCheckedState(false, true);
            }
            boolean handled = false;
            OnPreferenceClickListener listener = preference.getOnPreferenceClickListener();
            if (listener != null && listener.onPreferenceClick(preference)) {
                handled = true;
            }

            if (!handled) {
                Intent intent = preference.getIntent();
                if (intent != null) {
                    try {
                        preference.getContext().startActivity(intent);
                    } catch (Throwable ex) {
                        // Any failure to start the activity is reported with a toast.
                        Toast.makeText(preference.getContext(), "No activity found to handle intent: " + intent, Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
            }
            return handled;
        }
    };
    private ViewGroup widgetFrame;
    private boolean checked;
    private boolean showArrow;
    /**
     * The listener as set by callers; it is installed directly on super only when no Intent is
     * present.
     */
    private OnPreferenceClickListener savedClickListener;
    private TextView titleView;
    private int titleColor;
    protected int position;
    private boolean defaultVisible=true;
    private boolean hidden;

    public MyPreference(Context context) {
        this(context, null);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute index 0 gives the position, defaulting to 3, and index 1 gives showArrow,
     * defaulting to true. The arrow widget layout is set only when showArrow is true.
     */
    public MyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(getLayoutRes());
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.PositionablePreference, defStyle, 0);
        position = styled.getInt(0, 3);
        showArrow = styled.getBoolean(1,true);
        if(showArrow){
        	setWidgetLayoutResource(R.layout.preference_widget_right_arrow);
        }
        styled.recycle();
    }
    
    /**
     * A null view is ignored. For example, positions 3 and 4 both fall to the default case and get
     * the solo background.
     */
    public static void setBackgroundByPosition(View emptyView,int position){
        if (emptyView == null) {
            return;
        }
        switch (position) {
        case 0:
            emptyView.setBackgroundResource(R.drawable.bg_preference_top);
            break;
        case 1:
            emptyView.setBackgroundResource(R.drawable.bg_preference_middle);
            break;
        case 2:
            emptyView.setBackgroundResource(R.drawable.bg_preference_bottom);
            break;
        default:
            emptyView.setBackgroundResource(R.drawable.bg_preference_solo);
            break;
        }
    }
    
    /**
     * With forceVisible true the frame's visibility is left as it is; otherwise it follows
     * showArrow. The arrow image goes on the frame's first child, cast to ImageView.
     */
    private void updateWidget(boolean forceVisible) {
        if (widgetFrame != null) {
            if (!forceVisible) {
                widgetFrame.setVisibility(showArrow?View.VISIBLE:View.GONE);
            }
            if(showArrow){
            	ImageView arrow=(ImageView)widgetFrame.getChildAt(0);
	            if (checked){
	            }
            	arrow.setImageResource(R.drawable.ic_preference);
            	
            }
        }
    }
    
    /**
     * Called from the constructor, so an override must not depend on its own subclass's fields,
     * which are not yet initialised at that point.
     */
    protected int getLayoutRes(){
    	return R.layout.preference_layout;
    }
    
    private void resetWidget() {
        updateWidget(false);
    }

    /**
     * Only a real change is stored, and animate true refreshes the widget without changing the
     * frame's visibility.
     */
    public void setCheckedState(boolean checked, boolean animate) {
        if (this.checked != checked) {
            this.checked = checked;
            if (animate) {
                updateWidget(true);
            }
        }
    }

    public boolean isCheckedState() {
        return this.checked;
    }

    @Override
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        return savedClickListener;
    }

    /**
     * Installs the intercepting click listener before the view is bound.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
        // The listener is chosen each time the view is built, so an Intent set after
        // setOnPreferenceClickListener is still intercepted.
        if (getIntent() != null) {
            super.setOnPreferenceClickListener(clickListener);
        } else {
            super.setOnPreferenceClickListener(savedClickListener);
        }
        // The widgetFrame will be set up by getView(), so clear it first
        widgetFrame = null;
        View ret = null;
        try {
            // Any Throwable from the platform is logged, and null is returned instead of a view.
            ret = super.getView(convertView, parent);
        }
        catch (Throwable th) {
            LogUtil.error("TH.MyPreference", "Exception in Preference.getView()", th);
        }
        return ret;
    }

    @Override
    protected void onBindView(View view) {
        if (view == null) {
            return;
        }
        if (hidden) {
            // make item invisible with a height of one pixel.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            view.setVisibility(View.GONE);
        }
        else {
            // Restores full size and visibility, because a recycled row may have been shrunk by
            // the hidden branch.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            view.setVisibility(View.VISIBLE);
            super.onBindView(view);
            // The frame is looked up again after super binds, so updateWidget works on this row's
            // views.
            widgetFrame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
            resetWidget();

            if(!AppConfig.isVivo) {
            	View backgroundView = view.findViewById(R.id.preference_background);
                setBackgroundByPosition(backgroundView,hidden ? 4 : position);
            }

            // Apply a custom title color if one is set.
            titleView = (TextView) view.findViewById(Resources.getSystem().getIdentifier("title", "id", "android"));
            // A titleColor of 0 means no custom colour, and the title keeps its theme colour.
            if (titleView != null && titleColor != 0) {
                titleView.setTextColor(titleColor);
            }
        }
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        if (getIntent() != null) {
            // Clicks are intercepted; keep the listener for getOnPreferenceClickListener().
            savedClickListener = onPreferenceClickListener;
        } else {
            // Without an Intent, super receives the listener directly and no interception happens.
            savedClickListener = onPreferenceClickListener;
            super.setOnPreferenceClickListener(onPreferenceClickListener);
        }
    }
}
