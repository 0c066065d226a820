/*
 * Builds a list dialog in code, in either single-choice or multiple-choice mode. In single mode an
 * item click, and in multi mode the confirm button, both call notifyChoice. notifyChoice collects
 * the checked positions, maps each one to its value or label, passes them to the listener and
 * dismisses the dialog. setChoices fills the list; until it runs, labels is empty and notifyChoice
 * returns without calling back.
 */
package com.support.libs.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.support.libs.R;

import java.util.ArrayList;

/**
 * 选择对话框。单选时点击选项即回调并关闭；多选时勾选后点击“确定”回调。
 * 回调返回选中项的值（未设置值列表时为选项文字）。
 */
public class SingleChoiceDialog extends Dialog {

    public interface ChoiceListener {
        /**
         * @param dialog 对话框
         * @param checkedItems 选中项的值
         */
        void onChoice(DialogInterface dialog, String[] checkedItems);
    }

    private final ChoiceListener listener;
    private final boolean multiChoice;
    private final ListView listView;
    /**
     * Its positions match the list rows and the entries of values; it is never null because
     * setChoices replaces null with an empty list.
     */
    private ArrayList<String> labels = new ArrayList<String>();
    /**
     * May be null or shorter than labels; any checked position past its end falls back to the
     * label text.
     */
    private ArrayList<String> values;

    public SingleChoiceDialog(Context context, ChoiceListener listener, boolean multiChoice) {
        super(context, R.style.Dialog);
        this.listener = listener;
        this.multiChoice = multiChoice;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        listView = new ListView(context);
        listView.setChoiceMode(multiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single mode the ListView has already checked the clicked row before this
                // listener runs, so notifyChoice finds it.
                if (!SingleChoiceDialog.this.multiChoice) {
                    notifyChoice();
                }
            }
        });
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (multiChoice) {
            Button confirmButton = new Button(context);
            confirmButton.setText("确定");
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyChoice();
                }
            });
            content.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        applyWindowSize(context);
    }

    private void applyWindowSize(Context context) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The window is four fifths of the screen width, using integer division: 1080 px gives
        // 1080 - 216 = 864 px.
        params.width = displayMetrics.widthPixels - displayMetrics.widthPixels / 5;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }

    /**
     * 设置选项
     * @param labels 显示的选项文字
     * @param values 选项对应的值，为null时回调选项文字
     * @param selected 默认选中的选项文字
     */
    public void setChoices(ArrayList<String> labels, ArrayList<String> values, String selected) {
        this.labels = labels != null ? labels : new ArrayList<String>();
        this.values = values;
        int layout = multiChoice ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice;
        listView.setAdapter(new ArrayAdapter<String>(getContext(), layout, this.labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(Color.parseColor("#333333"));
                return view;
            }
        });
        // Clears the checks left by an earlier call before the new default is applied.
        listView.clearChoices();
        // The default is matched by label text at its first occurrence, so even in multi mode at
        // most one row starts checked; null or unknown text leaves every row unchecked.
        int index = selected != null ? this.labels.indexOf(selected) : -1;
        if (index >= 0) {
            listView.setItemChecked(index, true);
        }
    }

    private void notifyChoice() {
        ArrayList<String> checked = new ArrayList<String>();
        for (int i = 0; i < labels.size(); i++) {
            if (listView.isItemChecked(i)) {
                checked.add(values != null && i < values.size() ? values.get(i) : labels.get(i));
            }
        }
        // If nothing is checked, for example when confirm is pressed with no ticks, the listener
        // is not called and the dialog stays open.
        if (checked.isEmpty()) {
            return;
        }
        if (listener != null) {
            listener.onChoice(this, checked.toArray(new String[checked.size()]));
        }
        // The dialog is dismissed after the callback even when no listener was set.
        dismiss();
    }
}
