/*
 * Shows a user's face pictures as a grid of image views, each fetched from the server by file name
 * with the stored account credentials. getView resets the view, tags it with the name and sets a
 * tap that opens ImageShowActivity. It then starts a request, and the response is drawn only if
 * the view still shows that name.
 */
package com.lansato.bledoor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.InputStreamParser;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.FaceIdentifyListBean;
import com.lansato.bledoor.ui.ImageShowActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * A user's face pictures, each loaded from the server; a tap opens it large.
 */
public class GridImageAdapter extends ListItemsAdapter<String> {
    public static final String IMAGE_URL = "https://web.doorvendor.example:8443/tnserver/bluetooth/door/owner_auth/face_auth/image/";

    public GridImageAdapter(Context context, FaceIdentifyListBean.DataEntity.PmsEntity.UsersEntity user) {
        // The images are copied into a new list and a null list becomes an empty one, so later
        // changes to the user's list do not reach this adapter.
        super(context, user.getImages() == null ? new ArrayList<String>() : new ArrayList<String>(user.getImages()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView image = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_grid_image, parent, false));
        final String name = items.get(position);
        // Clearing first stops a recycled view from showing the previous picture while the new one
        // loads.
        image.setImageDrawable(null);
        // The tag records which name this view shows now, and the callback compares against it.
        image.setTag(name);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ImageShowActivity.class).putExtra("imageName", name));
            }
        });
        JSONObject account = new JSONObject();
        try {
            account.put("username", CloudConfig.getCloudConfig().getString(context, "key_username"));
            account.put("password", CloudConfig.getCloudConfig().getString(context, "key_password"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every getView call starts its own request, so a row that is bound again fetches its
        // image again.
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(new OkHttpRequest(1, IMAGE_URL + name, account).getRequest())
                .enqueue(new WRTCallback<InputStream>(new InputStreamParser()) {
                    @Override
                    public void onResponse(InputStream is) {
                        super.onResponse(is);
                        // If the view was recycled for another name before the answer came, the
                        // bytes are ignored. A stream that BitmapFactory cannot decode gives null
                        // and leaves the view blank.
                        if (name.equals(image.getTag())) {
                            image.setImageBitmap(BitmapFactory.decodeStream(is));
                        }
                    }
                });
        return image;
    }
}
