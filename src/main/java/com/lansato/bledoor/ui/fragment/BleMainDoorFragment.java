/*
 * Drives the main door-unlock screen. It scans for BLE advertisements that carry the door service
 * UUID and keeps a shared, sorted list of nearby doors and previously opened doors. Connect and
 * open requests go to a bound BluetoothLeService, and rows with a manager auth record also trigger
 * an HTTP remote unlock. Opening can start from a row tap, the manual button, or volume-key and
 * shake broadcasts. Results come back as app broadcasts: the inner receiver plays the open
 * animation, restores the button and state image, and restarts a 30-second timeout. Lifecycle
 * order matters: onCreate registers the receiver, onResume binds the service and starts scanning
 * once logged in, onPause stops scanning, and onDestroy unregisters and unbinds.
 */
package com.lansato.bledoor.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bledoor.AutoLogin;
import com.lansato.bledoor.R;
import com.lansato.bledoor.UpdateManager;
import com.lansato.bledoor.config.CloudConfig;
import com.lansato.bledoor.data.BleUUID;
import com.lansato.bledoor.http.OkHttpRequest;
import com.lansato.bledoor.http.OkHttpSingleton;
import com.lansato.bledoor.http.StringParser;
import com.lansato.bledoor.http.WRTCallback;
import com.lansato.bledoor.json.RemoteUnlockJson;
import com.lansato.bledoor.network.CmdHelper;
import com.lansato.bledoor.services.BluetoothLeService;
import com.lansato.bledoor.services.ScanInfo;
import com.lansato.bledoor.services.ScanInfoMain;
import com.lansato.bledoor.services.SettingsContentObserver;
import com.lansato.bledoor.sql.AuthMsgHelper;
import com.lansato.bledoor.sql.DatabaseHelper;
import com.lansato.bledoor.sql.OpenSuccessHelper;
import com.lansato.bledoor.sql.map.AuthMsgMap;
import com.lansato.bledoor.sql.map.OpenSuccessMap;
import com.lansato.bledoor.ui.AboutActivity;
import com.lansato.bledoor.ui.ActivityCollector;
import com.lansato.bledoor.ui.HistoryActivity;
import com.lansato.bledoor.ui.LoginActivity;
import com.lansato.bledoor.ui.MainFragmentTabs;
import com.lansato.bledoor.ui.SettingActivity;
import com.lansato.bledoor.ui.ThresholdActivity;
import com.lansato.bledoor.ui.fragment.adapter.ScanDoorListAdapter;
import com.lansato.bledoor.util.DateUtil;
import com.lansato.bledoor.util.FileSizeUtil;
import com.lansato.bledoor.util.L;
import com.lansato.bledoor.util.ScannerServiceParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 门禁主界面Fragment
 */
public class BleMainDoorFragment extends Fragment {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; when this one comes
	 * back cancelled, the hosting activity is finished.
	 */
	public static final int REQUEST_ENABLE_BT = 1;

	public static final int REQUEST_FROM_THRESHOLD = 2;

	/**
	 * Used when starting the About screen; a RESULT_OK coming back under this code logs the user
	 * out.
	 */
	public static final int REQUEST_LOGOUT = 3;

	public static final int REQUEST_LOGIN = 4;

	public static final int REQUEST_SETTING = 5;

	private static final String TAG = "bledoor";

    private static final String LOG_FILE = "log.txt";

	/**
	 * Compared with the trimmed text typed in the hidden-settings dialog before the threshold
	 * screen may open.
	 */
	private final String ADMIN_KEY = "2015";

	/**
	 * Mirrors the "autoconnect" preference; it is reread from prefs in several places because the
	 * threshold screen can change it.
	 */
	private boolean autoConnect;

	/**
	 * From the "all" preference; in manual mode it alone decides whether the manual button is
	 * visible.
	 */
	private boolean booAll;

	private boolean booVolume;

	private boolean booShake;

	/**
	 * True while the key dialog or the log dialog is on screen, so a second double tap does not
	 * stack another dialog.
	 */
	private boolean booShow;

	/**
	 * Set once auto-open has been started after login, so a later login result does not start it
	 * again.
	 */
	private boolean booSearching;

	/**
	 * True after the service reports no device or the 30 s timeout fires in manual mode, and
	 * cleared at each new attempt; result handlers use it to decide whether to re-enable the
	 * button and show the state image.
	 */
	private boolean booNoneDevice;

	/**
	 * Gates the scan callback: advertisements arriving after stopScanDevice are not posted to the
	 * list.
	 */
	private boolean mScanning;

	/**
	 * Static, so it is shared by every instance of the fragment and outlives view recreation. It
	 * holds history rows (rssi -90, count -1) plus devices heard in scans. The adapter reads it
	 * directly, so each change is followed by notifyDataSetChanged on the UI thread.
	 */
	private static ArrayList<ScanInfoMain> mScanResults = new ArrayList<ScanInfoMain>();

	private ScanDoorListAdapter adapter;

	private ListView listView;

	private View rootView;

	private View hideSetting;

	private View hideLog;

	private GifImageView anim_door;

	private ImageView imageUnUse;

	private ImageView imageDoorState;

	private Button btnManual;

	private TextView tvTime;

	/**
	 * Time of the last tap on either hidden area; two taps within 1000 ms count as a double tap,
	 * and the value is shared by both areas.
	 */
	private long firstTime;

	/**
	 * Non-null while the forced-logout or wrong-time dialog is showing; both handlers skip
	 * creating another while it is set.
	 */
	private AlertDialog quitDialog;

	private TimerTask task;

	/**
	 * One-shot 30 s timeout started by gifTimer; null when no timeout is pending.
	 */
	private Timer timer;

	private SharedPreferences pref;

	private SharedPreferences.Editor editor;

	/**
	 * Static, so the one-time setup in onCreateView runs only for the first view created in the
	 * process.
	 */
	private static boolean firstRun = true;

	private ActionBar actionBar;

	private DoorBleBroadcastReceiver doorBleBroadcastReceiver;

	private BluetoothLeService mBluetoothLeService;

	/**
	 * Set when bindService is called; onDestroy unbinds only if it is true.
	 */
	private boolean booStartService;

	/**
	 * Time of the last user-triggered open; it gives the 3 s debounce and the elapsed seconds
	 * shown after a door opens.
	 */
	private long clickTime;

	/**
	 * When the list was last reset to history rows; the scan callback resets it again after 30 s.
	 */
	private long clearTime;

	/**
	 * When the list was last sorted and redrawn from scan updates, used to throttle redraws to one
	 * every 2 s.
	 */
	private long updateRssiTime;

	private Vibrator vibrator;

	private ScrollView scrollView;

	private TextView textLog;

	/**
	 * Auto-scroll switch for the log dialog; the text is drawn red while scrolling is off.
	 */
	private boolean booScrool;

	/**
	 * Non-null exactly while volume-key unlock is active; the content observer is registered and
	 * released together with it.
	 */
	private MediaPlayer mediaPlayer;

	private SettingsContentObserver contentObserver;

	AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A tap can run two independent paths. First, if the door has recorded auth messages
			// whose serial number starts with "M", the first of those is used for an HTTP remote
			// unlock. Second, if the row's signal is stronger than -90 and 3 s have passed since
			// the last trigger, it connects over BLE.
			ScanInfoMain scanInfo = mScanResults.get(position);
			// 添加指定SN代码
			String username = CloudConfig.getCloudConfig().getString(getContext(), "key_username");
			String doorId = OpenSuccessHelper.queryDoorId(getContext(), username, scanInfo.getAddress());
			if (doorId != null && !doorId.equals("")) {
				ArrayList<AuthMsgMap> authMsgList = AuthMsgHelper.queryAuthMsg1(getContext(), username, doorId);
				Log.e("bledoor2", "authMsgList.size:" + authMsgList.size());
				if (authMsgList != null && authMsgList.size() != 0) {
					ArrayList<AuthMsgMap> managerAuthMsgs = new ArrayList<>();
					for (AuthMsgMap msg : authMsgList) {
						Log.e("devlog2", "msg.getSerialNumber()：" + msg.getSerialNumber());
						if (msg.getSerialNumber() != null && msg.getSerialNumber().substring(0, 1).equals("M")) {
							managerAuthMsgs.add(msg);
						}
					}
					if (managerAuthMsgs.size() != 0) {
						attemptRemoteUnlock(managerAuthMsgs.get(0), scanInfo);
						Log.e("devlog", "你还进来吗：");
					}
				}
			}
			Log.e("bledoor9", "doorId:" + doorId);
			// History-only rows carry rssi -90, so they never reach the BLE connect and can only
			// open remotely. Example: rssi -75 with the last click 5 s ago connects; rssi -90 is
			// skipped.
			if (scanInfo.getRssi() > -90 && System.currentTimeMillis() - clickTime > 3000) {
				sendLog("");
				sendLog("-----------↓-----------");
				sendLog("触发方式 精确点击");
				clickTime = System.currentTimeMillis();
				booNoneDevice = false;
				// The timeout is started before the connect, so it is already pending when the
				// result broadcast stops it.
				gifTimer();
				//判断是否属于第一个界面，再隐藏"未启用"
				if (imageDoorState.isShown()) {
					imageDoorState.setVisibility(View.GONE);
				}
				ScanInfo info = new ScanInfo(scanInfo.getName(), scanInfo.getAddress(), scanInfo.getRssi());
				mBluetoothLeService.connectMac(info, autoConnect);
				Log.e(TAG, "info.mac:" + info.getAddress());
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			String device_name = device.getName();
			// An advertisement is accepted only if it is stronger than -90, has a device name and
			// lists the door service UUID. The name shown is decoded from the scan record, and
			// rows whose decoded name is empty are skipped.
			if (rssi > -90 && device_name != null && haveServiceUUID(scanRecord)) {
				final String name = ScannerServiceParser.decodeDeviceName(scanRecord, "UTF-8");
				if (!"".equals(name)) {
					final String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
					final String address = device.getAddress();
					// The list backs the adapter, so all list work is posted to the UI thread;
					// mScanning is checked only before posting.
					if (mScanning) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// For a row already in the list, the open count is refreshed from
								// the database and the rssi is updated. If the advertised name
								// differs from the stored one, the stored name is changed too.
								for (ScanInfoMain scanInfo : mScanResults) {
									if (scanInfo.getAddress().equalsIgnoreCase(address)) {
										int count = OpenSuccessHelper.getCount(getActivity(), username, address);
										scanInfo.setCount(count);
										scanInfo.setRssi(rssi);
										if (scanInfo.getRssi() == -90) {
											scanInfo.setCount(0);
										}
										// 检查是否需要改变
										if (username != null && !(name == null) && !name.equals(scanInfo.getName())) {
											OpenSuccessHelper.changeName(getActivity(), username, address, name);
											scanInfo.setName(name);
										}
										break;
									}
								}
								long tempTime = System.currentTimeMillis();
								// Sort and redraw at most once every 2 s; Math.abs keeps this
								// working if the clock moves backwards. Example: redraw at t=0, an
								// update at 1.5 s is skipped, one at 2.1 s redraws.
								if (Math.abs(tempTime - updateRssiTime) > 2000) {
									Collections.sort(mScanResults);
									adapter.notifyDataSetChanged();
									updateRssiTime = tempTime;
								}
								// 每隔30秒刷新一次成功开门列表
								if (Math.abs(tempTime - clearTime) > 30000) {
									Log.e(TAG, "onLeScan 清空界面");
									addSuccessDoor(tempTime, username);
								}
								// 判断是否已有蓝牙设备，没有则添加
								if (!containsMac(mScanResults, address)) {
									Log.e(TAG, "device.getType() == BluetoothDevice.DEVICE_TYPE_LE:" + device.getType());
									// 添加一个新的设备
									int count = OpenSuccessHelper.getCount(getActivity(), username, address);
									ScanInfoMain scanResult = new ScanInfoMain(name, address, rssi, count);
									mScanResults.add(scanResult);
									Collections.sort(mScanResults);
									adapter.notifyDataSetChanged();
								}
							}
						});
					}
				}
			}
		}
	};

	private void attemptRemoteUnlock(AuthMsgMap auth, final ScanInfoMain scanInfo) {
        Log.e("bledoor2", "scanInfo.getRssi():" + scanInfo.getRssi());
        // An rssi of -90 or weaker means the door was not heard, so the BLE path in the tap
        // handler will not run. In that case this method starts the timeout itself and sends the
        // result broadcasts; for doors in range it leaves both to the BLE flow.
        if (scanInfo.getRssi() <= -90) {
            gifTimer();
            if (imageDoorState.isShown()) {
                imageDoorState.setVisibility(View.GONE);
            }
        }
		// 发送数据包
		String username = CloudConfig.getCloudConfig().getString(getContext(), "key_username");
		String password = CloudConfig.getCloudConfig().getString(getContext(), "key_password");

		RemoteUnlockJson remoteUnlockJson = new RemoteUnlockJson();
		remoteUnlockJson.setUsername(username);
		remoteUnlockJson.setPassword(password);
		remoteUnlockJson.setMgUsername(auth.getManagerUsername());
		remoteUnlockJson.setSn(auth.getSn());
		OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
		OkHttpClient okHttpClient = okHttpSingleton.getClient();
		StringParser parser = new StringParser();
		Log.e("bledoor2", "remoteUnlockJson:" + remoteUnlockJson.getJson());

		OkHttpRequest okHttpRequest = new OkHttpRequest(1,
				"https://door-api.example:8443/tnserver/bluetooth/door/owner_auth/unlock", remoteUnlockJson.getJson());

		// The call is asynchronous, so the result is handled later in the callback below.
		okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
			@Override
			public void onFailure(IOException e) {
				super.onFailure(e);
				Log.e("bledoor2", "onResponse onFailure: " + e);
                if (scanInfo.getRssi() <= -90) {
                    BleMainDoorFragment.this.getContext()
                            .sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO"));
                }
			}

			@Override
			public void onResponse(String s) {
				super.onResponse(s);
				Log.e("bledoor2", "onResponse " + s);
				try {
					JSONObject response = new JSONObject(s);
					// Status 1 shows a toast and broadcasts ACTION_DOORS_OPEN. Statuses 0, 2 and 3
					// and a JSON parse error broadcast ACTION_DOORS_OPEN_NO. Any other status
					// sends nothing. Every broadcast is sent only when the door was out of BLE
					// range.
					int bodyStatus = (Integer) response.get("status");
					if (bodyStatus == 0) {
                        if (scanInfo.getRssi() <= -90) {
                            BleMainDoorFragment.this.getContext()
                                    .sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO"));
                        }
					} else if (bodyStatus == 1) {
						Log.e("bledoor2", "成功 ");
						Toast.makeText(BleMainDoorFragment.this.getContext(), "开门成功", Toast.LENGTH_SHORT).show();
						response.getString("result");
						// 在这里执行开门动作
                        if (scanInfo.getRssi() <= -90) {
                            BleMainDoorFragment.this.getContext()
                                    .sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN"));
                        }
					} else if (bodyStatus == 2) {
                        if (scanInfo.getRssi() <= -90) {
                            BleMainDoorFragment.this.getContext()
                                    .sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO"));
                        }
					} else if (bodyStatus == 3) {
                        if (scanInfo.getRssi() <= -90) {
                            BleMainDoorFragment.this.getContext()
                                    .sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO"));
                        }
                    }
				} catch (JSONException e) {
					e.printStackTrace();
                    if (scanInfo.getRssi() <= -90) {
                        BleMainDoorFragment.this.getContext()
                                .sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO"));
                    }
                }
			}
		});
	}

	View.OnClickListener btnManualOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shares clickTime with the row tap, so any two triggers within 3 s collapse to the
			// first.
			if (System.currentTimeMillis() - clickTime > 3000) {
				clickTime = System.currentTimeMillis();
				sendLog("");
				sendLog("-----------↓-----------");
				sendLog("触发方式 手动开锁");
				booNoneDevice = false;
				gifTimer();
				// Unlike a row tap, no device is passed; the service decides which door to open.
				mBluetoothLeService.manualOpen();
				// 判断是否属于第一个界面，再隐藏"未启用"
				if (imageDoorState.isShown()) {
					imageDoorState.setVisibility(View.GONE);
				}
			}
		}
	};

	View.OnClickListener hideSettingOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Example: taps at 0 ms and 600 ms open the key dialog; a tap at 1700 ms does not,
			// because each tap resets firstTime.
			if (firstTime + 1000 > System.currentTimeMillis()) {
				// 设置门限值
				dialogHint(R.string.enter_key);
			}
			firstTime = System.currentTimeMillis();
		}
	};

	View.OnClickListener hideLogOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (firstTime + 1000 > System.currentTimeMillis()) {
				if (booShow) {
					return;
				}
				booShow = true;
				// Once set, scrollView makes the ACTION_LOG handler append lines to textLog. It
				// stays set after the dialog closes, and reopening the dialog inflates a new view
				// with empty text.
				scrollView = (ScrollView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_log, null);
				booScrool = true;
				textLog = (TextView) scrollView.findViewById(R.id.text_log);
				textLog.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
				textLog.setText("");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("蓝牙交互实时日志").setView(scrollView)
						.setPositiveButton(R.string.scrool, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								// The button listener runs before AlertDialog dismisses itself.
								// Clearing Dialog's private mShowing field (two superclasses up)
								// makes that dismiss do nothing, so this button only toggles
								// scrolling and the dialog stays open. Reflection failures are
								// only printed.
								try {
									Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, false);
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								}
								if (booScrool) {
									booScrool = false;
									textLog.setTextColor(Color.rgb(255, 0, 0));
								} else {
									booScrool = true;
									textLog.setTextColor(Color.rgb(0, 0, 0));
								}
							}
						}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// The flag is set back to true so that the dismiss following this listener
						// really closes the dialog.
						try {
							Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						booShow = false;
					}
				}).setNeutralButton(R.string.history, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Field field = dialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						booShow = false;
						startActivity(new Intent(getActivity(), HistoryActivity.class));
					}
				});
				// Not cancelable, so only the close and history buttons end the dialog, and both
				// reset booShow.
				AlertDialog dialog = builder.show();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
			firstTime = System.currentTimeMillis();
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The service reference exists only after binding completes and is cleared if the
			// service disconnects.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}


	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		pref = getActivity().getSharedPreferences("door_ble", Context.MODE_PRIVATE);
		editor = pref.edit();
		// 停止service
		getActivity().stopService(new Intent(getActivity(), BluetoothLeService.class));
		BluetoothLeService.booStart = false;
		// 注册广播
		doorBleBroadcastReceiver = new DoorBleBroadcastReceiver();
		// Registered on the activity here and removed in onDestroy, so broadcasts are still
		// handled while the fragment is paused.
		getActivity().registerReceiver(doorBleBroadcastReceiver, doorBleIntentFilter());

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// 检测版本更新
		UpdateManager.getUpdateManager().checkAppUpdate(getActivity(), false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.show();
		// The inflated view is cached in rootView, so on view recreation the adapter and listeners
		// are not set up again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_main_door, null);
			anim_door = (GifImageView) rootView.findViewById(R.id.anim_door);
			imageUnUse = (ImageView) rootView.findViewById(R.id.un_use);
			imageDoorState = (ImageView) rootView.findViewById(R.id.doorState);
			btnManual = (Button) rootView.findViewById(R.id.btnManual);
			tvTime = (TextView) rootView.findViewById(R.id.tv_time);
			hideSetting = rootView.findViewById(R.id.hideSetting);
			hideLog = rootView.findViewById(R.id.hideLog);
			listView = (ListView) rootView.findViewById(R.id.listView);
			adapter = new ScanDoorListAdapter(getActivity(), mScanResults);
			listView.setAdapter(adapter);
			btnManual.setOnClickListener(btnManualOnClickListener);
			hideSetting.setOnClickListener(hideSettingOnClickListener);
			hideLog.setOnClickListener(hideLogOnClickListener);
			listView.setOnItemClickListener(listViewOnItemClickListener);
		}
		// A second fragment instance in the same process inflates a new view but skips this block,
		// because firstRun is static.
		if (firstRun) {
			firstRun = false;
			// 初始化蓝牙数据
			initData();
			// 设置动画大小
			setImageParams();
			// 设置门禁GIF开关门动画
			setImage();
			// 根据自动或手动，来显示设备未启动的信息
			judgeAuto();
		}
		Log.e(TAG, "onCreateView booMain->" + BluetoothLeService.booMain);
		// Runs on every view creation so the manual button and volume-key mode follow the current
		// preferences.
		updateData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		L.e(TAG, "onResume");
		updateUI();
		imageUnUse.setVisibility(View.GONE);
		boolean logined = CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined");
		if (logined) {
			// 如果bluetooth没有启动，则启动bluetooth
			if (!booStartService && MainFragmentTabs.mBluetoothAdapter.isEnabled()) {
				// 启动bluetooth
				startService();
			}
			if (booSearching) {
				imageDoorState.setVisibility(View.GONE);
			}
			if (MainFragmentTabs.mBluetoothAdapter.isEnabled()) {
				startScanDevice();
			}
		} else {
			// 没有登录
			if (BluetoothLeService.booMain) {
				BluetoothLeService.booMain = false;
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				Log.e(TAG, "如果没有登录，则先登录");
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		}
	}

	private void updateUI() {
		autoConnect = pref.getBoolean("autoconnect", false);
		// Only the manual button is touched, and only in manual mode; booAll keeps whatever value
		// updateData last read.
		if (!autoConnect) {
			// 如果是手动模式且是全部隐藏则显示按键
			if (booAll) {
				btnManual.setVisibility(View.VISIBLE);
			} else {// 音量、摇一摇、隐藏
				btnManual.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopScanDevice();
	}

	private void startScanDevice() {
		L.e(TAG, "开始搜索");
		mScanning = true;
		String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
		// The list is reset to history rows before scanning, so devices left over from an earlier
		// scan disappear.
		addSuccessDoor(System.currentTimeMillis(), username);
		MainFragmentTabs.mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	private void stopScanDevice() {
		L.e("", "停止搜索");
		// After this flag is cleared, late scan callbacks no longer reach the list.
		mScanning = false;
		MainFragmentTabs.mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * 增加数据库中成功开门记录
	 */
	private void addSuccessDoor(long tempTime, String username) {
		// History rows get rssi -90 and count -1 as "not heard" markers, and the scan callback
		// overwrites both when the same address advertises. A null username leaves the list empty.
		mScanResults.clear();
		if (username != null) {
			ArrayList<OpenSuccessMap> openSuccessMaps = OpenSuccessHelper.queryOpenSuccessMaps(getActivity(), username);
			for (OpenSuccessMap openSuccessMap : openSuccessMaps) {
				Log.e(TAG, "onLeScan " + openSuccessMap.getName() + " " + openSuccessMap.getAddress());
				ScanInfoMain scanInfo = new ScanInfoMain(openSuccessMap.getName(), openSuccessMap.getAddress(),
						-90, -1);
				mScanResults.add(scanInfo);
			}
		}
		adapter.notifyDataSetChanged();
		clearTime = tempTime;
	}

	/**
	 * 判断是否含有门禁特征码服务
	 */
	private boolean haveServiceUUID(byte[] scanRecord) {
		return ScannerServiceParser.decodeDeviceAdvData(scanRecord, BleUUID.WRT_SERVICE_UUID);
	}

	/**
	 * 是否含有搜索到的设备
	 */
	private boolean containsMac(ArrayList<ScanInfoMain> mScanResults, String mac) {
		// Addresses are compared case-insensitively, the same way the scan callback matches rows.
		for (ScanInfoMain scanInfo : mScanResults) {
			if (scanInfo.getAddress().equalsIgnoreCase(mac)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新设置数据
	 */
	private void updateData() {
		autoConnect = pref.getBoolean("autoconnect", false);
		booVolume = pref.getBoolean("volume", false);
		booShake = pref.getBoolean("shake", false);
		booAll = pref.getBoolean("all", false);
		if (!autoConnect) {
			if (booAll) {
				btnManual.setVisibility(View.VISIBLE);
			} else {
				btnManual.setVisibility(View.GONE);
			}
		}
		// Volume mode starts a looping raw clip and observes all of Settings.System, with
		// descendants included. The player and observer are created and released together, and the
		// player's non-null value is the only flag for this.
		if (booVolume) {
			if (mediaPlayer == null) {
				mediaPlayer = MediaPlayer.create(getActivity(), R.raw.mute);
				mediaPlayer.setLooping(true);
				mediaPlayer.start();

				//注册一个音量的观察者，设置开关监听
				contentObserver = new SettingsContentObserver(getActivity(), new Handler());
				getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
						true, contentObserver);
			}
		} else {
			if (mediaPlayer != null) {// 关闭音量键开锁
				getActivity().getContentResolver().unregisterContentObserver(contentObserver);
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	/**
	 * 弹出对话框
	 */
	private void dialogHint(int resId) {
		// Does nothing while another hidden dialog is open.
		if (!booShow) {
			booShow = true;
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_key, null);
			TextView tvCancel = (TextView) view.findViewById(R.id.cancel);
			TextView tvOk = (TextView) view.findViewById(R.id.ok);
			final EditText edInput = (EditText) view.findViewById(R.id.input);
			edInput.setHint(resId);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			tvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = edInput.getText().toString();
					// On the right key in auto mode, the connection is cleared and autoconnect is
					// saved as false before the threshold screen opens, so no automatic open fires
					// during configuration. The field still holds the old value, and that is what
					// the extra carries.
					if (key.trim().equals(ADMIN_KEY)) {
						if (autoConnect) {// 如果是自动模式，清除自动开门，防止点击过快时还有开门动作
							mBluetoothLeService.clearConnect();
							editor.putBoolean("autoconnect", false);
							editor.commit();
						}
						imageDoorState.setVisibility(View.VISIBLE);
						// 设置门限值
						BluetoothLeService.booMain = false;
						Intent intent = new Intent(getActivity(), ThresholdActivity.class);
						intent.putExtra("autoconnect", autoConnect);
						// The outcome is handled in the REQUEST_FROM_THRESHOLD branch of
						// onActivityResult.
						startActivityForResult(intent, REQUEST_FROM_THRESHOLD);
					} else {
						if (key.trim().equals("")) {
							Toast.makeText(getActivity(), R.string.empty_key, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), R.string.wrong_key, Toast.LENGTH_SHORT).show();
						}
					}
					// The dialog closes whether the key was right, wrong or empty.
					booShow = false;
					dialog.dismiss();
				}
			});
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					booShow = false;
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * 初始化蓝牙数据
	 */
	private void initData() {
		// 获取摇一摇、近、远的默认设置值
		int shake_value = pref.getInt("shake_value", 15);
		// Each value is read with its default and written back, so later readers find explicit
		// entries; values already stored stay unchanged.
		int near_value = pref.getInt("near_value", 25);
		int far_value = pref.getInt("far_value", 65);
		// 初始化，写入系统
		editor.putInt("shake_value", shake_value);
		editor.putInt("near_value", near_value);
		editor.putInt("far_value", far_value);
		editor.commit();
	}

	/**
	 * 根据自动或手动，来显示设备未启动的信息
	 */
	private void judgeAuto() {
		// 获取自动或手动设置
		autoConnect = pref.getBoolean("autoconnect", false);
		// Auto mode hides both the state image and the manual button; manual mode shows both.
		if (autoConnect) {// 自动模式
			imageDoorState.setVisibility(View.GONE);
			btnManual.setVisibility(View.GONE);
		} else {// 手动模式
			imageDoorState.setVisibility(View.VISIBLE);
			btnManual.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置预览动画参数
	 */
	private void setImageParams() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.ble_state);
		ViewGroup.LayoutParams lp = anim_door.getLayoutParams();
		// Scales the animation to full screen width and keeps the bitmap's aspect ratio, using
		// integer division. Example: width 1080 with a 600x400 bitmap gives height 720.
		int width = wm.getDefaultDisplay().getWidth();
		lp.width = width;
		lp.height = (width * image.getHeight()) / image.getWidth();
		anim_door.setLayoutParams(lp);
	}

	/**
	 * 设置GIF立即关门图片
	 */
	private void setImage() {
		anim_door.setBackgroundResource(R.mipmap.gif_door_cast);
	}

	/**
	 * 清除登录信息
	 */
	private void logout() {
		// Clearing key_logined makes the next onResume route to the login screen instead of
		// scanning.
		CloudConfig.getCloudConfig().putBoolean(getActivity(), "key_logined", false);
		CmdHelper.SET_CLEAR_PROXY_SERVER_CMD(CmdHelper.getInstance());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "onActivityResult_resultCode:" + resultCode);
		// Returns at once because the activity is finishing.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// 不启动蓝牙，则APP退出
			getActivity().finish();
			return;
		} else if (requestCode == REQUEST_LOGIN) {
			// 如果是刚登录，重新启动蓝牙模块
			getActivity().sendBroadcast(new Intent("com.lansato.bledoor.broadcast.ACTION_LOGIN"));
			BluetoothLeService.booMain = true;
			// Binds the service if it is not bound yet. Otherwise, in auto mode, auto-open is
			// started once, with booSearching as the guard.
			if (mBluetoothLeService == null) {
				L.e(TAG, "蓝牙未启动");
				Intent intentBind = new Intent(getActivity(), BluetoothLeService.class);
				getActivity().bindService(intentBind, mServiceConnection, Context.BIND_AUTO_CREATE);
				booStartService = true;
			} else {
				autoConnect = pref.getBoolean("autoconnect", false);
				if (autoConnect & !booSearching) {// 初始化自动开门
					L.e(TAG, "自动开门搜索");
					mBluetoothLeService.autoOpen();
					booSearching = true;
					// 设置GIF广播动画
					setImageParams();
					// 设置门禁GIF正在蓝牙连接图片
					anim_door.setBackgroundResource(R.mipmap.gif_door_cast);
					imageDoorState.setVisibility(View.GONE);
					btnManual.setVisibility(View.GONE);
				}
			}
		} else if (requestCode == REQUEST_FROM_THRESHOLD) {
			BluetoothLeService.booMain = true;
			autoConnect = pref.getBoolean("autoconnect", false);
			Log.e(TAG, "onActivityResult autoConnect " + autoConnect);
			// The threshold screen may have switched modes. Auto mode drops the pending timeout
			// and starts auto-open; manual mode clears the connection and restores the manual UI.
			if (autoConnect) {// 自动模式
				L.w(TAG, "选中 自动开门");
				stopGifTimer();
				mBluetoothLeService.autoOpen();
				// 设置GIF广播动画
				setImageParams();
				// 设置门禁GIF正在蓝牙连接图片
				anim_door.setBackgroundResource(R.mipmap.gif_door_cast);
				imageDoorState.setVisibility(View.GONE);
				btnManual.setVisibility(View.GONE);
			} else {// 手动模式
				L.w(TAG, "选中 手动开门");
				// 清除蓝牙连接
				mBluetoothLeService.clearConnect();
				imageDoorState.setVisibility(View.VISIBLE);
				if (booAll) {
					btnManual.setVisibility(View.VISIBLE);
				} else {// 音量、摇一摇、隐藏
					btnManual.setVisibility(View.GONE);
				}
			}
		} else if (requestCode == REQUEST_LOGOUT) {
			// Logout runs only when the About screen returns RESULT_OK; it then clears the
			// connection and reopens login.
			if (resultCode == Activity.RESULT_OK) {
				L.e(TAG, "退出登录");
				logout();
				if (mBluetoothLeService != null) {
					mBluetoothLeService.clearConnect();
				}
				BluetoothLeService.booMain = false;
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		} else if (requestCode == REQUEST_SETTING) {
			updateData();
		} else {
			imageUnUse.setVisibility(View.GONE);
			startService();
		}
	}

	/**
	 * 启动bluetooth
	 */
	private void startService() {
		// Sets booStartService so onResume does not bind again and onDestroy knows to unbind.
		booStartService = true;
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

    private void addlog2File(String log) throws IOException {
        // The log lives in the app's external cache directory.
        String log_path = getActivity().getExternalCacheDir().getPath() + "/" + LOG_FILE;
        File file = new File(log_path);
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } else if (FileSizeUtil.getFileOrFilesSize(log_path, 2) > 30) {
            // 日志文件过大时重新创建
            file.delete();
            file.createNewFile();
        }
        // Opened in append mode and closed in finally even when a write fails.
        BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
        try {
            out.write(log);
            out.newLine();
            out.flush();
        } finally {
            out.close();
        }
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// 添加设置和关于APP
		SubMenu applyMenu = menu.addSubMenu(Menu.NONE, 0, 0, "");
		applyMenu.add(Menu.NONE, 1, 0, R.string.setting).setIcon(R.mipmap.ic_setting);
		applyMenu.add(Menu.NONE, 2, 0, R.string.about).setIcon(R.mipmap.ic_menu_about);
		MenuItem applyMenuItem = applyMenu.getItem();
		applyMenuItem.setIcon(R.mipmap.ic_menu);
		MenuItemCompat.setShowAsAction(applyMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:// 设置
			jumpToSettingActivity();
			break;
		case 2:// 关于
			jumpToAboutActivity();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 跳转到设置页面
	 */
	private void jumpToSettingActivity() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivityForResult(intent, REQUEST_SETTING);
	}

	/**
	 * 跳转到关于APP
	 */
	private void jumpToAboutActivity() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		// Started under REQUEST_LOGOUT so that a logout chosen on the About screen comes back
		// through onActivityResult.
		startActivityForResult(intent, REQUEST_LOGOUT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// booMain is set back to true; onResume and dialogHint clear it before launching other
		// screens.
		BluetoothLeService.booMain = true;
		getActivity().unregisterReceiver(doorBleBroadcastReceiver);
		if (mediaPlayer != null) {// 关闭音量键开锁
			getActivity().getContentResolver().unregisterContentObserver(contentObserver);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Unbinds only if this instance ever bound.
		if (booStartService) {
			getActivity().unbindService(mServiceConnection);
		}
	}

	/**
	 * 开启GIF超时
	 */
	private void gifTimer() {
		// Cancelling first leaves only one timeout pending, so each new attempt restarts the full
		// 30 s.
		stopGifTimer();
		// The Handler is built on the calling thread, which is the main thread, so the Timer
		// thread's message runs the UI updates there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Auto mode just re-enables the button and hides the state image. Manual mode
					// marks that no device was found, drops the connection and shows the state
					// image again.
					if (autoConnect) {
						btnManual.setEnabled(true);
						imageDoorState.setVisibility(View.GONE);
					} else {
						booNoneDevice = true;
						mBluetoothLeService.clearConnect();
						btnManual.setEnabled(true);
						imageDoorState.setVisibility(View.VISIBLE);
					}
					stopGifTimer();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer = new Timer();
		// One-shot: it fires once after 30000 ms, and after that only a new gifTimer call arms it
		// again.
		timer.schedule(task, 30000);
	}

	/**
	 * 关闭GIF超时
	 */
	private void stopGifTimer() {
		if (timer != null) {
			timer.cancel();
			task = null;
			timer = null;
		}
	}

	/**
	 * 注册广播
	 */
	private IntentFilter doorBleIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Covers adapter state changes plus the app's own door-result, trigger, account,
		// exception, clock-check and log actions.
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_VOLUME_MANUAL");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_SHAKE_MANUAL");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_LOGIN_FAILED");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_NONE_DEVICE");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_EXCEPTION");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_CHECK_TIME");
		intentFilter.addAction("com.lansato.bledoor.broadcast.ACTION_LOG");
		return intentFilter;
	}

	private class DoorBleBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (action.equals("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN")) {// 开门
				L.e(TAG, "芝麻开门");
				stopGifTimer();
				// Whole seconds since the last user trigger. Example: 4700 ms shows "4". The value
				// is measured from clickTime even when the open came from auto mode.
				tvTime.setText("" + (System.currentTimeMillis() - clickTime) / 1000);
				GifDrawable gifDrawable = null;
				try {
					// Plays the open GIF once; 1200 ms later the cast image is restored.
					gifDrawable = new GifDrawable(getResources(), R.mipmap.gif_door_open);
					gifDrawable.setLoopCount(1);
					setImageParams();// 重新设置大小
					anim_door.setBackground(gifDrawable);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (autoConnect) {
					L.e(TAG, "自动模式");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							btnManual.setEnabled(true);
							// 这里延时确保GIF读取完毕
							setImageParams();
							anim_door.setBackgroundResource(R.mipmap.gif_door_cast);
						}
					}, 1200);
				} else {// 手动模式
					L.e(TAG, "手动模式");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (autoConnect) {
								imageDoorState.setVisibility(View.GONE);
							} else {
								if (booNoneDevice) {// 手动连接，没找到设备
									imageDoorState.setVisibility(View.VISIBLE);
								}
							}
							if (booNoneDevice) {
								btnManual.setEnabled(true);
							}
							// 这里延时确保GIF读取完毕
							setImageParams();
							// 恢复动画GIF
							anim_door.setBackgroundResource(R.mipmap.gif_door_cast);
							gifTimer();
						}
					}, 1200);
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_DOORS_OPEN_NO")) {// 没有开门
                L.e(TAG, "BleMainDoorFragment收到开门失败广播");
				// The pending timeout is stopped; after 500 ms the UI is restored as in manual
				// success and the timeout is restarted.
				stopGifTimer();
				// 判断是否属于第一个界面，再隐藏"未启用"
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (autoConnect) {
                            imageDoorState.setVisibility(View.GONE);
                        } else {
                            if (booNoneDevice) {// 手动
                                imageDoorState.setVisibility(View.VISIBLE);
                            }
                        }
                        if (booNoneDevice) {
                            btnManual.setEnabled(true);
                        }
                        gifTimer();
                    }
                }, 500);
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_VOLUME_MANUAL")) {// 收到音量键启动开门
				// Acted on only while volume-key mode is on; there is no clickTime debounce on
				// this path.
				if (booVolume) {
					L.e(TAG, "音量键开门");
					sendLog("");
					sendLog("-----------↓-----------");
					sendLog("触发方式 音量键");
					booNoneDevice = false;
					gifTimer();
					mBluetoothLeService.manualOpen();
					// 判断是否属于第一个界面，再隐藏"未启用"
					if (imageDoorState.isShown()) {
						imageDoorState.setVisibility(View.GONE);
					}
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_SHAKE_MANUAL")) {// 收到摇一摇启动开门
				if (booShake) {
					L.e(TAG, "摇一摇开门");
					sendLog("");
					sendLog("-----------↓-----------");
					sendLog("触发方式 摇一摇");
					booNoneDevice = false;
					gifTimer();
					mBluetoothLeService.manualOpen();
					// 判断是否属于第一个界面，再隐藏"未启用"
					if (imageDoorState.isShown()) {
						imageDoorState.setVisibility(View.GONE);
					}
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_LOGIN_FAILED")) {// 收到在其他设备登录
				// The account was taken by another login: the connection is dropped, the user is
				// logged out, auto-login stops and the per-user tables are emptied before login is
				// asked for again.
				BluetoothLeService.booMain = false;
				if (mBluetoothLeService != null) {
					mBluetoothLeService.clearConnect();
				}
				// 清除服务器登录数据
				logout();
				// 停止自动登录
				AutoLogin.getAutoLogin(getActivity()).stop();
				// 清空数据
				Log.e(TAG, "onReceive 清空数据库");
				String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
				// Each of the four tables is emptied and its autoincrement counter reset to zero.
				DatabaseHelper myOpenHelper = DatabaseHelper.getInstance(context, username);
				clearFeedTable(myOpenHelper, "title_admin");
				clearFeedTable(myOpenHelper, "title_host");
				clearFeedTable(myOpenHelper, "title_guest");
				clearFeedTable(myOpenHelper, "door");
				// The quitDialog check stops repeated broadcasts from stacking dialogs; pressing
				// OK clears it and opens login.
				if (quitDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("警告").setMessage("您的账号在其他设备登录，请重新登录绑定")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									quitDialog = null;
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									startActivityForResult(intent, REQUEST_LOGIN);
								}
							});
					quitDialog = builder.create();
					quitDialog.setCancelable(false);
					quitDialog.setCanceledOnTouchOutside(false);
					quitDialog.show();
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_NONE_DEVICE")) {// 没有设备
				booNoneDevice = true;
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Reads the current state from the adapter rather than from the intent extra.
				int blueState = MainFragmentTabs.mBluetoothAdapter.getState();
				// While Bluetooth turns off, the connection is dropped, scanning stops and the
				// list falls back to history rows. STATE_ON only hides the image; scanning
				// restarts at the next onResume.
				if (blueState == BluetoothAdapter.STATE_TURNING_OFF) {// 蓝牙关闭中
					Log.e(TAG, "STATE_TURNING_OFF");
					if (mBluetoothLeService != null) {
						mBluetoothLeService.clearConnect();
					}
					stopScanDevice();
					long tempTime = System.currentTimeMillis();
					String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
					addSuccessDoor(tempTime, username);
				} else if (blueState == BluetoothAdapter.STATE_ON) {// 蓝牙开启
					imageUnUse.setVisibility(View.GONE);
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_EXCEPTION")) {// 异常
				// Acts only in manual mode after a "no device" report, making the button usable
				// again.
				if (!autoConnect && booNoneDevice) {
					if (btnManual != null) {
						btnManual.setEnabled(true);
					}
					if (imageDoorState != null) {
						imageDoorState.setVisibility(View.VISIBLE);
					}
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_CHECK_TIME")) {// 时间不正
				// The wrong-time dialog cannot be dismissed; OK finishes every activity and exits
				// the process.
				if (quitDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("警告").setMessage("检测到您的时间不准确，请获取正确的网络时间后重新打开APP")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									quitDialog = null;
									ActivityCollector.finishAll();
									System.exit(0);
								}
							});
					quitDialog = builder.create();
					quitDialog.setCancelable(false);
					quitDialog.setCanceledOnTouchOutside(false);
					quitDialog.show();
				}
			} else if (action.equals("com.lansato.bledoor.broadcast.ACTION_LOG")) {
                // Every line goes to the file. Lines are added to the dialog text only if the log
                // dialog has been opened at least once.
                final String log = data.getStringExtra("log");
                try {
                    addlog2File(log);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (scrollView != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textLog.append(log);
							textLog.append("\n");
							if (booScrool) {
								scrollView.fullScroll(ScrollView.FOCUS_DOWN);
							}
						}
					});
                }
			}
		}
	}

	/**
	 * 清除表格
	 */
	public void clearFeedTable(DatabaseHelper myOpenHelper, String TABLE_NAME) {
		// The table name is joined into the SQL, and here it is only ever one of the fixed names
		// above.
		String sql = "DELETE FROM " + TABLE_NAME + ";";
		SQLiteDatabase db = myOpenHelper.getWritableDatabase();
		db.execSQL(sql);
		revertSeq(db, TABLE_NAME);
	}

	/**
	 * 设置id恢复开始
	 */
	private void revertSeq(SQLiteDatabase db, String TABLE_NAME) {
		// sqlite_sequence holds the AUTOINCREMENT counters; with seq at 0 the next inserted id is
		// 1. A table without an entry is left untouched.
		String sql = "update sqlite_sequence set seq=0 where name=?";
		db.execSQL(sql, new Object[]{TABLE_NAME});
	}

	/**
	 * 发送log日志
	 */
	private void sendLog(String log) {
		long currentTime = System.currentTimeMillis();
		// Prefixes each line with the time as HH:mm:ss:SS; an empty log gives a time-only line,
		// which the callers use as a separator.
		String date = DateUtil.convert(new Date(currentTime), "HH:mm:ss:SS");
		Intent intent = new Intent("com.lansato.bledoor.broadcast.ACTION_LOG");
        intent.putExtra("log", date + " " + log);
        // This fragment's own receiver picks up the broadcast and writes it to the file and the
        // log dialog.
        getActivity().sendBroadcast(intent);
    }
}
