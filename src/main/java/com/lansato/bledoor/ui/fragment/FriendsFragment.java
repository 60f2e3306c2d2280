/*
 * Lists the signed-in account's friends, one line each, showing the stored copy at once and then
 * replacing it with the server's list. load reads the local table through FriendsHelper and posts
 * the credentials to the friends endpoint. On status 1 it writes the answer back to the table and
 * redraws. A receiver registered with the view reruns load on either refresh broadcast and is
 * unregistered when the view is destroyed.
 */
package com.lansato.bledoor.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.sql.FriendsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 好友: the account's friends (name and account), loaded from the server and kept with
 * FriendsHelper; reloaded on ACTION_REFRESH_UI and on ACTION_REFRESH_MENU (a friend-request push).
 */
public class FriendsFragment extends Fragment {
    public static final String FRIENDS_URL = "https://server.example:8443/tnserver/app/friends";
    /**
     * Backs the ArrayAdapter directly: show clears and refills this same list, then notifies the
     * adapter.
     */
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    /**
     * It only reloads while a view exists, since it is registered in onCreateView and removed in
     * onDestroyView.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_friends);
        ListView list = (ListView) inflater.inflate(R.layout.fragment_friends, container, false);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter("com.lansato.bledoor.broadcast.ACTION_REFRESH_UI");
        filter.addAction("com.lansato.bledoor.broadcast.ACTION_REFRESH_MENU");
        // Registration must stay paired with the unregister in onDestroyView, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(receiver, filter);
        load();
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    private void show(Map<String, String> friends) {
        rows.clear();
        for (Map.Entry<String, String> friend : friends.entrySet()) {
            // Each row is the name, two spaces, then the account, so account u1 named n1 shows as
            // n1  u1.
            rows.add(friend.getValue() + "  " + friend.getKey());
        }
        adapter.notifyDataSetChanged();
    }

    /** Shows the stored friends, then the server's, which replace them. */
    private void load() {
        final String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        // With no stored username nothing is shown or requested, and the list keeps what it had.
        if (username == null) {
            return;
        }
        // The application context outlives this fragment, so the callback can still write the
        // table after the fragment is gone.
        final Context context = getActivity().getApplicationContext();
        show(FriendsHelper.queryFriends(context, username));
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", CloudConfig.getCloudConfig().getString(context, "key_password"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpSingleton.getOkHttpSingleton().getClient().newCall(new OkHttpRequest(1, FRIENDS_URL, json).getRequest())
                .enqueue(new WRTCallback<String>(new StringParser()) {
                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        try {
                            JSONObject response = new JSONObject(s);
                            // Any other status leaves both the stored list and the shown rows as
                            // they are.
                            if (response.getInt("status") != 1) {
                                return;
                            }
                            JSONArray data = response.getJSONArray("data");
                            // Keyed by account in server order. A repeated account keeps its first
                            // position but takes the later name.
                            LinkedHashMap<String, String> friends = new LinkedHashMap<String, String>();
                            for (int i = 0; i < data.length(); i++) {
                                friends.put(data.getJSONObject(i).getString("account"), data.getJSONObject(i).getString("name"));
                            }
                            FriendsHelper.replaceFriends(context, username, friends);
                            // The table is updated even if the fragment has been detached; the
                            // view is only touched while the fragment is still added.
                            if (isAdded()) {
                                show(friends);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
