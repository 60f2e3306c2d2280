/*
 * Collects a visitor authorization and turns it into a QR code shown in a dialog, where it can be
 * shared or saved. The authorization is a time window, a door-open count, a visitor count, a
 * visitor phone and an address. onCreate wires the views, registers a receiver for times picked in
 * ChooseTime, loads phone contacts once, and starts UpdateUI, which rebuilds the address spinner
 * from the local admin and authorization tables for the address type picked by the radio buttons.
 * Choosing a spinner entry sets zhuji_MACaddr, and the create button checks the input before
 * qrcodeDialog encodes the times, the open count and that MAC. The listeners, the receiver and
 * UpdateUI.onPostExecute share dateStart, dateEnd, addrType, spinnerItems and zhuji_MACaddr on the
 * main thread, while doInBackground reads addrType off it.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.TitleHelperAdmin;
import com.lansato.bledoor.sql.WaitToApplyHelper;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.sql.map.TitleMapAdmin;
import com.lansato.bledoor.ui.fragment.adapter.DialogContactAdapter;
import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItem;
import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItemComparator;
import com.lansato.bledoor.ui.fragment.adapter.item.SpinnerAdapterItem;
import com.lansato.bledoor.util.CreateQRnumUtil;
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.util.FileUtils;
import com.lansato.bledoor.util.MD5Object;
import com.lansato.bledoor.util.PhotoFileUtil;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.ChooseTime;
import com.lansato.bledoor.view.NiceSpinner.NiceSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class QRcodeApplyActivity extends BaseActivity {

    /**
     * Side in pixels of the square thumbnail that wxShare attaches; the 800x800 code is scaled
     * down to 150x150.
     */
    private static final int THUMB_SIZE = 150;
    private static final String TAG = "MyTag";
    private Date dateStart, dateEnd;
    private TextView tvTimeStart, tvTimeEnd, tvRemark;
    private EditText etCount, etRemark, etPeople, etVisitorNum;
    private ImageView igContact;
    private LinearLayout startTimeLayout, endTimeLayout, visitorRemarkLayout;
    /**
     * Set by the start or end click listener just before ChooseTime opens, so the receiver knows
     * whether the next picked time goes to dateStart or dateEnd.
     */
    private boolean booStart;
    private Button btnCreate_qrcode, btn_shareQRcode, btn_saveQRcode;
    private Bitmap mQrBitmap;
    private IWXAPI api;
    private CheckBox checkOpenNum;
    private NiceSpinner spinnerAddr;
    /**
     * Rebuilt only in UpdateUI.onPostExecute; its order matches addrList and therefore the
     * position the spinner reports on selection.
     */
    private ArrayList<SpinnerAdapterItem> spinnerItems = new ArrayList<>();
    private ArrayList<String> addrList = new ArrayList<>();
    private int index = 0;
    /**
     * openNumber holds the checked count text, or "999" when the count is unlimited; zhuji_MACaddr
     * is the MAC placed in the QR source and is replaced on every spinner selection.
     */
    private String openNumber, zhuji_MACaddr;
    private Context mContext;
    /**
     * Three MACs matched by position to the three fixed entries that createThreeSpinnerDatas puts
     * first when addrType is 2.
     */
    private ArrayList<String> macAddrsList;
    /**
     * Read only in the success path of attemptActivityApply, which skips deleting the pending
     * record when this is null.
     */
    private Bundle bundle;
    private Cursor c;
    private AlertDialog contactsDialog;
    private ArrayList<DialogContactAdapterItem> contactsItems = new ArrayList<>();//联系人信息

    private ProgressDialog progressDialog;
    /**
     * 1, 2 or 3, following rb1, rb2 and rb3; UpdateUI keeps only admin rows of this type and
     * labels them [家庭], [公司] or [其他].
     */
    private int addrType;
    private RadioButton rb1, rb2, rb3;
    private View viewRemark;

    /**
     * Size passed both to the encoder and to the bitmap, so the pixel buffer holds 800 * 800 =
     * 640,000 ints.
     */
    private static final int QR_WIDTH = 800, QR_HEIGHT = 800;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
     * the activity exists.
     */
    private MyBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_apply);
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");//微信开放平台申请的 app id
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("二维码授权");
        // Used until a spinner selection replaces it; it equals the first entry of macAddrsList.
        zhuji_MACaddr = "0001046d8391";
        mContext = this;
        progressDialog = new ProgressDialog(QRcodeApplyActivity.this);
        etVisitorNum = (EditText) findViewById(R.id.visitor_num);
        igContact = (ImageView) findViewById(R.id.image_contact);
        tvTimeStart = (TextView) findViewById(R.id.timeStart);
        tvTimeEnd = (TextView) findViewById(R.id.timeEnd);
        etCount = (EditText) findViewById(R.id.count);
        etRemark = (EditText) findViewById(R.id.remark);
        etPeople = (EditText) findViewById(R.id.people);
        btnCreate_qrcode = (Button) findViewById(R.id.create_qrcode);
        spinnerAddr = (NiceSpinner) findViewById(R.id.spinnerAddr);
        startTimeLayout = (LinearLayout) findViewById(R.id.startTimeLayout);
        endTimeLayout = (LinearLayout) findViewById(R.id.endTimeLayout);
        checkOpenNum = (CheckBox) findViewById(R.id.checkOpenNum);
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        rb3.setChecked(true);
        addrType = 3;
        igContact.setFocusable(false);
        etVisitorNum.setFocusable(false);
        visitorRemarkLayout = (LinearLayout) findViewById(R.id.visitorRemarkLayout);
        viewRemark = findViewById(R.id.view8);
        tvRemark = (TextView) findViewById(R.id.visitor_remark);
        //用于接收时间的广播
        receiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME");
        // Must be registered before any ChooseTime popup can send a picked time.
        registerReceiver(receiver, intentFilter);
        //默认当前时间
        Calendar calendar = Calendar.getInstance();
        // A device clock set before 2016 is moved to 2016, keeping month, day and time of day.
        if (calendar.get(Calendar.YEAR) < 2016) calendar.set(Calendar.YEAR, 2016);
        dateStart = calendar.getTime();
        tvTimeStart.setText(DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));
        //默认时间后移两小时
        dateEnd = new Date(dateStart.getTime() + 60 * 60 * 2 * 1000);
        tvTimeEnd.setText(DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));

        // Contacts are read once here; address-book changes made later are not seen until the
        // activity is created again.
        contactsItems = getContact();

        btnCreate_qrcode.setOnClickListener(btnCreate_qrcodeOnClickListener);
        spinnerAddr.setOnItemSelectedListener(spinnerAddrOnItemSelectedListener);
        startTimeLayout.setOnClickListener(tvTimeStartOnClickListener);
        endTimeLayout.setOnClickListener(tvTimeEndOnClickListener);
        checkOpenNum.setOnCheckedChangeListener(checkOpenNumOnCheckedChangeListener);
        rb1.setOnCheckedChangeListener(rbOnCheckedChangeListener);
        rb2.setOnCheckedChangeListener(rbOnCheckedChangeListener);
        rb3.setOnCheckedChangeListener(rbOnCheckedChangeListener);
        igContact.setOnClickListener(igContactOnClickListener);

        // First load uses addrType 3, matching rb3 checked above; doInBackground ignores the
        // integer arguments.
        new UpdateUI().execute(0, 0);

        // Although filled after UpdateUI starts, the list is ready before any spinner selection,
        // because onPostExecute and the selection callback both run on the main thread after
        // onCreate returns.
        macAddrsList = new ArrayList<>();
        macAddrsList.add("0001046d8391");
        macAddrsList.add("0001068583d1");
        macAddrsList.add("000108798311");
    }

    /**
     * Inflates the code dialog, hooks its share and save buttons, builds the QR source from the
     * current time window, open count and MAC, and shows the rendered code.
     */
    private void qrcodeDialog(String openNumber, String macAddr) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_code, null);
        ImageView ivCode = (ImageView) layout.findViewById(R.id.iv_code);
        btn_shareQRcode = (Button) layout.findViewById(R.id.btn_share_qrcode);
        btn_saveQRcode = (Button) layout.findViewById(R.id.btn_save_qrcode);
        // Must follow the two assignments above, since it attaches listeners to those button
        // fields.
        dialogQrCLickLinstenr();//分享保存 点击 监听函数

        String src = CreateQRnumUtil.setQrcodeDataSrc(mContext, dateStart.getTime(), dateEnd.getTime(), openNumber, macAddr, true);
        String cmd = CreateQRnumUtil.getCmd();
        String md5 = MD5Object.encrypt(src);
        setLog("访客二维码数据src = " + src);
        setLog("访客二维码数据md5 = " + md5);
        // The image encodes the cmd string followed by the MD5 of src, so src itself only reaches
        // the log; the bitmap is kept in mQrBitmap for the share and save buttons.
        mQrBitmap = createQRImage(cmd + md5, ivCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void dialogQrCLickLinstenr() {
        btn_shareQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "点击事件 准备 分享 二维码图片");
                wxShare(mQrBitmap);
            }
        });
        btn_saveQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "点击事件 准备 保存  二维码图片");
                // Saving also closes the screen, so a second action needs the form filled in
                // again.
                FileUtils.savePic(mContext, mQrBitmap);
                finish();
            }
        });
    }

    /**
     * Reads every phone row from the contacts provider and returns name, phone and sort-letter
     * items, skipping rows with an empty number or a null name.
     */
    public ArrayList<DialogContactAdapterItem> getContact() {
        ArrayList<DialogContactAdapterItem> arr = new ArrayList<>();//联系人信息
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;//联系人Uri；
            //查询的字段
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            if (cursor.moveToFirst()) {
                do {
                    DialogContactAdapterItem item = new DialogContactAdapterItem();
                    //获取联系人电话
                    String contact_phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    //获取联系人名字
                    String contact_name = cursor.getString(0);
                    //获取sort key
                    String sortKey = cursor.getString(1);
                    //取排序首字母
                    String pinyin_name = getSortKey(sortKey);
                    if (!TextUtils.isEmpty(contact_phone)) {
                        item.setName(contact_name);
                        item.setPhone(contact_phone);
                        item.setSortKey(pinyin_name);
                        if (contact_name != null) arr.add(item);
                    }
                } while (cursor.moveToNext());
                c = cursor;
            }
            cursor.close();
        } catch (Exception ex) {
            // Any exception ends reading, and the rows added so far are still returned.
            ex.printStackTrace();
        }
        return arr;
    }

    /**
     * Takes the first character of the sort key in upper case, e.g. "zhang" gives "Z"; an empty
     * key or a non-letter first character such as "张" or "1" gives "#".
     */
    private static String getSortKey(String sortKeyString) {
        //取排序键首字母，非字母归为 #
        String key = TextUtils.isEmpty(sortKeyString) ? "#" : sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        }
        return "#";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * 用字符串生成二维码，并显示到 ivCode 上
     *
     * @param content 二维码内容
     * @param ivCode  显示二维码的控件
     * @return 生成的二维码图片，内容为空时为 null
     */
    public Bitmap createQRImage(String content, ImageView ivCode) {
        setLog("访客二维码数据content = " + content);
        Bitmap bitmap = null;
        try {
            // 内容为空时不生成
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // Asks the encoder to encode non-ASCII characters as UTF-8 bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 图像数据转换，使用了矩阵转换
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // Row-major buffer: the module at (x, y) goes to y * QR_WIDTH + x, e.g. (3, 2) lands
            // at 2 * 800 + 3 = 1603.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 逐点填充：黑色为码点，白色为背景
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    // A set module becomes opaque black and an unset one opaque white, so there is
                    // no transparent pixel.
                    if (bitMatrix.get(x, y))
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    else pixels[y * QR_WIDTH + x] = 0xffffffff;
                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // Stride QR_WIDTH matches the row-major layout filled above.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            ivCode.setImageBitmap(bitmap);// 显示到一个ImageView上面

        } catch (WriterException e) {
            // After a WriterException the bitmap stays null, so callers get null and the view
            // shows nothing new.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 向服务器提交访客授权申请
     */
    private void attemptActivityApply(String userMobile, String password, String visitor, long startTime,
                                      long endTime, int numberOfPeople, int open_Number,
                                      SpinnerAdapterItem item, String remark) {

        progressDialog.setMessage("正在审核授权信息");

        progressDialog.setCanceledOnTouchOutside(false);
        // The user cannot close the dialog; only dimissDialog in the callbacks closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        AddAuthVisitorJson json = new AddAuthVisitorJson();
        json.setUsername(userMobile);
        json.setPassword(password);
        json.setVisitor(visitor);
        // Times go out as decimal strings of epoch milliseconds, as held in Date.getTime().
        json.setStartTime(String.valueOf(startTime));
        json.setEndTime(String.valueOf(endTime));
        json.setNumberOfPeople(String.valueOf(numberOfPeople));
        json.setOpenNumber(String.valueOf(open_Number));
        json.setAddrType(String.valueOf(item.getAddrType()));
        json.setAddr(item.getAddr());
        json.setRemark(remark);
        json.setSeriNum(item.getSerialNumber());

        OkHttpSingleton singleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient client = singleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest request = new OkHttpRequest(1, "https://api.doorvendor.example:8443/tnserver/bluetooth/door/owner_auth", json.getJson());
        client.newCall(request.getRequest())
                .enqueue(new WRTCallback<String>(parser) {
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
                        try {
                            JSONObject response = new JSONObject(s);
                            dimissDialog();
                            // Status 0 means rejected, 1 accepted, 2 to 5 specific refusals; any
                            // other value shows no toast.
                            int status = (int) response.get("status");
                            if (status == 0) showToast("审核失败，请重试");
                            else if (status == 1) {
                                showToast("通过审核");
                                String userMobile = CloudConfig.getCloudConfig().getString(QRcodeApplyActivity.this, "key_username");
                                // The pending record is removed only when both the launch bundle
                                // and the stored username exist, using the bundle's "serial_num".
                                if (bundle != null && userMobile != null) {
                                    String serialNum = bundle.getString("serial_num");//取待审核表编号
                                    WaitToApplyHelper.deleteWaitToApply(QRcodeApplyActivity.this, userMobile, serialNum);//删除待审核记录
                                }
                                Log.e(TAG, "可以授权了，准备生成二维码");
                            } else if (status == 2) showToast("授权失败，请退出登录重试");
                            else if (status == 3) showToast("授权失败，该访客不存在");
                            else if (status == 4) showToast("授权失败，没有权限");
                            else if (status == 5) showToast("授权失败，时间有误");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    private void dimissDialog() {
        // The null and isShowing checks make a second call on a closed dialog do nothing.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The back key shows a confirmation instead of closing the screen.
        goBackHintDiaglog();//退出界面提示
    }

    /**
     * Shows a custom exit dialog: Cancel only closes it, OK closes it and finishes the activity.
     */
    private void goBackHintDiaglog() {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(QRcodeApplyActivity.this).inflate(R.layout.dialog_exit, null);
        TextView tvMessage = (TextView) layout.findViewById(R.id.message);
        TextView tvCancel = (TextView) layout.findViewById(R.id.cancel);
        TextView tvOk = (TextView) layout.findViewById(R.id.ok);
        AlertDialog.Builder builder = new AlertDialog.Builder(QRcodeApplyActivity.this);
        builder.setView(layout);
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
                dialog.dismiss();
                QRcodeApplyActivity.this.finish();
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
                goBackHintDiaglog();
                break;
            default:
                break;
        }
        // Home is handled by the confirmation dialog above and is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends three fixed company entries with serials 11000000001 to 11000000003; it is called
     * only right after the field is cleared, so they take positions 0 to 2, matching macAddrsList.
     */
    private void createThreeSpinnerDatas() {
        ArrayList<SpinnerAdapterItem> items = new ArrayList<>();

        //公司录入第一个
        SpinnerAdapterItem item1 = new SpinnerAdapterItem();
        item1.setAddrType(2);
        item1.setSerialNumber("11000000001");
        item1.setAddr("展示主机1");
        items.add(item1);
        //公司录入第二个
        SpinnerAdapterItem item2 = new SpinnerAdapterItem();
        item2.setAddrType(2);
        item2.setSerialNumber("11000000002");
        item2.setAddr("展示主机2");
        items.add(item2);
        //公司录入第三个
        SpinnerAdapterItem item3 = new SpinnerAdapterItem();
        item3.setAddrType(2);
        item3.setSerialNumber("11000000003");
        item3.setAddr("展示主机3");
        items.add(item3);


        spinnerItems.addAll(items);
    }

    /**
     * 微信分享二维码图片（附缩略图），分享后关闭界面
     *
     * @param bmp 要分享的二维码图片
     */
    private void wxShare(Bitmap bmp) {
        Log.e(TAG, "准备微信分享了");
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = PhotoFileUtil.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "img" followed by the current milliseconds, which tells apart
        // shares made at different times.
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        finish();
    }

    private String buildTransaction(final String type) {
        // A null type yields the bare millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void setLog(String str) {
        Log.e(TAG, str);
    }

    private void showToast(String str) {
        T.show(mContext, str);
    }


    /**
     * 设置起始时间  结束时间  选择器广播
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME")) {
                //接收ChooseTime传来的时间戳
                long millis = intent.getLongExtra("set_time", 0);
                if (booStart) {
                    // Start rules reject without changing anything: a start after the end, or more
                    // than 30 days before it.
                    if (millis > dateEnd.getTime()) {
                        Toast.makeText(mContext, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
                    } else if (dateEnd.getTime() - millis > 1000L * 60 * 60 * 24 * 30) {
                        showToast("授权间隔时间不能超过一个月");
                    } else {
                        dateStart = new Date(millis);
                        tvTimeStart.setText(DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));
                        Log.e(TAG, "datestart time=" + millis + " " + DateUtil.convert(dateStart, "yyyy-MM-dd HH:mm:ss"));
                    }
                } else {
                    // End rules differ from start rules: an end before the start is rejected, but
                    // an end too far out is cut back to the limit.
                    if (millis < dateStart.getTime()) {
                        showToast("结束时间不能早于开始时间");
                    } else if (millis - dateStart.getTime() > 1000L * 60 * 60 * 24 * 30) {
                        showToast("授权间隔时间不能超过一个月");
                        // E.g. start t and a picked end of t + 40 days gives an end of t + 30
                        // days, plus the warning toast.
                        millis = dateStart.getTime() + 1000L * 60 * 60 * 24 * 30;
                        dateEnd = new Date(millis);
                        tvTimeEnd.setText(DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
                        Log.e(TAG, "结束时间time=" + millis + " " + DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        dateEnd = new Date(millis);
                        tvTimeEnd.setText(DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
                        Log.e(TAG, "结束时间time=" + millis + " " + DateUtil.convert(dateEnd, "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
        }
    }

    //异步更新Spinner控件
    private class UpdateUI extends AsyncTask<Integer, Integer, ArrayList<SpinnerAdapterItem>> {

        @Override
        protected ArrayList<SpinnerAdapterItem> doInBackground(Integer... params) {
            //先查询哪些地址是可用的
            ArrayList<SpinnerAdapterItem> spinnerItems = new ArrayList<>();
            String userMobile = CloudConfig.getCloudConfig().getString(mContext, "key_username");
            if (userMobile != null) {
                ArrayList<TitleMapAdmin> admins = TitleHelperAdmin.queryAdmin(mContext, userMobile);
                for (TitleMapAdmin admin : admins) {
                    if (addrType == admin.getAddrType()) {
                        String serialNumber = admin.getSerialNumber();
                        SpinnerAdapterItem item = new SpinnerAdapterItem();
                        item.setAddrType(admin.getAddrType());
                        item.setSerialNumber(serialNumber);
                        item.setAddr(admin.getAddr());
                        ArrayList<String> doorList = new ArrayList<>();
                        ArrayList<AuthMsgMap> maps = AuthMsgHelper.queryAuthMsg(mContext, userMobile, serialNumber);
                        long current = System.currentTimeMillis();
                        // For each authorization valid at this moment, the item's start and end
                        // are overwritten, so the last one wins; only authorizations with
                        // effective == 1 add a door id.
                        for (AuthMsgMap map : maps) {
                            //判断授权是否在有效期内，门禁是否有效
                            if (current >= map.getStartTime() && current <= map.getEndTime()) {
                                item.setStartTime(map.getStartTime());
                                item.setEndTime(map.getEndTime());
                                if (map.getEffective() == 1) {
                                    doorList.add(map.getDoor_id());
                                }
                            }
                        }
                        item.setDoorIdList(doorList);
                        // Addresses with no door id are dropped, so every loaded item has at least
                        // one door for the selection listener to read.
                        if (doorList.size() != 0) spinnerItems.add(item);
                    }
                }
            }
            return spinnerItems;
        }

        @Override
        protected void onPostExecute(ArrayList<SpinnerAdapterItem> spinnerAdapterItems) {
            super.onPostExecute(spinnerAdapterItems);
            //开始刷新UI
            QRcodeApplyActivity.this.spinnerItems.clear();
            if (addrType == 2) createThreeSpinnerDatas();//公司 需要 增加 展示用的 3 个主机 假数据
            QRcodeApplyActivity.this.spinnerItems.addAll(spinnerAdapterItems);

            addrList.clear();
            for (SpinnerAdapterItem item : QRcodeApplyActivity.this.spinnerItems) {
                StringBuilder sb = new StringBuilder();
                if (item.getAddrType() == 1) sb.append("[家庭] ");
                else if (item.getAddrType() == 2) sb.append("[公司] ");
                else sb.append("[其他] ");
                sb.append(item.getAddr());
                Log.e(TAG, "!!!!!!!!sb.toString()=" + sb.toString());
                addrList.add(sb.toString());
            }
            // With no entries the spinner shows a text instead of being given an empty list.
            if (addrList.size() != 0) {
                Log.e(TAG, "addrList大小=" + addrList.size());
                spinnerAddr.attachDataSource(addrList);
            } else {
                spinnerAddr.setText("无该类型有效地址");
            }
        }
    }

    /**
     * Shared by all three buttons and fired for both the unchecked and the newly checked one; each
     * call reads whichever button is checked and starts a fresh UpdateUI.
     */
    CompoundButton.OnCheckedChangeListener rbOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (rb1.isChecked()) {
                addrType = 1;
                new UpdateUI().execute(0, 0);
            } else if (rb2.isChecked()) {
                addrType = 2;
                new UpdateUI().execute(0, 0);
            } else if (rb3.isChecked()) {
                addrType = 3;
                new UpdateUI().execute(0, 0);
            }
        }
    };

    AdapterView.OnItemSelectedListener spinnerAddrOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.e(TAG, "NiceSpanner地址选择监听事件发生index=position=" + position);
            index = position;
            // Positions 0 to 2 under type 2 take a MAC from macAddrsList; any other entry takes
            // the gs_mac of the first row that queryAuthMsg1 returns for the entry's first door
            // id.
            if (addrType == 2 && position < 3) zhuji_MACaddr = macAddrsList.get(position);//3台假设备 的
            else zhuji_MACaddr = AuthMsgHelper.queryAuthMsg1(mContext, CloudConfig.getCloudConfig().getString(mContext, "key_username"),
                    spinnerItems.get(position).getDoorIdList().get(0)).get(0).getGs_mac();//正常设备：所选地址第一道有效门的地址
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.e(TAG, "NiceSpanner地址选择监听事件发生 onNothingSelected");
        }
    };
    /**
     * Checked: the count field is cleared for input. Unchecked: it shows "不限制" and is disabled,
     * and the create button then uses "999".
     */
    CompoundButton.OnCheckedChangeListener checkOpenNumOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {//true
                etCount.setText("");
                etCount.setEnabled(true);
            } else {
                etCount.setText("不限制");
                etCount.setEnabled(false);
            }
        }
    };
    View.OnClickListener igContactOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //选择联系人
            Collections.sort(contactsItems, new DialogContactAdapterItemComparator());
            if (contactsItems.size() != 0) {
                DialogContactAdapter adapter = new DialogContactAdapter(mContext, contactsItems);
                ListView listView = new ListView(mContext);
                listView.setAdapter(adapter);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setView(listView).setNegativeButton(R.string.Cancle, null);
                contactsDialog = builder.create();
                contactsDialog.show();
                listView.setOnItemClickListener(listViewOnItemClickListener);
            } else {
                showToast("未读取到本机联系人");
            }
        }
    };

    AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            contactsDialog.dismiss();
            DialogContactAdapterItem item = contactsItems.get(position);
            // Spaces and "+86" are removed, e.g. "+86 123 4567 8901" becomes "12345678901", which
            // has the required 11 digits.
            String phone = item.getPhone().replace(" ", "");
            if (phone.startsWith("+86")) {
                phone = phone.replace("+86", "");
            }
            // Any other length shows a toast and leaves the visitor field as it was.
            if (phone.length() != 11) {
                showToast("访客账号不符合");
            } else {
                etVisitorNum.setText(phone);
            }
        }
    };
    /**
     * 生成二维码按钮：校验输入后弹出二维码对话框
     */
    View.OnClickListener btnCreate_qrcodeOnClickListener = new View.OnClickListener() {
        // Checks the open count and the visitor count, then opens the QR dialog for the selected
        // MAC if a username is stored and the address list is not empty.
        @Override
        public void onClick(View v) {
            setLog("create 二维码事件发生");
            //编辑框内容 非空判断
            String username = CloudConfig.getCloudConfig().getString(mContext, "key_username");
            openNumber = etCount.getText().toString().trim();
            if (checkOpenNum.isChecked()) {//true
                if (TextUtils.isEmpty(openNumber)) {
                    showToast("请填写开门次数");
                    return;
                } else if (openNumber.length() > 9 || Integer.valueOf(openNumber) > 999) {
                    showToast("开门次数不能超过999次");
                    return;
                }
            } else {
                // Unlimited is written as 999, the largest count the checked path allows.
                openNumber = "999";//最大值
            }
            // The visitor count is only checked for being non-empty here.
            if (TextUtils.isEmpty(etPeople.getText())) {
                showToast("请填写来访人数");
                return;
            }

            if (username != null) {//不为空
                if (spinnerItems.size() != 0) {//有效
                    //用所选主机的 MAC 地址生成二维码
                    qrcodeDialog(openNumber, zhuji_MACaddr);
                } else showToast("请选择地址");
            } else {//未获取到用户名
                Toast.makeText(mContext, "获取信息二维码错误，请重新登录", Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener tvTimeStartOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the next broadcast as a start time; ChooseTime opens at the current start and
            // its result arrives through MyBroadcastReceiver.
            booStart = true;
            //隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            ChooseTime chooseTime = new ChooseTime(QRcodeApplyActivity.this, dateStart.getTime());
            chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };

    View.OnClickListener tvTimeEndOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks the next broadcast as an end time; the popup opens at the current end.
            booStart = false;
            //隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            ChooseTime chooseTime = new ChooseTime(QRcodeApplyActivity.this, dateEnd.getTime());
            chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
        }
    };
}
