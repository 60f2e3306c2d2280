/*
 * Inflates pop_image_show, previews the picture file in it and wires the cancel and upload
 * buttons. Uploading reads the signed-in account's username and password from CloudConfig and the
 * authUsername and mgUsername extras from the hosting activity's intent, so the popup must be
 * shown from that screen. The picture goes up as Base64 inside a JSON body, and only a reply whose
 * status is 1 closes the popup and notifies the listener.
 */
package com.lansato.bledoor.view;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.util.T;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shows a chosen face picture; confirming uploads it for the screen's authUsername, then asks the
 * list to reload (onUploaded(1)). It wraps a PopupWindow, whose own showAtLocation overloads the
 * caller's findViewById result would make ambiguous.
 */
public class ImageShowPopWindow {
    public static final String UPLOAD_URL = "https://server.example:8443/tnserver/bluetooth/door/owner_auth/face_auth/upload";

    public interface IUploadListener {
        void onUploaded(int result);
    }

    private final Activity activity;
    private final String imagePath;
    private final PopupWindow popup;
    /**
     * Optional; it is read only when a reply arrives, and when null a successful upload just
     * closes the popup.
     */
    private IUploadListener uploadListener;

    public ImageShowPopWindow(Activity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
        View view = activity.getLayoutInflater().inflate(R.layout.pop_image_show, null);
        ((ImageView) view.findViewById(R.id.iv_image)).setImageBitmap(imagePath == null ? null : BitmapFactory.decodeFile(imagePath));
        // The last argument makes the popup focusable, so it takes key input and the back key can
        // close it.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        view.findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    public void setUploadListener(IUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popup.showAtLocation(parent, gravity, x, y);
    }

    private void upload() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", CloudConfig.getCloudConfig().getString(activity, "key_username"));
            json.put("password", CloudConfig.getCloudConfig().getString(activity, "key_password"));
            json.put("authUsername", activity.getIntent().getStringExtra("authUsername"));
            json.put("mgUsername", activity.getIntent().getStringExtra("mgUsername"));
            // NO_WRAP keeps the Base64 text on one line, without a newline every 76 characters.
            json.put("image", Base64.encodeToString(Files.readAllBytes(new File(imagePath).toPath()), Base64.NO_WRAP));
        } catch (JSONException | IOException | RuntimeException e) {
            T.show(activity, "图片读取失败");
            return;
        }
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(new OkHttpRequest(1, UPLOAD_URL, json).getRequest())
                .enqueue(new WRTCallback<String>(new StringParser()) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        T.show(activity, "上传失败，请检查网络");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        try {
                            // A body that is not JSON or lacks status throws JSONException and
                            // falls to the failure toast below, as does any status other than 1.
                            if (new JSONObject(s).getInt("status") == 1) {
                                T.show(activity, "上传成功");
                                popup.dismiss();
                                if (uploadListener != null) {
                                    uploadListener.onUploaded(1);
                                }
                                // Returning here keeps the failure toast for every other outcome.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        T.show(activity, "上传失败");
                    }
                });
    }
}
