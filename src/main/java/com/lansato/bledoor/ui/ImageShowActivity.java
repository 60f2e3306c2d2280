/*
 * Shows one image at full size. The image name from the intent is appended to a server path, and
 * the request carries the stored user name and password in a JSON body. The reply arrives as an
 * InputStream, which a separate thread decodes into a Bitmap before posting it to the ImageView on
 * the UI thread. A progress dialog opened before the request is dismissed either when the image is
 * set or when the request fails.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.InputStreamParser;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.WRTCallback;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageShowActivity extends BaseActivity {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("大图显示");

        setContentView(R.layout.activity_image_show);
        ImageView imgShow = (ImageView)findViewById(R.id.img_show);
        // If the extra is absent, string concatenation appends the text "null" to the request
        // path.
        String imageName = getIntent().getStringExtra("imageName");
        showImage(imageName, imgShow);
    }

 @Override
public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
             case android.R.id.home:
                 // Makes the Up arrow behave exactly like the back key.
                 onBackPressed();
                 break;
             default:
                 break;
                 }

         return super.onOptionsItemSelected(item);
     }

    /**
     * The url argument is only the image name; the full address is built below by concatenation.
     */
    private void showImage(String url, final ImageView imageView){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载大图");
        progressDialog.show();

        // Both values come from CloudConfig by key. If a put throws, the body is still sent with
        // whichever fields were added before the exception.
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        InputStreamParser parser = new InputStreamParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://web.doorvendor.example:8443/tnserver/bluetooth/door/owner_auth/face_auth/image/" + url, jsonObject);
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<InputStream>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e("acmedoorx","onResponse onFailure ");
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(InputStream is) {
                super.onResponse(is);

                // Decoding reads the whole stream, so it runs on a new thread, and only the
                // finished bitmap is handed back to the UI thread.
                MyThread myThread = new MyThread();
                myThread.setInputStream(is,imageView);
                Thread thread = new Thread(myThread);
                thread.start();
            }
        });
    }

    public class MyThread implements Runnable {
        private InputStream is;
        private ImageView imageView;

        public void setInputStream(InputStream in,ImageView im) {
            this.is =in;
            this.imageView = im;
        }

        public void run() {
            // decodeStream returns null when the data cannot be decoded. In that case
            // setImageBitmap(null) leaves the view empty, but the dialog is still dismissed.
            final Bitmap finalBitmap = BitmapFactory.decodeStream(is);
            runOnUiThread(new Runnable() {
                public void run() {
                    imageView.setImageBitmap(finalBitmap);
                    progressDialog.dismiss();
                }
            });
        }
    }
}
