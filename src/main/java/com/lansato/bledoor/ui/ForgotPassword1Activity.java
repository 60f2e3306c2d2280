/*
 * First step of password recovery: it checks that the entered phone number has 11 digits, asks the
 * server to send a verification code to it, and on success opens ForgotPassword2Activity with the
 * number. The key listener limits typing to digits, and requestVerificationCode checks the number
 * again before sending. A non-cancelable progress dialog blocks the screen until one of the two
 * network callbacks closes it.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lansato.bledoor.R;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.VerificationJson;
import com.lansato.bledoor.json.VerificationReponseJson;
import com.lansato.bledoor.util.NumberByteUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword1Activity extends BaseActivity {
    private EditText phoneEditText;
    private Button btnNext;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_forgot_password1);
        phoneEditText = (EditText) findViewById(R.id.phoneNumber);
        btnNext = (Button) findViewById(R.id.next);
        // Only the characters 0 to 9 can be typed, but the length is checked only on submit.
        phoneEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // Created once and reused by every tap on the next button.
        progressDialog = new ProgressDialog(this);
        btnNext.setOnClickListener(btnNextOnClickListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener btnNextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestVerificationCode();
        }
    };
    /**
     * Checks run in order on the trimmed text: empty input gets one toast, and input that is not
     * numeric or not exactly 11 characters gets another. For example, the 10 digits 1380013800 are
     * rejected before any request is sent.
     */
    private void requestVerificationCode(){
        // Declared final so that the callback can pass this same number on to the next screen.
        final String telephone = phoneEditText.getText().toString().trim();
        if (TextUtils.isEmpty(telephone)) {
            Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NumberByteUtil.isNumber(telephone) || telephone.length() != 11) {
            Toast.makeText(getApplicationContext(), "手机号码不符合规范", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.setMessage("正在获取验证码");
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled by the back key or an outside touch, so only a callback
        // can remove it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        VerificationJson verificationJson = new VerificationJson();
        verificationJson.setTelephone(telephone);
        OkHttpSingleton okHttpSingleton= OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient client = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://server.example:8443/tnserver/app/ver", verificationJson.getJson());
        client.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                // Both callbacks close the dialog before showing their toast, so it never stays up
                // after a reply or a failure.
                if(progressDialog != null) {
                    progressDialog.cancel();
                }
                Toast.makeText(getApplicationContext(), "网络不给力，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                if(progressDialog != null) {
                    progressDialog.cancel();
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    VerificationReponseJson verificationReponseJson = VerificationReponseJson.parse(jsonObject);
                    // Status 1 moves on with the number in the phoneNumber extra, and status 0
                    // shows the server's limit message. Any other status closes the dialog and
                    // shows nothing.
                    if(verificationReponseJson.getStatus() == 1){
                        Toast.makeText(getApplicationContext(), "获取成功", Toast.LENGTH_SHORT).show();
                        //获取验证码成功，进入下一步
                        Intent forgotIntent = new Intent(getApplicationContext(), ForgotPassword2Activity.class);
                        forgotIntent.putExtra("phoneNumber", telephone);
                        startActivity(forgotIntent);
                    } else if(verificationReponseJson.getStatus() == 0){
                        Toast.makeText(getApplicationContext(), "获取失败,一个手机号码一天只能获取5次验证码且发送间隔为120秒", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }
}
