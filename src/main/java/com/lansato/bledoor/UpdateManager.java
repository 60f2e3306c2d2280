/*
 * Asks the server for version data with a POST of an empty JSON body through the shared client,
 * then compares data.versionCode with the installed package's versionCode on the main thread. A
 * higher server number opens a dialog whose download button passes data.url to whatever activity
 * handles ACTION_VIEW. An equal or lower number only shows a toast, and only when showLatest is
 * set. The object holds no state, so one shared instance serves every caller.
 */
package com.lansato.bledoor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.util.T;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the current version; a newer one than the app's is offered for download.
 */
public class UpdateManager {
    public static final String VERSION_URL = "https://server.example:8443/tnserver/app/version";
    private static final UpdateManager updateManager = new UpdateManager();

    public static UpdateManager getUpdateManager() {
        return updateManager;
    }

    /** With showLatest, also says so when the app is up to date. */
    public void checkAppUpdate(final Context context, final boolean showLatest) {
        // Method 1 makes OkHttpRequest send a POST, and the empty object becomes the body {}.
        OkHttpRequest request = new OkHttpRequest(1, VERSION_URL, new JSONObject());
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(request.getRequest())
                .enqueue(new WRTCallback<String>(new StringParser()) {
                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        try {
                            JSONObject version = new JSONObject(s).getJSONObject("data");
                            int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                            // Example: a server versionCode of 12 against an installed 11 offers
                            // the update, while 11 or lower against 11 does not.
                            if (version.getInt("versionCode") > current) {
                                offer(context, version.getString("versionName"), version.getString("url"));
                            } else if (showLatest) {
                                T.show(context, "已是最新版本");
                            }
                        } catch (JSONException | PackageManager.NameNotFoundException e) {
                            // A reply without data, versionCode, versionName or url, or a package
                            // lookup that fails, is only logged, and no dialog or toast appears.
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void offer(final Context context, String versionName, final String url) {
        new AlertDialog.Builder(context).setTitle("发现新版本 " + versionName).setMessage("是否下载新版本？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(R.string.Cancle, null)
                .show();
    }
}
