/*
 * Main screen: it shows today's weather for a chosen city above a four-icon grid that opens the
 * app's other screens. Weather flows from onCreate, which sends GET_WEATHER to mHandler, to a
 * GetWeather task that posts the city to the server, parses the reply with parseWeatherByJson and
 * sends SET_WEATHER back to the handler, which fills the views. The tasks and the handler share
 * mProgress, and they share defaultCity with the city picker. UserAutoLoginTask checks the stored
 * credentials with the server, then sends XIAO_LOGIN so the handler logs into the chat SDK.
 * Leaving the screen takes two back presses within three seconds.
 */
package com.gw.baidu.push.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gw.baidu.push.R;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.entity.FutureWeather;
import com.gw.baidu.push.entity.Weather;
import com.gw.baidu.push.loadwebimage.ImageLoader;
import com.gw.baidu.push.server.MsgService;
import com.gw.baidu.push.util.CommUtil;
import com.gw.baidu.push.util.DialogUtil;
import com.gw.baidu.push.util.HttpRequest;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends Activity  {
	private ImageView callButton;
	private GridView gridView;
	private ImageView imageWeather;
	private TextView des_weather;
	private TextView city;
	private TextView temp;
	private TextView date;
	/**
	 * Application-wide preferences helper; supplies the stored user name and the first-login flag
	 * that decide where the first grid icon leads.
	 */
	private SharePreferenceUtil sPerferences ;
	private PushApplication mApplication ;
	/**
	 * Shared by both tasks and the handler: each task's onPreExecute replaces it, and every
	 * outcome path dismisses whichever dialog is current.
	 */
	private ProgressDialog mProgress;

	/**
	 * Filled in initView; the same array backs the city dialog, so the dialog's index selects the
	 * city directly.
	 */
	private String[] cities;
	/**
	 * Message codes handled by mHandler; background code reports back through these instead of
	 * touching views.
	 */
	private static final int ERROR = 101;
	private static final int GET_CITY = 102;
	private static final int GET_WEATHER = 103;
	private static final int SET_WEATHER = 104;
	private static final int MSG_LOGIN_ERR = 105;
	private static final int XIAO_LOGIN = 106;
	private ImageLoader imageLoader;
	/**
	 * Read once in onCreate and sent both to the server auto-login and to the chat SDK login.
	 */
	private String passWord;

	// 主界面的四个图标
	private int[] images = { R.drawable.btn_qyql,
			R.drawable.btn_ylgc, R.drawable.btn_ngzs,R.drawable.btn_ydzq};
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
		passWord = getResources().getString(R.string.password);
		mApplication = PushApplication.getInstance();
		sPerferences = mApplication.getSpUtil();  
		
		imageLoader=new ImageLoader(this);
		// A missing network only warns; the weather request below is still sent.
		if(!mApplication.isNetworkConnected()){
			Toast.makeText(ActivityMain.this, "网络连接失败", Toast.LENGTH_LONG).show();
		}
	
		// Must run before GET_WEATHER is sent, because SET_WEATHER writes into the views found
		// there.
		initView();
		
		mHandler.sendEmptyMessage(GET_WEATHER);
	}
	
	private void initView(){
		imageWeather=(ImageView)findViewById(R.id.image_weather);
		des_weather=(TextView)findViewById(R.id.des_weather);
		temp=(TextView)findViewById(R.id.temp);
		date=(TextView)findViewById(R.id.date);
		gridView = (GridView) findViewById(R.id.gridView);
		callButton = (ImageView) findViewById(R.id.call);
		city = (TextView) findViewById(R.id.city);	
		// Field initializers run before onCreate, so defaultCity already holds its starting city
		// here even though it is declared further down.
		city.setText(defaultCity);
		cities = getResources().getStringArray(R.array.cities);
		
		city.setOnClickListener(new MyClickListener());
		callButton.setOnClickListener(new MyClickListener());

		SimpleAdapter adapter = getAdapter(ActivityMain.this);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
				// Positions follow the order of the images array: 0 messages, 1 life, 2 the
				// ArgActivity screen, 3 a web page.
				switch (position) {
				case 0:
					// Three cases: already logged in opens messages with the user name; a first
					// login opens the Login screen; otherwise MsgService is started to log in, but
					// only when a network is available.
					if(HttpRequest.isLogin){
						String userName=sPerferences.getUserName();
						intent.putExtra("username", userName);
						intent.setClass(ActivityMain.this, MsgFragActivity.class);
						startActivity(intent);
					}else if(sPerferences.getIsFirstLogin()){
						intent.setClass(ActivityMain.this, Login.class);
						startActivity(intent);
					}else{
						if(CommUtil.isNetConnected(ActivityMain.this)){
							Toast.makeText(ActivityMain.this, "正在登陆中...", Toast.LENGTH_LONG).show();
							Intent i=new Intent(ActivityMain.this,MsgService.class);
							startService(i);
						}else{
							Toast.makeText(ActivityMain.this, "网络不给力", 2).show();
						}
					}
					
					break;
				case 1:
					intent.setClass(ActivityMain.this, LifeActivity.class);
					startActivity(intent);		
					break;
				case 2:
					intent.setClass(ActivityMain.this, ArgActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(ActivityMain.this, LifeWeb.class);
					// LifeWeb receives the page title and address as the "name" and "url" extras.
					intent.putExtra("name", "移动专区");
					intent.putExtra("url","http://203.0.113.34/cmcc/home/index.jsp");
					startActivity(intent);
					break;
				}
			}
		});
	}
	
	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread and may update
	 * views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR:
				Toast.makeText(ActivityMain.this, "获取数据失败！", Toast.LENGTH_LONG).show();
				break;
			case GET_WEATHER:
				// A new task per request, since an AsyncTask instance can be executed only once.
				GetWeather getWeather = new GetWeather();
				getWeather.execute(defaultCity);
				break;
			case SET_WEATHER:
				if (mProgress != null) {
					mProgress.dismiss();
				}
				Weather weather = (Weather) msg.obj;
				// The icon is loaded only for URLs ending in .jpg, .png, .gif or .bmp; any other
				// URL leaves the previous icon shown.
				if(weather.getImgurl().endsWith(".jpg") 
				|| weather.getImgurl().endsWith(".png")
				|| weather.getImgurl().endsWith(".gif")
				|| weather.getImgurl().endsWith(".bmp") ){
					imageLoader.DisplayImage(weather.getImgurl(), imageWeather);
				}
				city.setText(weather.getCityname());
				// For example, low "5" and high "12" give "5 ~ 12℃".
				String wenDu=weather.getLowwen()+" ~ "+weather.getHighwen()+"℃";
				temp.setText(wenDu);
				des_weather.setText(weather.getDaytonight());
				// T_DATE is split on '-' and read as year-month-day, so day[1] is the month and
				// day[2] the day; fewer than three parts throws ArrayIndexOutOfBoundsException.
				String[] day=weather.getTweekday().split("-");
				String weekDay=weather.getWeekday();
				// Keeps the last three characters of T_WEEKDAY; a shorter string throws
				// StringIndexOutOfBoundsException.
				String week=weekDay.substring(weekDay.length()-3);
				String dateText=day[1]+" 月 "+day[2]+" 日" +"  "+"  "+week;
				date.setText(dateText);
				break;
			case MSG_LOGIN_ERR:
				Toast.makeText(ActivityMain.this, "登陆失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case XIAO_LOGIN:
				CMIMHelper.getCmAccountManager().doLogin(sPerferences.getUserName(), passWord,new CMChatListener.OnCMListener() {
					
					@Override
					public void onSuccess() {
						if(mProgress != null){mProgress.dismiss();}
						// Static flag read by grid case 0; together with clearing the first-login
						// flag, the next tap on that icon goes straight to messages.
						HttpRequest.isLogin=true;
						sPerferences.setIsFirstLogin(false);
						Log.d("===is first login==", "==login=="+sPerferences.getIsFirstLogin());
						Intent i=new Intent(ActivityMain.this,MsgFragActivity.class);
						i.putExtra("username", sPerferences.getUserName());
						
						startActivity(i);
					}
					
					@Override
					public void onFailed(String msg) {
						if(mProgress != null){mProgress.dismiss();}
						Log.d("===is first login==", "==login=="+sPerferences.getIsFirstLogin());
						Toast.makeText(ActivityMain.this, msg, Toast.LENGTH_LONG).show();						
					}
				});
			default:
				break;
			}
		};
	};

	/**
	 * 解析天气数据，msgCode 不为 "000" 时返回 null
	 */
	public Weather parseWeatherByJson(String jsonstr) throws JSONException{
		JSONObject jo=new JSONObject(jsonstr);
		if("000".equals(jo.getString("msgCode"))){
			Weather wt=new Weather();
			wt.setSd(jo.getString("SD"));
			wt.setPdriect(jo.getString("PDIRECT"));
			wt.setDaytonight(jo.getString("DAY_TO_NIGHT_TEMP"));
			wt.setLowwen(jo.getString("LOW_WEN"));
			wt.setInsertdate(jo.getString("INSERT_DATE"));
			wt.setHighwen(jo.getString("HIGH_WEN"));
			wt.setNowwen(jo.getString("NOW_WEN"));
			wt.setTweekday(jo.getString("T_DATE"));
			wt.setWeekday(jo.getString("T_WEEKDAY"));
			wt.setCityname(jo.getString("CITY_NAME"));
			wt.setImgurl(jo.getString("URL"));
			List<FutureWeather> list=new ArrayList<FutureWeather>();
			// FUTURE_LIST is read as text and re-parsed, which works whether the server sends a
			// nested array or a string holding one.
			JSONArray ja=new JSONArray(jo.getString("FUTURE_LIST"));
			// One FutureWeather per array element, in server order; an empty array gives an empty
			// list.
			for(int i=0;i<ja.length();i++){
				FutureWeather fw=new FutureWeather();
				fw.setWeekday(ja.getJSONObject(i).getString("WEEK"));
				fw.setImgurl(ja.getJSONObject(i).getString("SMALL_IMAGE"));
				fw.setCityname(ja.getJSONObject(i).getString("CITY_NAME"));
				fw.setHighwen(ja.getJSONObject(i).getString("HIGH_TEMPERATURE"));
				fw.setWeninfo(ja.getJSONObject(i).getString("WEATHINFO"));
				fw.setLowwen(ja.getJSONObject(i).getString("LOW_TEMPERATURE"));
				fw.setWind(ja.getJSONObject(i).getString("WIND"));
				list.add(fw);
			}
			wt.setList(list);
			return wt;
		}else{
			System.out.println(jo.getString("msgCode"));
			return null;
		}
	}

	/**
	 * 功能：主界面图标网格的适配器 参数：Context
	 * */
	@SuppressWarnings("deprecation")
	private SimpleAdapter getAdapter(Context cn) {
		// One map per icon under the key "image", bound to R.id.img_item, so the images order
		// fixes the grid positions used in the click switch.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < images.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("image", images[i]);
			items.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(cn, items,
				R.layout.grid_item_main, new String[] { "image" },
				new int[] { R.id.img_item });
		return adapter;
	}

	/**
	 * Time of the first back press; starting at 0 makes the first press always show the toast.
	 */
	private long lastPressBack = 0L;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// A repeat count of 0 ignores auto-repeat events from a held key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// For example, a first press at 10000 ms and a second at 12000 ms differ by 2000,
			// which exits; a second press at 14000 ms differs by 4000, so it shows the toast again
			// and resets the time.
			if (Calendar.getInstance().getTimeInMillis() - lastPressBack > 3000) {
				lastPressBack = Calendar.getInstance().getTimeInMillis();
				Toast.makeText(ActivityMain.this, "再次点击退出程序",
						Toast.LENGTH_LONG).show();
			} else {
				finish();
				// Ends the whole app process, not only this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void showDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(ActivityMain.this);
		builer.setTitle("退出");
		builer.setMessage("确定要退出联防客户端吗？");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/**
	 * Starting city; the city picker replaces it, and GetWeather receives it as its only
	 * parameter.
	 */
	private String defaultCity="长春";
	private class GetWeather extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = DialogUtil.queryProgrees(ActivityMain.this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			String url = "http://" + HttpRequest.SERVER_HOST + "/shlf.mobile/action/client/interfaces/weather";
			String cityname = params[0];
			Map<String, String> map = new HashMap<String, String>();
			try {
				// The city name is URL-encoded as UTF-8 before it goes into the parameter map.
				map.put("city_name", URLEncoder.encode(cityname, "utf-8"));
				result = HttpRequest.postRequest(url, map);
			} catch (Exception e) {
				mProgress.dismiss();
				Log.d("error", "报错了，获取数据失败");
				mHandler.sendEmptyMessage(ERROR);
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				Weather ws=null;
				if (!TextUtils.isEmpty(result)) {
					// The reply is a JSON object whose "result" field holds a second JSON
					// document, which parseWeatherByJson parses.
					JSONObject object =new JSONObject(result);
					String res=object.getString("result");
					ws =parseWeatherByJson(res);
				} else {
					Log.d("===result===", "查询的城市天气信息为空");
					if (mProgress != null) {
						mProgress.dismiss();
					}
				}
				// A null Weather (empty reply or msgCode not "000") only closes the progress
				// dialog, and the views keep their old values.
				if (ws != null) {
					Message msg = new Message();
					msg.what = SET_WEATHER;
					msg.obj = ws;
					mHandler.sendMessage(msg);
				} else {
					Log.d("===weather===", "查询的城市天气信息为空");
					if (mProgress != null) {
						mProgress.dismiss();
					}
				}
			} catch (JSONException e) {
				if (mProgress != null) {
					mProgress.dismiss();
				}
				Log.d("error", "报错了，获取数据失败");
				mHandler.sendEmptyMessage(ERROR);
				e.printStackTrace();
			}
		}
	}

	// 点击事件的监听器
	class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			switch (v.getId()) {
			case R.id.city:
				AlertDialog.Builder builder=new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle("选择一个城市");
				builder.setItems(cities, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes cities, because the same array was passed to setItems.
						Log.d("选择的城市为===", "=="+cities[which]);
						String chooseCity=cities[which];
						// Must be set before GET_WEATHER is sent, because the handler reads
						// defaultCity when it starts the task.
						defaultCity=chooseCity;
						
						mHandler.sendEmptyMessage(GET_WEATHER);
					}
				});
				builder.show();						
				break;
			case R.id.call:
				String number=getResources().getString(R.string.phone_num);
				Log.d("number===", number);
				// ACTION_CALL dials the number from resources at once, without first showing the
				// dialer.
				intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
				startActivity(intent);
				break;
			}
		}
	}
	/**
	 * Posts the stored user name as phoneNo with the resource password, and returns "ok", the
	 * server's message, or "" if anything throws.
	 */
	public class UserAutoLoginTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = DialogUtil.getProgress(ActivityMain.this, "正在登陆中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			String mes = "";
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				String userName=sPerferences.getUserName();
				map.put("phoneNo", userName);
				map.put("password",passWord);				
				String urlString = "http://" + HttpRequest.SERVER_HOST + ":80/shlf.mobile/action/client/mobileUser/loginAuto";
				String result = HttpRequest.postRequest(urlString, map);
				JSONObject jsonObj = new JSONObject(result);
				String resString = jsonObj.getString("result");
				// Any case of "ok" counts as success.
				if ("ok".equalsIgnoreCase(resString)) {
					mes = "ok";
				}else {
					mes = jsonObj.getString("message");
					// A rejected login raises two toasts: the handler's generic error and, in
					// onPostExecute, the server's message.
					mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
				}
			} catch (Exception e) {
				// An exception returns "", so onPostExecute also shows the empty-result toast.
				if (mProgress != null) {
					mProgress.dismiss();
				}
				mHandler.sendEmptyMessage(MSG_LOGIN_ERR);
				e.printStackTrace();
			}
			return mes;
		}

		@Override
		protected void onPostExecute(String result) {
			// On "ok" the progress dialog stays open; the XIAO_LOGIN callbacks dismiss it once the
			// chat login finishes.
			if("ok".equalsIgnoreCase(result)){
				mHandler.sendEmptyMessage(XIAO_LOGIN);
			}else if(!"".equals(result)) {
				if(mProgress != null){mProgress.dismiss();}
				Toast.makeText(ActivityMain.this, result, Toast.LENGTH_SHORT).show();
			}else {
				if(mProgress != null){mProgress.dismiss();}
				Toast.makeText(ActivityMain.this, "返回结果为空", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
