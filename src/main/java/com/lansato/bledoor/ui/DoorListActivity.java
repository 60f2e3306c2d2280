/*
 * Shows the doors passed in the launching intent and, depending on the integer "flag" extra,
 * either unlocks the tapped door or lets the user pick doors for an owner or visitor QR code. In
 * unlock mode (flag 0) a tap starts two channels: a Bluetooth connect through the bound
 * BluetoothLeService to a MAC looked up in local tables, and an HTTPS remote-unlock request for
 * the door's sn. Both channels report into the shared fields openFlag and isFail, through the
 * broadcast receiver and the HTTP callback. Per attempt, at most one success toast is shown, and
 * the failure toast waits for a second failure report. In QR mode (flag 1) taps toggle each door's
 * check flag, and the menu item opens a bottom popup; the owner path posts the checked MACs and
 * draws the returned text as an 800 by 800 QR bitmap that can be saved or shared to WeChat. The
 * service binding and receiver set up in onCreate are released in onDestroy.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.GetOwnerQrcodeJson;
import com.lansato.bledoor.json.RemoteUnlockJson;
import com.lansato.bledoor.services.BluetoothLeService;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.OpenSuccessHelper;
import com.lansato.bledoor.ui.adapter.AuthDoorAdapter;
import com.lansato.bledoor.ui.adapter.item.AuthDoorItem;
import com.lansato.bledoor.util.FileUtils;
import com.lansato.bledoor.util.L;
import com.lansato.bledoor.util.PhotoFileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two listeners act differently: a row tap changes only that door, while onCheckedChanged
 * applies one state to every door.
 */
public class DoorListActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    private ListView doorList;
    /**
     * Mode from the "flag" extra: 0 unlocks on tap and 1 selects doors for QR codes; the default 3
     * matches neither branch, so taps do nothing and no menu item is added.
     */
    private int flag;
    /**
     * Sent as the mgUsername field of each remote-unlock request.
     */
    private String managerUsername;
    /**
     * Sent with the owner QR request and passed on to the visitor QR screen.
     */
    private String serialNumber;
    /**
     * The adapter and every loop in this activity share this one list, so check flags set here
     * show up on rebinding and are what both QR paths read.
     */
    private ArrayList<AuthDoorItem> authDoorItems;
    /**
     * Holds whichever dialog was created last, by attemptRemoteUnlock or attemptGetQrcode; the
     * receiver and both callbacks dismiss through this field.
     */
    private ProgressDialog progressDialog;
    /**
     * True once one unlock channel has reported failure, or did not run, in the current attempt;
     * the next failure report then shows the toast.
     */
    private boolean isFail;
    /**
     * True once the success toast has been shown for the current attempt, so a second success
     * report stays silent.
     */
    private boolean openFlag;
    private static final String TAG = "bledoor";
    /**
     * The QR is encoded directly at this size instead of being scaled afterward.
     */
    private static final int QR_WIDTH = 800;
    private static final int QR_HEIGHT = 800;
    /**
     * Edge length in pixels of the thumbnail sent with a WeChat share.
     */
    private final static int THUMB_SIZE = 150;
    /**
     * Bitmap of the last QR drawn by qrcodeDialog; the save and share buttons read it at tap time.
     */
    private Bitmap mQrBitmap;
    /**
     * Exists only when flag is 1; it starts disabled and is enabled once a door is checked, and
     * nothing here disables it again.
     */
    private MenuItem qrCodeMenuItem;


    //二维码对话框控件
    private Button btn_shareQRcode;
    private Button btn_saveQRcode;

    private AuthDoorAdapter adapter;
    private DoorBleBroadcastReceiver doorBleBroadcastReceiver;


    /**
     * Null until the binding connects and again after a disconnect; onItemClick skips the
     * Bluetooth channel while it is null.
     */
    private BluetoothLeService mBluetoothLeService;
    private IWXAPI api;
    /**
     * Fills mBluetoothLeService from the service's local binder once binding completes, which
     * happens asynchronously after bindService returns.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_list);

        //微信分享
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // ActionBar 左边显示返回图标
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 也可同时增加 向上图标.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // 增加标题
        actionBar.setTitle("选择开锁");

        doorList = (ListView) findViewById(R.id.lv_doorInfoList);
        authDoorItems = this.getIntent().getParcelableArrayListExtra("authDoorItems");
        flag = this.getIntent().getIntExtra("flag", 3);
        managerUsername = this.getIntent().getStringExtra("managerUsername");
        serialNumber = this.getIntent().getStringExtra("serialNumber");

        adapter = new AuthDoorAdapter(this, authDoorItems);
        doorList.setAdapter(adapter);
        doorList.setOnItemClickListener(this);
        doorList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        // Binding starts here, but mBluetoothLeService stays null until onServiceConnected runs,
        // so a tap before that uses the remote channel only.
        startService();

        doorBleBroadcastReceiver = new DoorBleBroadcastReceiver();
        // Registered for the two door broadcasts for the activity's whole life; onDestroy
        // unregisters it.
        this.registerReceiver(doorBleBroadcastReceiver, doorBleIntentFilter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The QR menu item is added only in selection mode; its id 1 is what onOptionsItemSelected
        // matches.
        if (flag == 1) {
            qrCodeMenuItem = menu.add(0, 1, 0, "获取二维码");
            qrCodeMenuItem.setTitle("获取二维码");
            qrCodeMenuItem.setEnabled(false);
            MenuItemCompat.setShowAsAction(qrCodeMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Id 1 is the QR menu item, which opens the owner/visitor popup; in every case the
            // call still goes on to the superclass.
            case 1:
                showPopwindow();
                break;
            case android.R.id.home:
                this.onBackPressed(); //Go back to previous activity
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Matches only the success and failure actions handled by DoorBleBroadcastReceiver.
     */
    private IntentFilter doorBleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN");
        intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO");
        return intentFilter;
    }

    /**
     * Feeds Bluetooth results into the same openFlag/isFail pair that the remote-unlock callback
     * uses.
     */
    private class DoorBleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if (action.equals("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN")) {
                L.e(TAG, "DoorListActivity收到开门成功广播");
                // Whichever channel reports success first shows the toast; a later success in the
                // same attempt is silent.
                if (!openFlag) {
                    showToast("开锁成功");
                    openFlag = true;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } else if (action.equals("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO")) {
                L.e(TAG, "DoorListActivity收到开门失败广播");
                // The first failure report only records itself, and the toast waits for the other
                // channel; if onItemClick already set isFail because a channel did not run, this
                // first report toasts at once.
                if (isFail) {
                    showToast("开锁失败");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    isFail = true;
                }
            }
        }
    }

    /**
     * Shows a full-screen popup from the bottom whose three buttons share one listener.
     */
    private void showPopwindow() {
        // The first child of the content frame serves only as the anchor for showAtLocation.
        View parent = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        //获取自定义布局文件qrcode_pop_menu.xml的视图
        View popView = View.inflate(this, R.layout.qrcode_pop_menu, null);

        Button btnOwner = (Button) popView.findViewById(R.id.btn_qrcode_owner);
        Button btnVisitor = (Button) popView.findViewById(R.id.btn_qrcode_visitor);
        Button btnCancel = (Button) popView.findViewById(R.id.btn_qrcode_cancel);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        //创建PopupWindow实例,宽高为屏幕宽高
        final PopupWindow popWindow = new PopupWindow(popView, width, height);
        //动画效果 从底部弹起
        popWindow.setAnimationStyle(R.style.AnimBottom);
        //form表单收起键盘
        popWindow.setFocusable(true);
        //点击外面的控件也可以使得PopUpWindow dimiss
        popWindow.setOutsideTouchable(true);
        //自定义view添加触摸事件
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_qrcode_owner:
                        attemptGetQrcode();
                        break;
                    case R.id.btn_qrcode_visitor:
                        ArrayList<String> macList = new ArrayList<String>();
                        // Only checked doors are passed; with none checked, the visitor screen
                        // gets an empty list.
                        for (AuthDoorItem item : authDoorItems) {
                            if (item.isCheckFlag()) {
                                macList.add(item.getGsMac());
                                Log.e(TAG, "item:" + item.getGsMac());
                                Log.e(TAG, "item:" + item.getName());
                            }
                        }
                        Intent intent = new Intent(DoorListActivity.this, QRcodeApplyActivity1.class);
                        intent.putExtra("serialNumber", serialNumber);
                        intent.putStringArrayListExtra("macList", macList);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                // Dismissing after the switch closes the popup for all three buttons, including
                // cancel, which falls to default.
                popWindow.dismiss();
            }
        };

        /**设置按钮监听*/
        btnOwner.setOnClickListener(listener);
        btnVisitor.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);

        /**设置外部颜色*/
        ColorDrawable dw = new ColorDrawable(0x30000000);
        // 0x30000000 is black at alpha 0x30 out of 0xFF, so the screen behind the popup is dimmed.
        popWindow.setBackgroundDrawable(dw);

        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * bindService with BIND_AUTO_CREATE creates the service if needed and keeps it alive while
     * this activity is bound.
     */
    private void startService() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AuthDoorItem item = authDoorItems.get(position);

        Log.e(TAG, "item.getsn:" + item.getSn());

        // Unlock mode finds the MAC in two local lookups: sn to doorId for this user, then doorId
        // to MAC. A null or empty result at either step leaves Bluetooth skipped.
        if (flag == 0) {//开锁
            String username = CloudConfig.getCloudConfig().getString(this, "key_username");
            // Empty defaults stand for "not found" in the checks below.
            String doorId = "";
            String mac = "";

            Log.e(TAG, "item.getSn():" + item.getSn());

            if (item.getSn() != null && item.getSn().isEmpty() == false) {
                doorId = AuthMsgHelper.queryDoorId(this, username, item.getSn());
            }
            Log.e(TAG, "doorId:" + doorId);
            Log.e(TAG, "mac:" + mac);
            if (doorId != null && doorId.equals("") == false) {
                mac = OpenSuccessHelper.queryMac(this, username, doorId);
            }
            // Both flags are reset before each attempt so reports from the previous door do not
            // suppress this attempt's toasts. A channel that does not run counts as failed, so
            // the failure of the other one is shown.
            isFail = false;
            openFlag = false;
            // Bluetooth runs only once the binding has connected mBluetoothLeService.
            if (mac != null && mac.equals("") == false && mBluetoothLeService != null)//蓝牙开锁
                mBluetoothLeService.connect(mac);
            else
                isFail = true;
            // The remote channel needs only the sn. If both channels are skipped, isFail is set
            // and nothing runs, so no report and no toast follow.
            if (item.getSn() != null && item.getSn().equals("") == false)//远程开锁
                attemptRemoteUnlock(item.getSn());
            else
                isFail = true;
        } else if (flag == 1) {//二维码认证
            // The item's flag and the row's check box are flipped separately, so they stay matched
            // only if they matched before the tap.
            if (item.isCheckFlag()) {
                item.setCheckFlag(false);
            } else {
                item.setCheckFlag(true);
            }
            AuthDoorAdapter.ViewHolder viewHolder = (AuthDoorAdapter.ViewHolder) view.getTag();
            // The listener is removed before the toggle and attached after it, so the toggle does
            // not reach onCheckedChanged and only the tapped door changes.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.toggle();
            viewHolder.checkBox.setOnCheckedChangeListener(this);
            // Enables the QR menu item once a door is checked; unchecking leaves it enabled.
            if (viewHolder.checkBox.isChecked()) {
                qrCodeMenuItem.setEnabled(true);
            }
            // Rebinding redraws every row from the items' check flags.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the box's new state to every door, not only the row it belongs to, so it acts as
     * select-all or clear-all; checking also enables the QR menu item.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for (AuthDoorItem item : authDoorItems) {
            item.setCheckFlag(isChecked);
            if (isChecked) {
                Log.e(TAG, "isChecked:" + isChecked);
                qrCodeMenuItem.setEnabled(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the stored credentials, the MACs of checked doors and serialNumber to the owner QR
     * endpoint, and handles the answer in the callback.
     */
    private void attemptGetQrcode() {
        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        ArrayList<String> macList = new ArrayList<String>();
        for (AuthDoorItem item : authDoorItems) {
            if (item.isCheckFlag()) {
                macList.add(item.getGsMac());
                Log.e(TAG, "item:" + item.getGsMac());
                Log.e(TAG, "item:" + item.getName());
            }
        }
        GetOwnerQrcodeJson getOwnerQrcodeJson = new GetOwnerQrcodeJson();
        getOwnerQrcodeJson.setUsername(username);
        getOwnerQrcodeJson.setPassword(password);
        getOwnerQrcodeJson.setGs_macs(macList);
        for (int i = 0; i < macList.size(); i++) {
            Log.e(TAG, "maclist:" + macList.get(i));
        }
        getOwnerQrcodeJson.setSerialNumber(serialNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();


        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://server.example:8443/tnserver/bluetooth/door/owner_auth/qrcode", getOwnerQrcodeJson.getJson());

        // The overridden callbacks call WRTCallback's own handling first; the progress dialog is
        // dismissed once the body parses as JSON or in the catch.
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onResponse(String body) {
                super.onResponse(body);
                Log.e(TAG, "onResponse " + body);
                try {
                    JSONObject response = new JSONObject(body);
                    progressDialog.dismiss();
                    // Status 1 carries data.qrcode, 0 is a failure and 2 means wrong credentials;
                    // any other value closes the dialog with no message.
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        DoorListActivity.this.showToast("获取二维码失败");
                    } else if (bodyStatus == 1) {
                        JSONObject data = response.getJSONObject("data");
                        String qrcode = data.getString("qrcode");
                        // The returned qrcode text is turned into a QR image rather than shown as
                        // text.
                        qrcodeDialog(qrcode);
                    } else if (bodyStatus == 2) {
                        DoorListActivity.this.showToast("账号密码错误");
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    DoorListActivity.this.showToast("获取二维码失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                progressDialog.dismiss();
                DoorListActivity.this.showToast("获取二维码失败");

            }
        });
    }

    //二维码对话框 生成二维码 设置展示
    private void qrcodeDialog(String qrcode) {
        // The buttons are looked up first because dialogQrCLickLinstenr sets listeners on those
        // fields. Assigning mQrBitmap after that still works, since the listeners read it only
        // when tapped.
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_code, null);
        ImageView ivCode = (ImageView) dialogLayout.findViewById(R.id.iv_code);
        //初始化对话框的控件
        btn_shareQRcode = (Button) dialogLayout.findViewById(R.id.btn_share_qrcode);
        btn_saveQRcode = (Button) dialogLayout.findViewById(R.id.btn_save_qrcode);

        //初始化对话框按钮监听事件 保存分享 监听事件
        dialogQrCLickLinstenr();

        //创建二维码
        mQrBitmap = createQRImage(qrcode, ivCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        dialog.show();

    }//qrcodeDialog完成

    private void showToast(String text) {
        com.lansato.bledoor.util.T.show(this, text);

    }

    //对话框按钮 分享 保存 监听事件
    private void dialogQrCLickLinstenr() {
        //分享 点击事件
        btn_shareQRcode.setOnClickListener(new View.OnClickListener() {
            // Shares whatever mQrBitmap holds at tap time; wxShare then recycles it and finishes
            // the activity.
            @Override
            public void onClick(View view) {
                Log.e("MyTag", "点击事件 准备 分享 二维码图片");
                wxShare(mQrBitmap);
            }
        });
        //保存 点击事件
        btn_saveQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("MyTag", "点击事件 准备 保存  二维码图片");
                //保存二维码图片
                FileUtils.savePic(DoorListActivity.this, mQrBitmap);
                // finish() ends the whole door-list screen, not only the dialog.
                finish();
            }
        });
    }

    /**
     * 根据文本生成二维码
     *
     * @param str
     * @param ivCode
     */
    public Bitmap createQRImage(String str, ImageView ivCode) {

        // Stays null on empty input or a WriterException, and null is then returned.
        Bitmap bitmap = null;
        try {
            // 判断内容合法性
            if (str == null || "".equals(str) || str.length() < 1) {
                return null;
            }

            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // CHARACTER_SET makes ZXing encode the text's bytes as UTF-8, so non-ASCII text can be
            // carried.
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,以防模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE,
                    QR_WIDTH, QR_HEIGHT, hst);

            int width = QR_WIDTH;
            int height = QR_HEIGHT;

            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[width * height];
            // The matrix is flattened row by row: the module at (x, y) lands at y * width + x, so
            // x 3, y 2 gives 2 * 800 + 3 = 1603. Set modules become opaque black and the rest
            // opaque white.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else
                        pixels[y * width + x] = 0xffffffff;
                }
            }

            // ARGB_8888 keeps the full 32-bit colours written into pixels.
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // Fills the image view as a side effect, besides returning the bitmap.
            ivCode.setImageBitmap(bitmap);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    //二维码图片 微信分享逻辑
    private void wxShare(Bitmap bmp) {
        // Sends the bitmap as an image message to a WeChat chat, then finishes the activity.
        Log.e("MyTag", "准备微信分享了");

        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // The thumbnail is scaled before the recycle, since a recycled bitmap can no longer be
        // read; when called from the share button, this recycles mQrBitmap itself.
        bmp.recycle();

        msg.thumbData = PhotoFileUtil.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A transaction string unique per call, e.g. type "img" at 12345 ms gives "img12345".
        req.transaction = buildTransaction("img");
        req.message = msg;
        //WXSceneSession 发送到会话, WXSceneTimeline 发送到朋友圈
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // finish() follows sendReq at once.
        api.sendReq(req);
        finish();
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to type; a null type yields only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Posts the credentials, managerUsername and sn to the unlock endpoint; the result feeds the
     * same openFlag/isFail pair as the Bluetooth broadcasts.
     */
    private void attemptRemoteUnlock(String sn) {
        // A new dialog replaces the field, so the Bluetooth receiver later dismisses this one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在开锁");
        progressDialog.show();
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        RemoteUnlockJson remoteUnlockJson = new RemoteUnlockJson();
        remoteUnlockJson.setUsername(username);
        remoteUnlockJson.setPassword(password);
        remoteUnlockJson.setMgUsername(managerUsername);
        remoteUnlockJson.setSn(sn);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();

        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://server.example:8443/tnserver/bluetooth/door/owner_auth/unlock", remoteUnlockJson.getJson());

        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onResponse(String body) {
                super.onResponse(body);
                Log.e(TAG, "onResponse " + body);
                try {
                    JSONObject response = new JSONObject(body);
                    progressDialog.dismiss();
                    // Status 0 counts as a channel failure and 1 as success. Status 2 and other
                    // values leave both flags unchanged, so a later Bluetooth failure is treated
                    // as the first.
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        if (isFail) {
                            DoorListActivity.this.showToast("开锁失败");
                        } else {
                            isFail = true;
                        }
                    } else if (bodyStatus == 1) {
                        if (!openFlag) {
                            DoorListActivity.this.showToast("开锁成功");
                            openFlag = true;
                        }

                    } else if (bodyStatus == 2) {
                        DoorListActivity.this.showToast("账号密码错误");
                    }
                } catch (JSONException e) {
                    // A body that does not parse as JSON counts as a failed channel.
                    progressDialog.dismiss();
                    if (isFail) {
                        DoorListActivity.this.showToast("开锁失败");
                    } else {
                        isFail = true;
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure: " + e);
                progressDialog.dismiss();
                // A network failure also counts; it toasts only if the Bluetooth side already
                // failed or never ran.
                if (isFail) {
                    DoorListActivity.this.showToast("开锁失败");
                } else {
                    isFail = true;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the binding and the receiver registration made in onCreate.
        unbindService(mServiceConnection);
        unregisterReceiver(doorBleBroadcastReceiver);
    }
}
