/*
 * Shows a course sign-in QR code with the course name, store address and start time, all taken
 * from Intent extras. Each text view is filled only when its extra is present, so missing values
 * leave the layout's own text. The QR code encodes a fixed page address with the sign-in code
 * appended as a query parameter.
 */
package com.valrara.chunyu.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.DeviceUtil;
import com.valrara.chunyu.R;
import com.valrara.chunyu.widget.QrCodeGenerator;

import java.text.SimpleDateFormat;

/**
 * 二维码的展示页面
 */
public class CodeDetailActivity extends BaseActivity {

    /**
     * Formats in the device's default locale and time zone.
     */
    SimpleDateFormat dateFormat;
    private String signInCode;
    private String courseName;
    private long courseTime;
    private String storeAddress;
    private ImageView codeImage;
    private TextView storeNameView, courseNameView, courseTimeView;

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        // 初始化变量
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        signInCode = getIntent().getStringExtra("sign_in_code");
        courseName = getIntent().getStringExtra("course_name");
        // A missing course_time reads as 0, and then no time is shown.
        courseTime = getIntent().getLongExtra("course_time", 0);
        storeAddress = getIntent().getStringExtra("store_address");

        codeImage = (ImageView) findViewById(R.id.img_course_code);
        storeNameView = (TextView) findViewById(R.id.text_stores_name);
        courseNameView = (TextView) findViewById(R.id.text_course_name);
        courseTimeView = (TextView) findViewById(R.id.text_course_time);

        // 展示变量
        codeImage.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(courseName)) {
            courseNameView.setText(courseName);
        }
        if (!TextUtils.isEmpty(storeAddress)) {
            storeNameView.setText(storeAddress);
        }
        if (courseTime != 0) {
            // The long value is formatted as epoch milliseconds.
            String Time = dateFormat.format(courseTime);
            courseTimeView.setText(Time);
        }
        if (!TextUtils.isEmpty(signInCode)) {
            showQrCode(codeImage, signInCode);
        }
    }

    /**
     * 展示二维码
     */
    public void showQrCode(ImageView qrView, String code) {
        // The code is appended as it is, without URL encoding.
        String text = "http://app-server.example/mei/static/qr/index.html?code=" + code;
        try {
            // The bitmap side is 220 dp converted to pixels. A null result or any thrown error
            // leaves the image view unchanged, and errors are only printed.
            Bitmap qrCode = QrCodeGenerator.createQrCode(text, DeviceUtil.dpToPx(220, getResources()));
            if (qrCode != null) {
                qrView.setImageBitmap(qrCode);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_code_detail_layout;
    }

    @Override
    public void onClick(View v) {
    }
}
