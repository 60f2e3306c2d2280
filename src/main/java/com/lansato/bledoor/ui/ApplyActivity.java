/*
 * Lets a visitor request access from an owner. It collects the owner's account, the visitor count,
 * a remark and a start-end time window, then posts them as JSON with the stored username and
 * password, and reacts to the server's numeric status. Times are picked in a ChooseTime popup, and
 * the choice comes back as a broadcast that the receiver checks against the other end of the
 * window. booStart, set on each time click, tells the receiver which end the next broadcast is
 * for, so the click has to come before the broadcast.
 */
package com.lansato.bledoor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.ChooseTime;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请授权: a visitor asks an owner for access; the owner finds it under 待生效 after a refresh.
 */
public class ApplyActivity extends BaseActivity {
    public static final String APPLY_URL = "https://server.example:8443/tnserver/bluetooth/door/owner_auth_apply";
    private EditText etOwner;
    private EditText etPeople;
    private EditText etRemark;
    private TextView tvTimeStart;
    private TextView tvTimeEnd;
    private Date dateStart;
    private Date dateEnd;
    /**
     * True while the start time is being picked and false for the end time; timeOnClickListener
     * sets it before the popup opens.
     */
    private boolean booStart;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The picked time arrives in milliseconds under set_time; if the extra is missing, the
            // value is 0.
            Date time = new Date(intent.getLongExtra("set_time", 0));
            // A new start must be strictly before the end, and a new end strictly after the start.
            // With the default window of 10:00 to 12:00, a start of 13:00, or of exactly 12:00, is
            // refused and a toast is shown.
            if (booStart && time.before(dateEnd)) {
                dateStart = time;
            } else if (!booStart && time.after(dateStart)) {
                dateEnd = time;
            } else {
                T.show(ApplyActivity.this, booStart ? "开始时间不能晚于结束时间" : "结束时间不能早于开始时间");
            }
            // Runs on every broadcast, so a refused value simply leaves the old times on screen.
            showTimes();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("申请授权");
        etOwner = (EditText) findViewById(R.id.owner);
        etPeople = (EditText) findViewById(R.id.people);
        etRemark = (EditText) findViewById(R.id.remark);
        tvTimeStart = (TextView) findViewById(R.id.timeStart);
        tvTimeEnd = (TextView) findViewById(R.id.timeEnd);
        dateStart = new Date();
        // Defaults to a two-hour window: 2 * 60 * 60 * 1000 = 7,200,000 ms after now.
        dateEnd = new Date(dateStart.getTime() + 2 * 60 * 60 * 1000);
        showTimes();
        tvTimeStart.setOnClickListener(timeOnClickListener);
        tvTimeEnd.setOnClickListener(timeOnClickListener);
        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptApply();
            }
        });
        // Registered here and unregistered in onDestroy, so time broadcasts are handled only while
        // this activity exists.
        registerReceiver(receiver, new IntentFilter(ChooseTime.ACTION_SETTING_TIME));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private final View.OnClickListener timeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compares view identity to decide which date the popup starts from and which field
            // the receiver will update.
            booStart = v == tvTimeStart;
            new ChooseTime(ApplyActivity.this, (booStart ? dateStart : dateEnd).getTime())
                    .showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };

    private void showTimes() {
        tvTimeStart.setText("开始时间：" + DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));
        tvTimeEnd.setText("结束时间：" + DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
    }

    private void attemptApply() {
        String owner = etOwner.getText().toString().trim();
        String people = etPeople.getText().toString().trim();
        // The owner account must be exactly 11 characters after trimming; any other length stops
        // here.
        if (owner.length() != 11) {
            T.show(this, "业主账号不符合");
            return;
        }
        if (TextUtils.isEmpty(people)) {
            T.show(this, "请填写来访人数");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("username", CloudConfig.getCloudConfig().getString(this, "key_username"));
            json.put("password", CloudConfig.getCloudConfig().getString(this, "key_password"));
            json.put("owner", owner);
            // Times are sent as epoch milliseconds taken from Date.getTime.
            json.put("startTime", dateStart.getTime());
            json.put("endTime", dateEnd.getTime());
            json.put("numberOfPeople", Integer.parseInt(people));
            json.put("remark", etRemark.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpRequest request = new OkHttpRequest(1, APPLY_URL, json);
        // The call is enqueued and this method returns at once; the callbacks below report the
        // outcome.
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(request.getRequest())
                .enqueue(new WRTCallback<String>(new StringParser()) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        T.show(ApplyActivity.this, "网络不给力，请重试");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        try {
                            int status = new JSONObject(s).getInt("status");
                            // Status 1 closes the screen. Statuses 2 and 3 keep it open with a
                            // message so the user can correct the input. Any other status, or a
                            // body that is not parsable JSON, shows the generic failure.
                            if (status == 1) {
                                T.show(ApplyActivity.this, "申请已提交");
                                finish();
                            } else if (status == 2) {
                                T.show(ApplyActivity.this, "账号密码错误");
                            } else if (status == 3) {
                                T.show(ApplyActivity.this, "该业主不存在");
                            } else {
                                T.show(ApplyActivity.this, "申请失败");
                            }
                        } catch (JSONException e) {
                            T.show(ApplyActivity.this, "申请失败");
                        }
                    }
                });
    }
}
