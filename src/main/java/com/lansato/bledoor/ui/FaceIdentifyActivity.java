/*
 * Shows which user will be allowed to open doors by face. When the grant button is pressed, it
 * posts as JSON the stored account credentials plus the authUsername, mgUsername and serialNumber
 * extras from the starting intent. The screen closes only when the server answers status 1. Every
 * other outcome leaves it open with a toast, so the user can press the button again.
 */
package com.lansato.bledoor.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.util.T;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 人脸授权: grants authUsername face-recognition opening on the doors of the grant serialNumber.
 */
public class FaceIdentifyActivity extends BaseActivity {
    public static final String GRANT_URL = "https://server.example:8443/tnserver/bluetooth/door/owner_auth/face_auth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_identify);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("人脸授权");
        ((TextView) findViewById(R.id.tv_info)).setText("允许 " + getIntent().getStringExtra("authUsername") + " 刷脸开门");
        findViewById(R.id.btn_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grant();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void grant() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", CloudConfig.getCloudConfig().getString(this, "key_username"));
            json.put("password", CloudConfig.getCloudConfig().getString(this, "key_password"));
            // Extras are copied under the same key names. A missing extra is null, and
            // JSONObject.put with a null value leaves that key out of the body.
            for (String key : new String[]{"authUsername", "mgUsername", "serialNumber"}) {
                json.put(key, getIntent().getStringExtra(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The call is asynchronous: grant returns at once, and the callbacks below decide whether
        // to finish.
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(new OkHttpRequest(1, GRANT_URL, json).getRequest())
                .enqueue(new WRTCallback<String>(new StringParser()) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        T.show(FaceIdentifyActivity.this, "授权失败，请检查网络");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        // Starts at 0, so a body that is not JSON or has no status falls through
                        // to the general failure message instead of throwing.
                        int status = 0;
                        try {
                            status = new JSONObject(s).getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (status == 1) {
                            T.show(FaceIdentifyActivity.this, "授权成功");
                            finish();
                        } else {
                            // Status 2 shows the message for a refused stored username and
                            // password; any other status besides 1 gets the general failure text.
                            T.show(FaceIdentifyActivity.this, status == 2 ? "账号密码错误" : "授权失败");
                        }
                    }
                });
    }
}
