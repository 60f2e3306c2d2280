/*
 * Shows a dynamic password, its open count and its begin and end times from the extras that
 * DynamicPasswordActivity puts on its intent. The action bar gets a share item; selecting it
 * either reopens DynamicPasswordActivity, when the intent's flag extra is 1, or captures the
 * on-screen area of relScreenshot with getBitmap and hands it to wxShare. wxShare builds a WeChat
 * SDK image message with a 150×150 thumbnail and sends it to a chat session through api.
 */
package com.lansato.bledoor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansato.bledoor.R;
import com.lansato.bledoor.util.PhotoFileUtil;

import java.io.FileOutputStream;
import java.io.IOException;

public class DynamicPasswordShowActivity extends BaseActivity {

    private static final String TAG = "wrtshenzhen";
    private static final int QR_WIDTH = 500;
    private static final int QR_HEIGHT = 500;

    private static final int THUMB_SIZE = 150;

    // 微信
    private IWXAPI api;
    private Bitmap mQrBitmap;   // 二维码bitmap
    private Bitmap bitmap;
    /**
     * Its on-screen position and size define the area cropped from the window image for sharing.
     */
    private RelativeLayout relScreenshot; //截图大小
    private Button passwordSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_psw);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("动态密码");

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        String password = getIntent().getStringExtra("content");
        String count = getIntent().getStringExtra("count");
        String endTime = getIntent().getStringExtra("endTime");
        String beginTime = getIntent().getStringExtra("beginTime");

        btnpasswordSave = (Button) findViewById(R.id.create_password_save);

        TextView tvPassword = (TextView) findViewById(R.id.tv_password);
        relScreenshot = (RelativeLayout) findViewById(R.id.rel_screenshot);
        TextView tvCount = (TextView) findViewById(R.id.tv_count);
        TextView tvFrom = (TextView) findViewById(R.id.tv_from);
        TextView tvTo = (TextView) findViewById(R.id.tv_to);

        // count is the string chosen on the previous screen, "9" when no limit was set there.
        tvCount.setText(""+count);
        tvFrom.setText(beginTime);
        tvTo.setText(endTime);

        tvPassword.setText(password);

        // The button does the same as the back key.
        btnpasswordSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value matched by case 1 in onOptionsItemSelected.
        MenuItem passwordMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, "分享");
        passwordMenuItem.setTitle("分享");
        passwordMenuItem.setIcon(R.drawable.share);
        MenuItemCompat.setShowAsAction(passwordMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The intent built in DynamicPasswordActivity carries no flag, so from there this
                // reads 0 and the screen is shared.
                int flag = getIntent().getIntExtra("flag",0);
                if (flag == 1) {
                    Log.e("MyTag","点击事件 准备 分享 二维码图片");
                    // Reopens the request screen with the same serialNumber, the extra
                    // DynamicPasswordActivity reads before posting.
                    Intent intent = new Intent(this, DynamicPasswordActivity.class);
                    intent.putExtra("serialNumber",getIntent().getStringExtra("serialNumber"));
                    intent.putExtra("flag", 1);
                    startActivity(intent);
                } else {
                    wxShare(getBitmap(this));
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 分享到微信
     */
    private void wxShare(Bitmap bmp) {

        Log.e("MyTag","准备微信分享了");
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is scaled before recycle(), since a recycled bitmap can no longer be read.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = PhotoFileUtil.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives each request a distinct id of "img" followed by the current millisecond count.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // WXSceneSession sends to a single chat conversation rather than to other scenes.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private Button btnpasswordSave;

    private Bitmap getBitmap(Activity activitySnap){
        int[] location = new int[2];
        // relScreenshot must be laid out, otherwise its position and size are zero and the crop
        // below cannot succeed.
        relScreenshot.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        // 获取屏幕
        View decorview = activitySnap.getWindow().getDecorView();
        // The drawing cache gives an image of the whole window, from which the target area is cut.
        decorview.setDrawingCacheEnabled(true);
        decorview.buildDrawingCache();
        bitmap = decorview.getDrawingCache();
        // 获取状态栏高度
        Rect frame = new Rect();
        activitySnap.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int scrWidth = relScreenshot.getWidth();
        int scrHeight = relScreenshot.getHeight();

        // 截取relScreenshot所在区域
        bitmap = Bitmap.createBitmap(bitmap, x, y, scrWidth, scrHeight);

        // 保存bitmap图片
        try {
            // Also writes a PNG to a fixed path. If the file cannot be written, this is only logged
            // and the bitmap is still returned.
            FileOutputStream fout = new FileOutputStream("mnt/sdcard/psw.png");
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Turning the cache off releases the window image; the returned bitmap is the cropped one
        // made before this point.
        decorview.setDrawingCacheEnabled(false);
        return bitmap;
    }

}
