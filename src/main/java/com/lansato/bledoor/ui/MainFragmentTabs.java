/*
 * Builds the app's main screen as three tabs holding the BLE door, friends and auth fragments, and
 * sends a launch intent's notice to the matching tab. onCreate builds the tabs, reads the integer
 * "msg" extra to choose a tab and queue a broadcast for that tab's fragment, starts RegisterPush
 * and registers a receiver that returns to the first tab on login. Each onResume checks BLE
 * support and location permission and, for a saved login, may check this device's ID with the
 * server and start AutoLogin. onDestroy stops what onCreate and onResume started.
 */
package com.lansato.bledoor.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansato.bledoor.AutoLogin;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.VerifyDeviceIDJson;
import com.lansato.bledoor.json.VerifyDeviceIDResponseJson;
import com.lansato.bledoor.ui.fragment.AuthFragment;
import com.lansato.bledoor.ui.fragment.BleMainDoorFragment;
import com.lansato.bledoor.ui.fragment.FriendsFragment;
import com.lansato.bledoor.umeng.RegisterPush;
import com.lansato.bledoor.util.L;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主界面<br>
 * 包括三个tab等
 **/
public class MainFragmentTabs extends BaseActivity {
    /**
     * Filled by checkBle on every resume, so it stays null until the first onResume has run and
     * got an adapter.
     */
    public static BluetoothAdapter mBluetoothAdapter;// 蓝牙Adapter

    private static final String TAG = "MainFragmentTabs";
    /**
     * The values 0 to 7 below are what onCreate expects in the launching intent's "msg" extra; any
     * other value, or no extra (read as -1), leaves the first tab selected.
     */
    public static final int MGR_ADD = 0; // 管理员人数增加
    public static final int MGR_CANCEL = 1; // 管理员人数减少
    public static final int OWNER_ADD = 2;// 用户人数增加
    public static final int OWNER_CANCEL = 3; // 用户人数减少
    public static final int AUTH_APPLY = 4; // 有授权申请
    public static final int FRI_APPLY = 5;// 有好友申请
    public static final int FRI_DENIED = 6;// 好友申请被拒绝
    public static final int FRI_ACCEPT = 7;// 好友申请被同意

    private Context mContext;// 上下文

    private static final int REQUEST_FINE_LOCATION = 0; // 定位权限请求码
    private FragmentTabHost mTabHost; // tabhost
    /**
     * Holds the boolean returned by registerApp in onCreate.
     */
    private boolean isRegisToWX; // 是否向微信注册

    private MyBroadcastReceiver receiver; // 登录广播接收器
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while this activity
     * exists.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lansato.bledoor.broadcast.ACTION_LOGIN")) {
                mTabHost.setCurrentTab(0);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        mContext = this;

        // 向微信注册
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        isRegisToWX = api.registerApp("YOUR_WX_APP_ID");

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because the tab host needs the fragment manager
        // and the realtabcontent container to attach each tab's fragment.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Tabs are added in this order, which fixes the indexes used elsewhere: 0 is the BLE door
        // fragment, 1 friends, 2 auth.
        mTabHost.getTabWidget().setDividerDrawable(null);
        mTabHost.addTab(
                mTabHost.newTabSpec("ble").setIndicator(getTabItemView(this, R.string.title_main, R.drawable.selector_navigation_tab_control)),
                BleMainDoorFragment.class, null);
        mTabHost.addTab(
                mTabHost.newTabSpec("friends").setIndicator(getTabItemView(this, R.string.tab_friends, R.drawable.selector_navigation_tab_scene)),
                FriendsFragment.class, null);
        mTabHost.addTab(
                mTabHost.newTabSpec("auth").setIndicator(getTabItemView(this, R.string.tab_auth, R.drawable.selector_navigation_tab_runing)),
                AuthFragment.class, null);

        Intent intent = getIntent();
        if (intent != null) {
            int tab = 0;
            // For example, a launch with msg 2 (OWNER_ADD) falls through to the MGR_ADD case,
            // selects tab 2 and queues ACTION_EFFECTIVE for the auth fragment.
            int msg = intent.getIntExtra("msg", -1);
            switch (msg) {
                case AUTH_APPLY: // 有新的授权申请
                    tab = 2;
                    // The tab is selected before the broadcast is queued, so that tab's fragment
                    // is attached by the time postBroadcast's runnable sends the intent.
                    mTabHost.setCurrentTab(tab);
                    Intent i = new Intent("com.lansato.bledoor.broadcast.ACTION_WAIT_APPLY");
                    postBroadcast(i);
                    break;
                case OWNER_ADD:// 有新的用户 增加
                case MGR_ADD:// 有新的管理员 增加
                    tab = 2;
                    mTabHost.setCurrentTab(tab);
                    Intent effective = new Intent("com.lansato.bledoor.broadcast.ACTION_EFFECTIVE");
                    postBroadcast(effective);
                    break;
                case OWNER_CANCEL:// 有用户会员过期
                case MGR_CANCEL:// 有管理员过期
                    tab = 2;
                    mTabHost.setCurrentTab(tab);
                    Intent invalidIntent = new Intent("com.lansato.bledoor.broadcast.ACTION_INVALID");
                    postBroadcast(invalidIntent);
                    break;
                case FRI_ACCEPT: // 好友申请被同意
                    tab = 1;
                    mTabHost.setCurrentTab(tab);
                    Intent f1 = new Intent("com.lansato.bledoor.broadcast.ACTION_REFRESH_UI");
                    postBroadcast(f1);
                    break;
                case FRI_APPLY: // 有好友申请
                    tab = 1;
                    mTabHost.setCurrentTab(tab);
                    Intent f2 = new Intent("com.lansato.bledoor.broadcast.ACTION_REFRESH_MENU");
                    postBroadcast(f2);
                    break;
                // A rejected friend request changes no tab and sends no broadcast.
                case FRI_DENIED:
                    break;

                default:
                    break;
            }
        }

        // Started once per activity instance and stopped in onDestroy.
        RegisterPush.getRegisterPush(this).start(); // 开启友盟服务
        receiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.lansato.bledoor.broadcast.ACTION_LOGIN"); // 注册登陆的广播
        registerReceiver(receiver, intentFilter);
    }

    // The tab's fragment registers its receiver once the tabs are attached, so send after that.
    private void postBroadcast(final Intent intent) {
        // The runnable joins the main thread's queue and runs only after onCreate has returned, so
        // the tab switch made just before it has taken effect; the intent is captured as a final
        // local for that later run.
        mTabHost.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    private View getTabItemView(Context context, int view_title, int view_image) {
        // Inflating with a null parent means the root layout params in tab_item_view are ignored
        // and the tab widget supplies its own.
        View view = LayoutInflater.from(context).inflate(
                R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(view_image);
        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(view_title);
        // The single-argument setTextSize uses scaled pixels, so the label is 10sp.
        textView.setTextSize(10);
        return view;
    }

    /**
     * Called from onResume, so the BLE and permission checks run again each time the activity
     * comes to the front.
     */
    private void checkBle() {
        // 是否支持低功耗蓝牙
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            L.e(TAG, "不支持低功耗蓝牙");
            finish();
        }
        L.e(TAG, "支持低功耗蓝牙");

        // 获取蓝牙Adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is stored in the static field so it can be read without going through this
        // activity.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            L.e(TAG, "不支持 蓝牙");
            finish();
        } else {
            L.e(TAG, "支持 蓝牙");
            // 请求定位权限 检测
            mayRequestLocation();
        }
    }

    // 在Android 6.0上请求定位权限
    private void mayRequestLocation() {
        // Below API 23 location is granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 已拒绝过时给出提示
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, "系统需要开启定位权限，否则无法使用。", Toast.LENGTH_SHORT).show();
                }
                // The result comes back in onRequestPermissionsResult under request code
                // REQUEST_FINE_LOCATION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_FINE_LOCATION);
                return;
            }
            L.e(TAG, "Android系统版本是6.0以上  所以开启定位权限");
        }
        L.e(TAG, "Android系统 版本 小于6.0");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult 定位反馈 0");
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // An empty result array, which happens when the request is cancelled, is treated
                // like a denial and closes the activity.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkBle();

        // The stored username and password are the ones sent to the server by
        // attemptGetVerifyDeviceID below.
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        boolean isLogin = CloudConfig.getCloudConfig().getBoolean(this, "key_logined");
        if (isLogin && username != null) {
            boolean canRun = CloudConfig.getCloudConfig().getBoolean(mContext, "autologin_canrun");
            // When the "autologin_canrun" flag is true nothing is sent here; when it is false the
            // device check is sent and AutoLogin is started.
            if (canRun) {
                Log.e(TAG, "MainFragmentTabs attemptGetVerifyDeviceID进制获取授权信息");
            } else {
                attemptGetVerifyDeviceID(username, password);
                //开启自动登陆
                AutoLogin.getAutoLogin(getApplicationContext()).start();
            }
        }
    }

    //验证账号是否允许登陆
    private void attemptGetVerifyDeviceID(String username, String password) {
        // The device ID is the ANDROID_ID setting, padded on the right with '0' up to 32
        // characters and then upper-cased.
        String android_id = Settings.System.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(android_id);
        // 32位
        while (stringBuilder.length() < 32) {
            stringBuilder.append('0');
        }

        String deviceID = stringBuilder.toString().toUpperCase();
        // 封装请求Json信息
        VerifyDeviceIDJson verifyDeviceIDJson = new VerifyDeviceIDJson();
        verifyDeviceIDJson.setUsername(username);
        verifyDeviceIDJson.setPassword(password);
        verifyDeviceIDJson.setDeviceID(deviceID);
        // 获取OKHttpClient
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();

        StringParser parser = new StringParser();
        // The request body is the JSON from VerifyDeviceIDJson holding username, password and the
        // padded device ID.
        OkHttpRequest request = new OkHttpRequest(1,
                "https://api.example:8443/tnserver/door/verifyDeviceID", verifyDeviceIDJson.getJson());
        Call call = okHttpClient.newCall(request.getRequest());

        // The request runs asynchronously, so onResume returns before any result and AutoLogin is
        // started without waiting for it.
        call.enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException error) {
                super.onFailure(error);
                Log.e(TAG, "onResponse onFailure ");
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                Log.e(TAG, "MainFragmentTabs onResponse=" + response);

                try {
                    JSONObject json = new JSONObject(response);
                    VerifyDeviceIDResponseJson verifyDeviceIDResponseJson = VerifyDeviceIDResponseJson.parse(json);
                    // Status 0 and status 3 both send ACTION_LOGIN_FAILED; any other status sends
                    // nothing from here.
                    if (verifyDeviceIDResponseJson.getStatus() == 0) {
                        Intent intent = new Intent("com.lansato.bledoor.broadcast.ACTION_LOGIN_FAILED");
                        sendBroadcast(intent);
                    } else if (verifyDeviceIDResponseJson.getStatus() == 3) {
                        Intent intent = new Intent("com.lansato.bledoor.broadcast.ACTION_LOGIN_FAILED");
                        sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back opens the home screen as a new task instead of finishing this activity, so Back
        // leaves the activity alive and does not lead to onDestroy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory("android.intent.category.HOME");
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy ");
        // 结束友盟服务
        RegisterPush.getRegisterPush(this).stop();

        // 取消广播
        unregisterReceiver(receiver);

        // 结束自动登陆
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        boolean isLogin = CloudConfig.getCloudConfig().getBoolean(this, "key_logined");
        // Uses the same login test as onResume before stopping AutoLogin, which onResume starts
        // only for a saved login.
        if (isLogin && username != null) {
            AutoLogin.getAutoLogin(getApplicationContext()).stop();
        }
    }
}
