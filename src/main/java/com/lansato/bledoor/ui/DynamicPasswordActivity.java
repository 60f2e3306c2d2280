/*
 * Lets the user pick a validity window and an open count for a dynamic door password, asks the
 * server for that password, and opens DynamicPasswordShowActivity with the result. onCreate wires
 * the views, registers a receiver for the time-setting broadcast and starts the window at now to
 * now plus two hours. Tapping the start or end row sets booStart and shows a ChooseTime popup; the
 * receiver reads booStart to decide which bound a received time replaces, keeping start before end
 * and the span within 30 days. The create button checks the count into openNumber, then
 * attemptGetPassword posts all fields and branches on the reply's status code.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.GetDynamicPasswordJson;
import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItem;
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.ChooseTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicPasswordActivity extends BaseActivity {
    private Context mContext;
    private static final String TAG = "MyTag";

    private ArrayList<DialogContactAdapterItem> contactsItems = new ArrayList<>();
    /**
     * Changed after onCreate only by the receiver, and always sent and shown in yyyy-MM-dd
     * HH:mm:ss form.
     */
    private Date dateStart;   //开始时间
    private Date dateEnd;    //结束时间

    /**
     * Set only by the create button; it is sent as the total and passed on as the count extra.
     */
    private String openNumber; //开门次数

    private CheckBox checkOpenNum;
    /**
     * Keeps the count field in step with the create button: unchecked fixes it at 9 and disables
     * it, which is the value the button substitutes.
     */
    CompoundButton.OnCheckedChangeListener checkOpenNumOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                etCount.setText("");
                etCount.setEnabled(true);
            }else {
                etCount.setText("9");
                etCount.setEnabled(false);
            }
        }
    };



    private Button btnCreate_pwd;
    View.OnClickListener btnCreate_pwdOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //获取开门次数
            openNumber = etCount.getText().toString().trim();
            // The count is only validated when the user chose to limit it; otherwise the field
            // text is ignored.
            if(checkOpenNum.isChecked()) {
                if(TextUtils.isEmpty(openNumber)) {
                    showToast("请填写开门次数");
                    return;
                }
                // The length test runs first and short-circuits, so Integer.valueOf only sees at
                // most nine characters, which fits an int (999,999,999 < 2,147,483,647); "1000"
                // passes the length test and is then rejected by the value test.
                if (openNumber.length() > 9 || Integer.valueOf(openNumber).intValue() > 999) {
                    showToast("开门次数不能超过999次");
                    return;
                }
            }else {
                openNumber = "9";
            }
            attemptGetPassword();

        }
    };

    private EditText etCount;

    private TextView tvTimeStart;
    /**
     * Shared by the two row listeners and the receiver; whichever row was tapped last decides
     * which bound the next broadcast time updates.
     */
    private boolean booStart;  //true 为开始设置时间   false 为设置结束时间
    private LinearLayout endTimeLayout;
    private LinearLayout startTimeLayout;
    View.OnClickListener tvTimeStartOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            booStart = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            //隐藏输入法
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // The popup is seeded with the current start in milliseconds so the picker opens at
            // the existing value.
            ChooseTime chooseTime = new ChooseTime(DynamicPasswordActivity.this,
                    dateStart.getTime());
            chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };
    private TextView tvTimeEnd;
    View.OnClickListener tvTimeEndOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            booStart = false;
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            //隐藏输入法
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Same as the start row, but seeded with the current end.
            ChooseTime chooseTime = new ChooseTime(DynamicPasswordActivity.this,
                    dateEnd.getTime());
            chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };
    private MyBroadcastReceiver receiver;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_apply1);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("动态密码");

        mContext = this;

        progressDialog = new ProgressDialog(this);
        tvTimeStart = (TextView) findViewById(R.id.timeStart);
        tvTimeEnd = (TextView) findViewById(R.id.timeEnd);
        etCount = (EditText) findViewById(R.id.count);
        btnCreate_pwd = (Button) findViewById(R.id.create_qrcode);
        startTimeLayout = (LinearLayout) findViewById(R.id.startTimeLayout);
        endTimeLayout = (LinearLayout) findViewById(R.id.endTimeLayout);
        checkOpenNum  = (CheckBox) findViewById(R.id.checkOpenNum);

        //注册广播接收器
        receiver = new MyBroadcastReceiver();
        // This action string must match the one compared in onReceive; the receiver is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME");
        registerReceiver(receiver, filter);

        //初始化开始时间和结束时间
        Calendar calendar = Calendar.getInstance();

        // Dates before 2016 are moved into 2016, keeping the rest of the current date and time.
        if(calendar.get(Calendar.YEAR)< 2016) {
            calendar.set(Calendar.YEAR,2016);
        }
        dateStart = calendar.getTime();
        tvTimeStart.setText(DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));

        // 2 * 60 * 60 * 1000 = 7,200,000 ms, small enough for int arithmetic before it is added to
        // the long.
        dateEnd = new Date(dateStart.getTime() + 2 * 60 * 60 * 1000); //设置结束时间为当前时间+2小时
        tvTimeEnd.setText(DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));

        btnCreate_pwd.setText("生成动态密码");
        btnCreate_pwd.setOnClickListener(btnCreate_pwdOnClickListener);

        startTimeLayout.setOnClickListener(tvTimeStartOnClickListener);
        endTimeLayout.setOnClickListener(tvTimeEndOnClickListener);

        checkOpenNum.setOnCheckedChangeListener(checkOpenNumOnCheckedChangeListener);

    }


    private void attemptGetPassword() {
        // A fresh dialog replaces the one from onCreate on each request; every callback path below
        // dismisses this field.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        // The launching intent must carry serialNumber; DynamicPasswordShowActivity supplies it
        // when it reopens this screen.
        String serialNumber = getIntent().getStringExtra("serialNumber");
        Log.e(TAG,"获取到的serialNumber："+serialNumber);

        GetDynamicPasswordJson getDynamicPasswordJson = new GetDynamicPasswordJson();
        getDynamicPasswordJson.setUsername(username);
        getDynamicPasswordJson.setPassword(password);
        getDynamicPasswordJson.setSerialNumber(serialNumber);
        getDynamicPasswordJson.setGmt_begin(DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));
        getDynamicPasswordJson.setGmt_end(DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));
        // openNumber is always set by the create button before this method runs, so the total is
        // never the stale empty value.
        getDynamicPasswordJson.setTotal(openNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://server.example:8443/tnserver/bluetooth/door/owner_auth/pwd",
                getDynamicPasswordJson.getJson());

        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                progressDialog.dismiss();
                showToast("获取动态密码失败");

            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                Log.e(TAG, "onResponse");
                try {
                    JSONObject response = new JSONObject(s);
                    // Dismissed before branching so every status closes it; a status outside 0 to
                    // 3 dismisses the dialog and shows nothing else.
                    progressDialog.dismiss();
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        showToast("获取动态密码失败");
                    } else if (bodyStatus == 1) {
                        //解析data域
                        JSONObject jsonObject = response.getJSONObject("data");
                        String pwd = jsonObject.getString("pwd");

                        // The extra keys here are the ones DynamicPasswordShowActivity reads; the
                        // times are taken from the labels, so they match the values just sent.
                        Intent intent = new Intent(DynamicPasswordActivity.this, DynamicPasswordShowActivity.class);
                        intent.putExtra("content", pwd);
                        intent.putExtra("endTime",tvTimeEnd.getText().toString());
                        intent.putExtra("beginTime",tvTimeStart.getText().toString());
                        intent.putExtra("count",openNumber);
                        startActivity(intent);
                    } else if (bodyStatus == 2) {
                        showToast("账号密码错误");
                    } else if (bodyStatus == 3) {
                        showToast("不支持动态密码授权");
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showToast("获取动态密码失败");
                    e.printStackTrace();
                }
            }
        });
    }

    private void pwdDialog(String pwd){
        // 加载自定义的layout
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_pwd_code, null);
        TextView tvCode = (TextView) dialogLayout.findViewById(R.id.tv_pwd_code);
        tvCode.setText(pwd);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
        // the activity.
        unregisterReceiver(receiver);
    }

    /**
     * 关闭对话框
     */
    private void dimissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; only the OK button of the confirmation dialog calls
        // finish().
        goBackHintDiaglog();
    }

    private void goBackHintDiaglog() {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.dialog_exit, null);
        TextView tvMessage = (TextView) view.findViewById(R.id.message);
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel);
        TextView tvOk = (TextView) view.findViewById(R.id.ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        tvMessage.setText("确认退出密码密码授权界面？");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow shows the same confirmation as the back key instead of
                // leaving at once.
                goBackHintDiaglog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * log
     */
    private void setLog(String str) {
        Log.e(TAG, str);
    }

    /**
     * toast
     */
    private void showToast(final String text) {
        T.show(mContext, text);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME")) {
                // A missing extra gives 0: in end mode that is earlier than any start and is
                // rejected, and in start mode the gap to the end exceeds 30 days and is rejected.
                long time = intent.getLongExtra("set_time", 0);
                if (booStart) {
                    // Start mode: a start later than the end, or more than 30 days before it, is
                    // refused and dateStart stays unchanged.
                    if (time > dateEnd.getTime()) {
                        Toast.makeText(mContext, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
                    } else if((dateEnd.getTime() - time) <= 1000L * 60 * 60 * 24 * 30){
                        dateStart = new Date(time);
                        tvTimeStart.setText(DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));
                        Log.e(TAG,"datestart time=" +time+ " "+ DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));

                    }else {
                        showToast("授权间隔时间不能超过一个月");
                    }

                } else {
                    // End mode: an end before the start is refused outright, while an end too far
                    // ahead is cut back rather than refused.
                    if (time < dateStart.getTime()) {
                        showToast("结束时间不能早于开始时间");
                    } else {
                        if((time - dateStart.getTime()) > 1000L * 60 * 60 * 24 * 30) {
                            showToast("授权间隔时间不能超过一个月");
                            // For example, an end 40 days after the start is replaced by start
                            // plus exactly 30 days, then stored and shown.
                            time = dateStart.getTime() + 1000L * 60 * 60 * 24 * 30;
                        }
                        dateEnd = new Date(time);
                        tvTimeEnd.setText(DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));
                        Log.e(TAG,"结束时间time=" +time+ " "+ DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
        }

    }

}
