/*
 * Shows a grid of face images that the server lists for the user named in the launching intent,
 * and lets the user pick or take a new photo and show it in a popup. Each onResume checks the
 * camera permission and fetches the list again, and the first user entry in the reply becomes the
 * grid's adapter. Tapping the test image opens a two-item chooser. A camera shot goes through a
 * crop step, while a gallery pick is resolved to a file path; either path is compressed and shown
 * in an ImageShowPopWindow. The popup reports back through onUploaded, where result 1 starts
 * another fetch, and imageUri carries the output file from starting the camera or gallery to
 * handling its result.
 */
package com.lansato.bledoor.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.FaceIdentifyListBean;
import com.lansato.bledoor.json.GetFaceIdentifyListJson;
import com.lansato.bledoor.ui.adapter.GridImageAdapter;
import com.lansato.bledoor.util.BitmapOptions;
import com.lansato.bledoor.util.L;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.ImageShowPopWindow;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IUploadListener so that every popup built in showPopFormBottom can call onUploaded on
 * this activity.
 */
public class FaceIdentifyListActivity extends BaseActivity implements ImageShowPopWindow.IUploadListener {
    private final static String TAG = "wrtshenzhen";
    private MenuItem faceMenuItem;
    private ImageView imgBack;
    private TextView tvTitle,tvMiddle;
    private GridView gridView;
    private ImageView imageTest;
    private GridImageAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * The three request codes TAKE_PHOTO, CHOOSE_PHOTO and CROP_PHOTO tell the results apart in
     * onActivityResult, so they must stay distinct from each other.
     */
    private static final int TAKE_PHOTO = 0;
    private static final int CHOOSE_PHOTO = 1;
    /**
     * Set by takePhoto and getPhotoFromAlbum before they start the other activity, and read when
     * the camera and crop results come back.
     */
    private Uri imageUri;
    private static final int CROP_PHOTO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_identify_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar ab  = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The custom title view fills the whole action bar, centred.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        View viewActionBar = (LayoutInflater.from(this).inflate(R.layout.action_bar_title, null));
        ab.setCustomView(viewActionBar, lp);
        // setDisplayOptions replaces all display flags at once, so the home-as-up flag set above
        // is cleared and back navigation comes from img_back in the custom view.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setDisplayShowCustomEnabled(true);

        //标题栏
        tvMiddle = (TextView)viewActionBar.findViewById(R.id.tv_middle);
        tvTitle = (TextView)viewActionBar.findViewById(R.id.tv_title);
        imgBack = (ImageView) viewActionBar.findViewById(R.id.img_back);
        // The same authUsername extra is shown here and sent again with every list fetch and with
        // the authorisation screen.
        String authUsername = getIntent().getStringExtra("authUsername");
        tvMiddle.setText(authUsername);
        tvTitle.setText("图片列表");
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        gridView = (GridView)findViewById(R.id.gridview);
        imageTest = (ImageView)findViewById(R.id.img_test);
        imageTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopwindow();
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the camera, gallery or crop activity returns, so the permission
        // check and the list fetch repeat after each of them.
        mayRequestCamera();
        attemptGetFacePicList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the case matched in onOptionsItemSelected, and the title passed here is
        // replaced at once by setTitle.
        faceMenuItem  = menu.add(0, 1, 0, "获取人脸图片");
        faceMenuItem.setTitle("授权");
        MenuItemCompat.setShowAsAction(faceMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 1:
                // Forwards the three launch extras unchanged to FaceIdentifyActivity, and an extra
                // that is missing is forwarded as null.
                Intent intent = new Intent(this,FaceIdentifyActivity.class);
                String mgUsername = getIntent().getStringExtra("mgUsername");
                String authUsername = getIntent().getStringExtra("authUsername");
                String serialNumber = getIntent().getStringExtra("serialNumber");
                intent.putExtra("mgUsername",mgUsername);
                intent.putExtra("authUsername",authUsername);
                intent.putExtra("serialNumber",serialNumber);
                startActivity(intent);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Posts the stored login credentials together with the intent's authUsername and mgUsername,
     * then fills the grid from the reply. The dialog stays up until one of the two callbacks
     * dismisses it.
     */
    private void attemptGetFacePicList(){
        // One dialog serves every fetch, so a second resume before the answer leaves none behind.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
        String username = CloudConfig.getCloudConfig().getString(this, "key_username");
        String password = CloudConfig.getCloudConfig().getString(this, "key_password");
        String authUsername = getIntent().getStringExtra("authUsername");
        String mgUsername = getIntent().getStringExtra("mgUsername");
        Log.e(TAG, "获取到的authUsername：" + authUsername);
        GetFaceIdentifyListJson getFaceIdentifyListJson = new GetFaceIdentifyListJson();
        getFaceIdentifyListJson.setUsername(username);
        getFaceIdentifyListJson.setPassword(password);
        getFaceIdentifyListJson.setAuthUsername(authUsername);
        getFaceIdentifyListJson.setLimit("0,10");
        getFaceIdentifyListJson.setMgUsername(mgUsername);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient client = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        // 下面是post请求方法
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://server.example:8443/tnserver/bluetooth/door/owner_auth/face_auth/list",
                getFaceIdentifyListJson.getJson());
        // The reply's status field picks the branch: 0 shows a failure toast, 1 rebuilds the grid,
        // and 2 reports a wrong account or password. Any other status only closes the dialog,
        // without a message.
        client.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                progressDialog.dismiss();
                showToast("服务器异常");

            }
            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                Log.e(TAG, "onResponse "+s);
                JSONObject response = null;
                try {
                    // A body that is not JSON goes to the catch below, which still dismisses the
                    // dialog before showing the toast.
                    response = new JSONObject(s);
                    progressDialog.dismiss();
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        showToast("获取人脸图片失败");
                    } else if (bodyStatus == 1) {
                        Gson gson = new Gson();
                        // The body is parsed a second time, this time with Gson into the typed
                        // bean, once the status has been read from the plain JSONObject.
                        FaceIdentifyListBean faceIdentifyListBean = gson.fromJson(s, FaceIdentifyListBean.class);
                        List<FaceIdentifyListBean.DataEntity.PmsEntity> pmsEntities = faceIdentifyListBean.getData().getPms();
                        // Only the first users entry of the first pms entry feeds the grid. When
                        // pms or its users list is empty, the grid keeps whatever adapter it already had.
                        if (pmsEntities.size() != 0 && pmsEntities.get(0).getUsers().size() != 0) {
                            FaceIdentifyListBean.DataEntity.PmsEntity.UsersEntity usersEntity =pmsEntities.get(0).getUsers().get(0);
                            // A new adapter is built on each successful fetch, so a refresh after
                            // an upload replaces the old grid contents.
                            adapter = new GridImageAdapter(FaceIdentifyListActivity.this,usersEntity);
                            gridView.setAdapter(adapter);
                        }

                    } else if (bodyStatus==2){
                        showToast("账号密码错误");
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    showToast("获取人脸图片失败");
                    e.printStackTrace();
                }
            }
        });
    }


    private void showPopwindow(){

        // The array order fixes the which values below: index 0 takes a photo and index 1 opens
        // the album.
        String[] items = new String[]{"拍摄照片","从相册选择"};
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(FaceIdentifyListActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        getPhotoFromAlbum();
                        break;
                }

            }
        }).show();

    }

    /**
     * Recreates an empty outputImage.jpeg at the root of external storage and offers it as
     * EXTRA_OUTPUT. The picked image's path is still read from the returned intent in
     * handleImageOnKitkat, not from imageUri.
     */
    private void getPhotoFromAlbum() {
        File outputImage = new File(Environment.getExternalStorageDirectory(), "outputImage.jpeg");
        Log.e(TAG,"url-----:"+Environment.getExternalStorageDirectory().getPath()+"/wrtdoor/image/outputImage.jpeg");
        if (outputImage.exists()) {
            outputImage.delete();
        }
        try {
            outputImage.createNewFile();
        } catch (IOException e) {
        }
        imageUri = Uri.fromFile(outputImage);
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.putExtra("scale", true);
        intent.putExtra("crop", true);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CHOOSE_PHOTO);
    }

    /**
     * Uses the same outputImage.jpeg as the album flow, so each capture replaces the file left by
     * the last one. The file is deleted and created empty so that the camera can write into it
     * through EXTRA_OUTPUT.
     */
    private void takePhoto() {
        // 创建File对象，用于存储拍照后的图片
        File outputImage = new File(Environment.getExternalStorageDirectory(), "outputImage.jpeg");
        try {
            if (outputImage.exists()) {
                outputImage.delete();
            }
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }


        imageUri = Uri.fromFile(outputImage);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result leads to a crop that reads and writes the same imageUri, and the crop
        // result then goes through compression and the popup. A gallery result goes straight to
        // handleImageOnKitkat. Results other than RESULT_OK do nothing in all three cases.
        switch (requestCode) {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("scale", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    Log.e(TAG,"imageUri10:" + imageUri.getPath());
                    startActivityForResult(intent, CROP_PHOTO);
                }
                break;
            case CHOOSE_PHOTO:
                if (resultCode == RESULT_OK) {
                    handleImageOnKitkat(data);
                }
                break;
            case CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The crop result is read from the EXTRA_OUTPUT extra of the returned intent,
                    // or else from imageUri, where the crop was asked to write it.
                    Uri croppedUri = data == null ? null : (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (croppedUri == null) {
                        croppedUri = imageUri;
                    }
                    Log.e(TAG,"imageUrixxxxxxxx:" + croppedUri);
                    Log.e(TAG,"imageUri1:" + croppedUri.getPath());
                    // The file is compressed in place before the popup is built with the same
                    // path, so the popup gets the compressed image.
                    BitmapOptions.compress(croppedUri.getPath(),FaceIdentifyListActivity.this);
                    showPopFormBottom(croppedUri.getPath());
                }
                break;
        }
    }

    /**
     * Needs a returned intent that carries a uri: the uri is logged straight away, so a null data
     * or a null uri would throw here.
     */
    @TargetApi(19)
    private void handleImageOnKitkat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        Log.e(TAG,uri.toString());
        String type = data.getType();
        imagePath = getImagePath(uri, null,type);
        Log.e(TAG,"type:"+type);
        BitmapOptions.compress(imagePath,FaceIdentifyListActivity.this);
        showPopFormBottom(imagePath);
        Log.e(TAG,"imagePath:"+imagePath);
        System.err.println(imagePath);
    }

    private String getImagePath(Uri uri, String selection,String type) {
        String path = null;
        if (uri != null){
            String scheme = uri.getScheme();
            if (scheme == null) {
                path = uri.getPath();
            } else if ("file".equals(scheme)) {
                path = uri.getPath();
            }else if ("content".equals(scheme)){
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                           path = cursor.getString(columnIndex);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
        return path ;
    }
    /**
     * Anchors the popup at the bottom centre of the grid's window and registers this activity to
     * receive its upload result.
     */
    public void showPopFormBottom(String imagePath) {
        ImageShowPopWindow takePhotoPopWin = new ImageShowPopWindow(this,imagePath);
        takePhotoPopWin.setUploadListener(this);
        //showAtLocation(View parent, int gravity, int x, int y)
        takePhotoPopWin.showAtLocation(findViewById(R.id.gridview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showToast(String message){
        T.show(this, message);
    }
    /**
     * The runtime check only runs on API 23 and above. Request code 0 is the case that
     * onRequestPermissionsResult handles.
     */
    private void mayRequestCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "系统需要开启相机权限，否则无法使用。", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            } else
                L.e(TAG, "Android系统版本是6.0以上  所以开启相机权限");
        } else
            L.e(TAG, "Android系统 版本 小于6.0");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult 相机反馈 0" );
        switch (requestCode) {
            case 0:
                // A denial, or an empty result when the request is interrupted, closes the
                // activity.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onUploaded(int result) {
        Log.e(TAG,"onUploaded:"+result);
        switch (result){
            case 1:
                attemptGetFacePicList();
                break;
        }
    }
}
