/*
 * Lets a logged-in admin grant a visitor time-limited door access, or approve a pending visitor
 * request passed in through the Intent extras. onCreate fills the form with default values or with
 * the extras, and UpdateUI loads the admin's valid addresses of the chosen type into the spinner
 * off the main thread. Start and end times come from the ChooseTime popup through a broadcast, and
 * booStart tells MyBroadcastReceiver which end is being set. The apply button checks the fields,
 * then attemptActivityApply posts them with OkHttp; items and index together pick the address
 * sent.
 */
package com.lansato.bledoor.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import android.view.View.OnClickListener;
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

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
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
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.util.T;
import com.lansato.bledoor.view.ChooseTime;
import com.lansato.bledoor.view.NiceSpinner.NiceSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 *@description:主动授权
 *
 */
public class ActiveApplyActivity extends BaseActivity implements IWXAPIEventHandler{

	private static final String TAG = "ActiveApplyActivity";
	
	private EditText etVisitorNum;
	private ImageView igContact;
	private TextView tvTimeStart;
	private TextView tvTimeEnd;
	private Button btnApply;
	private EditText etCount;
	private EditText etRemark;
	private EditText etPeople;
	private NiceSpinner spinnerAddr;
	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;
	private CheckBox checkOpenNum;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private AlertDialog contactsDialog;
	private ProgressDialog progressDialog;
	private MyBroadcastReceiver receiver;
	/**
	 * Optional Intent extra. When it is non-null, the visitor field stays editable and UpdateUI
	 * shows only the address whose serial number matches it.
	 */
	private String serialNumber;
	/**
	 * Intent extras, or null when none were passed. A non-null value puts the screen in
	 * pending-request mode, and it is read again after a successful grant to find the serial_num
	 * to delete.
	 */
	private Bundle bundle;
	
	/**
	 * Rebuilt by UpdateUI.onPostExecute in step with addrList, so both always have the same length
	 * and order.
	 */
	private ArrayList<SpinnerAdapterItem> items = new ArrayList<SpinnerAdapterItem>();
	private ArrayList<String> addrList = new ArrayList<String>();
	
	/**
	 * Kept so that start is never after end and the gap never exceeds 30 days, as
	 * MyBroadcastReceiver enforces. Both are sent as epoch milliseconds.
	 */
	private Date dateStart;
	private Date dateEnd;
	private Cursor c;
	/**
	 * Last spinner position selected; it starts at 0 and picks the entry of items that is
	 * submitted.
	 */
	private int index = 0;
	// 获取联系人名单
	private ArrayList<DialogContactAdapterItem> contactsItems = new ArrayList<DialogContactAdapterItem>();
	/**
	 * Values 1, 2 or 3 follow rb1, rb2 and rb3. UpdateUI reads it when it runs to filter the admin
	 * records.
	 */
	private int addrType;//添加地址类型
	/**
	 * True while the start time is being picked and false for the end time; set just before
	 * ChooseTime opens.
	 */
	private boolean booStart;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_active_apply);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle("主动授权");

		// 进度框
		progressDialog = new ProgressDialog(this);

		Intent intent  = getIntent();
		serialNumber = intent.getStringExtra("serialNumber");
		etVisitorNum = (EditText) findViewById(R.id.visitor_num);
		igContact = (ImageView) findViewById(R.id.image_contact);
		tvTimeStart = (TextView) findViewById(R.id.timeStart);
		tvTimeEnd = (TextView) findViewById(R.id.timeEnd);
		etCount = (EditText) findViewById(R.id.count);
		etRemark = (EditText) findViewById(R.id.remark);
		etPeople = (EditText)findViewById(R.id.people);
		btnApply = (Button) findViewById(R.id.addButton);
		spinnerAddr = (NiceSpinner)findViewById(R.id.spinnerAddr);
		startTimeLayout = (LinearLayout) findViewById(R.id.startTimeLayout);
		endTimeLayout = (LinearLayout) findViewById(R.id.endTimeLayout);
		checkOpenNum = (CheckBox) findViewById(R.id.checkOpenNum);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		// Checked before the radio listeners are attached below, so no reload fires here; the
		// explicit UpdateUI at the end of onCreate does the first load.
		rb3.setChecked(true);
		addrType = 3;
		visitorRemarkLayout = (LinearLayout) findViewById(R.id.visitorRemarkLayout);
		viewRemark = findViewById(R.id.view8);
		tvRemark = (TextView) findViewById(R.id.visitor_remark);
		
		// 设置广播
		receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME");
		// Stays registered until onDestroy unregisters it; this is how picked times reach the
		// form.
		registerReceiver(receiver, filter);

		// 默认时间
		Calendar calendar = Calendar.getInstance();
		// The year is raised to at least 2016 when the device clock is earlier; month, day and
		// time are kept.
		if(calendar.get(Calendar.YEAR)<2016){
			calendar.set(Calendar.YEAR,2016);
		}
		dateStart = calendar.getTime();
		tvTimeStart.setText(DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));
		// Default end is two hours after start: 1000*60*60*2 = 7,200,000 ms.
		dateEnd = new Date(dateStart.getTime() + 1000*60*60*2);//两个小时后
		tvTimeEnd.setText(DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));
		// A 从通讯录中读取数据
		contactsItems = getContact();
		// B 获取传入数据
		bundle = getIntent().getExtras();
		if (bundle != null) { // 通过待审核授权进入
			String name = bundle.getString("name");
			etVisitorNum.setEnabled(false);
			if(serialNumber !=null){//传入serialNumber时允许修改访客账号
				etVisitorNum.setEnabled(true);
			}
			etVisitorNum.setText(name);
			// Each contact number is normalized by removing spaces and the +86 prefix. For
			// example, "+86 138 0000 0000" becomes "13800000000". On a match the field shows the
			// name followed by the number; the apply handler later keeps only the last 11
			// characters, which drops the name.
			for (DialogContactAdapterItem item : contactsItems) {
				String phone = item.getPhone();
				phone = phone.replace(" ", "");
				if (phone.startsWith("+86")) { 
					phone = phone.replace("+86", "");
				}
				if (phone.equals(name)) {
					etVisitorNum.setText(item.getName() + name);
					break;
				}
			}
			String remark = bundle.getString("remark");
			// A remark marks a pending request to review; only then are times, address type and
			// people read. A missing long or int extra reads as 0.
			if(remark !=null){
				tvRemark.setText(remark);
				actionbar.setTitle("审核授权");
				visitorRemarkLayout.setVisibility(View.VISIBLE);
				viewRemark.setVisibility(View.VISIBLE);
				//开始时间
				long timeStart = bundle.getLong("start_time");
				calendar.setTimeInMillis(timeStart);
				dateStart = calendar.getTime();
				tvTimeStart.setText(DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));
				//结束时间
				long timeEnd = bundle.getLong("end_time");
				calendar.setTimeInMillis(timeEnd);
				dateEnd = calendar.getTime();
				tvTimeEnd.setText(DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));
				//授权地址
				addrType = bundle.getInt("addr_type");
				// These setChecked calls also run before the listeners are attached, so they
				// change the radios without starting a reload.
				if(addrType==1){
					rb1.setChecked(true);
					rb2.setChecked(false);
					rb3.setChecked(false);
				}else if(addrType ==2){
					rb2.setChecked(true);
					rb1.setChecked(false);
					rb3.setChecked(false);
				}else{
					rb3.setChecked(true);
					rb1.setChecked(false);
					rb2.setChecked(false);
				}
				//开门人数
				int people = bundle.getInt("people");
				etPeople.setText(""+people);
			}
		} else {
			// The contact picker is wired only when there are no extras, so in request mode the
			// icon does nothing.
			igContact.setOnClickListener(igContactOnClickListener);
		}

		btnApply.setOnClickListener(btnApplyOnClickListener);
		spinnerAddr.setOnItemSelectedListener(spinnerAddrOnItemSelectedListener);
		startTimeLayout.setOnClickListener(tvTimeStartOnClickListener);
		endTimeLayout.setOnClickListener(tvTimeEndOnClickListener);
		checkOpenNum.setOnCheckedChangeListener(checkOpenNumOnCheckedChangeListener);
		rb1.setOnCheckedChangeListener(rbOnCheckedChangeListener);
		rb2.setOnCheckedChangeListener(rbOnCheckedChangeListener);
		rb3.setOnCheckedChangeListener(rbOnCheckedChangeListener);
		// 更新UI
		new UpdateUI().execute(0);
	}
	
	/**
	 * 微信回调
	 */
	@Override
	public void onReq(BaseReq baseReq) {
		// The IWXAPIEventHandler callbacks only log; nothing else on this screen depends on them.
		Log.e("MyTag", "ActiveApplyActivity" + "  " + "onReq方法");
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.e("MyTag", "ActiveApplyActivity" + "  " + "onReq方法 resp.errCode = " + baseResp.errCode);
	}
	
	
	/**
	 * Queries phone rows sorted by sort_key and skips rows with an empty number or a null name.
	 * Any exception, including a null cursor, is caught, and the rows gathered so far are
	 * returned. One contact with two numbers gives two items.
	 */
	public ArrayList<DialogContactAdapterItem> getContact() {
		ArrayList<DialogContactAdapterItem> itemsList = new ArrayList<>();
		try {
			// 2、获得通讯录ContentResolver类
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			// 3、获得联系人手机号类别， 和联系人名字
			ContentResolver cResolver = getContentResolver();
			// 4、查询
			Cursor cursor = cResolver.query(uri, new String[]{ 
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
					"sort_key",
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER}, 
					null, null, "sort_key"); 
			if (cursor.moveToFirst()) { 
				do {
					DialogContactAdapterItem item = new DialogContactAdapterItem();
					String contact_phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String contact_name = cursor.getString(0);
					// Reduced to a single index letter by getSortKey, for the contact list
					// comparator.
					String sortKey = getSortKey(cursor.getString(1));
					if (!TextUtils.isEmpty(contact_phone)) {
						item.setName(contact_name);
						item.setPhone(contact_phone);
						item.setSortKey(sortKey);
						if (contact_name != null) {
							itemsList.add(item);
						}
					}
				} while (cursor.moveToNext());
				c = cursor;
			} 
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemsList;
	}

	/**
	 * 获得索引键
	 * @param sortKeyString
	 * @return
	 */
	private static String getSortKey(String sortKeyString) {
		// Takes the first character in upper case and keeps it only if it is A–Z. For example,
		// "zhang" gives "Z", while a key starting with a Chinese character or digit, or an empty
		// or null key, gives "#".
		String key = TextUtils.isEmpty(sortKeyString) ? "#" : sortKeyString.substring(0, 1).toUpperCase();
		if (key.matches("[A-Z]")) {
			return key;
		} else
			return "#";
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * 尝试进行主动授权业务
	 * @param username 登录手机号
	 * @param password
	 * @param visitor 被授权者的手机号
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param numberOfPeople
	 * @param openNumber
	 * @param item
	 * @param remark
	 */
	private void attemptActivityApply(String username, String password,
			String visitor, long startTime, long endTime, int numberOfPeople,
			int openNumber, SpinnerAdapterItem item, String remark) {
		// A 展示并设置进度框
		progressDialog.setMessage("正在提交，请稍等");
		// Not cancellable, so the user can't act again until a network callback dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// B 传入各个数据
		AddAuthVisitorJson addAuthVisitorJson = new AddAuthVisitorJson();
		addAuthVisitorJson.setUsername(username);
		addAuthVisitorJson.setPassword(password);
		addAuthVisitorJson.setVisitor(visitor);
		addAuthVisitorJson.setStartTime(String.valueOf(startTime));
		addAuthVisitorJson.setEndTime(String.valueOf(endTime));
		addAuthVisitorJson.setNumberOfPeople(String.valueOf(numberOfPeople));
		addAuthVisitorJson.setOpenNumber(String.valueOf(openNumber));
		// Address type, address text and serial number all come from the spinner entry built by
		// UpdateUI, not from the radio buttons directly.
		addAuthVisitorJson.setAddrType(String.valueOf(item.getAddrType()));
		addAuthVisitorJson.setAddr(item.getAddr());//楼盘+楼栋+单元
		addAuthVisitorJson.setRemark(remark);
		addAuthVisitorJson.setSeriNum(item.getSerialNumber());
		
		OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
		OkHttpClient okHttpClient = okHttpSingleton.getClient();
		StringParser parser = new StringParser();
		OkHttpRequest okHttpRequest = new OkHttpRequest(1,
				"https://server.example:8443/tnserver/bluetooth/door/owner_auth", addAuthVisitorJson.getJson());
		
		// Sent asynchronously; WRTCallback with a StringParser delivers either an IOException or
		// the body as a string.
		okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
			@Override
			public void onFailure(IOException e) {
				super.onFailure(e);
				dimissDialog();
				showToast("授权失败");
			}
			
			@Override
			public void onResponse(String response) {
				super.onResponse(response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					dimissDialog();
					
					// Status 0 means a general failure and 1 means success; 2 to 5 map to specific
					// failure messages. Any other value only dismisses the dialog, showing nothing
					// and leaving the screen open.
					int status = (Integer) jsonObject.get("status");
					if (status == 0) {
						showToast("授权失败");
					} else if (status == 1){
						showToast("授权成功");
						String username = CloudConfig.getCloudConfig().getString(ActiveApplyActivity.this, "key_username");
						
						// In request mode, the approved request is removed from local storage,
						// keyed by the current user and the serial_num extra.
						if (bundle!=null && username != null) { //审核授权成功后将数据删除
							String serialNum = bundle.getString("serial_num");
							WaitToApplyHelper.deleteWaitToApply(ActiveApplyActivity.this, username, serialNum);
						}
						finish();
					} else if (status == 2) {
						showToast("授权失败，请退出登录重试");
					} else if (status == 3) {
						showToast("授权失败，该访客不存在");
					} else if (status == 4) {
						showToast("授权失败，没有权限");
					} else if (status == 5) {
						showToast("授权失败，时间有误");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dimissDialog();
					showToast("授权失败");
				}
			}
		});
	}
	

	/**
	 * 取消进度对话框
	 */
	private void dimissDialog() {
		// Safe to call from every callback path; it only dismisses when the dialog is showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is intercepted so that leaving always goes through a confirmation dialog.
		goBackHintDiaglog();
	}

	private void goBackHintDiaglog() {
		// Builds the confirm dialog from a custom layout; only OK calls finish.
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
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
				dialog.dismiss();
				finish();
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
			// The action bar Up button shares the same confirmation as Back.
			goBackHintDiaglog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showToast(String msg){
		// Thin wrapper so callbacks inside anonymous classes can show messages through T.show.
		T.show(this, msg);
	}
	
	/**
	 * 通过广播接收数据，设置“开始时间”和“结束时间”,并显示
	 *
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing set_time reads as 0. The 30-day limit is 30*24*60*60*1000 = 2,592,000,000
			// ms, which exceeds the int range, hence the long cast.
			if (action.equals("com.lansato.bledoor.broadcast.ACTION_SETTING_TIME")) {
				long time = intent.getLongExtra("set_time", 0);
				// A start time after the end, or more than 30 days before it, is rejected and the
				// old start is kept.
				if (booStart) { 
						if(time>dateEnd.getTime()){
							Toast.makeText(ActiveApplyActivity.this, "开始时间不能晚于结束时间", Toast.LENGTH_SHORT).show();
						}else if(dateEnd.getTime() - time>(long)30*24*60*60*1000){
							showToast("授权间隔时间不能超过一个月");
						}else{
							dateStart = new Date(time);
							tvTimeStart.setText(DateUtil.convert(dateStart,"yyyy-MM-dd HH:mm:ss"));
						}
				} else {//设置结束时间
					if(time<dateStart.getTime()){
						showToast("结束时间不能早于开始时间");
					}else {
						// Unlike the start, an end time too far out is clamped rather than
						// rejected. For example, with start at day 0 and a pick at day 45, the end
						// becomes day 30.
						if(time - dateStart.getTime() >(long)30*24*60*60*1000){
							showToast("授权间隔时间不能超过一个月");
							time = dateStart.getTime() + (long)30*24*60*60*1000;
						}
						dateEnd = new Date(time);
						tvTimeEnd.setText(DateUtil.convert(dateEnd,"yyyy-MM-dd HH:mm:ss"));
					}
				}
			}
		}
	}


	/**
	 * 授权地址数据更新
	 *
	 */
	private class UpdateUI extends AsyncTask<Integer, Integer, ArrayList<SpinnerAdapterItem>> {

		@Override
		protected ArrayList<SpinnerAdapterItem> doInBackground(Integer... params) {
			ArrayList<SpinnerAdapterItem> dateItems = new ArrayList<SpinnerAdapterItem>();
			String account = CloudConfig.getCloudConfig().getString(ActiveApplyActivity.this, "key_username");
			if(account != null){
			ArrayList<TitleMapAdmin> admins = TitleHelperAdmin.queryAdmin(ActiveApplyActivity.this, account);
			for (TitleMapAdmin admin : admins) {
				if (addrType == admin.getAddrType()) {
					SpinnerAdapterItem item = new SpinnerAdapterItem();
					String serialNumber = admin.getSerialNumber();
					item.setAddrType(admin.getAddrType());
					item.setSerialNumber(serialNumber);
					item.setAddr(admin.getAddr());
					
					ArrayList<String> doorIdList = new ArrayList<>();
					//若serialNumber有对应的门，数据有效
					ArrayList<AuthMsgMap> authMsgMaps = AuthMsgHelper.queryAuthMsg(ActiveApplyActivity.this, account, serialNumber);
					// Only records whose time window contains now count. Among those, only
					// effective doors are collected, and the item keeps the window of the last
					// such record.
					long currentTime = System.currentTimeMillis();
					for (AuthMsgMap authMsgMap : authMsgMaps) {
						Log.e("doorapp", "authMsgMap.getStartTime():"+authMsgMap.getStartTime());
						Log.e("doorapp", "authMsgMap.getEndTime():"+authMsgMap.getEndTime());
						if(currentTime>=authMsgMap.getStartTime() && currentTime<=authMsgMap.getEndTime()){//serialNumber的门的数据有效
							item.setStartTime(authMsgMap.getStartTime());
							item.setEndTime(authMsgMap.getEndTime());
							if(authMsgMap.getEffective()==1){//门有效
								String doorId = authMsgMap.getDoor_id();
								doorIdList.add(doorId);
							}
						}
					}
					item.setDoorIdList(doorIdList);
					// An address with no usable door is left out entirely, so the spinner never
					// offers it.
					if(doorIdList.size()!=0){
						dateItems.add(item);
					}
				}
			}
			}

			return dateItems;
		}

		@Override
		protected void onPostExecute(ArrayList<SpinnerAdapterItem> result) {
			super.onPostExecute(result);
			// items holds exactly the addresses shown, so a spinner position indexes both
			items.clear();
			Log.e("doorapp", "items:"+result.size());
			addrList.clear();
			for (SpinnerAdapterItem item : result) {
				// Without a serial number every address is listed. With one, the loop stops at the
				// first match, so at most one entry is shown.
				if(serialNumber == null){
					//没有传入serialNumber，管理员的所有地址添加到addrList
					StringBuilder sBuilder = new StringBuilder();
					if (item.getAddrType()==1) {
						sBuilder.append("[家庭] ");
					} else if (item.getAddrType()==2) {
						sBuilder.append("[公司] ");
					} else {
						sBuilder.append("[其他] ");
					}
					sBuilder.append(item.getAddr());
					addrList.add(sBuilder.toString());
					items.add(item);
				}else{
					//传入了serialNumber，管理员的只有对应的这一条数据添加到addrList
					if(serialNumber.equals(item.getSerialNumber())){
						StringBuilder sBuilder = new StringBuilder();
						if (item.getAddrType()==1) {
							sBuilder.append("[家庭] ");
						} else if (item.getAddrType()==2) {
							sBuilder.append("[公司] ");
						} else {
							sBuilder.append("[其他] ");
						}
						sBuilder.append(item.getAddr());
						addrList.add(sBuilder.toString());
						items.add(item);
						break;
					}
				}
			}
			// With no addresses, items is empty too, so the apply handler shows "请选择地址" instead of
			// submitting.
			if(addrList.size()!=0){
				spinnerAddr.attachDataSource(addrList);
			}else{
				spinnerAddr.setText("无该类型有效地址");
			}
		}
	}
	///////点击事件//////////

	AdapterView.OnItemSelectedListener spinnerAddrOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Only place index changes; onNothingSelected leaves the previous value.
			index = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};


	CompoundButton.OnCheckedChangeListener checkOpenNumOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checked means a limited count entered by the user; unchecked fills and locks the
			// unlimited value that the apply handler also uses.
			if (isChecked) {
				etCount.setText("");
				etCount.setEnabled(true);
			} else {
				etCount.setText("9");
				etCount.setEnabled(false);
			}
		}
	};
	RadioButton.OnCheckedChangeListener rbOnCheckedChangeListener = new RadioButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ignores which button fired and reads all three states, so any change reloads the
			// list for whichever one is checked. The reload also runs when a button is unchecked.
			if (rb1.isChecked()) {
				addrType = 1;
				new UpdateUI().execute(0);
			} else if (rb2.isChecked()) {
				addrType = 2;
				new UpdateUI().execute(0);
			} else if (rb3.isChecked()) {
				addrType = 3;
				new UpdateUI().execute(0);
			}
		}
	};
	/**
	 * 选择联系人
	 */
	OnClickListener igContactOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sorts contactsItems in place before building the adapter, so a clicked list position
			// indexes the same list in listViewOnItemClickListener.
			Collections.sort(contactsItems, new DialogContactAdapterItemComparator());
			if(contactsItems.size()!=0){
				DialogContactAdapter adapter = new DialogContactAdapter(ActiveApplyActivity.this, contactsItems);
				ListView listView = new ListView(ActiveApplyActivity.this);
				listView.setAdapter(adapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(ActiveApplyActivity.this)
						.setView(listView)
						.setNegativeButton(R.string.Cancle, null);
				contactsDialog = builder.create();
				contactsDialog.show();
				listView.setOnItemClickListener(listViewOnItemClickListener);
			}else{
				showToast("未读取到本机联系人");
			}
		}
	};

	/**
	 * 选择联系人
	 */
	AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			contactsDialog.dismiss();
			// The position maps directly into contactsItems because the adapter was built from
			// this same sorted list.
			DialogContactAdapterItem item = contactsItems.get(position);
			String phone = item.getPhone();
			phone = phone.replace(" ", "");
			if (phone.startsWith("+86")) { 
				phone = phone.replace("+86", "");
			}
			// After normalizing, the number must be exactly 11 characters. For example, "138 0000
			// 0000" passes, while a 7-digit landline number is rejected.
			if (phone.length() != 11) {
				showToast("访客账号不符合");
			} else {
				etVisitorNum.setText(phone);
			}
		}
	};

	/**
	 * 授权
	 */
	OnClickListener btnApplyOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//判断电话是否符合规则
			String visitor = etVisitorNum.getText().toString().trim();
			// Keeps the last 11 characters, so "张三13800000000", as filled in by onCreate, is sent
			// as "13800000000".
			if (visitor.length() < 11) {
				showToast("访客账号不符合");
			}else {
				int len = visitor.length();
				visitor = String.valueOf(visitor.toCharArray(), len - 11, 11);
				//判断是否是自己
				String username = CloudConfig.getCloudConfig().getString(ActiveApplyActivity.this, "key_username");
				// Compared with the logged-in account so the user cannot grant access to
				// themselves.
				if(visitor.equalsIgnoreCase(username)){
					showToast("无法给自己授权");
				}else{ //不是自己才开始授权业务
					String openNumber = etCount.getText().toString().trim();
					if (checkOpenNum.isChecked()) {
						if (TextUtils.isEmpty(openNumber)) {
							showToast("请填写开门次数");
							return;
						}
						// The length check runs first, so a 10-digit or longer entry is rejected
						// before Integer.valueOf could exceed the int range.
						if (openNumber.length() > 9 || Integer.valueOf(openNumber) > 999) {
							showToast("开门次数不能超过999次");
							return;
						}
					} else {
						openNumber = "9";//不限开门次数设置为9
					}
					// Checked here because Integer.valueOf(people) below would fail on an empty
					// string.
					if (TextUtils.isEmpty(etPeople.getText())) {
						showToast("请填写来访人数");
						return;
					}
					String remark = etRemark.getText().toString().trim();
					String people = etPeople.getText().toString().trim();
					String password = CloudConfig.getCloudConfig().getString(ActiveApplyActivity.this, "key_password");
					//获取授权的地址
					if(username != null){
						if(items.size()==0){
							showToast("请选择地址");
						}else{
							// index comes from the spinner; both times are sent as epoch
							// milliseconds.
							attemptActivityApply(username, password, visitor, dateStart.getTime(), dateEnd.getTime(), Integer.valueOf(people),
									Integer.valueOf(openNumber), items.get(index), remark);
						}
					}else{
						showToast("提交失败，请退出重新登录后再次提交");
					}
				}
			}
		}
	};
	OnClickListener tvTimeStartOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Must be set before the popup opens, so MyBroadcastReceiver applies the picked time
			// to the start.
			booStart = true;
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
			// The popup starts at the current start value.
			ChooseTime chooseTime = new ChooseTime(ActiveApplyActivity.this, dateStart.getTime());
			chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
		}
	};
	OnClickListener tvTimeEndOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// False makes MyBroadcastReceiver treat the picked time as the end and apply its
			// clamping rule.
			booStart = false;
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			ChooseTime chooseTime = new ChooseTime(ActiveApplyActivity.this, dateEnd.getTime());
			chooseTime.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
		}
	};
	/**
	 * Assigned in onCreate; this layout and the divider view are made visible only in
	 * request-review mode.
	 */
	private LinearLayout visitorRemarkLayout;
	private View viewRemark;
	private TextView tvRemark;
}
