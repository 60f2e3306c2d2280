/*
 * Shows the signed-in user's door authorizations in a pull-to-refresh swipe list, filtered by one
 * of six tabs, and lets the user open, cancel or delete them. Tab contents are built from local
 * helper tables by the UpdateUI task. A pull refresh runs a fixed chain of mHandler messages:
 * manager grants, their serial-number upload, owner grants, their serial-number upload, pending
 * applications, and grants given to visitors. Each step's network callback writes to the helper
 * tables and then sends the next message. A background CheckRunnable asks for a table reload every
 * eight seconds while resumed, and a broadcast receiver switches tabs or reloads on request.
 * Cancels and deletes go through a password dialog, then a confirm dialog, then a server call
 * whose success updates the local tables and the items list.
 */
package com.lansato.bledoor.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lansato.bledoor.R;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.AuthMsgBean;
import com.lansato.bledoor.json.AuthVisitorBean;
import com.lansato.bledoor.json.AuthVisitorJson;
import com.lansato.bledoor.json.AuthVisitorResponseJson;
import com.lansato.bledoor.json.DeleteApplyJson;
import com.lansato.bledoor.json.ManagerAuthBean;
import com.lansato.bledoor.json.ManagerAuthJson;
import com.lansato.bledoor.json.ManagerAuthResponseJson;
import com.lansato.bledoor.json.OwnerAuthBean;
import com.lansato.bledoor.json.OwnerAuthJson;
import com.lansato.bledoor.json.OwnerAuthResponseJson;
import com.lansato.bledoor.json.UpManagerJson;
import com.lansato.bledoor.json.UpOwnerJson;
import com.lansato.bledoor.json.Wait2ApplyBean;
import com.lansato.bledoor.json.Wait2ApplyJson;
import com.lansato.bledoor.json.Wait2ApplyResponseJson;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.FriendsHelper;
import com.lansato.bledoor.sql.TitleHelperAdmin;
import com.lansato.bledoor.sql.TitleHelperGuest;
import com.lansato.bledoor.sql.TitleHelperHost;
import com.lansato.bledoor.sql.WaitToApplyHelper;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.sql.map.TitleMapAdmin;
import com.lansato.bledoor.sql.map.TitleMapGuest;
import com.lansato.bledoor.sql.map.TitleMapHost;
import com.lansato.bledoor.sql.map.WaitToApplyMap;
import com.lansato.bledoor.ui.ActiveApplyActivity;
import com.lansato.bledoor.ui.ApplyActivity;
import com.lansato.bledoor.ui.DoorListActivity;
import com.lansato.bledoor.ui.QRcodeApplyActivity1;
import com.lansato.bledoor.ui.adapter.item.AuthDoorItem;
import com.lansato.bledoor.ui.fragment.adapter.AuthAdapter;
import com.lansato.bledoor.ui.fragment.adapter.item.AuthAdapterItem;
import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItem;
import com.lansato.bledoor.util.L;
import com.lansato.bledoor.util.NetWorkUtil;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.PullToRefreshSwipeMenuListView;
import com.lansato.bledoor.view.SegmentedGroup;
import com.lansato.bledoor.view.pulltorefresh.RefreshTime;
import com.lansato.bledoor.view.swipemenulistview.SwipeMenu;
import com.lansato.bledoor.view.swipemenulistview.SwipeMenuCreator;
import com.lansato.bledoor.view.swipemenulistview.SwipeMenuItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/*
授权fragment
 */
public class AuthFragment extends Fragment implements PullToRefreshSwipeMenuListView.IXListViewListener {

    /**
     * Inflated once and kept. Later onCreateView calls return this same view, so the list, adapter
     * and listeners are wired only the first time.
     */
    private View rootView;

    private PullToRefreshSwipeMenuListView mListView;
    private AuthAdapter adapter;
    /**
     * Backing rows for the list. UpdateUI.onPostExecute clears and refills it in place. The
     * swipe-menu handler, the confirm actions and the delete callbacks all index into it by
     * position, so its order must match what the adapter shows.
     */
    private ArrayList<AuthAdapterItem> items = new ArrayList<>();
    /**
     * Static and re-read from config in each onCreateView. The list builders, getAuthName and the
     * cancel and delete calls all use it, and every list builder returns an empty list while it is
     * null.
     */
    private static String username;
    /**
     * Created in onCreate on the main thread, so its messages and posted runnables run there. It
     * carries the refresh chain steps, the periodic REFRESH_UI reloads, the refreshRun timeout and
     * the onLoadMore stop.
     */
    private Handler mHandler;
    private Context mContext;
    private SegmentedGroup segmentGroup;
    /**
     * Share client created in onCreate and used by wxShare to send text messages.
     */
    private IWXAPI api;
    /**
     * One ProgressDialog is reused by the cancel and delete calls. Each call sets its own message,
     * shows it, and dismisses it in both the failure callback and the response callback.
     */
    private ProgressDialog refreshDialog;
    /**
     * Phone contacts from getContact, reloaded on each onCreateView. getAuthName scans it to label
     * an account with a contact name.
     */
    private ArrayList<DialogContactAdapterItem> contactsItems = new ArrayList<>();
    private AuthBroadcastReceiver receiver;
    /**
     * Set true by refreshRun when the 15-second timeout fires. The fetch-step onFailure handlers
     * skip their stop and toast while it is true, and onRefresh resets it to false before each new
     * chain.
     */
    private boolean timeFlag;
    private Timer timer;

    /**
     * Arms refreshRun. onRefresh sets it true before posting the timeout, and the fetch-step
     * failure handlers set it false so the timeout does nothing when it fires later.
     */
    private boolean refreshRunIsCan;

    /**
     * A new thread is started on every onResume and told to stop in onPause through booThreadLive.
     */
    private Thread checkThread;
    /**
     * Loop flag for CheckRunnable. The thread tests it once per pass, after its eight-second
     * sleep, so the thread can keep going for up to eight seconds after onPause.
     */
    private boolean booThreadLive = false;
    private ActionBar actionBar;

    /**
     * Static, so the selected tab survives rebuilding the view or the fragment in the same
     * process. The tab listener and the broadcast receiver change it, and every reload passes it
     * to UpdateUI.
     */
    private static int AUTH_DEFAULT = 1; // 默认显示生效的

    /**
     * mContext is kept for the toasts, network checks and config reads made from later callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * The receiver stays registered from here until onDestroy, across view rebuilds. initHandler
     * must run before anything can send a refresh step or a REFRESH_UI message to mHandler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initHandler();
        //wxshare
        api = WXAPIFactory.createWXAPI(getActivity(), "WX_APP_ID_PLACEHOLDER");
        // 注册接收广播
        receiver = new AuthBroadcastReceiver();
        getActivity().registerReceiver(receiver, authIntentFilter());// 注册广播

    }

    @Override
    public void onResume() {
        super.onResume();
        //开启检测子线程
        checkThread = new Thread(new CheckRunnable());
        // Setting the flag before start() guarantees that the new thread sees true on its first
        // check, because actions before Thread.start happen-before the thread's actions.
        booThreadLive = true;
        checkThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        booThreadLive = false;
    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);//注销广播
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title and the static username are refreshed on every call, outside the rootView
        // check below.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("授权信息");
        username = CloudConfig.getCloudConfig().getString(getActivity(),
                "key_username");
        // On later calls the cached rootView is reused as is. Only the contact reload and the list
        // load below run again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_auth, null);
            mListView = (PullToRefreshSwipeMenuListView) rootView
                    .findViewById(R.id.PullToRefreshSwipeMenuListView);
            segmentGroup = (SegmentedGroup) rootView.findViewById(R.id.segmentGroup);
            segmentGroup.setTintColor(Color.parseColor("#009bfe"),
                    Color.parseColor("#ffffff"));
            //准备刷新dialog
            refreshDialog = new ProgressDialog(getActivity());
            Log.e(TAG, "oncreateView.size:" + items.size());
            // The adapter is built over items, the list that UpdateUI refills.
            adapter = new AuthAdapter(mContext, items);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(mListViewOnItemClickListener);
            mListView.setMenuCreator(mListViewSwipeMenuCreator);
            mListView
                    .setOnMenuItemClickListener(mListViewOnMenuItemClickListener);
            // Pulling down calls onRefresh. Load-more is switched off, so onLoadMore only stops
            // the indicators if it is ever called.
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(this);
            mListView.setCloseInterpolator(new BounceInterpolator());
            // Shows the last full-refresh time, which attemptGetApplyAuth stores under the key
            // auth.
            mListView.setRefreshTime(RefreshTime.getRefreshTime(getActivity(),
                    "auth"));
            // The listener is set before the restore check below, so that check calls it.
            // AUTH_DEFAULT already equals the checked tab, so the listener starts no load, and the
            // single execute at the end does the loading.
            segmentGroup.setOnCheckedChangeListener(segmentGroupOnCheckedChangeListener);

            // 恢复之前选中的分类
            switch (AUTH_DEFAULT) {
                case AUTH_ALL:
                    segmentGroup.check(R.id.rb1);
                    break;
                case AUTH_EFFECTIVE:
                    segmentGroup.check(R.id.rb2);
                    break;
                case AUTH_INVALID:
                    segmentGroup.check(R.id.rb3);
                    break;
                case AUTH_WAIT:
                    segmentGroup.check(R.id.rb4);
                    break;
                case AUTH_VISIT_ME:
                    segmentGroup.check(R.id.rb5);
                    break;
                case AUTH_VISIT_ANOTHER:
                    segmentGroup.check(R.id.rb6);
                    break;
            }
        }
        // Contacts are read on the main thread before the load starts, so getAuthName inside
        // UpdateUI can label rows with contact names.
        contactsItems = getContact();// 联系人列表
        Log.e(TAG, "onCreateView");

        // UpdateUI reads only the first parameter, the tab code; the trailing 0 has no effect.
        new UpdateUI().execute(AUTH_DEFAULT, 0);
        return rootView;
    }


    // 获取联系人
    public ArrayList<DialogContactAdapterItem> getContact() {

        // Builds the contact list from the phone-number rows of the contacts provider, sorted by
        // sort_key. A contact with two numbers yields two entries. A null cursor throws at
        // moveToFirst, and a missing contacts permission throws at query; both land in the catch
        // and return the entries gathered so far, which is none in those cases.
        ArrayList<DialogContactAdapterItem> contactsItems = new ArrayList<>();
        try {
            try {

                /**
                 * 联系人提供者的uri
                 */
                Uri contactProviderUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                /**
                 * 联系人显示名称字段
                 */
                String displayName = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                /**
                 * 得到Cursor来操作
                 */
                Cursor cursor = getActivity().getContentResolver().query(
                        contactProviderUri,
                        new String[]{displayName, // 0
                                "sort_key",// 1
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,// 2
                                ContactsContract.CommonDataKinds.Phone.NUMBER // 3
                        }, null, null, "sort_key");
                /**
                 * 取第一行数据前，判断是否有数据
                 */
                if (cursor.moveToFirst()) {
                    // The do-while reads the current row before calling moveToNext, which is why
                    // moveToFirst must succeed before the loop is entered.
                    do {
                        DialogContactAdapterItem item = new DialogContactAdapterItem();
                        /**
                         * 得到联系人电话号码
                         */
                        String contact_phone = cursor.getString(cursor
                                .getColumnIndex("data1"));
                        /**
                         * 得到联系人名称
                         */
                        String name = cursor.getString(0);
                        // An empty or null sort_key files the contact under "#". An exception on
                        // a row jumps to the catch below, and the scan keeps only the contacts
                        // added so far.
                        String sortKey = getSortKey(cursor.getString(1));
                        /**
                         * 号码不为空且名称不为null时，加入列表
                         */
                        if (!TextUtils.isEmpty(contact_phone)) {
                            item.setName(name);
                            item.setPhone(contact_phone);
                            item.setSortKey(sortKey);
                            if (name != null) {
                                contactsItems.add(item);
                            }
                        }
                        /**
                         * 让cursor游标继续
                         */
                    } while (cursor.moveToNext());
                }
                /**
                 * 关闭cursor，释放资源
                 */
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {

        }
        return contactsItems;
    }

    // 按消息依次执行刷新的各个请求步骤
    private void initHandler() {
        // Each message's Bundle carries username and password, with empty strings if absent, and
        // the upload steps also carry seriNums. REFRESH_UI messages from CheckRunnable have no
        // data; getData then returns an empty Bundle, so the defaults apply and are not used.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                String username = bundle.getString("username", "");
                String password = bundle.getString("password", "");
                // Step order: GET_MANAGER, UP_MANAGER when manager serial numbers came back,
                // GET_APPLY, UP_OWNER when owner serial numbers came back, GET_WAIT_2_APPLY, then
                // GET_APPLY_AUTH. Each network callback sends the next message itself, so a step
                // whose request fails or whose status is not 1 ends the chain.
                switch (msg.what) {
                    case GET_MANAGER:
                        Log.e(TAG, " ============1查询管理员给我的授权============");
                        attemptGetManager(username, password);
                        break;
                    case UP_MANAGER:
                        Log.e(TAG, " ============2上传已获取到的管理员授权============");
                        ArrayList<String> managerSeriNums = bundle
                                .getStringArrayList("seriNums");
                        attemptPutManager(username, password, managerSeriNums);
                        break;
                    case GET_APPLY:
                        Log.e(TAG, " ============3查询业主给我的授权============");
                        attemptGetApply(username, password);
                        break;
                    case UP_OWNER:
                        Log.e(TAG, " ============4上传已获取到的业主授权============");
                        ArrayList<String> ownerSeriNums = bundle
                                .getStringArrayList("seriNums");
                        attemptPutOwner(username, password, ownerSeriNums);
                        break;
                    case GET_WAIT_2_APPLY:
                        Log.e(TAG, " ============5查询待审核============");
                        attemptGetWait2Apply(username, password);
                        break;
                    case GET_APPLY_AUTH:
                        Log.e(TAG, " ============6查询已授权给访客的信息============");
                        attemptGetApplyAuth(username, password);
                        break;
                    case REFRESH_UI:
                        Log.e(TAG, " ============7更新界面============");
                        // REFRESH_UI reloads the current tab from the local tables only; it makes
                        // no network call.
                        new UpdateUI().execute(AUTH_DEFAULT, 0, 0);
                        break;
                }
            }
        };
    }

    // 姓名全拼首字母
    private static String getSortKey(String sortKeyString) {
        // Takes the first character of the sort key, upper-cased, and keeps it only if it is a
        // single letter A to Z. Null, empty or any other first character gives "#". For example
        // "zhang san" gives "Z", and a key starting with "3" gives "#".
        String key = TextUtils.isEmpty(sortKeyString) ? "#" : sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        } else {
            return "#";
        }
    }

    // 全部
    private ArrayList<AuthAdapterItem> getAllList() {
        // Concatenates pending applications, manager grants, owner grants to this user, and grants
        // this user gave, in that order, each unfiltered. A null username gives an empty list.
        ArrayList<AuthAdapterItem> allList = new ArrayList<>();
        if (username != null) {
            allList.addAll(getWait2Apply(AUTH_ALL, username));
            allList.addAll(getAdmin(AUTH_ALL, username));
            allList.addAll(getGuest(AUTH_ALL, username));
            allList.addAll(getHost(AUTH_ALL, username));
        }
        return allList;
    }

    // 生效
    private ArrayList<AuthAdapterItem> getEffectiveList() {
        // Grants from the three grant tables whose computed effective flag is 1. Pending
        // applications are not included in this tab.
        ArrayList<AuthAdapterItem> effectiveList = new ArrayList<>();
        if (username != null) {
            effectiveList.addAll(getAdmin(AUTH_EFFECTIVE, username));
            effectiveList.addAll(getGuest(AUTH_EFFECTIVE, username));
            effectiveList.addAll(getHost(AUTH_EFFECTIVE, username));
        }
        return effectiveList;
    }

    // 失效
    private ArrayList<AuthAdapterItem> getInvalidList() {
        // Grants from the three grant tables whose computed effective flag is 0.
        ArrayList<AuthAdapterItem> invalidList = new ArrayList<>();
        if (username != null) {
            invalidList.addAll(getAdmin(AUTH_INVALID, username));
            invalidList.addAll(getGuest(AUTH_INVALID, username));
            invalidList.addAll(getHost(AUTH_INVALID, username));
        }
        return invalidList;
    }

    // 待生效
    private ArrayList<AuthAdapterItem> getWaitList() {
        // Pending applications only. The filter code passed is AUTH_ALL, so nothing is removed.
        ArrayList<AuthAdapterItem> waitList = new ArrayList<>();
        if (username != null) {
            waitList.addAll(getWait2Apply(AUTH_ALL, username));
        }
        return waitList;
    }

    // 来访拜访
    private ArrayList<AuthAdapterItem> getVisitMeList() {
        // Grants this user gave, read from the host table and left unfiltered.
        ArrayList<AuthAdapterItem> visitMeList = new ArrayList<>();
        if (username != null) {
            visitMeList.addAll(getHost(AUTH_ALL, username));
        }
        return visitMeList;
    }

    // 访客拜访
    private ArrayList<AuthAdapterItem> getVisitAnotherList() {
        // Grants received from owners, read from the guest table and left unfiltered.
        ArrayList<AuthAdapterItem> visitMeList = new ArrayList<>();
        if (username != null) {
            visitMeList.addAll(getGuest(AUTH_ALL, username));
        }
        return visitMeList;
    }

    // 获取管理员授权
    // 传入用户名返回有权限的门证
    private ArrayList<AuthAdapterItem> getAdmin(int classification, String username) {
        // Builds one row per manager title for username and counts its door rows. effective
        // becomes 1 only when some door row has effective 1, now lies within the title's start and
        // end inclusive, and havaOpenNum reports opens left for the serial number. Those checks
        // take the same arguments for every door row, so every effective row reaches the same
        // result. For start 1000 and end 2000, now 2000 keeps 1 and now 2001 gives 0. The row is
        // then filtered by classification.
        ArrayList<AuthAdapterItem> AdminList = new ArrayList<>();//管理员列表权限

        // 先查管理员授权标题表
        ArrayList<TitleMapAdmin> titleMaps = TitleHelperAdmin.queryAdmin(getActivity(),
                username);
        L.e("doorapp", "有管理员 " + titleMaps.size());
        for (TitleMapAdmin titleMap : titleMaps) {
            AuthAdapterItem item = new AuthAdapterItem();
            item.setSerialNumber(titleMap.getSerialNumber()); // 流水号ID
            item.setApplyType(RECEIVE_AUTH); // 被授权
            // An empty or null manager name is shown as a fixed placeholder.
            if (TextUtils.isEmpty(titleMap.getManagername())) {
                item.setName("未知");
            } else {
                item.setName(titleMap.getManagername());
            }
            item.setManagerUsername(titleMap.getManagerUsername());
            item.setAddrType(titleMap.getAddrType());
            item.setAddr(titleMap.getAddr());
            String serilNum = titleMap.getSerialNumber();
            // 查询此serilNum对应的数据库的门证
            ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(getActivity(),
                    username, serilNum);
            // A title with no door rows keeps effective 0, and its start and end are never copied,
            // because that happens inside the loop.
            item.setDoorNum(authMsgMaps.size());
            item.setEffective(0);
            item.setType(0);
            boolean booSetTime = false; // 设置了时间
            long time = System.currentTimeMillis(); // 获取现在的时间
            for (AuthMsgMap authMsgMap : authMsgMaps) {
                if (!booSetTime) { // 第一次设置时间
                    item.setStartTime(titleMap.getStartTime());
                    item.setEndTime(titleMap.getEndTime());
                    booSetTime = true; // 已经设置过一次了
                }
                // 状态，如果其中有一个生效，则显示生效，剩下的不管了，如果都没有生效，则根据情况设定
                if (authMsgMap.getEffective() == 1) { // 生效
                    item.setEffective(1);
                    // sn and gs_mac end up taken from the last door row whose effective is 1.
                    item.setSn(authMsgMap.getSn());
                    item.setGs_mac(authMsgMap.getGs_mac());
                    // 判断时间是否生效
                    if ((time >= titleMap.getStartTime())
                            && (time <= titleMap.getEndTime())) { // 有效时间内，再判断次数
                        // 次数
                        if (!AuthMsgHelper.havaOpenNum(getActivity(), username,
                                serilNum)) { // 无次数
                            item.setEffective(0);
                        }
                    } else { // 无时间
                        item.setEffective(0);
                    }
                }
            }
            item.setBooAdmin(true); // 授权信息标签为管理员的
            // The item is added first and removed below when it fails the filter. remove(Object)
            // drops the first element equal to item under AuthAdapterItem's equals.
            AdminList.add(item);
            // 按分类筛选
            switch (classification) {
                case AUTH_ALL: // 全部
                    break;
                case AUTH_EFFECTIVE: // 生效
                    if (item.getEffective() == 0) {
                        //如果是无效的，移除
                        AdminList.remove(item);
                    }
                    break;
                case AUTH_INVALID: // 无效
                    if (item.getEffective() == 1) {
                        //如果是生效的，移除
                        AdminList.remove(item);
                    }
                    break;
            }
        }
        return AdminList;
    }

    // 获取账号名称
    private String getAuthName(String account, String authName) {
        // Labels an account as name-account. A friend name saved by FriendsHelper for this user is
        // used first. Next comes the first contact whose phone, with spaces and every "+86"
        // removed, equals the account. Next comes authName, when it is non-empty and differs from
        // the account. Otherwise the bare account is returned. For example, account 1234567 and a
        // contact "Ann" saved as "+86 123 4567" give "Ann-1234567".
        String name = FriendsHelper.queryFriend(getActivity(), username, account);
        if (TextUtils.isEmpty(name)) {
            for (DialogContactAdapterItem contactItem : contactsItems) {
                // getPhone is non-empty here because getContact keeps only rows with a number.
                String contact = contactItem.getPhone().replace(" ", "")
                        .replace("+86", "");
                // account must not be null: with any contacts loaded, equals is called on it and
                // would throw.
                if (account.equals(contact)) {
                    account = contactItem.getName() + "-" + account;
                    return account;
                }
            }
            if (!TextUtils.isEmpty(authName)) {
                if (!authName.equals(account)) {
                    account = authName + "-" + account;
                }
            }
        } else {
            account = name + "-" + account;
        }
        return account;
    }

    // 访客模式
    private ArrayList<AuthAdapterItem> getGuest(int classification, String username) {

        // Builds one row per owner grant received, labelled through getAuthName. Guest titles are
        // stored without times, so the shown times and the validity window come from the door rows
        // instead. Each door row with effective 1 sets the flag to 1, then back to 0 if now is
        // outside that row's window or havaOpenNum finds no opens left. The last such row
        // therefore decides: row A inside its window followed by row B expired gives 0.
        ArrayList<AuthAdapterItem> GuestList = new ArrayList<>();//访客模式
        ArrayList<TitleMapGuest> titleMapGuests = TitleHelperGuest.queryGuest(getActivity(),
                username);
        Log.e(TAG, "titleMapGuests.size:" + titleMapGuests.size());
        for (TitleMapGuest titleMapGuest : titleMapGuests) {
            AuthAdapterItem item = new AuthAdapterItem();
            item.setSerialNumber(titleMapGuest.getSerialNumber()); // 流水号ID
            item.setApplyType(RECEIVE_AUTH); // 被授权
            String authName = getAuthName(titleMapGuest.getManagerUsername(),
                    titleMapGuest.getManagername());
            item.setName(authName);
            item.setAddrType(titleMapGuest.getAddrType());
            item.setAddr(titleMapGuest.getAddr());
            String serilNum = titleMapGuest.getSerialNumber();
            // 查询此serilNum对应的数据库的门证
            ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(getActivity(),
                    username, serilNum);
            item.setDoorNum(authMsgMaps.size());
            item.setEffective(0);
            item.setType(0);
            boolean booSetTime = false; // 设置了时间
            long time = System.currentTimeMillis(); // 获取现在的时间
            for (AuthMsgMap authMsgMap : authMsgMaps) {
                if (!booSetTime) { // 第一次设置时间
                    Log.e("doorapp5", "结束时间：" + authMsgMap.getEndTime());
                    // The start and end shown in the list come from the first door row only.
                    item.setStartTime(authMsgMap.getStartTime());
                    item.setEndTime(authMsgMap.getEndTime());
                    booSetTime = true; // 已经设置过一次了
                }
                // 状态，如果其中有一个生效，则显示生效，剩下的不管了，如果都没有生效，则根据情况设定
                if (authMsgMap.getEffective() == 1) { // 生效
                    item.setEffective(1);
                    // 判断时间是否生效
                    if ((time >= authMsgMap.getStartTime())
                            && (time <= authMsgMap.getEndTime())) {// 有效时间内，再判断次数
                        // 次数
                        if (!AuthMsgHelper.havaOpenNum(getActivity(), username,
                                serilNum)) { // 无次数
                            item.setEffective(0);
                        }
                    } else { // 无时间
                        item.setEffective(0);
                    }
                }
            }
            // booAdmin false marks the row as not coming from a manager title.
            item.setBooAdmin(false); // 授权信息标签为非管理员的
            GuestList.add(item);
            // 按分类筛选
            switch (classification) {
                case AUTH_ALL: // 全部
                    break;
                case AUTH_EFFECTIVE: // 生效
                    if (item.getEffective() == 0) {
                        //如果是无效的，移除
                        GuestList.remove(item);
                    }
                    break;
                case AUTH_INVALID: // 无效
                    if (item.getEffective() == 1) {
                        //如果是生效的，移除
                        GuestList.remove(item);
                    }
                    break;
            }
        }
        return GuestList;
    }

    // 授权者模式
    private ArrayList<AuthAdapterItem> getHost(int classification, String username) {

        // Builds one row per grant this user gave, marked SEND_AUTH. The loop stops at the first
        // door row with effective 1 and a window containing now, which leaves effective and type
        // at 1. Rows with effective 1 but outside their window reset both flags to 0, and the scan
        // goes on. No open-count check is made for these rows.
        ArrayList<AuthAdapterItem> HostList = new ArrayList<>();//授权者模式
        ArrayList<TitleMapHost> titleMapHosts = TitleHelperHost.queryHost(getActivity(),
                username);
        Log.e(TAG, "titleMapHosts.size:" + titleMapHosts.size());
        for (TitleMapHost titleMapHost : titleMapHosts) {
            AuthAdapterItem item = new AuthAdapterItem();
            item.setSerialNumber(titleMapHost.getSerialNumber()); // 流水号ID
            item.setApplyType(SEND_AUTH); // 主动授权
            String authName = getAuthName(titleMapHost.getManagerUsername(),
                    titleMapHost.getManagername());
            item.setName(authName);
            item.setAddrType(titleMapHost.getAddrType());
            item.setAddr(titleMapHost.getAddr());
            String serilNum = titleMapHost.getSerialNumber();
            // 查询此serilNum对应的数据库的门证
            ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(getActivity(),
                    username, serilNum);
            item.setDoorNum(authMsgMaps.size());
            item.setEffective(0);
            item.setType(0);
            boolean booSetTime = false; // 设置了时间
            long time = System.currentTimeMillis(); // 获取现在的时间
            for (AuthMsgMap authMsgMap : authMsgMaps) {
                if (!booSetTime) { // 第一次设置时间
                    item.setStartTime(authMsgMap.getStartTime());
                    item.setEndTime(authMsgMap.getEndTime());
                    booSetTime = true; // 已经设置过一次了
                }
                // 状态，如果其中有一个生效，则显示生效，剩下的不管了，如果都没有生效，则根据情况设定
                if (authMsgMap.getEffective() == 1) { // 生效
                    item.setEffective(1);
                    // type follows effective for host rows; the other builders leave type at 0.
                    item.setType(1);
                    // 判断时间是否生效
                    if ((time >= authMsgMap.getStartTime())
                            && (time <= authMsgMap.getEndTime())) {// 有效时间内
                        break;
                    } else { // 无效
                        item.setEffective(0);
                        item.setType(0);
                    }
                }
            }
            item.setBooAdmin(false); // 授权信息标签为非管理员的
            HostList.add(item);
            // 按分类筛选
            switch (classification) {
                case AUTH_ALL: // 全部
                    break;
                case AUTH_EFFECTIVE: // 生效
                    if (item.getEffective() == 0) {
                        //如果是无效的，移除
                        HostList.remove(item);
                    }
                    break;
                case AUTH_INVALID: // 无效
                    if (item.getEffective() == 1) {
                        //如果是生效的，移除
                        HostList.remove(item);
                    }
                    break;
            }
        }
        return HostList;
    }

    // 待审核
    private ArrayList<AuthAdapterItem> getWait2Apply(int classification, String username) {

        // Turns each pending application into a row with effective 2, using its local id as the
        // serial number that delWait2Apply later passes back to WaitToApplyHelper. The visitor's
        // username serves as both account and fallback name in getAuthName, so the label is the
        // bare username unless a friend or contact matches. With effective fixed at 2, neither
        // filter case below removes a row.
        ArrayList<AuthAdapterItem> wait2ApplyList = new ArrayList<>(); // 待审核
        // 查询待审核表
        ArrayList<WaitToApplyMap> titleMaps = WaitToApplyHelper.queryWaitMaps(
                getActivity(), username);
        for (WaitToApplyMap titleMap : titleMaps) {
            AuthAdapterItem item = new AuthAdapterItem();
            item.setSerialNumber(String.valueOf(titleMap.getId())); // 流水号ID这里用id
            String authName = getAuthName(titleMap.getVisitorUsername(),
                    titleMap.getVisitorUsername());
            item.setName(authName);
            item.setAddrType(titleMap.getAddrType());
            item.setAddr(titleMap.getAddr());
            item.setStartTime(titleMap.getStartTime());
            item.setEndTime(titleMap.getEndTime());
            item.setPeople(titleMap.getNumberOfPeople());
            item.setRemark(titleMap.getRemark());
            item.setApplyType(SEND_AUTH); // 主动授权
            item.setEffective(2);
            item.setType(0);
            item.setBooAdmin(false);
            wait2ApplyList.add(item);
            // 按分类筛选
            switch (classification) {
                case AUTH_ALL: // 全部
                    break;
                case AUTH_EFFECTIVE: // 生效
                    if (item.getEffective() == 0) {
                        //如果是无效的，移除
                        wait2ApplyList.remove(item);
                    }
                    break;
                case AUTH_INVALID: // 无效
                    if (item.getEffective() == 1) {
                        //如果是生效的，移除
                        wait2ApplyList.remove(item);
                    }
                    break;
            }
        }
        return wait2ApplyList;
    }

    /**
     * SEND_AUTH rows with effective 2 open ActiveApplyActivity for review, provided the user holds
     * a manager title. Other SEND_AUTH rows and all RECEIVE_AUTH rows open DoorListActivity with
     * one AuthDoorItem per door row of the serial number.
     */
    AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            AuthAdapterItem item = items.get(position - 1); // 列表带有头部视图，position 偏移了1
            Log.e(TAG, "==============================mListViewOnItemClickListener position = " + position);
            if (item.getApplyType() == SEND_AUTH) { // 主动授权
                Log.e(TAG, "onItemClick 主动授权");
                int effective = item.getEffective();
                if (effective == 2) { // 待生效
                    // The phone is read again from config here instead of using the static
                    // username. A null value is handled as having no permission.
                    String phone = CloudConfig.getCloudConfig().getString(getActivity(),
                            "key_username");
                    if (phone != null) {
                        // 判断有没有权限，即业主可以设定此
                        ArrayList<TitleMapAdmin> titleMapAdmins = TitleHelperAdmin
                                .queryAdmin(getActivity(), phone);
                        // Holding at least one manager title counts as permission here, even if
                        // that title has no door rows.
                        if (titleMapAdmins.size() == 0) { // 无权限
                            showToast("您不是业主，无法给访客授权");
                        } else {
                            Intent intent = new Intent(getActivity(),
                                    ActiveApplyActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("name", item.getName());
                            bundle.putLong("start_time", item.getStartTime());
                            bundle.putLong("end_time", item.getEndTime());
                            bundle.putInt("addr_type", item.getAddrType());
                            bundle.putInt("people", item.getPeople());
                            bundle.putString("remark", item.getRemark());
                            bundle.putString("serial_num", item.getSerialNumber());
                            Log.e(TAG, "serial_num：" + item.getSerialNumber());
                            intent.putExtras(bundle);
                            // Request code 0. onActivityResult reloads the list for every result.
                            startActivityForResult(intent, 0);
                        }
                    } else {
                        showToast("您不是业主，无法给访客授权");
                    }
                } else { // 去显示门证
                    Log.e(TAG, "来访信息：");

                    ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(
                            getActivity(), username, item.getSerialNumber());
                    ArrayList<AuthDoorItem> authDoorItems = new ArrayList<>();
                    for (AuthMsgMap authMsgMap : authMsgMaps) {
                        AuthDoorItem authDoorItem = new AuthDoorItem();
                        authDoorItem.setName(authMsgMap.getName());
                        // -1 is passed through unchanged. Any other count becomes the remaining
                        // opens; for example, 10 allowed and 3 used gives 7.
                        if (authMsgMap.getOpenNumber() == -1) {
                            authDoorItem.setOpenNum(-1);
                        } else {
                            authDoorItem.setOpenNum(authMsgMap.getOpenNumber()
                                    - authMsgMap.getUsedOpenNumber());
                        }
                        // For SEND_AUTH rows, every door gets the row-level effective flag rather
                        // than its own door row's flag.
                        if (effective == 1) { // 生效
                            authDoorItem.setBooEffective(true);
                        } else {
                            authDoorItem.setBooEffective(false);
                        }

                        authDoorItems.add(authDoorItem);
                    }

                    Intent intent = new Intent(getActivity(), DoorListActivity.class);
                    intent.putParcelableArrayListExtra("authDoorItems", authDoorItems);
                    startActivity(intent);
                }
            } else {
                Log.e(TAG, "==============================onItemClick 被授权 position = " + position);
                Log.d(TAG, "通过流水号查询授权信息 position = " + position);
                ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(
                        getActivity(), username, item.getSerialNumber());
                ArrayList<AuthDoorItem> authDoorItems = new ArrayList<>();
                for (AuthMsgMap authMsgMap : authMsgMaps) {
                    AuthDoorItem authDoorItem = new AuthDoorItem();
                    authDoorItem.setName(authMsgMap.getName());
                    authDoorItem.setManagerUsername(authMsgMap.getManagerUsername());
                    authDoorItem.setSn(authMsgMap.getSn());
                    Log.e("doorapp11", "getsn:" + authMsgMap.getSn());
                    if (authMsgMap.getOpenNumber() == -1) {
                        authDoorItem.setOpenNum(-1);
                    } else {
                        authDoorItem.setOpenNum(authMsgMap.getOpenNumber()
                                - authMsgMap.getUsedOpenNumber());
                    }
                    // For received rows, each door uses its own door row's effective value
                    // instead.
                    int effective = authMsgMap.getEffective();
                    if (effective == 1) {
                        authDoorItem.setBooEffective(true);
                    } else {
                        authDoorItem.setBooEffective(false);
                    }
                    authDoorItem.setFlag(0);
                    authDoorItems.add(authDoorItem);
                }

                for (AuthDoorItem authDoorItem : authDoorItems) {
                    Log.e("doorapp11", "xxxxxxx:" + authDoorItem.getSn());
                }

                // getAdmin sets managerUsername, but getGuest does not, so guest rows pass
                // whatever default AuthAdapterItem holds.
                String managerUsername = item.getManagerUsername();
                Intent intent = new Intent(getActivity(), DoorListActivity.class);
                intent.putParcelableArrayListExtra("authDoorItems", authDoorItems);
                intent.putExtra("flag", 0);
                intent.putExtra("managerUsername", managerUsername);

                startActivity(intent);
            }
        }
    };

    /**
     * Asks createMenu for the swipe buttons of each view type the list requests.
     */
    SwipeMenuCreator mListViewSwipeMenuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            createMenu(menu);
        }
    };

    /**
     * index is the button position from createMenu: 0 is the cancel icon and 1 the delete icon.
     * Pending rows ignore index 0. Effective SEND_AUTH rows cancel on 0 and delete on 1. Other
     * SEND_AUTH rows delete on either button. Received rows ignore index 0. Every action goes
     * through showPasswordDialog first, carrying this position.
     */
    PullToRefreshSwipeMenuListView.OnMenuItemClickListener mListViewOnMenuItemClickListener = new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            AuthAdapterItem item = items.get(position);
            String seriNum = item.getSerialNumber();
            String name = item.getName();
            Log.e(TAG, "onMenuItemClick 滑动删除流水号 " + seriNum);
            Log.e(TAG, "onMenuItemClick 名称 " + name);
            if (item.getApplyType() == SEND_AUTH) {// 主动授权
                int effective = item.getEffective();
                if (effective == 2) { // 待审核
                    if (index != 0) {
                        showPasswordDialog("确认删除该待审核信息？", CTRL_DEL_WAIT, position);
                    }
                } else if (effective == 1) { // 生效
                    if (index == 0) { // 撤消
                        showPasswordDialog("确认取消该授权信息？", CTRL_CANCEL_VISITOR, position);
                    } else {
                        showPasswordDialog("确认删除该授权信息？", CTRL_DEL_VISITOR, position);
                    }
                } else { // 失效
                    showPasswordDialog("确认删除该授权信息？", CTRL_DEL_VISITOR, position);
                }
            } else {
                if (index != 0) {
                    // Serial numbers starting with M or m take the manager delete path and its
                    // admin tables. Any other first letter takes the owner delete path.
                    if ((seriNum.startsWith("M") || seriNum.startsWith("m"))) { // 物业
                        showPasswordDialog("确认删除该授权信息？", CTRL_DEL_MGR, position);
                    } else { // 为业主
                        showPasswordDialog("确认删除该授权信息？", CTRL_DEL_OWNER, position);
                    }
                }
            }
        }
    };

    /**
     * View types 0 and 1 get the same two buttons, cancel then delete, which differ only in the
     * cancel background. Any other type gets no buttons. The order of addMenuItem calls fixes the
     * index values that the menu click handler tests.
     */
    private void createMenu(SwipeMenu menu) {
        int viewType = menu.getViewType();
        switch (viewType) {
            case 0:
            {
                SwipeMenuItem cancelItem = new SwipeMenuItem(getActivity());
                cancelItem.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
                // dp2px(90) gives 180 pixels at a density of 2.0.
                cancelItem.setWidth(dp2px(90));
                cancelItem.setIcon(R.mipmap.ic_cancel);
                menu.addMenuItem(cancelItem);

                SwipeMenuItem delItem = new SwipeMenuItem(getActivity());
                delItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                delItem.setWidth(dp2px(90));
                delItem.setIcon(R.mipmap.ic_delete);
                menu.addMenuItem(delItem);
            }
            break;
            case 1:
            {
                SwipeMenuItem cancelItem = new SwipeMenuItem(getActivity());
                cancelItem.setBackground(new ColorDrawable(Color.rgb(0xE2, 0x7F, 0x00)));
                cancelItem.setWidth(dp2px(90));
                cancelItem.setIcon(R.mipmap.ic_cancel);
                menu.addMenuItem(cancelItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                        0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.mipmap.ic_delete);
                menu.addMenuItem(deleteItem);
            }
            break;

            default:
                break;
        }
    }


    // 确认操作对话框
    private void showConfirmDialog(String msg, final int type, final int position) {

        // Second dialog of the cancel and delete flows, shown only after the password check. A
        // touch outside it does not dismiss it. OK dismisses it and runs the action for type at
        // the position captured when the swipe button was pressed.
        RelativeLayout superView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_exit, null);
        TextView message = (TextView) superView.findViewById(R.id.message);
        TextView cancel = (TextView) superView.findViewById(R.id.cancel);
        TextView ok = (TextView) superView.findViewById(R.id.ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(superView);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        message.setText(msg);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // type must be one of the CTRL_* codes; any other value does nothing.
                switch (type) {
                    case CTRL_DEL_MGR:
                        // 删除物业授权给我的
                        delMgr(position);
                        break;
                    case CTRL_DEL_OWNER:
                        // 删除业主授权给我的
                        delOwner(position);
                        break;
                    case CTRL_CANCEL_VISITOR:
                        // 点击了撤消按钮，则取消授权给访客的信息
                        cancelVisitor(position);
                        break;
                    case CTRL_DEL_VISITOR:
                        // 删除授权给访客的信息
                        delVisitor(position);
                        break;
                    case CTRL_DEL_WAIT:
                        // 删除待审核信息
                        delWait2Apply(position);
                        break;
                }
            }
        });

    }

    //显示密码弹出框
    private void showPasswordDialog(String msg, final int type, final int position) {

        // Asks for the account password before any cancel or delete. The trimmed input is compared
        // with the value saved under key_password. A match opens showConfirmDialog with the same
        // message, type and position; anything else shows a toast and stops. A null stored
        // password never matches, because equals returns false for null.
        RelativeLayout superView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_editext, null);
        TextView message = (TextView) superView.findViewById(R.id.message);
        TextView cancel = (TextView) superView.findViewById(R.id.cancel);
        TextView ok = (TextView) superView.findViewById(R.id.ok);
        final EditText etPassword = (EditText) superView.findViewById(R.id.et_password);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(superView);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        message.setText(msg);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String password = etPassword.getText().toString().trim();
                String localPassword = CloudConfig.getCloudConfig().getString(getContext(), "key_password");
                if (password.equals(localPassword)) {
                    showConfirmDialog(msg, type, position);
                } else {
                    Toast.makeText(AuthFragment.this.getContext(), "你输入的密码不正确，请重新输入", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    // 删除待审核信息
    private void delWait2Apply(int position) {
        // Local only: deletes the pending row by the id held in its serial number, then drops it
        // from items, with no server call.
        AuthAdapterItem item = items.get(position);
        WaitToApplyHelper.deleteWaitToApply(getActivity(), username,
                item.getSerialNumber());
        items.remove(position);
        adapter.notifyDataSetChanged();
        mListView.setCloseInterpolator(new BounceInterpolator());
    }

    // 取消授权给访客的信息，上传服务器
    private void cancelVisitor(int position) {
        // The password comes from config, the same value the dialog just checked against; username
        // is the static field.
        String passWord = CloudConfig.getCloudConfig().getString(getActivity(),
                "key_password");

        attemptCancelApply(username, passWord, position);
    }

    // 删除授权给访客的信息，上传服务器
    private void delVisitor(int position) {
        // Grants this user gave, whether effective or not, are deleted through attemptDeleteApply.
        String passWord = CloudConfig.getCloudConfig().getString(getActivity(),
                "key_password");

        attemptDeleteApply(username, passWord, position);
    }

    // 删除物业授权给我的
    private void delMgr(int position) {
        // Manager-granted rows, with a serial number starting with M or m, are deleted through
        // attemptDelMgr.
        String passWord = CloudConfig.getCloudConfig().getString(getActivity(),
                "key_password");

        attemptDelMgr(username, passWord, position);
    }

    // 删除业主授权给我的
    private void delOwner(int position) {
        // Owner-granted rows are deleted through attemptDelOwner.
        String passWord = CloudConfig.getCloudConfig().getString(getActivity(),
                "key_password");

        attemptDelOwner(username, passWord, position);
    }

    /**
     * Converts dp to pixels with the display density and truncates; for example, 90dp at density
     * 1.5 gives 135.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A tab starts a load only when it differs from AUTH_DEFAULT. That check is what lets the
     * restore in onCreateView avoid a second load. The task is queued with the new code before
     * AUTH_DEFAULT is updated, and it reads its own parameter, so that order does not change what
     * it loads.
     */
    RadioGroup.OnCheckedChangeListener segmentGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkId) {
            group.check(checkId);
            switch (checkId) {
                case R.id.rb1:// 全部
                    if (AUTH_DEFAULT != AUTH_ALL) {
                        new UpdateUI().execute(AUTH_ALL, 0);
                        AUTH_DEFAULT = AUTH_ALL;
                    }
                    break;
                case R.id.rb2:// 生效
                    if (AUTH_DEFAULT != AUTH_EFFECTIVE) {
                        new UpdateUI().execute(AUTH_EFFECTIVE, 0);
                        AUTH_DEFAULT = AUTH_EFFECTIVE;
                    }
                    break;
                case R.id.rb3:// 失效
                    if (AUTH_DEFAULT != AUTH_INVALID) {
                        new UpdateUI().execute(AUTH_INVALID, 0);
                        AUTH_DEFAULT = AUTH_INVALID;
                    }
                    break;
                case R.id.rb4:// 待生效
                    if (AUTH_DEFAULT != AUTH_WAIT) {
                        new UpdateUI().execute(AUTH_WAIT, 0);
                        AUTH_DEFAULT = AUTH_WAIT;
                    }
                    break;
                case R.id.rb5:// 来访拜访
                    if (AUTH_DEFAULT != AUTH_VISIT_ME) {
                        new UpdateUI().execute(AUTH_VISIT_ME, 0);
                        AUTH_DEFAULT = AUTH_VISIT_ME;
                    }
                    break;
                case R.id.rb6:// 去访客拜访模式
                    if (AUTH_DEFAULT != AUTH_VISIT_ANOTHER) {
                        new UpdateUI().execute(AUTH_VISIT_ANOTHER, 0);
                        AUTH_DEFAULT = AUTH_VISIT_ANOTHER;
                    }
                    break;

            }
        }
    };

    // 创建options menu菜单
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds a submenu with id 0 whose one child, id 1, opens ApplyActivity. The submenu's own
        // item is always shown in the action bar with the menu icon.
        Log.e(TAG, "onCreateOptionsMenu 菜单----------------");
        // 申请授权
        SubMenu applyMenu = menu.addSubMenu(Menu.NONE, 0, 0, "授权");
        applyMenu.add(Menu.NONE, 1, 0, "申请授权")
                .setIcon(R.mipmap.ic_apply);
        // 菜单始终显示在ActionBar上
        MenuItem applyMenuItem = applyMenu.getItem();
        applyMenuItem.setIcon(R.mipmap.ic_menu);
        MenuItemCompat.setShowAsAction(applyMenuItem,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Id 1 opens ApplyActivity. Id 2 opens QRcodeApplyActivity1 when some manager title of
     * username has at least one door row or the meIsAdmin flag is set, and shows a toast
     * otherwise. A null username does nothing. For every id the result of super is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1: // 申请授权
                startActivity(new Intent(getActivity(), ApplyActivity.class));
                break;
            case 2:// 请访客
                if (username != null) {
                    // 判断有没有权限，即业主可以设定此
                    ArrayList<TitleMapAdmin> titleMapAdmins = TitleHelperAdmin.queryAdmin(getActivity(),
                            username);
                    boolean booHaveAdmin = false;
                    for (TitleMapAdmin titleMapAdmin : titleMapAdmins) {

                        String serialNumber = titleMapAdmin.getSerialNumber();
                        ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(getActivity(),
                                username, serialNumber);
                        if (authMsgMaps.size() != 0) {
                            // 有门证记录即视为有权限
                            booHaveAdmin = true;
                            break;
                        }
                    }

                    if (booHaveAdmin || CloudConfig.getCloudConfig().getBoolean(mContext, "meIsAdmin")) {
                        startActivity(new Intent(getActivity(),
                                QRcodeApplyActivity1.class));
                    } else {
                        showToast("您不是业主，无法给访客授权");
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //微信分享
    private void wxShare() {

        // Sends a fixed text message to a chat session through the share client created in
        // onCreate.
        String text = "分享旅游学校";
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to the type, so "text" becomes "text" followed by
     * the millis; a null type gives the millis alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    // 向服务器获取业主授权信息
    private void attemptGetApply(String username, String password) {
        // Step 3 of the refresh chain. It fetches owner grants with method increment and stores
        // them through parseOwnerAuthResponseJson. With no serial numbers returned it jumps
        // straight to step 5; otherwise it sends UP_OWNER with the list so step 4 can upload it. A
        // status other than 1, or a JSON error, sends nothing and ends the chain.
        Log.e(TAG, "尝试获取业主授权信息");
        OwnerAuthJson ownerAuthJson = new OwnerAuthJson();
        ownerAuthJson.setUsername(username);
        ownerAuthJson.setPassword(password);
        ownerAuthJson.setMethod("increment");
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth/list_for_visitor",
                ownerAuthJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        // timeFlag true means refreshRun has already timed out and stopped the
                        // indicator, so this failure stays silent.
                        if (!timeFlag) {
                            refreshRunIsCan = false;
                            authStopRefresh();
                            Log.e(TAG, "3.0 AuthFragment attemptGetApply onFailure ");
                            T.show(mContext, R.string.refresh_fail_noresponse);
                        }
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptGetApply onResponse");
                        try {
                            JSONObject response = new JSONObject(s);
                            int bodyStatus = (int) response.get("status");
                            Log.e(TAG, "3.0业主授权信息response status=" + bodyStatus);
                            if (bodyStatus == 1) {
                                OwnerAuthResponseJson ownerAuthResponseJson = OwnerAuthResponseJson
                                        .parse(response);
                                ArrayList<String> seriNums = parseOwnerAuthResponseJson(
                                        username, ownerAuthResponseJson);
                                if (seriNums.size() == 0) { // 无记录就不上传了，直接跳下一个
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", username);
                                    bundle.putString("password", password);
                                    message.what = GET_WAIT_2_APPLY;
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);
                                    Log.e(TAG, "3.0 AuthFragment attemptGetApply sucess ");
                                } else {
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", username);
                                    bundle.putString("password", password);
                                    bundle.putStringArrayList("seriNums", seriNums);
                                    message.what = UP_OWNER;
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    // 向服务器获取待审核信息
    private void attemptGetWait2Apply(String username, String password){
        // Step 5. It fetches pending visitor applications for this owner, inserts them through
        // parseWati2ApplyResponseJson, and then sends GET_APPLY_AUTH. A status other than 1 sends
        // nothing; stopping the indicator is then left to refreshRun.
        Wait2ApplyJson wait2ApplyJson = new Wait2ApplyJson();
        wait2ApplyJson.setUsername(username);
        wait2ApplyJson.setPassword(password);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth_apply/list_for_owner",
                wait2ApplyJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        if (!timeFlag) {
                            refreshRunIsCan = false;
                            authStopRefresh();
                            Log.e(TAG, "5.0 AuthFragment attemptGetWait2Apply onFailure ");
                            T.show(mContext, R.string.refresh_fail_noresponse);
                        }
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptGetWait2Apply onResponse " + s);
                        try {
                            JSONObject response = new JSONObject(s);
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 1) {
                                Wait2ApplyResponseJson wait2ApplyResponseJson = Wait2ApplyResponseJson
                                        .parse(response);
                                parseWati2ApplyResponseJson(username, wait2ApplyResponseJson);
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("username", username);
                                bundle.putString("password", password);
                                message.what = GET_APPLY_AUTH;
                                message.setData(bundle);
                                mHandler.sendMessage(message);
                                Log.e(TAG, "5.0 AuthFragment attemptGetWait2Apply sucess ");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    // 获取已授权给访客的信息
    private void attemptGetApplyAuth(String username, String password) {
        // Step 6 and the end of the chain. It fetches the grants this user gave and stores them in
        // the host tables. On status 1 it saves the current time, formatted as MM-dd HH:mm, as the
        // auth refresh time, stops the indicator, removes the pending timeout and reloads the
        // current tab.
        AuthVisitorJson authVisitorJson = new AuthVisitorJson();
        authVisitorJson.setUsername(username);
        authVisitorJson.setPassword(password);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth/list_by_owner",
                authVisitorJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        if (!timeFlag) {
                            refreshRunIsCan = false;
                            authStopRefresh();
                            Log.e(TAG, "6.0 AuthFragment attemptGetApplyAuth onFailure ");
                            // Removes the pending timeout so it cannot fire after this failure has
                            // already been reported.
                            mHandler.removeCallbacks(refreshRun);
                            T.show(mContext, R.string.refresh_fail_noresponse);
                        }
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptGetApplyAuth onResponse");
                        try {
                            JSONObject response = new JSONObject(s);
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 1) {
                                AuthVisitorResponseJson authVisitorResponseJson = AuthVisitorResponseJson
                                        .parse(response);

                                parseAuthVisitorResponseJson(username,
                                        authVisitorResponseJson);
                                Log.e(TAG, "6.0 AuthFragment attemptGetApplyAuth 全部刷新成功了 ");
                                SimpleDateFormat df = new SimpleDateFormat(
                                        "MM-dd HH:mm", Locale.getDefault());
                                RefreshTime.setRefreshTime(getActivity(),
                                        df.format(new Date()), "auth");
                                authStopRefresh();
                                mHandler.removeCallbacks(refreshRun);
                                // Reloads with AUTH_DEFAULT, so the fresh data shows in whichever
                                // tab is open.
                                new UpdateUI().execute(AUTH_DEFAULT, 0, 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    // 向服务器上传已获取到的管理员授权信息包含名字等
    private void attemptPutManager(String username, String password,
                                  ArrayList<String> seriNums) {
        // Step 2. It uploads the serial numbers just received from managers, and on status 1
        // continues with GET_APPLY. A failure only logs, so the chain stops there and neither the
        // indicator nor refreshRun is touched.
        UpManagerJson upManagerJson = new UpManagerJson();
        upManagerJson.setUsername(username);
        upManagerJson.setPassword(password);
        upManagerJson.setSerialNumbers(seriNums);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(2,
                "https://door-api.example:8443/tnserver/bluetooth/door/manager_auth/readed",
                upManagerJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        Log.e(TAG, "onResponse onFailure ");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptPutManager:" + s);
                        JSONObject response;
                        try {
                            response = new JSONObject(s);
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 1) {
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("username", username);
                                bundle.putString("password", password);
                                message.setData(bundle);
                                message.what = GET_APPLY;
                                mHandler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 向服务器上传已获取到的业主授权信息包含名字等
    private void attemptPutOwner(String username, String password,
                                ArrayList<String> seriNums) {
        // Step 4. It uploads the owner serial numbers received in step 3, and on status 1
        // continues with GET_WAIT_2_APPLY. A failure only logs and ends the chain.
        UpOwnerJson upOwnerJson = new UpOwnerJson();
        upOwnerJson.setUsername(username);
        upOwnerJson.setPassword(password);
        upOwnerJson.setSerialNumbers(seriNums);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(2,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth/readed",
                upOwnerJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        Log.e(TAG, "onResponse onFailure ");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptPutOwner:" + s);
                        JSONObject response;
                        try {
                            response = new JSONObject(s);
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 1) {
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("username", username);
                                bundle.putString("password", password);
                                message.setData(bundle);
                                message.what = GET_WAIT_2_APPLY;
                                mHandler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 点击撤消后通知服务器并修改本地数据
    private void attemptCancelApply(String username, String password,
                                    final int position) {
        // Cancels a grant this user gave. The serial number is read from items when the call
        // starts and captured for the callback. Status 1 marks its door rows through modifyInvalid
        // and reloads the current tab. Status 0, status 2 and a JSON error show a failure toast;
        // any other status only dismisses the dialog. The row is not removed from items; the
        // reload rebuilds it from the tables.
        refreshDialog.setMessage("正在取消授权，请稍等...");
        refreshDialog.setCanceledOnTouchOutside(false);
        refreshDialog.show();
        final DeleteApplyJson deleteApplyJson = new DeleteApplyJson();
        deleteApplyJson.setUsername(username);
        deleteApplyJson.setPassword(password);

        AuthAdapterItem item = items.get(position);
        final String serialNumber = item.getSerialNumber();
        deleteApplyJson.setSerialNumber(serialNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(2,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth/cancel",
                deleteApplyJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        Log.e(TAG, "onResponse onFailure ");
                        refreshDialog.dismiss();
                        showToast("服务器无响应，请重新取消授权");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptCancelApply onResponse " + s);
                        try {
                            JSONObject response = new JSONObject(s);
                            refreshDialog.dismiss();
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 0) {
                                showToast("授权取消失败");
                            } else if (bodyStatus == 1) {
                                AuthMsgHelper.modifyInvalid(getActivity(),
                                        username, serialNumber);

                                new UpdateUI().execute(AUTH_DEFAULT, 0, 0);
                                showToast("授权取消成功");
                            } else if (bodyStatus == 2) {
                                showToast("授权取消失败");
                            }
                        } catch (JSONException e) {
                            refreshDialog.dismiss();
                            showToast("授权取消失败");
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 已生效和已失效模式，都可以删除
    private void attemptDeleteApply(String username, String password,
                                    final int position) {
        // Deletes a grant this user gave, effective or not. On status 1 it deletes the host title
        // and its door rows locally, then removes items at the captured position. Status 0, status
        // 2, a network failure and a JSON error each show a failure toast.
        refreshDialog.setMessage("正在删除授权，请稍等...");
        refreshDialog.setCanceledOnTouchOutside(false);
        refreshDialog.show();
        final DeleteApplyJson deleteApplyJson = new DeleteApplyJson();
        deleteApplyJson.setUsername(username);
        deleteApplyJson.setPassword(password);

        AuthAdapterItem item = items.get(position);
        final String serialNumber = item.getSerialNumber();
        deleteApplyJson.setSerialNumber(serialNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(3,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth",
                deleteApplyJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        Log.e(TAG, "onResponse onFailure ");
                        refreshDialog.dismiss();
                        showToast("授权删除失败");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptDeleteApply onResponse " + s);
                        try {
                            JSONObject response = new JSONObject(s);
                            refreshDialog.dismiss();
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 0) {
                                showToast("授权删除失败");
                            } else if (bodyStatus == 1) {
                                Log.e(TAG, "删除了授权00");
                                TitleHelperHost.deleteTitleMapHost(getActivity(),
                                        username, serialNumber);
                                AuthMsgHelper.deleteAuthMsgHelper(getActivity(),
                                        username, serialNumber);

                                // Precondition: items still holds the same row at position when
                                // the response arrives; a reload in between would shift what this
                                // index points to.
                                items.remove(position);
                                adapter.notifyDataSetChanged();
                                mListView.setCloseInterpolator(new BounceInterpolator());
                                showToast("授权删除成功");
                            } else if (bodyStatus == 2) {
                                showToast("授权删除失败");
                            }
                        } catch (JSONException e) {
                            refreshDialog.dismiss();
                            showToast("授权删除失败");
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 删除管理员授权，上传服务器
    private void attemptDelMgr(String username, String password, final int position) {
        // Deletes a manager grant to this user. On status 1 it deletes the admin title and its
        // door rows, then removes the list row at the captured position; failures show a toast as
        // in attemptDeleteApply.
        refreshDialog.setMessage("正在删除授权，请稍等...");
        refreshDialog.setCanceledOnTouchOutside(false);
        refreshDialog.show();
        DeleteApplyJson deleteApplyJson = new DeleteApplyJson();
        deleteApplyJson.setUsername(username);
        deleteApplyJson.setPassword(password);

        AuthAdapterItem item = items.get(position);
        final String serialNumber = item.getSerialNumber();
        deleteApplyJson.setSerialNumber(serialNumber);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(3,
                "https://door-api.example:8443/tnserver/bluetooth/door/manager_auth/owner",
                deleteApplyJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        Log.e(TAG, "onResponse onFailure ");
                        refreshDialog.dismiss();
                        showToast("授权删除失败");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptDelMgr onResponse " + s);
                        try {
                            JSONObject response = new JSONObject(s);
                            refreshDialog.dismiss();
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 0) {
                                showToast("授权删除失败");
                            } else if (bodyStatus == 1) {
                                Log.e(TAG, "删除了授权00");
                                TitleHelperAdmin.deleteTitleMapAdmin(getActivity(),
                                        username, serialNumber);
                                AuthMsgHelper.deleteAuthMsgHelper(getActivity(),
                                        username, serialNumber);

                                items.remove(position);
                                adapter.notifyDataSetChanged();

                                mListView.setCloseInterpolator(new BounceInterpolator());
                                showToast("授权删除成功");
                            } else if (bodyStatus == 2) {
                                showToast("授权删除失败");
                            }
                        } catch (JSONException e) {
                            refreshDialog.dismiss();
                            showToast("授权删除失败");
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 删除业主授权，上传服务器
    private void attemptDelOwner(String username, String password,
                                 final int position) {
        // Deletes an owner grant to this user. On status 1 it deletes the guest title and its door
        // rows, then removes the list row. Unlike the other delete calls, this callback logs
        // nothing on response.
        refreshDialog.setMessage("正在删除授权，请稍等...");
        refreshDialog.setCanceledOnTouchOutside(false);
        refreshDialog.show();
        DeleteApplyJson deleteApplyJson = new DeleteApplyJson();
        deleteApplyJson.setUsername(username);
        deleteApplyJson.setPassword(password);

        AuthAdapterItem item = items.get(position);
        final String serialNumber = item.getSerialNumber();
        deleteApplyJson.setSerialNumber(serialNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(3,
                "https://door-api.example:8443/tnserver/bluetooth/door/owner_auth/visitor",
                deleteApplyJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        Log.e(TAG, "onResponse onFailure ");
                        refreshDialog.dismiss();
                        showToast("授权删除失败");
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        try {
                            JSONObject response = new JSONObject(s);
                            refreshDialog.dismiss();
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 0) {

                                showToast("授权删除失败");
                            } else if (bodyStatus == 1) {
                                TitleHelperGuest.deleteTitleMapGuest(
                                        getActivity(), username, serialNumber);
                                AuthMsgHelper.deleteAuthMsgHelper(getActivity(),
                                        username, serialNumber);

                                items.remove(position);
                                adapter.notifyDataSetChanged();
                                mListView
                                        .setCloseInterpolator(new BounceInterpolator());
                                showToast("授权删除成功");
                            } else if (bodyStatus == 2) {

                                showToast("授权删除失败");
                            }
                        } catch (JSONException e) {
                            refreshDialog.dismiss();
                            showToast("授权删除失败");
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 解析管理员返回的授权信息
    private ArrayList<String> parseManagerAuthResponseJson(
            String username, ManagerAuthResponseJson managerAuthResponseJson) {
        // Syncs manager grants into the admin tables and returns every serial number in the
        // response, whatever its status, for the upload step. Status 3 deletes the title and its
        // door rows. Status 0 deletes only the door rows and keeps the title. Any other status
        // inserts the title and one door row per AuthMsgBean when the serial number is not yet
        // stored; a serial number already stored keeps its rows as they are. A null username
        // returns an empty list.
        ArrayList<String> seriNums = new ArrayList<>();
        if (username != null) {
            ArrayList<ManagerAuthBean> managerAuthBeans = managerAuthResponseJson
                    .getManagerAuthBeans();
            Log.e(TAG, "managerAuthBeans.size" + managerAuthBeans.size());
            for (ManagerAuthBean managerAuthBean : managerAuthBeans) {
                String serialNumber = managerAuthBean.getSerialNumber();
                Log.e(TAG, "parseManagerAuthResponseJson-解析到流水号" + serialNumber);
                seriNums.add(serialNumber);
                int effective = managerAuthBean.getEffective();

                // effective here is the grant-level status from ManagerAuthBean, not a door row's
                // status.
                if (effective == 3) {
                    TitleHelperAdmin.deleteTitleMapAdmin(getActivity(), username,
                            serialNumber);
                    AuthMsgHelper.deleteAuthMsgHelper(getActivity(), username,
                            serialNumber);
                } else if (effective == 0) {
                    AuthMsgHelper.deleteAuthMsgHelper(getActivity(), username,
                            serialNumber);
                } else {
                    if (!TitleHelperAdmin.querySerialNumber(getActivity(), username,
                            serialNumber)) {
                        // 1.1、如果此流水号未存在，则新建一项
                        TitleMapAdmin titleMapAdmin = new TitleMapAdmin();
                        titleMapAdmin.setSerialNumber(serialNumber);
                        titleMapAdmin.setAuthName(managerAuthBean.getAuthName());
                        titleMapAdmin.setManagerUsername(managerAuthBean
                                .getManagerUsername());
                        titleMapAdmin.setManagername(managerAuthBean.getManagername());
                        titleMapAdmin.setAddrType(managerAuthBean.getAddrType());
                        titleMapAdmin.setAddr(managerAuthBean.getAddr());
                        titleMapAdmin.setTime(managerAuthBean.getTime());

                        // The grant's start and end are copied to the title and to every door row.
                        // getAdmin reads its window from the title.
                        long startTime = managerAuthBean.getStartTime();
                        long endTime = managerAuthBean.getEndTime();
                        titleMapAdmin.setStartTime(startTime);
                        titleMapAdmin.setEndTime(endTime);
                        Log.e(TAG, "Manager-managerAuthBean.getAuthName():" + managerAuthBean.getAuthName());
                        Log.e(TAG, "managerAuthBean.getAddr():" + managerAuthBean.getAddr());
                        Log.e(TAG, "managerAuthBean.getManagername():" + managerAuthBean.getManagername());

                        TitleHelperAdmin.insert(getActivity(), username, titleMapAdmin);
                        Log.e(TAG, "AutoLogin-插入数据库：");
                        // 插入权限
                        ArrayList<AuthMsgBean> authMsgBeans = managerAuthBean
                                .getAuthMsgBeans();
                        for (AuthMsgBean authMsgBean : authMsgBeans) {
                            AuthMsgMap authMsgMap = new AuthMsgMap();
                            authMsgMap.setSerialNumber(serialNumber);
                            authMsgMap.setName(authMsgBean.getName());
                            authMsgMap.setDoor_id(authMsgBean.getDoorId());
                            authMsgMap.setAuthMsg(authMsgBean.getAuthMsg()); // 权限
                            Log.e(TAG, "插入数据了的授权信息");
                            authMsgMap.setOpenNumber(authMsgBean.getOpenNumber()); // 次数
                            authMsgMap.setUsedOpenNumber(authMsgBean.getUsedOpenNumber());// 已用次数
                            Log.e(TAG, "爷爷的我有gs的：" + authMsgBean.getGs_mac());
                            authMsgMap.setGs_mac(authMsgBean.getGs_mac()); // gs的mac
                            authMsgMap.setSn(authMsgBean.getSn());
                            // Each door row keeps its own server status, which getAdmin tests row
                            // by row.
                            authMsgMap.setEffective(authMsgBean.getEffective()); // 状态
                            authMsgMap.setRemote_able(authMsgBean.getRemote_able());// 远程
                            authMsgMap.setQrcode_able(authMsgBean.getQrcode_able());// 二维
                            authMsgMap.setPwd_able(authMsgBean.getPwd_able());// 密码
                            authMsgMap.setFaceauth_able(authMsgBean.getFaceauth_able());// 刷脸
                            authMsgMap.setBt_able(authMsgBean.getBt_able());// 蓝牙
                            authMsgMap.setStartTime(startTime);
                            authMsgMap.setEndTime(endTime);
                            authMsgMap.setManagerUsername(managerAuthBean
                                    .getManagerUsername());
                            AuthMsgHelper.insert(getActivity(), username, authMsgMap);
                        }
                    } else {
                        // 2、已存在，只更新状态
                        if (effective == 0) {
                            AuthMsgHelper.updateStatus(getActivity(), username,
                                    serialNumber, effective);
                        }
                    }
                }
            }
        }
        return seriNums;
    }

    // 解析业主返回的授权信息
    private ArrayList<String> parseOwnerAuthResponseJson(
            String username, OwnerAuthResponseJson ownerAuthResponseJson) {

        // Syncs owner grants into the guest tables and returns every serial number received.
        // Status 3 deletes the title and its door rows; any other status inserts both when the
        // serial number is new. The guest title stores no times. Each door row gets its own start
        // and end from its AuthMsgBean, and getGuest reads those.
        ArrayList<String> seriNums = new ArrayList<>();
        if (username != null) {
            ArrayList<OwnerAuthBean> ownerAuthBeans = ownerAuthResponseJson
                    .getOwnerAuthBeans();
            for (OwnerAuthBean ownerAuthBean : ownerAuthBeans) {
                String serialNumber = ownerAuthBean.getSerialNumber();
                seriNums.add(serialNumber);
                int effective = ownerAuthBean.getEffective();
                if (effective == 3) {
                    TitleHelperGuest.deleteTitleMapGuest(getActivity(), username,
                            serialNumber);
                    AuthMsgHelper.deleteAuthMsgHelper(getActivity(), username,
                            serialNumber);
                } else {
                    if (!TitleHelperGuest.querySerialNumber(getActivity(), username,
                            serialNumber)) {
                        // 1.1、如果此流水号未存在，则新建一项
                        TitleMapGuest titleMapGuest = new TitleMapGuest();
                        titleMapGuest.setSerialNumber(serialNumber);
                        // authName is stored empty; getGuest labels the row through getAuthName
                        // with the owner's username and name instead.
                        titleMapGuest.setAuthName("");
                        titleMapGuest.setManagerUsername(ownerAuthBean
                                .getOwnerUsername());
                        titleMapGuest.setManagername(ownerAuthBean.getOwnerName());
                        titleMapGuest.setAddrType(ownerAuthBean.getAddrType());
                        titleMapGuest.setAddr(ownerAuthBean.getAddr());
                        TitleHelperGuest.insert(getActivity(), username,
                                titleMapGuest);
                        // 插入权限
                        ArrayList<AuthMsgBean> authMsgBeans = ownerAuthBean
                                .getAuthMsgBeans();

                        for (AuthMsgBean authMsgBean : authMsgBeans) {
                            AuthMsgMap authMsgMap = new AuthMsgMap();
                            authMsgMap.setSerialNumber(serialNumber);
                            authMsgMap.setName(authMsgBean.getName());
                            authMsgMap.setDoor_id(authMsgBean.getDoorId());
                            authMsgMap.setAuthMsg(authMsgBean.getAuthMsg()); // 权限
                            authMsgMap.setOpenNumber(authMsgBean.getOpenNumber()); // 次数
                            authMsgMap.setUsedOpenNumber(authMsgBean
                                    .getUsedOpenNumber());
                            long startTime = authMsgBean.getStartTime();
                            long endTime = authMsgBean.getEndTime();
                            authMsgMap.setStartTime(startTime);
                            authMsgMap.setEndTime(endTime);
                            authMsgMap.setEffective(authMsgBean.getEffective()); // 状态
                            AuthMsgHelper.insert(getActivity(), username, authMsgMap);
                        }
                    } else {
                        // 2、已存在，只更新状态
                        if (effective == 0) {
                            AuthMsgHelper.updateStatus(getActivity(), username,
                                    serialNumber, effective);
                        }
                    }
                }
            }
        }
        return seriNums;
    }

    // 解析待审核信息
    private void parseWati2ApplyResponseJson(
            String username, Wait2ApplyResponseJson wait2ApplyResponseJson) {
        // Inserts one pending-application row per bean received. No lookup for an existing row is
        // made here. The row's id later becomes the item's serial number in getWait2Apply.
        if (username != null) {
            ArrayList<Wait2ApplyBean> wait2ApplyBeanArrayList = wait2ApplyResponseJson
                    .getWait2ApplyBeen();
            for (Wait2ApplyBean wait2ApplyBean : wait2ApplyBeanArrayList) {
                WaitToApplyMap waitToApplyMap = new WaitToApplyMap();
                waitToApplyMap.setVisitorUsername(wait2ApplyBean
                        .getVisitorUsername());
                waitToApplyMap.setStartTime(wait2ApplyBean.getStartTime());
                waitToApplyMap.setEndTime(wait2ApplyBean.getEndTime());
                waitToApplyMap.setNumberOfPeople(wait2ApplyBean
                        .getNumberOfPeople());
                waitToApplyMap.setAddrType(wait2ApplyBean.getAddrType());
                waitToApplyMap.setAddr(wait2ApplyBean.getAddr());
                waitToApplyMap.setRemark(wait2ApplyBean.getRemark());
                waitToApplyMap.setTime(wait2ApplyBean.getTime());
                WaitToApplyHelper.insert(getActivity(), username, waitToApplyMap);
            }
        }
    }

    // 解析已授权给访客的信息
    private void parseAuthVisitorResponseJson(
            String username, AuthVisitorResponseJson authVisitorResponseJson) {
        // Syncs grants this user gave into the host tables. Status 3 deletes only the host title
        // and leaves its door rows in AuthMsgHelper. A new serial number inserts the title,
        // together with the admin serial number it was issued under, plus one door row per
        // AuthMsgBean with its own window.
        if (username != null) {
            ArrayList<AuthVisitorBean> authVisitorBeen = authVisitorResponseJson
                    .getAuthVisitorBeen();
            Log.e(TAG, "authVisitorBeen.size:" + authVisitorBeen.size());
            for (AuthVisitorBean authVisitorBean : authVisitorBeen) {
                String serialNumber = authVisitorBean.getSerialNumber();
                Log.e(TAG, "解析到流水号" + serialNumber);
                Log.e(TAG, "getOwnerName" + authVisitorBean.getOwnerName());
                int effective = authVisitorBean.getStatus();
                if (effective == 3) {
                    // 删除
                    TitleHelperHost.deleteTitleMapHost(getActivity(), username,
                            serialNumber);
                } else {
                    // 1、先看流水号是否已存在
                    if (!TitleHelperHost.querySerialNumber(getActivity(), username,
                            serialNumber)) {
                        // 1.1、如果此流水号未存在，则新建一项
                        TitleMapHost titleMapHost = new TitleMapHost();
                        titleMapHost.setSerialNumber(serialNumber);
                        titleMapHost.setAuthName("");
                        titleMapHost.setManagerUsername(authVisitorBean
                                .getOwnerUsername());
                        titleMapHost.setManagername(authVisitorBean.getOwnerName());
                        titleMapHost.setAddrType(authVisitorBean.getAddrType());
                        titleMapHost.setAddr(authVisitorBean.getAddr());
                        titleMapHost.setTime(authVisitorBean.getTime());
                        titleMapHost.setSerialNumAdmin(authVisitorBean
                                .getSerialNumAdamin());
                        TitleHelperHost.insert(getActivity(), username, titleMapHost);
                        // 插入权限
                        ArrayList<AuthMsgBean> authMsgBeans = authVisitorBean
                                .getAuthMsgBeans();
                        for (AuthMsgBean authMsgBean : authMsgBeans) {
                            // 插入权限为门证
                            AuthMsgMap authMsgMap = new AuthMsgMap();
                            authMsgMap.setSerialNumber(serialNumber);
                            authMsgMap.setName(authMsgBean.getName());
                            authMsgMap.setDoor_id(authMsgBean.getDoorId());
                            authMsgMap.setAuthMsg(authMsgBean.getAuthMsg()); // 权限
                            authMsgMap.setOpenNumber(authMsgBean.getOpenNumber()); // 次数
                            authMsgMap.setUsedOpenNumber(authMsgBean
                                    .getUsedOpenNumber());
                            long startTime = authMsgBean.getStartTime();
                            long endTime = authMsgBean.getEndTime();
                            authMsgMap.setStartTime(startTime);
                            authMsgMap.setEndTime(endTime);
                            authMsgMap.setAuthMsg("");
                            authMsgMap.setEffective(authMsgBean.getEffective()); // 状态
                            AuthMsgHelper.insert(getActivity(), username, authMsgMap);
                        }
                    } else {
                        // 2、已存在，只更新状态
                        if (effective == 0) {
                            AuthMsgHelper.updateStatus(getActivity(), username,
                                    serialNumber, effective);
                        }
                    }
                }
            }
        }
    }

    // 1.向服务器获取管理员的授权信息
    private void attemptGetManager(String username, String password) {
        // Step 1 of the refresh chain, sent by refresh(). It fetches all manager grants with
        // method all and syncs them through parseManagerAuthResponseJson. It then sends UP_MANAGER
        // with the serial numbers, or GET_APPLY directly when there are none. Username and
        // password travel in each message's Bundle to the next step.
        Log.e(TAG, "取管理员尝试获给的授权信息");
        ManagerAuthJson managerAuthJson = new ManagerAuthJson();
        managerAuthJson.setUsername(username);
        managerAuthJson.setPassword(password);
        managerAuthJson.setMethod("all");
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://door-api.example:8443/tnserver/bluetooth/door/manager_auth/list_for_owner",
                managerAuthJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(
                new WRTCallback<String>(parser) {
                    @Override
                    public void onFailure(IOException e) {
                        super.onFailure(e);
                        if (!timeFlag) {
                            refreshRunIsCan = false;
                            authStopRefresh();
                            Log.e(TAG, "1.0AuthFragment attemptGetManager onFailure ");
                            mHandler.removeCallbacks(refreshRun);
                            T.show(mContext, R.string.refresh_fail_noresponse);
                        }
                    }

                    @Override
                    public void onResponse(String s) {
                        super.onResponse(s);
                        Log.e(TAG, "attemptGetManager_authfragment--onResponse");
                        try {
                            JSONObject response = new JSONObject(s);
                            int bodyStatus = (int) response.get("status");
                            if (bodyStatus == 1) {
                                // 如果获取有值，则存入数据库
                                ManagerAuthResponseJson managerAuthResponseJson = ManagerAuthResponseJson
                                        .parse(response);
                                ArrayList<String> seriNums = parseManagerAuthResponseJson(
                                        username, managerAuthResponseJson);
                                // 无记录就不上传了，直接跳下一个
                                if (seriNums.size() == 0) {
                                    // 2.手机无未读的信息，则向服务器获取业主给的授权信息
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", username);
                                    bundle.putString("password", password);
                                    message.what = GET_APPLY;
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);
                                    Log.e(TAG, "1.0AuthFragment attemptGetManager sucess ");
                                } else {
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", username);
                                    bundle.putString("password", password);
                                    bundle.putStringArrayList("seriNums", seriNums);
                                    message.what = UP_MANAGER;
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Called for activities started with startActivityForResult, such as ActiveApplyActivity with
     * request code 0. Every result code reloads the current tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new UpdateUI().execute(AUTH_DEFAULT, 0, 0);
    }

    /**
     * The four actions handled by AuthBroadcastReceiver: a plain reload, and switches to the
     * effective, invalid or pending tab.
     */
    private IntentFilter authIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_REFRESH_UI"); // 刷新界面
        intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_EFFECTIVE"); // 生效
        intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_INVALID"); // 失效
        intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_WAIT_APPLY"); // 待审核
        return intentFilter;
    }

    /**
     * Shared toast helper for the permission, dialog and network result messages.
     */
    private void showToast(String msg) {
        T.show(getActivity(), msg);
    }

    // 测试用的建立三个管理员的信息
    private void createThreeAdminAuthDatas() {
        // Appends three fixed manager-grant rows, MAC1 to MAC3, each effective with one door,
        // directly to items without touching the tables. It also sets meIsAdmin in config, which
        // onOptionsItemSelected accepts as permission to invite visitors. The next UpdateUI reload
        // replaces items and drops these rows.
        ArrayList<AuthAdapterItem> datas = new ArrayList<>();

        // 第一个基础数据
        AuthAdapterItem data1 = new AuthAdapterItem();
        data1.setSerialNumber("11000000001");
        data1.setApplyType(RECEIVE_AUTH);
        data1.setAddrType(2);
        data1.setAddr("DEMO");
        data1.setName("MAC1");
        data1.setDoorNum(1);
        data1.setStartTime(1477238400902L);
        data1.setEndTime(1483199999858L);
        data1.setEffective(1);
        data1.setBooAdmin(true);
        data1.setMacAddr(1);
        datas.add(data1);

        // 第二个基础数据
        AuthAdapterItem data2 = new AuthAdapterItem();
        data2.setSerialNumber("11000000002");
        data2.setApplyType(RECEIVE_AUTH);
        data2.setAddrType(2);
        data2.setAddr("DEMO");
        data2.setName("MAC2");
        data2.setDoorNum(1);
        data2.setStartTime(1477238400902L);
        data2.setEndTime(1483199999858L);
        data2.setEffective(1);
        data2.setBooAdmin(true);
        data2.setMacAddr(2);
        datas.add(data2);

        // 第三个基础数据
        AuthAdapterItem data3 = new AuthAdapterItem();
        data3.setSerialNumber("11000000003");
        data3.setApplyType(RECEIVE_AUTH);
        data3.setAddrType(2);
        data3.setAddr("DEMO");
        data3.setName("MAC3");
        data3.setDoorNum(1);
        data3.setStartTime(1477238400902L);
        data3.setEndTime(1483199999858L);
        data3.setEffective(1);
        data3.setBooAdmin(true);
        data3.setMacAddr(3);
        datas.add(data3);

        items.addAll(datas);
        //是管理员
        CloudConfig.getCloudConfig().putBoolean(mContext, "meIsAdmin", true);
    }

    /**
     * onReceive runs on the main thread, so it can touch segmentGroup directly. It relies on
     * onCreateView having already created segmentGroup.
     */
    private class AuthBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only the four actions in authIntentFilter reach here, so action is not null. For the
            // three tab actions, the listener is removed before check() so the programmatic check
            // does not start its own load, and set again after the switch so that taps still filter.
            // The single load at the end covers it.
            switch (action) {
                case "com.lansato.bledoor.broadcast.ACTION_EFFECTIVE":
                    segmentGroup.setOnCheckedChangeListener(null);
                    segmentGroup.check(R.id.rb2);
                    AUTH_DEFAULT = AUTH_EFFECTIVE;
                    break;
                case "com.lansato.bledoor.broadcast.ACTION_INVALID":
                    segmentGroup.setOnCheckedChangeListener(null);
                    segmentGroup.check(R.id.rb3);
                    AUTH_DEFAULT = AUTH_INVALID;
                    break;
                case "com.lansato.bledoor.broadcast.ACTION_WAIT_APPLY":
                    segmentGroup.setOnCheckedChangeListener(null);
                    segmentGroup.check(R.id.rb4);
                    AUTH_DEFAULT = AUTH_WAIT;
                    break;
                case "com.lansato.bledoor.broadcast.ACTION_REFRESH_UI":
                    break;
            }
            segmentGroup.setOnCheckedChangeListener(segmentGroupOnCheckedChangeListener);
            // Passes AUTH_DEFAULT after any tab change above, so the load matches the button just
            // checked.
            new UpdateUI().execute(AUTH_DEFAULT, 0);
        }
    }


    /**
     * Timeout posted 15 seconds after a pull refresh. If still armed, it sets timeFlag, which
     * silences later failure handling in the chain. If the list is still refreshing, it also shows
     * the no-response toast and stops the indicator. Step 6 on success, and steps 1 and 6 on
     * failure, remove it before it can fire.
     */
    private Runnable refreshRun = new Runnable() {

        @Override
        public void run() {
            if (refreshRunIsCan) {
                timeFlag = true;
                if (mListView.isRefresh()) {
                    T.show(mContext, R.string.refresh_fail_noresponse);
                    authStopRefresh();
                }
            }
        }
    };

    /**
     * Set by each UpdateUI run to the tab code it is building.
     */
    private int myUIType = 20;

    /**
     * Rebuilds the list for one tab code, params[0], off the main thread by querying the local
     * tables through the get*List builders; extra parameters are ignored. onPostExecute then
     * replaces the contents of items on the main thread and notifies the adapter. An unknown tab
     * code gives an empty list.
     */
    private class UpdateUI extends AsyncTask<Integer, Integer, ArrayList<AuthAdapterItem>> {

        // 后台任务
        @Override
        protected ArrayList<AuthAdapterItem> doInBackground(Integer... params) {
            ArrayList<AuthAdapterItem> result = new ArrayList<>();
            myUIType = params[0];
            switch (myUIType) {
                case AUTH_ALL: // 全部
                    result.addAll(getAllList());
                    Log.e(TAG, "getAllList()");
                    break;
                case AUTH_EFFECTIVE: // 生效
                    Log.e(TAG, "getEffectiveList()");
                    result.addAll(getEffectiveList());
                    break;
                case AUTH_INVALID: // 无效
                    result.addAll(getInvalidList());
                    break;
                case AUTH_WAIT: // 待生效
                    result.addAll(getWaitList());
                    break;
                case AUTH_VISIT_ME: // 来访拜访
                    result.addAll(getVisitMeList());
                    break;
                case AUTH_VISIT_ANOTHER: // 去访客拜访模式
                    result.addAll(getVisitAnotherList());
                    break;
            }
            return result;
        }

        // 更新UI
        @Override
        protected void onPostExecute(ArrayList<AuthAdapterItem> result) {
            super.onPostExecute(result);
            // Clearing and refilling in place keeps the same items instance that the click and
            // delete handlers index into.
            items.clear();
            Log.e(TAG, "result.size:" + result.size());
            items.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Without a network it shows a toast and stops the indicator at once. Otherwise it queues step
     * 1, clears timeFlag, arms refreshRun and posts it for 15000 ms. The step is only queued on
     * the main looper, so both flags are set before any step or callback can read them.
     */
    @Override
    public void onRefresh() {
        if (!NetWorkUtil.isNetworkAvailable(mContext)) {
            T.show(mContext, R.string.check_net);
            authStopRefresh();
            Log.e(TAG, " 没有网络 不能onRefresh方法 刷新");
        } else {
            refresh();
            timeFlag = false;
            refreshRunIsCan = true;
            mHandler.postDelayed(refreshRun, 15 * 1000);
        }
    }

    //布局刷新
    private void refresh() {
        // Starts the chain only when key_logined is set. Username and password are read fresh from
        // config, not from the static username. If the user is not logged in, nothing is sent and
        // the indicator stays until refreshRun stops it.
        if (CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined")) {
            String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
            String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            msg.what = GET_MANAGER;
            msg.setData(bundle);
            Log.e(TAG, " 下拉了 请准备 刷新  GET_MANAGER");
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Updates the shown refresh time from storage and stops both the pull and load indicators.
     */
    private void authStopRefresh() {
        mListView.setRefreshTime(RefreshTime.getRefreshTime(getActivity(), "auth"));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }


    /**
     * Pull-load is off from onCreateView; if this is called anyway, it just stops the indicators
     * after 2 seconds.
     */
    @Override
    public void onLoadMore() {
        //加载
        Log.e(TAG, "onLoadMore 加载");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                authStopRefresh();
            }
        }, 2000);
    }

    /**
     * Every eight seconds, while booThreadLive holds, asks mHandler for a REFRESH_UI reload. It
     * skips the tick when a swipe menu is open or a pull refresh is running, so the list is not
     * rebuilt under either. An interrupt only cuts the current sleep short.
     */
    private class CheckRunnable implements Runnable {

        @Override
        public void run() {
            while (booThreadLive) {
                if (!mListView.isTouchViewOpen() && !mListView.isRefresh()) {
                    // Only a message is sent from this thread; the reload itself starts on the
                    // main thread through mHandler.
                    mHandler.sendEmptyMessage(REFRESH_UI);
                }
                try {
                    Thread.sleep(8 * 1000); // 8s
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final String TAG = "doorapp";

    /**
     * applyType values. getHost and getWait2Apply mark rows SEND_AUTH, and getAdmin and getGuest
     * mark rows RECEIVE_AUTH. The item click and swipe menu handlers branch on these values.
     */
    public static final int SEND_AUTH = 6; // 主动授权
    public static final int RECEIVE_AUTH = 7; // 被授权

    // 刷新流程的各个步骤
    private static final int GET_MANAGER = 3;
    /**
     * The step codes need to be distinct only among the mHandler message codes. GET_APPLY_AUTH
     * shares the value 6 with SEND_AUTH without conflict, because the two are tested in different
     * switches.
     */
    private static final int UP_MANAGER = 9;
    private static final int GET_APPLY = 4;
    private static final int UP_OWNER = 10;
    private static final int GET_WAIT_2_APPLY = 5;
    private static final int GET_APPLY_AUTH = 6;

    /**
     * Must differ from every step code, since the same handleMessage switch tests all of them.
     */
    private static final int REFRESH_UI = 11; // 刷新界面

    /**
     * Tab codes passed to UpdateUI and stored in AUTH_DEFAULT. AUTH_ALL through AUTH_VISIT_ANOTHER
     * must stay distinct for the switches in onCreateView and UpdateUI.
     */
    private static final int AUTH_ALL = 0;
    private static final int AUTH_CANCEL_AND_DEL = 1;
    private static final int AUTH_DEL = 0;

    /**
     * Values 1 to 5 pair with radio buttons rb2 to rb6, and AUTH_ALL with rb1, in both
     * onCreateView and the tab listener.
     */
    private static final int AUTH_EFFECTIVE = 1;
    private static final int AUTH_INVALID = 2;
    private static final int AUTH_WAIT = 3;
    private static final int AUTH_VISIT_ME = 4;
    private static final int AUTH_VISIT_ANOTHER = 5;
    /**
     * Action codes passed through showPasswordDialog to showConfirmDialog. Each value must be
     * unique within this group.
     */
    private static final int CTRL_CANCEL_VISITOR = 2; // 取消授权给访客的信息
    private static final int CTRL_DEL_MGR = 0; // 删除物业授权给我的
    private static final int CTRL_DEL_OWNER = 1; // 删除业主授权给我的
    private static final int CTRL_DEL_VISITOR = 3; // 删除授权给访客的信息
    private static final int CTRL_DEL_WAIT = 4; // 删除待审核信息

}
