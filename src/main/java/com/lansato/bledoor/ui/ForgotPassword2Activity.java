/*
 * Lets a user set a new password for the phone number passed in through the intent, using a
 * verification code requested from the server. A one-second countdown starts as soon as the screen
 * is created and keeps the resend link disabled until it runs out. Tapping the link posts the
 * number to the server and, on status 1, starts a new countdown. Tapping the submit button checks
 * the code and both password fields locally, then posts number, password and code, and turns the
 * reply's status into a message, returning to the login screen on success. The countdown task, the
 * response callback and onDestroy all share the timer field and the verificationTime counter.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bledoor.R;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.RegisterReponseJson;
import com.lansato.bledoor.json.RetrievePasswordJson;
import com.lansato.bledoor.json.VerificationJson;
import com.lansato.bledoor.json.VerificationReponseJson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码2
 */
public class ForgotPassword2Activity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdittext;
    private Button register;
    private ProgressDialog progressDialog;
    /**
     * Read once in onCreate from the "phoneNumber" extra and never changed. It is shown in the
     * phone field, sent as the telephone when a code is requested, and sent as the user name when
     * the password is reset.
     */
    private String phoneNumber;
    private TextView timeTextView;
    private EditText codeEditText;
    private EditText pwd1EditText;
    private EditText pwd2EditText;

    //验证码发送时间
    private int verificationTime = 120;
    /**
     * A fresh Timer is assigned each time a countdown starts, because a cancelled java.util.Timer
     * throws IllegalStateException on any further schedule call.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_forgot_password2);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        phoneEdittext = (EditText)findViewById(R.id.phone);
        codeEditText = (EditText)findViewById(R.id.editText_code);
        pwd1EditText = (EditText)findViewById(R.id.editText_pwd1);
        pwd2EditText = (EditText)findViewById(R.id.editText_pwd2);
        timeTextView = (TextView)findViewById(R.id.time);
        register = (Button)findViewById(R.id.register);
        register.setOnClickListener(this);
        timeTextView.setOnClickListener(this);
        phoneEdittext.setText(phoneNumber);
        progressDialog = new ProgressDialog(this);
        // Starts disabled, so a new code cannot be requested until the first countdown ends.
        timeTextView.setEnabled(false);
        timer = new Timer();
        // A delay of 0 and a period of 1000 ms make the first tick run immediately and later ticks
        // run once a second.
        timer.schedule(new CountdownTimerTask(),0,1000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no more ticks post text updates after the screen is gone. Calling
        // cancel on a timer that has already cancelled itself has no effect.
        timer.cancel();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen for the Up arrow, then still returns the superclass result.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time:
                requestVerificationCode();
                break;

            case R.id.register:
                attemptRetrieve();
                break;

            default:
                break;
        }
    }


    //获取验证码
    private void requestVerificationCode() {
        // Disabled before sending so repeated taps cannot start several requests. Each failure
        // path below enables it again, while a successful request leaves it disabled until the new
        // countdown ends.
        timeTextView.setEnabled(false);
        progressDialog.setMessage("正在获取验证码");
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither a touch outside nor the back key can close the dialog; only the request
        // callbacks close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        VerificationJson verificationJson = new VerificationJson();
        verificationJson.setTelephone(phoneNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://web.doorvendor.example:8443/tnserver/app/ver",verificationJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser ) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                if(progressDialog != null){
                    progressDialog.cancel();
                }
                Toast.makeText(getApplicationContext(),"获取失败，请检查网络",Toast.LENGTH_SHORT).show();
                timeTextView.setEnabled(true);
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                if(progressDialog != null){
                    progressDialog.cancel();
                }

                try {
                    JSONObject response = new JSONObject(s);
                    VerificationReponseJson verificationReponseJson = VerificationReponseJson.parse(response);
                    // Status 1 starts a new countdown on a new Timer. Status 0 shows the
                    // daily-limit message and enables the link again at once.
                    if(verificationReponseJson.getStatus() == 1){
                        Toast.makeText(getApplicationContext(),"获取成功",Toast.LENGTH_SHORT).show();
                        timeTextView.setVisibility(View.VISIBLE);
                        timer = new Timer();
                        timer.schedule(new CountdownTimerTask(),0,1000);
                    }
                    else if(verificationReponseJson.getStatus() == 0){
                        Toast.makeText(getApplicationContext(),"获取失败,一个手机号码一天只能发送5次验证码且发送间隔为120秒",Toast.LENGTH_LONG).show();
                        timeTextView.setEnabled(true);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"获取失败",Toast.LENGTH_SHORT).show();
                    timeTextView.setEnabled(true);
                    e.printStackTrace();
                }

            }
        });
    }


    //重新设置密码
    private void attemptRetrieve() {
        String code = codeEditText.getText().toString().trim();
        String pwd1 = pwd1EditText.getText().toString().trim();
        String pwd2 = pwd2EditText.getText().toString().trim();
        // The fields are trimmed first, so a field holding only spaces counts as empty. All three
        // must be filled before the two passwords are compared.
        if(TextUtils.isEmpty(code) || TextUtils.isEmpty(pwd1)|| TextUtils.isEmpty(pwd2))
        {
            Toast.makeText(getApplicationContext(),"请输入验证码和密码",Toast.LENGTH_SHORT).show();
        }
        else {
            // Compares the text content; a mismatch stops here before any request is made.
            if(!TextUtils.equals(pwd1,pwd2)){
                Toast.makeText(getApplicationContext(),"输入密码不一致",Toast.LENGTH_SHORT).show();
            }
            else {
                progressDialog.setMessage("正在修改");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                RetrievePasswordJson retrievePassword = new RetrievePasswordJson();
                retrievePassword.setUserName(phoneNumber);
                // The trimmed first password is sent, so leading and trailing spaces never become
                // part of the new password.
                retrievePassword.setPassword(pwd1);
                retrievePassword.setVerification(code);
                OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
                OkHttpClient okHttpClient = okHttpSingleton.getClient();
                StringParser parser = new StringParser();
                OkHttpRequest okHttpRequest = new OkHttpRequest(2,
                        "https://web.doorvendor.example:8443/tnserver/app",retrievePassword.getJson());
                okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser ) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(),"网络不给力，密码修改失败",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject response = new JSONObject(s);
                            RegisterReponseJson registerReponseJson = RegisterReponseJson.parse(response);
                            // Status 1 opens the login screen, 3 reports a wrong code and 2 an
                            // unregistered account. Any other status shows the same generic
                            // failure as an unparsable reply.
                            if(registerReponseJson.getStatus() == 1){
                                Toast.makeText(getApplicationContext(),"密码修改成功",Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                                // With CLEAR_TOP, if a login activity is already in the task,
                                // every activity above it, this one included, is finished and the
                                // login activity comes to the front.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            else if(registerReponseJson.getStatus() == 3){
                                Toast.makeText(getApplicationContext(),"密码修改失败，验证码不正确",Toast.LENGTH_SHORT).show();
                            }
                            else if(registerReponseJson.getStatus() == 2){
                                Toast.makeText(getApplicationContext(),"账号未注册",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(),"密码修改失败",Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(),"密码修改失败",Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                });

            }
        }
    }


    private class CountdownTimerTask extends TimerTask {
        @Override
        public void run() {
            // Each tick lowers the counter and then shows it, so the first tick shows "119S".
            // After 120 ticks the counter is 0, and the 121st tick, about two minutes in, ends the
            // countdown.
            if(verificationTime != 0){
                verificationTime --;
                runOnUiThread(new Runnable() {
                    public void run() {
                        timeTextView.setText(String.valueOf(verificationTime) + "S");
                    }
                });
            }
            else {
                // Cancels whichever Timer the field holds, which is the one running this task, and
                // resets the counter for the next countdown.
                timer.cancel();
                verificationTime = 120;
                runOnUiThread(new Runnable() {
                    public void run() {
                        timeTextView.setEnabled(true);
                        timeTextView.setText("重新获取验证码");
                    }
                });
            }
        }
    }
}
