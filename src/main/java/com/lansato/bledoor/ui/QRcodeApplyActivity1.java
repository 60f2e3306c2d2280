/*
 * Lets the user choose a validity window and an open-count limit, asks the server for a visitor QR
 * code, and passes the returned code to QRcodeShowActivity. Tapping a start or end row sets
 * booStart and opens a ChooseTime popup. MyBroadcastReceiver then applies any time arriving in the
 * set_time extra to dateStart or dateEnd, keeping the window ordered and within 30 days. The
 * create button checks the count and calls attemptGetQrcode, which sends the stored credentials,
 * the dates, the count and the starting intent's serialNumber and macList. Other helpers draw a
 * string as an 800×800 bitmap, share or save it, and post a visitor-authorization request.
 */
package com.lansato.bledoor.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lansato.bledoor.json.AddAuthVisitorJson;
import com.lansato.bledoor.json.GetVisitorQrcodeJson;
import com.lansato.bledoor.sql.WaitToApplyHelper;
import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItem;
import com.lansato.bledoor.ui.fragment.adapter.item.SpinnerAdapterItem;
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.util.FileUtils;
import com.lansato.bledoor.util.L;
import com.lansato.bledoor.util.PhotoFileUtil;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.ChooseTime;
import com.lansato.bledoor.view.NiceSpinner.NiceSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class QRcodeApplyActivity1 extends BaseActivity {
    private static final String TAG = "MyTag";
    private Context mContext;
    /**
     * Set by the two row listeners just before the popup opens; the receiver reads it to decide
     * which bound a broadcast time changes.
     */
    private boolean booStart; // 点击的是开始时间(true)还是结束时间(false)
    /**
     * The checked count string that the create listener shares with attemptGetQrcode, which sends
     * it and forwards it as the "count" extra; it holds "999" whenever the limit box is unchecked.
     */
    private String openNumber;
    /**
     * Bitmap returned by createQRImage and used by the share and save buttons; it is null when the
     * content is empty or encoding fails.
     */
    private Bitmap mQrBitmap;
    private ProgressDialog progressDialog;
    /**
     * The receiver only accepts changes that keep dateStart no later than dateEnd and the span at
     * most 30 days; onCreate starts them two hours apart.
     */
    private Date dateEnd;
    private Date dateStart;
    private TextView tvTimeStart;  //开始时间
    private TextView tvTimeEnd;   //结束时间
    private EditText etCount;  //开门次数
    private Button btnCreate_qrcode;
    private Button btn_shareQRcode;//点击分享二维码
    private Button btn_saveQRcode; //点击保存二维码
    private NiceSpinner spinnerAddr;//门禁地址栏
    //zxing生成二维码宽高
    private static final int QR_HEIGHT = 800;
    /**
     * Both sides are 800, so createQRImage fills a 640,000-entry pixel array, one int per module
     * sample.
     */
    private static final int QR_WIDTH = 800;
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    private IWXAPI api;
    private CheckBox checkOpenNum;//开门次数限制自由无限次
    private static final int REQUEST_STORAGE = 0;
    /**
     * Side length in pixels of the square thumbnail that wxShare attaches to the shared image.
     */
    private static final int THUMB_SIZE = 150;
    private Cursor c;
    private Bundle bundle;
    private EditText etPeople;
    private EditText etRemark;
    private EditText etVisitorNum;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    private TextView tvRemark;
    private ImageView igContact;
    private AlertDialog contactsDialog;
    private View viewRemark;
    private LinearLayout visitorRemarkLayout;
    private ArrayList<SpinnerAdapterItem> spinnerItems = new ArrayList<>();//门禁地址栏集合
    private ArrayList<String> addrList = new ArrayList<>();//门禁地址栏文字集合
    /**
     * The two-line lists above hold spinner and contact items; this field and the ones after it
     * are only declared or assigned in this class.
     */
    private int index = 0;
    private ArrayList<DialogContactAdapterItem> contactsItems = new ArrayList<>();//批量授权界面 对话框展示联系人栏集合
    private int addrType;
    private ArrayList<String> macAddrsList;
    private String zhuji_MACaddr = "0001046d8391";//主机的MAC地址
    private MyBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_apply1);
        // The share helper sends every request through this api instance, so it must be created
        // before any share button can be tapped.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        //返回主界面增加手势图标
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("二维码授权");
        mContext = this;
        progressDialog = new ProgressDialog(this);
        tvTimeStart = (TextView) findViewById(R.id.timeStart);
        tvTimeEnd = (TextView) findViewById(R.id.timeEnd);
        etCount = (EditText) findViewById(R.id.count);
        btnCreate_qrcode = (Button) findViewById(R.id.create_qrcode);
        spinnerAddr = (NiceSpinner) findViewById(R.id.spinnerAddr);
        startTimeLayout = (LinearLayout) findViewById(R.id.startTimeLayout);
        endTimeLayout = (LinearLayout) findViewById(R.id.endTimeLayout);
        checkOpenNum = (CheckBox) findViewById(R.id.checkOpenNum);
        receiver = new MyBroadcastReceiver();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired; only
        // intents with exactly this action reach MyBroadcastReceiver.
        IntentFilter filter = new IntentFilter("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME");
        registerReceiver(receiver, filter);
        //默认开始时间为现在，年份早于2016时修正为2016
        Calendar calendar = Calendar.getInstance();
        // A device clock set before 2016 only has its year raised; month, day and time of day stay
        // as read.
        if (calendar.get(Calendar.YEAR) < 2016) {
            calendar.set(Calendar.YEAR, 2016);
        }
        dateStart = calendar.getTime();
        tvTimeStart.setText(DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, so a start of 10:00:00 gives a default end of
        // 12:00:00 on the same day.
        dateEnd = new Date(dateStart.getTime() + 2 * 60 * 60 * 1000);
        tvTimeEnd.setText(DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
        btnCreate_qrcode.setOnClickListener(btnCreate_qrcodeOnClickListener);
        startTimeLayout.setOnClickListener(tvTimeStartOnClickListener);
        endTimeLayout.setOnClickListener(tvTimeEndOnClickListener);
        checkOpenNum.setOnCheckedChangeListener(checkOpenNumOnCheckedChangeListener);
    }

    //限制开门次数监听器
    CompoundButton.OnCheckedChangeListener checkOpenNumOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked means the count is limited, so the field is cleared and made editable for a
            // number.
            if (isChecked) {
                etCount.setText("");
                etCount.setEnabled(true);
            } else {
                // Unchecked shows placeholder text in a disabled field; the create listener
                // ignores that text and sends "999" instead.
                etCount.setText("不限制");
                etCount.setEnabled(false);
            }
        }
    };
    //创建二维码授权生成二维码图片监听器
    View.OnClickListener btnCreate_qrcodeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setLog("create 二维码事件发生");
            String username = CloudConfig.getCloudConfig().getString(mContext, "key_username");
            openNumber = etCount.getText().toString().trim();
            // The length test runs first, so Integer.valueOf only sees nine characters or fewer
            // and cannot overflow an int; "1000" is rejected, while "0123" is read as 123 and
            // accepted.
            if (checkOpenNum.isChecked()) {
                if (TextUtils.isEmpty(openNumber)) {
                    showToast("请填写开门次数");
                    return;
                } else if (openNumber.length() > 9 || Integer.valueOf(openNumber) > 999) {
                    showToast("开门次数不能超过999次");
                    return;
                }
            } else {
                openNumber = "999";
            }
            // Only checks that a username is stored; attemptGetQrcode reads both credentials again
            // itself.
            if (username != null) {
                attemptGetQrcode();
            } else {
                Toast.makeText(mContext, "获取信息二维码错误，请重新登录", Toast.LENGTH_SHORT).show();
            }
        }
    };

    //点击开始时间获取日期对话框监听器
    View.OnClickListener tvTimeStartOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            booStart = true;
            // Hides the keyboard that the count field may have opened, so it does not cover the
            // popup shown at the bottom of the root view.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // The popup is seeded with the current start millis; the end listener below seeds it
            // with dateEnd in the same way.
            ChooseTime chooseTime = new ChooseTime(QRcodeApplyActivity1.this, dateStart.getTime());
            chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };

    //点击结束时间获取日期对话框监听器
    View.OnClickListener tvTimeEndOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            booStart = false;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            ChooseTime chooseTime = new ChooseTime(QRcodeApplyActivity1.this, dateEnd.getTime());
            chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };

    //二维码授权生成二维码
    private void attemptGetQrcode() {
        // A new dialog replaces the field each call, and both callbacks dismiss whatever the field
        // holds when they run.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        // serialNumber and macList come from the intent that started this screen; macList is
        // iterated directly, so the caller must supply it.
        String serialNumber = getIntent().getStringExtra("serialNumber");
        Log.e(TAG, "获取到的serialNumber：" + serialNumber);
        ArrayList<String> macList = getIntent().getStringArrayListExtra("macList");
        GetVisitorQrcodeJson getVisitorQrcodeJson = new GetVisitorQrcodeJson();
        getVisitorQrcodeJson.setUsername(username);
        getVisitorQrcodeJson.setPassword(password);
        getVisitorQrcodeJson.setGs_macs(macList);
        for (int i = 0; i < macList.size(); i++) {
            Log.e(TAG, "maclist:" + macList.get(i));
        }
        // Formatted once and kept final, so the strings sent to the server are the same ones
        // forwarded in the result intent.
        final String beginTime = DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss");
        final String endTime = DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss");
        getVisitorQrcodeJson.setSerialNumber(serialNumber);
        getVisitorQrcodeJson.setGmt_begin(beginTime);
        getVisitorQrcodeJson.setGmt_end(endTime);
        getVisitorQrcodeJson.setTotal(openNumber);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        final OkHttpClient okHttpClient = okHttpSingleton.getClient();
        final StringParser parser = new StringParser();
        final OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://api.example:8443/tnserver/bluetooth/door/owner_auth/qrcode_v",
                getVisitorQrcodeJson.getJson());
        // The call is enqueued, so this method returns at once and the progress dialog stays up
        // until one of the WRTCallback methods runs.
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                Log.e(TAG, "onResponse " + s);
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    // Dismissed before the status is read, so the dialog closes for every status,
                    // including values outside 0–3, which show nothing.
                    progressDialog.dismiss();
                    // The cast requires "status" to be a JSON integer; a non-integer value throws
                    // ClassCastException, which the JSONException handler does not catch.
                    int bodyStatus = (Integer) response.get("status");
                    if (bodyStatus == 0) {
                        showToast("获取二维码失败");
                    } else if (bodyStatus == 1) {
                        // Status 1 carries data.qrcode, which opens QRcodeShowActivity along with
                        // the same begin, end and count that were requested.
                        String qrcode = response.getJSONObject("data").getString("qrcode");
                        Intent intent = new Intent(QRcodeApplyActivity1.this, QRcodeShowActivity.class);
                        intent.putExtra("content", qrcode);
                        intent.putExtra("endTime", endTime);
                        intent.putExtra("beginTime", beginTime);
                        intent.putExtra("count", openNumber);
                        startActivity(intent);
                    } else if (bodyStatus == 2) {
                        showToast("账号密码错误");
                    } else if (bodyStatus == 3) {
                        showToast("系统不支持二维码功能");
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showToast("获取二维码失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure: " + e);
                progressDialog.dismiss();
                showToast("获取二维码失败");
            }
        });
    }

    //弹出对话框 对对话框上面的按钮监听 二维码点击 分享微信好友按钮
    private void qrcodeDialog(String qrcode) {
        // The share and save buttons are stored in fields before dialogQrCLickLinstenr runs,
        // because that method attaches listeners through those fields.
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_code, null);
        ImageView ivCode = (ImageView) dialogLayout.findViewById(R.id.iv_code);
        btn_shareQRcode = (Button) dialogLayout.findViewById(R.id.btn_share_qrcode);
        btn_saveQRcode = (Button) dialogLayout.findViewById(R.id.btn_save_qrcode);
        dialogQrCLickLinstenr();
        // createQRImage both puts the image into ivCode and returns it, so the buttons act on the
        // same bitmap shown in the dialog.
        mQrBitmap = createQRImage(qrcode, ivCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //点击微信分享按钮
    private void dialogQrCLickLinstenr() {
        //点击 准备 分享 二维码图片
        btn_shareQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "点击事件 准备 分享 二维码图片");
                // wxShare recycles this bitmap and finishes the activity, so the image cannot be
                // shared or saved again afterwards.
                wxShare(mQrBitmap);
            }
        });
        //点击 准备 保存  二维码图片
        btn_saveQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "点击事件 准备 保存  二维码图片");
                // Saves through FileUtils and then closes the screen, which also closes the dialog
                // with it.
                FileUtils.savePic(mContext, mQrBitmap);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a permission revoked while the app is in the background is
        // requested again on return.
        mayRequestStorage();
    }

    //6.0动态请求读写权限兼容性
    private void mayRequestStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                // Only returns true after an earlier denial, so the explanation toast appears from
                // the second request on.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //解释原因
                    Toast.makeText(this, "系统需要开启文件读写权限，否则无法使用。", Toast.LENGTH_SHORT).show();
                }
                //申请权限，第二参数为字符串数组（ new String[]{}）同时申请多个权限 ，第三个是对应名字标示符
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                return;
            } else {
                //有权限 直接执行相关操作
                L.e(TAG, "Android系统版本是6.0以上  所以开启文件读写权限");
            }
        }
        L.e(TAG, "Android系统 版本 小于6.0");
    }

    //请求权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("MyTag", "onRequestPermissionsResult 文件读写反馈 0");
        switch (requestCode) {
            case REQUEST_STORAGE:
                // Only the first result, which is write access, is checked; a denial, or an empty
                // array from a cancelled request, closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    //取首字符大写作为排序键，非字母返回#
    private static String getSortKey(String sortKeyString) {
        // Needs a non-empty string, since substring(0, 1) throws on an empty one; "alice" gives
        // "A", while "1abc" or a non-Latin first character gives "#".
        String key = sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        }
        return "#";
    }

    //广播注销
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; after this, ACTION_SETTING_TIME
        // broadcasts no longer change the dates.
        unregisterReceiver(receiver);
    }

    //创建二维码图片 返回值 赋值 保存为全局变量 mQrBitmap
    public Bitmap createQRImage(String content, ImageView ivCode) {
        setLog("访客二维码数据content = " + content);
        Bitmap bitmap = null;
        try {
            //判断内容是否为空
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // The UTF-8 character-set hint lets non-ASCII content be encoded into the QR payload.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // Pixels are stored row-major at y * QR_WIDTH + x, so the module at x=5, y=2 lands at
            // index 1605; set modules become opaque black, all others opaque white.
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;// 黑色
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;// -1 即为白色
                    }
                }
            }
            // ARGB_8888 uses 4 bytes per pixel, so each call allocates about 2,560,000 bytes for
            // the bitmap plus the int array above.
            bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);// 生成二维码图片【还是需要Bitmap类型】，格式为：Bitmap
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);//获取含有二维码信息的Bitmap
            ivCode.setImageBitmap(bitmap);//显示二维码
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //提交访客授权信息审核
    private void attemptActivityApply(String username, String password, String visitor, long startTime, long endTime,
            int numberOfPeople, int open_Number, SpinnerAdapterItem item, String remark) {
        // The dialog cannot be dismissed by the user, so it stays on screen until one of the
        // callbacks calls dimissDialog.
        progressDialog.setMessage("正在审核授权信息");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        AddAuthVisitorJson addAuthVisitorJson = new AddAuthVisitorJson();
        addAuthVisitorJson.setUsername(username);
        addAuthVisitorJson.setPassword(password);
        addAuthVisitorJson.setVisitor(visitor);
        // Start and end are sent as epoch-millisecond strings, not in the formatted style that
        // attemptGetQrcode uses.
        addAuthVisitorJson.setStartTime(String.valueOf(startTime));
        addAuthVisitorJson.setEndTime(String.valueOf(endTime));
        addAuthVisitorJson.setNumberOfPeople(String.valueOf(numberOfPeople));
        addAuthVisitorJson.setOpenNumber(String.valueOf(open_Number));
        // Address type, address and serial number all come from the chosen SpinnerAdapterItem, so
        // item must not be null.
        addAuthVisitorJson.setAddrType(String.valueOf(item.getAddrType()));
        addAuthVisitorJson.setAddr(item.getAddr());
        addAuthVisitorJson.setRemark(remark);
        addAuthVisitorJson.setSeriNum(item.getSerialNumber());
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        final OkHttpClient okHttpClient = okHttpSingleton.getClient();
        final StringParser parser = new StringParser();
        final OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://api.example:8443/tnserver/bluetooth/door/owner_auth", addAuthVisitorJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                dimissDialog();
                showToast("网络不给力，请重试");
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    dimissDialog();
                    int bodyStatus = (Integer) response.get("status");
                    if (bodyStatus == 0) {
                        showToast("审核失败，请重试");
                    } else if (bodyStatus == 1) {
                        showToast("通过审核");
                        String username = CloudConfig.getCloudConfig().getString(QRcodeApplyActivity1.this, "key_username");
                        // On approval, the pending record keyed by the stored username and the
                        // bundle's serial_num is deleted; this is skipped when bundle is null.
                        if (bundle != null && username != null) {
                            String serialNum = bundle.getString("serial_num");
                            WaitToApplyHelper.deleteWaitToApply(QRcodeApplyActivity1.this, username, serialNum);
                        }
                        Log.e(TAG, "可以授权了，准备生成二维码");
                    } else if (bodyStatus == 2) {
                        showToast("授权失败，请退出登录重试");
                    } else if (bodyStatus == 3) {
                        showToast("授权失败，该访客不存在");
                    } else if (bodyStatus == 4) {
                        showToast("授权失败，没有权限");
                    } else if (bodyStatus == 5) {
                        showToast("授权失败，时间有误");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //关闭进度对话框
    private void dimissDialog() {
        // Checking for null and isShowing lets both callbacks call this without caring whether the
        // dialog is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    //重写对话框退出点击事件
    public void onBackPressed() {
        goBackHintDiaglog();
    }

    //退出对话框点击事件
    private void goBackHintDiaglog() {
        // The view is inflated without a parent because AlertDialog.Builder.setView attaches it.
        final RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
        TextView tvMessage = (TextView) view.findViewById(R.id.message);
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel);
        TextView tvOk = (TextView) view.findViewById(R.id.ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        tvMessage.setText("确认退出给访客授权界面？");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish, so it is not left attached to a window
                // that is closing.
                dialog.dismiss();
                finish();
            }
        });

    }

    //创建菜单信息
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    //菜单按钮点击监听
    @Override//手动点击向上的图标实现返回功能
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up icon opens the same confirmation dialog as Back; the super call still runs
            // afterwards.
            case android.R.id.home:
                goBackHintDiaglog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //微信分享 准备发送，第三方组件openSdk
    private void wxShare(Bitmap bmp) {
        Log.e(TAG, "准备微信分享了");
        // The full bitmap becomes the image object; a 150×150 copy is scaled out of it before
        // recycle, because the original cannot be read after recycling.
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = PhotoFileUtil.bmpToByteArray(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives "img" followed by the current millis, so two shares in different milliseconds get
        // different transaction strings.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // WXSceneSession sends the image to a single chat rather than another scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        // The screen closes right after the request is handed to the api, without waiting for any
        // share result.
        finish();
    }

    //创建Transaction唯一标志
    private String buildTransaction(String type) {
        // A null type gives just the millisecond count; otherwise the type is prefixed to it.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //设置日志信息
    private void setLog(String str) {
        Log.e(TAG, str);
    }

    //显示自定义toast提示 参数为字符串类型内部调用方法
    private void showToast(String text) {
        T.show(mContext, text);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME")) {
                // A missing set_time extra reads as 0; as a start time that passes the first
                // check, but dateEnd minus 0 exceeds 30 days, so it is rejected.
                long time = intent.getLongExtra("set_time", 0);
                if (booStart) {
                    // A start time is rejected, not adjusted: it may not be later than dateEnd,
                    // and 2592000000 ms (30 × 24 × 60 × 60 × 1000) is the widest allowed span.
                    if (time > dateEnd.getTime()) {
                        Toast.makeText(mContext, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
                    } else if (dateEnd.getTime() - time > 2592000000L) {
                        showToast("授权间隔时间不能超过一个月");
                    } else {
                        dateStart = new Date(time);
                        tvTimeStart.setText(DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));//得到开始日期时间
                        Log.e(TAG, "datestart time=" + time + " " + DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));
                    }
                } else {
                    // An end earlier than dateStart is rejected, leaving dateEnd and its label
                    // unchanged.
                    if (time < dateStart.getTime()) {
                        showToast("结束时间不能早于开始时间");
                    } else {
                        // Unlike the start branch, a span that is too long is clamped: with start
                        // at T and a picked end of T+40 days, dateEnd becomes T+30 days, alongside
                        // the warning toast.
                        if (time - dateStart.getTime() > 2592000000L) {
                            showToast("授权间隔时间不能超过一个月");
                            time = dateStart.getTime() + 2592000000L;
                        }
                        dateEnd = new Date(time);
                        tvTimeEnd.setText(DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));//得到结束日期时间
                        Log.e(TAG, "结束时间time=" + time + " " + DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
        }
    }
}
