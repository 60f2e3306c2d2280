/*
 * Signs an account in against the server and, on success, saves the credentials and a logged-in
 * flag in CloudConfig before returning RESULT_OK to the caller. A tap on the login button runs
 * attemptLogin, which checks the fields, shows a blocking progress dialog and calls the static
 * login. login posts the username, password and deviceId as JSON through the shared OkHttp client.
 * The WRTCallback answers on failure or on response, and both paths dismiss the dialog. The forgot
 * link starts the first password-reset screen.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录: stores key_username, key_password and key_logined once the server accepts the account.
 */
public class LoginActivity extends BaseActivity {
    public static final String LOGIN_URL = "https://server.example:8443/tnserver/app/login";
    private EditText usernameEditText;
    private EditText passwordEditText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("登录");
        setContentView(R.layout.activity_login);
        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        Button login = (Button) findViewById(R.id.login);
        TextView forgot = (TextView) findViewById(R.id.forgot);
        // One dialog is reused for every attempt: it is shown before each request and dismissed in
        // both callback paths.
        progressDialog = new ProgressDialog(this);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPassword1Activity.class));
            }
        });
    }

    /** The device id the server checks: ANDROID_ID padded with '0' to 32 characters, upper-case. */
    public static String deviceId(android.content.Context context) {
        // A 16-character id gets 16 '0's appended to reach 32, and an id already 32 or longer
        // keeps its length. Letters are upper-cased only after the padding.
        StringBuilder id = new StringBuilder(String.valueOf(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        while (id.length() < 32) {
            id.append('0');
        }
        return id.toString().toUpperCase();
    }

    /** Sends the login request for an account from this device. */
    public static void login(android.content.Context context, String username, String password, WRTCallback<String> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("deviceID", deviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // enqueue returns at once and the result arrives later through the callback, so nothing
        // has been saved yet when login returns.
        OkHttpRequest request = new OkHttpRequest(1, LOGIN_URL, jsonObject);
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(request.getRequest()).enqueue(callback);
    }

    private void attemptLogin() {
        // Both fields are trimmed, so the password that is sent and later saved is the trimmed
        // one.
        final String username = usernameEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        // Empty fields, or fields holding only spaces, stop here without a request or a dialog.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(getApplicationContext(), "请输入手机号码和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.setMessage("正在登录");
        // The dialog cannot be cancelled, so the user cannot start a second login while one is in
        // flight.
        progressDialog.setCancelable(false);
        progressDialog.show();
        login(this, username, password, new WRTCallback<String>(new StringParser()) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "网络不给力，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                progressDialog.dismiss();
                try {
                    // Only a JSON body whose status is exactly 1 counts as success; any other
                    // number gets the wrong-account message.
                    if (new JSONObject(s).getInt("status") == 1) {
                        // The three keys are written before finish, so the caller can read them as
                        // soon as it receives RESULT_OK.
                        CloudConfig config = CloudConfig.getCloudConfig();
                        config.putString(LoginActivity.this, "key_username", username);
                        config.putString(LoginActivity.this, "key_password", password);
                        config.putBoolean(LoginActivity.this, "key_logined", true);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "账号或密码错误", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks an integer status, ends here with the
                    // generic failure message.
                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
