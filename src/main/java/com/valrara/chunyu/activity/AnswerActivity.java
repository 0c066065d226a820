/*
 * Runs a timed quiz event screen: it applies for the event over the API, counts down to the start,
 * then takes the first question from an IM message and later ones from answer responses, each
 * shown for ten seconds with up to four options. One Handler drives three timers: what 3 counts
 * down to the start, what 1 counts down a question and then reveals the correct option, and what
 * 2, five seconds later, moves to the next question or to the result. Each answer response either
 * carries the next question or, with none, the final correctness status. Shared flags (timeUp,
 * responded, answeredCorrectly, isAnswering) pass state between the click, network, IM and timer
 * paths.
 */
package com.valrara.chunyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.LogUtil;
import com.support.libs.utils.ToastUtils;
import com.support.libs.volley.callback.JsonCallback;
import com.support.libs.widgets.CommonDialog;
import com.valrara.chunyu.ActivityApi;
import com.valrara.chunyu.ChunyuApp;
import com.valrara.chunyu.R;
import com.valrara.chunyu.im.MessageReceiver;
import com.valrara.chunyu.manager.AccountManager;
import com.valrara.chunyu.model.KeyValue;
import com.valrara.chunyu.preference.PrefsUtil;
import com.valrara.chunyu.widget.BonusSuccessDialog;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题活动activity
 *
 */
public class AnswerActivity extends BaseActivity implements MessageReceiver.MessageListener{
    private String eventId;         // 活动ID
    private String questionId;      // 问题ID
    private String answerId;        // 选项ID
    /**
     * Count of free-answer passes from the launching intent, defaulting to 0; it is only shown in
     * freeText.
     */
    private int freeCount;
    /**
     * True from showQuestion until showResult; while true, back and the left button ask for
     * confirmation instead of closing.
     */
    private boolean isAnswering;
    private String questionTitle;
    /**
     * Set by the first IM message so that only that message is parsed as a question; later
     * messages are treated as reward notices.
     */
    private boolean questionLoaded;
    private LinearLayout topLayout;
    private LinearLayout statusLayout;
    private LinearLayout questionLayout;
    private LinearLayout timeLayout;
    private LinearLayout imgLayout;
    private LinearLayout infoLayout;
    private LinearLayout startLayout;
    private LinearLayout startTimeLayout;
    private TextView statusTitle;
    private TextView statusDesc0;
    private TextView statusDesc1;
    private TextView statusDesc2;
    private TextView freeText;
    private TextView questionTimeText;
    private TextView questionTitleView;
    private TextView startStatusText;
    private TextView startTimeText;
    private Button statusButton;
    private ImageView statusImage;
    private TextView[] optionTexts;
    private ImageView[] optionImages;

    /**
     * Options of the current question in display order; parseQuestion only appends, so callers
     * clear it first. Index i maps to optionLayouts[i], optionTexts[i], optionImages[i] and label
     * optionLabels[i].
     */
    private List<KeyValue> options = new ArrayList<KeyValue>();
    private LinearLayout[] optionLayouts;
    private String[] optionLabels = {"A.", "B.", "C.", "D."};
    /**
     * -1 means no option picked for the current question; showQuestion resets it.
     */
    private int selectedIndex = -1;
    /**
     * True once the server accepted the submitted answer; the countdown's zero step sets it back
     * to false on a wrong or missing pick, which sends the flow to the result screen.
     */
    private boolean responded = false;
    /**
     * Set from answer_status only when an answer response carries no next question.
     */
    private boolean answeredCorrectly = false;
    /**
     * Locks the options: set by the first click and when the countdown hits zero, cleared only
     * just before a following question is shown.
     */
    private boolean timeUp;

    private CommonDialog exitDialog;
    /**
     * Maps a question id to the index of its correct option; filled by parseQuestion and read when
     * that question's countdown ends.
     */
    private Map<String, Integer> correctIndexMap = new HashMap<>();

    private void showRewardDialog(final double amount, final int number){
        // The dialog is skipped once the activity is finishing, so nothing is shown over a closing
        // screen.
        if(this != null && !this.isFinishing()){
            // Shows the reward amount and number; tapping its wallet action opens
            // MyWalletActivity.
            BonusSuccessDialog dialog = new BonusSuccessDialog(amount,number,this,new BonusSuccessDialog.BonusWalletListener(){

                @Override
                public void onWalletClick() {
                    startActivity(new Intent(AnswerActivity.this,MyWalletActivity.class));
                }
            });
            dialog.show();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_answer_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * Created with the activity, so its messages run on that thread's looper and may touch views.
     * Message data carries the remaining seconds and, for what 1, the question id the countdown
     * belongs to.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                Bundle b = msg.getData();
                // Each tick shows the value, then reposts itself one second later with one less;
                // showQuestion starts at 10, so the user sees 10 down to 0.
                int seconds = b.getInt("seconds", 0);
                String questionId = b.getString("question_id");

                questionTimeText.setText(String.valueOf(seconds));

                if(seconds != 0) {
                    b.putInt("seconds", (seconds - 1));
                    b.putString("question_id", questionId);
                    Message questionMessage = new Message();
                    questionMessage.what = 1;
                    questionMessage.setData(b);
                    timerHandler.sendMessageDelayed(questionMessage, 1000);
                }else{
                    // At zero the options lock. The reveal and the what 2 step run only when a
                    // correct index was recorded for this question id; otherwise nothing further
                    // is scheduled.
                    timeUp = true;
                    if(!TextUtils.isEmpty(questionId) && correctIndexMap.containsKey(questionId)){
                        int correctIndex = correctIndexMap.get(questionId);
                        // A wrong pick or no pick (selectedIndex -1) clears responded, so the what
                        // 2 step shows the result; the picked row, if any, gets the error
                        // background and its mark image in the unselected state.
                        if(correctIndex != selectedIndex) {
                            responded = false;
                            if(selectedIndex != -1){
                                optionLayouts[selectedIndex].setBackgroundResource(R.drawable.answer_error_select_bg);
                                optionLayouts[selectedIndex].setSelected(true);
                                optionImages[selectedIndex].setVisibility(View.VISIBLE);
                                optionImages[selectedIndex].setSelected(false);
                            }
                        }
                        // The correct option gets its mark image in the selected state whether or
                        // not it was the user's pick.
                        optionImages[correctIndex].setVisibility(View.VISIBLE);
                        optionImages[correctIndex].setSelected(true);
                        optionLayouts[correctIndex].setSelected(true);
                        // Leaves five seconds for the reveal before moving on.
                        timerHandler.sendEmptyMessageDelayed(2,5000);
                    }

                }
            }else if(2 == msg.what){
                // Responded and answeredCorrectly means the final response came back correct, so
                // show the result; responded alone means the response carried a next question, so
                // show it; not responded means a wrong, missing or rejected answer, so show the
                // result, whose text depends on answeredCorrectly.
                if(responded){
                    if(answeredCorrectly){
                        showResult();
                    }else{
                        // timeUp must be cleared first or selectOption would ignore clicks on the
                        // new question.
                        timeUp = false;
                        showQuestion();
                    }
                }else{
                    showResult();
                }
            } else if (3 == msg.what) {
                Bundle b = msg.getData();
                int seconds = b.getInt("seconds", 0);

                // Start countdown: shows seconds down to 0, and the -1 message ends the chain.
                // Example: a server second of 7 becomes 10 in applyCallback, so 10 through 0
                // appear one second apart. Values of 100 or more use 43dip text, smaller ones
                // 60dip.
                if (seconds >= 0) {
                    b.putInt("seconds", (seconds - 1));
                    startTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, seconds >= 100 ? 43F : 60F);
                    startTimeText.setText(String.valueOf(seconds));

                    Message questionMessage = new Message();
                    questionMessage.what = 3;
                    questionMessage.setData(b);
                    timerHandler.sendMessageDelayed(questionMessage, 1000);
                } else {
                    // Also drops any other pending what 3 message.
                    timerHandler.removeMessages(3);
                }
            }
        }
    };

    @Override
    protected void setupView() {
        // event_id may be absent; then applyEvent sends nothing and the start text announces the
        // next round.
        eventId = getIntent().getStringExtra("event_id");
        freeCount = getIntent().getIntExtra("answer_free", 0);
        // Registers this activity as the MessageReceiver listener; questions and rewards reach it
        // through onMessage.
        MessageReceiver.setListener(this);

        findViewById(R.id.action_image_left).setOnClickListener(this);
        findViewById(R.id.activity_right_title).setOnClickListener(this);

        freeText = (TextView) findViewById(R.id.answer_question_free);
        questionTimeText = (TextView) findViewById(R.id.answer_question_time);
        timeLayout = (LinearLayout) findViewById(R.id.answer_question_time_layout);
        questionTitleView = (TextView) findViewById(R.id.answer_question_title);
        statusTitle = (TextView) findViewById(R.id.answer_question_status);
        statusDesc0 = (TextView) findViewById(R.id.answer_question_des_0);
        statusDesc1 = (TextView) findViewById(R.id.answer_question_des_1);
        statusDesc2 = (TextView) findViewById(R.id.answer_question_des_2);
        statusLayout = (LinearLayout) findViewById(R.id.answer_question_status_layout);
        questionLayout = (LinearLayout) findViewById(R.id.answer_question_layout);
        imgLayout = (LinearLayout) findViewById(R.id.answer_question_img_layout);
        topLayout = (LinearLayout) findViewById(R.id.answer_top_layout);
        statusImage = (ImageView) findViewById(R.id.answer_question_img_status);
        infoLayout = (LinearLayout) findViewById(R.id.answer_question_info_layout);

        startLayout = (LinearLayout) findViewById(R.id.answer_question_start_layout);
        startTimeLayout = (LinearLayout) findViewById(R.id.answer_question_start_time_layout);
        startStatusText = (TextView) findViewById(R.id.answer_question_start_status);
        startTimeText = (TextView) findViewById(R.id.answer_question_start_time);

        statusButton = (Button) findViewById(R.id.answer_status_text);
        statusButton.setVisibility(View.GONE);
        // Hidden until a failure result shows it.
        statusButton.setOnClickListener(this);

        freeText.setText("免答权"+ freeCount);

        if (TextUtils.isEmpty(eventId)) {
            startStatusText.setText("敬请期待，下期更精彩!");
        }

        applyEvent();

        // Each of the three typed arrays must list four view ids from this layout, and index i in
        // each must belong to the same option row; a missing entry gives id 0.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.answer_question_select);

        optionTexts = new TextView[4];

        for (int i = 0; i < 4; i++) {
            optionTexts[i] = (TextView) findViewById(typedArray.getResourceId(i, 0));
        }

        // Each TypedArray is recycled before the variable is reused for the next array.
        typedArray.recycle();


        typedArray = getResources().obtainTypedArray(R.array.answer_question_select_img);

        optionImages = new ImageView[4];

        for (int i = 0; i < 4; i++) {
            optionImages[i] = (ImageView) findViewById(typedArray.getResourceId(i, 0));
        }

        typedArray.recycle();

        typedArray = getResources().obtainTypedArray(R.array.answer_question_select_layout);

        optionLayouts = new LinearLayout[4];

        for (int i = 0; i < 4; i++) {
            optionLayouts[i] = (LinearLayout) findViewById(typedArray.getResourceId(i, 0));
            // Rows start with the normal selector background; showQuestion restores it after the
            // timer's error background.
            optionLayouts[i].setBackgroundResource(R.drawable.answer_bg_selector);
            optionLayouts[i].setOnClickListener(this);
        }

        typedArray.recycle();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_image_left:
                clickLeftButton();
                break;
            case R.id.activity_right_title:
                // Opens the rules page in WebViewActivity with a title and url extra.
                String url = "http://api.example/mei/static/activity/answer/rule.html";
                Intent intent = new Intent();
                intent.putExtra("name","活动规则");
                intent.setClass(AnswerActivity.this, WebViewActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
                break;
            // The four rows map to indexes 0 to 3 in the same order as the typed arrays.
            case R.id.answer_question_layout_1:
                selectOption(0);
                break;
            case R.id.answer_question_layout_2:
                selectOption(1);
                break;
            case R.id.answer_question_layout_3:
                selectOption(2);
                break;
            case R.id.answer_question_layout_4:
                selectOption(3);
                break;
            case R.id.answer_status_text:
                // Opens the VIP upgrade screen in upgrade mode; the button is visible only on the
                // failure result.
                startActivity(new Intent(AnswerActivity.this, UpgradeVipActivity.class).putExtra("is_upgrade",true));
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops all pending timer messages so no delayed tick updates views of a destroyed
        // activity.
        timerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 正在答题时弹出确认dialog，否则直接关闭本页面
     */
    @Override
    public void onBackPressed() {
        clickLeftButton();
    }

    /**
     * 用户选中一个选项
     */
    private void selectOption(int index) {

        // Only the first click per question counts: setting timeUp blocks further clicks until the
        // next question; the countdown keeps running and still performs the reveal.
        if(!timeUp){
            timeUp = true;
            selectedIndex = index;
            if(selectedIndex != -1){
                // answerId is updated only when the index lies within options.
                if(options.size()>selectedIndex) {
                    answerId = options.get(selectedIndex).getKey();
                }
                optionTexts[selectedIndex].setSelected(true);
                optionLayouts[selectedIndex].setSelected(true);
            }
            // Indexes here come from the four option rows, so the skip flag is false on this path
            // and answer_id is sent.
            submitAnswer(selectedIndex == -1);
        }
    }

    /**
     * 解析问题
     */
    private void parseQuestion(JSONObject dataJson){


        if(dataJson != null) {
            try {
                // The question arrives as a JSON string inside the data object and is parsed a
                // second time.
                String question = dataJson.optString("question");
                JSONObject json = new JSONObject(question);

                if (json != null) {

                    JSONArray array = json.optJSONArray("answer_list");
                    StringBuilder sb = new StringBuilder();
                    sb.append(json.optString("seq"));
                    sb.append(". ");
                    sb.append(json.optString("title"));

                    // Example: seq 3 and title X give the heading "3. X".
                    questionTitle = sb.toString();
                    questionId = json.optString("id");
                    // event_id is replaced by the value inside the question, so later submissions
                    // use it.
                    eventId = json.optString("event_id");
                    String correctAnswers = json.optString("correct_answers");

                    int count = array.length();

                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            KeyValue keyValue = new KeyValue();
                            String id = array.optJSONObject(i).optString("id");
                            keyValue.setKey(id);
                            keyValue.setValue(array.optJSONObject(i).optString("answer"));
                            options.add(keyValue);
                            // Records the index of the first option whose id equals
                            // correct_answers, keeping an earlier entry if this question id was
                            // seen before. i matches the position in options only because callers
                            // clear the list first.
                            if(TextUtils.equals(id,correctAnswers) && !correctIndexMap.containsKey(questionId)){
                                correctIndexMap.put(questionId,i);
                            }
                        }
                    }


                }
            } catch (JSONException e) {
                // A malformed question string is only logged; fields already set keep their
                // values.
                e.printStackTrace();
            }
        }
    }

    /**
     * 提交答案
     *
     * @param isSkip 为true时跳过本题，不提交选项
     */
    private void submitAnswer(boolean isSkip) {
        // Posts the answer for the current event and question with the user token; answerCallback
        // handles the response.
        Map<String, String> map = new HashMap<>();
        map.put("token", AccountManager.getToken());
        map.put("event_id", eventId);
        map.put("question_id", questionId);
        // Empty ids only produce a toast; the request is still sent.
        if(TextUtils.isEmpty(questionId)){
            ToastUtils.showMessage(this,"mQuestionId 为空");
        }
        if (isSkip) {
            // A skip sends is_skip=1 and no answer_id.
            map.put("is_skip", "1");
        } else {
            map.put("answer_id", answerId);
            if(TextUtils.isEmpty(answerId)){
                ToastUtils.showMessage(this,"mAnswerId 为空");
            }
        }
        ActivityApi.request(this, "http://api.example/mei/api/v1/activity_answer/answer_question", map, answerCallback, false);
    }

    /**
     * im init
     */

    private void connectIm() {

        // Returns early when the IM client is already connected, so each onResume does not
        // reconnect.
        if(RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED){
            return;
        }
        //连接融云服务器
        String token = PrefsUtil.getString2(ChunyuApp.instance, "prefs_user_im_token", null);
        if (!TextUtils.isEmpty(token)) {
            // The receive listener is set before connecting, so incoming messages go to
            // MessageReceiver, whose listener this activity set in setupView.
            RongIMClient.getInstance().setOnReceiveMessageListener(new MessageReceiver());
            RongIMClient.connect(token, new RongIMClient.ConnectCallback(){

                /**
                 * 连接融云成功
                 */
                @Override
                public void onSuccess(String userid) {

                    // Connection outcomes are only logged; nothing here retries.
                    LogUtil.log("LoginActivity", "--onSuccess");


                }

                /**
                 * 连接融云失败
                 */
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    LogUtil.log("LoginActivity", "--onError");
                }

                @Override
                public void onTokenIncorrect() {
		         LogUtil.log("LoginActivity","--onTokenIncorrect");
		        }
            });


        }
    }
    /**
     * 显示问题
     */
    private void showQuestion() {
        // Resets per-question state, starts the ten-second what 1 countdown tagged with the
        // current question id, and fills up to four option rows from options.
        isAnswering = true;
        // 新题从未作答开始，上一题的选择不算数
        selectedIndex = -1;
        responded = false;
        answeredCorrectly = false;
        Message questionMessage = new Message();
        questionMessage.what = 1;
        Bundle bundle = new Bundle();
        bundle.putInt("seconds", 10);
        bundle.putString("question_id",questionId);
        questionMessage.setData(bundle);
        // The first tick is sent at once, so 10 shows immediately.
        timerHandler.sendMessage(questionMessage);

        questionTitleView.setText(questionTitle);
        topLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
        questionLayout.setVisibility(View.VISIBLE);
        int count = options.size();
        StringBuilder sb;
        // Rows beyond the option count are hidden; every row's mark, selection and background are
        // reset, undoing the previous reveal.
        for (int i = 0; i < 4; i++) {
            if (i < count) {
                optionLayouts[i].setVisibility(View.VISIBLE);
                sb = new StringBuilder();
                sb.append(optionLabels[i]);
                sb.append(" ");
                sb.append(options.get(i).getValue());
                optionTexts[i].setText(sb.toString());
            } else {
                optionLayouts[i].setVisibility(View.GONE);
            }
            optionImages[i].setVisibility(View.GONE);
            optionLayouts[i].setSelected(false);
            optionTexts[i].setSelected(false);
            optionImages[i].setSelected(false);
            optionLayouts[i].setBackgroundResource(R.drawable.answer_bg_selector);
        }
    }

    /**
     * 检查活动是否开始
     */


    private void applyEvent() {

        // Needs both a login token and an event id; otherwise no apply request is made and the
        // start screen keeps its text.
        if(TextUtils.isEmpty(AccountManager.getToken()))
            return;

        if (TextUtils.isEmpty(eventId))
            return;

        Map<String, String> map = new HashMap<>();
        map.put("token", AccountManager.getToken());
        map.put("event_id", eventId);
        ActivityApi.request(this, "http://api.example/mei/api/v1/activity_answer/apply", map, applyCallback, false);
    }

    JsonCallback applyCallback = new JsonCallback(){

        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, String> cookies) {
            // Switches to the waiting screen whatever the result code.
            topLayout.setVisibility(View.GONE);
            statusTitle.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            questionLayout.setVisibility(View.GONE);
            JSONObject result = jsonObject.optJSONObject("result");
            // On code "0" the start countdown runs from the server's second plus 3; any other code
            // shows the server's message instead.
            if("0".equalsIgnoreCase(result.optString("code"))){
                JSONObject data = jsonObject.optJSONObject("data");
                Log.d("testuser",data.optInt("second")+"");
                int seconds = data.optInt("second") +3;
                startStatusText.setText("活动即将开始");
                startTimeLayout.setVisibility(View.VISIBLE);

                startTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, seconds >= 100 ? 43F : 60F);
                startTimeText.setText(String.valueOf(seconds));

                Message questionMessage = new Message();
                questionMessage.what = 3;
                Bundle bundle = new Bundle();
                bundle.putInt("seconds", seconds);
                questionMessage.setData(bundle);
                timerHandler.sendMessage(questionMessage);

            }else{
                String msg = result.optString("message");
                startStatusText.setText(msg);
            }
        }

        // Failures are ignored; the screen stays as set up.
        @Override
        public void onError(String s) {

        }
    };


    /**
     * 显示结果
     */
    private void showResult() {
        // Ends answering so back closes directly, and cancels any pending countdown or advance
        // message.
        isAnswering = false;
        timerHandler.removeMessages(1);
        timerHandler.removeMessages(2);
        statusLayout.setVisibility(View.VISIBLE);
        questionLayout.setVisibility(View.GONE);
        imgLayout.setVisibility(View.VISIBLE);
        timeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        startLayout.setVisibility(View.GONE);
        statusTitle.setVisibility(View.VISIBLE);
        // Success text and image, or failure text with the button that opens the VIP upgrade.
        if (answeredCorrectly) {
            statusTitle.setText("恭喜您完美答题");
            statusDesc0.setText("正在统计通关人数平分奖池");
            statusDesc1.setText("请耐心等待或稍后查看我的钱包");
            statusDesc2.setVisibility(View.VISIBLE);
            statusButton.setVisibility(View.GONE);
            statusImage.setImageResource(R.drawable.icon_answer_success);
        } else {
            statusTitle.setText("很遗憾，您答错啦！");
            statusDesc0.setText("别灰心");
            statusDesc1.setText("多去春语门店涨涨医美知识咩");
            statusImage.setImageResource(R.drawable.icon_answer_white_error);
            statusButton.setVisibility(View.VISIBLE);
            statusButton.setText("获取免答权");

        }
    }

    /**
     * 提交答案后的回调
     */
    JsonCallback answerCallback = new JsonCallback(){

        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, String> cookies) {
            // options are cleared on every response, so a following question is parsed into an
            // empty list.
            options.clear();
            // On success responded becomes true; an empty question field means no further
            // question, and answer_status 0 marks a correct finish. A non-empty question is parsed
            // for the next round and leaves answeredCorrectly false.
            if(ActivityApi.isSuccess(jsonObject)){
                responded = true;
                JSONObject dataJson = jsonObject.optJSONObject("data");
                int answerStatus = dataJson.optInt("answer_status",-1);
                Log.d("testuser",dataJson.toString());
                if(TextUtils.isEmpty(dataJson.optString("question"))){
                    answeredCorrectly = (answerStatus == 0);
                }else{
                    parseQuestion(dataJson);
                }
            }else{
                // A rejected submission leaves responded false, so the advance step shows the
                // result.
                responded = false;
            }
        }

        // Network errors are ignored; responded keeps the false value showQuestion set.
        @Override
        public void onError(String s) {

        }
    };

    /**
     * 收到融云消息：首次加载问题，之后展示奖金
     */
    @Override
    public boolean onMessage(io.rong.imlib.model.Message msg, int i) {
        // The content is cast to TextMessage and its extra read as JSON; amount and number default
        // to 0.
        MessageContent content = msg.getContent();
        try {
            String extra;
            JSONObject dataJson;

            extra = ((TextMessage) content).getExtra();
            Log.d("testuser",extra);
            dataJson = new JSONObject(extra);
            final double amount = dataJson.optDouble("amount",0);
            final int number = dataJson.optInt("number",0);

            // The first message is the question: the list is cleared, the question parsed, and on
            // the UI thread the start countdown stopped and the question shown.
            if(!questionLoaded) {
                options.clear();
                questionLoaded = true;
                parseQuestion(dataJson);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerHandler.removeMessages(3);
                        showQuestion();
                    }
                });
            }else{
                // Later messages open the reward dialog only for a positive amount.
                if(amount > 0){
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRewardDialog(amount,number);
                        }
                    });
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns true after handling, including when the extra fails to parse as JSON.
        return true;
    }

    @Override
    protected void clickLeftButton() {
        // Outside a question the screen closes with RESULT_FIRST_USER; during one the user must
        // confirm first.
        if (!isAnswering) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onResume() {
        // Makes sure the IM connection exists each time the screen returns to the foreground.
        connectIm();
        super.onResume();
    }

    public void showExitDialog() {
        CommonDialog.CommonDialogBuilder dialogBuilder = new CommonDialog.CommonDialogBuilder(this);
        dialogBuilder.setMessage("退出答题将失去瓜分奖池资格").setPositiveButton("是").setNegativeButton("否").setCancelable(true);
        dialogBuilder.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the positive button closes the screen, with the same result code as a
                // normal close.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            }
        });
        // Any earlier exit dialog is dismissed before the new one is shown, so only one stays
        // open.
        if (null != exitDialog) {
            exitDialog.dismiss();
        }
        exitDialog = dialogBuilder.create();
        exitDialog.show();
    }
}
