/*
 * Reacts to phone-state broadcasts; only a ringing state does real work. It looks up the incoming
 * number in a JSON contact array read through Toolkit to find a name and company. It then adds a
 * full-width, non-focusable overlay TextView showing them. A TimerTask later removes the view on
 * its UI thread and cancels the timer. The wm and tv fields are shared between onReceive and that
 * task. getPhoneNum collects every number in the system contacts.
 */
package com.QuareTo.integrate;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PhoneStatReceiver extends BroadcastReceiver{
	
	String TAG = "tag";
	TelephonyManager telMgr;
	private WindowManager wm;
	private TextView tv;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 telMgr = (TelephonyManager)context.getSystemService(
				 Context.TELEPHONY_SERVICE);
		 switch (telMgr.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:	// 来电
			String incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER); //获取来电号码
			Toolkit tk = new Toolkit();
			// Both labels default to the number itself, so the overlay still shows something when
			// no contact matches.
			String contactCompanyName = incoming_number ;
			String contactName = incoming_number;
			
			JSONArray localContactsJSONArray = tk.gaveLocalInfoArray("com.lsard.wq.contact.db");
			Log.v(TAG, "number:" + incoming_number);
			if (localContactsJSONArray != null && localContactsJSONArray.size() > 0) {
				for (int i = 0; i < localContactsJSONArray.size(); i++) {
					JSONObject singleJSONObject = (JSONObject) localContactsJSONArray.get(i);
					// Yields null when an entry has no Mobile, so that entry is skipped.
					String localMobile = Objects.toString(singleJSONObject.get("Mobile"), null);
					// Matching is exact string equality. Every match overwrites the labels, so the
					// last matching entry wins, and a missing Contact or Name keeps the previous
					// value.
					if (localMobile != null && localMobile.equals(incoming_number)) {
						contactCompanyName = Objects.toString(singleJSONObject.get("Contact"), contactCompanyName);
						contactName = Objects.toString(singleJSONObject.get("Name"), contactName);
					}
					
				}
			}
			
			wm = (WindowManager)
					context.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			// 窗口不获取焦点，窗口之外的触摸事件交给后面的窗口处理
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.width = WindowManager.LayoutParams.FILL_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			tv = new TextView(context);
			
			tv.setTextColor(Color.parseColor("#FFFFFF"));
			tv.setBackgroundColor(Color.parseColor("#0193e0"));
			// TextView.setHeight is in pixels, while setTextSize uses scaled points.
			tv.setHeight(130);
			tv.setTextSize(18);
			tv.setPadding(50, 10, 50, 5);
			// 文字垂直居中
			tv.setGravity(Gravity.CENTER_VERTICAL);
			
			tv.setText("来电：" + incoming_number + "\n姓名：" + contactName + "\n公司：" + contactCompanyName + "\n");
			wm.addView(tv, params);
			
			// 5秒后消除这个窗口
			timer.schedule(task, 5000, 5000);
			
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:	// 通话中
			Log.e(TAG, "CALL_STATE_OFFHOOK=" + telMgr.getCallState());
			break;
		case TelephonyManager.CALL_STATE_IDLE:	// 空闲
			Log.e(TAG, "CALL_STATE_IDLE=" + telMgr.getCallState());
			break;
			
		default:
			Log.e(TAG, "default state=" + telMgr.getCallState());
			break;
		}
	}
	
	/**
	 * Runs the task on its own thread, which is why the removal is posted to the view.
	 */
	Timer timer = new Timer();
	
	/**
	 * One task instance per receiver. Its first run posts the removal and cancels the timer, so
	 * the 5000 ms period never fires a second time.
	 */
	TimerTask task = new TimerTask() {
		
		@Override
		public void run() {
			// 窗口在主线程上添加，也在主线程上移除
			tv.post(new Runnable() {
				public void run() {
					// The null check plus clearing wm below ensures the view is removed at most
					// once.
					if(  wm != null )
					{
						wm.removeView(tv);
						wm = null;
					}
				}
			});
			timer.cancel();
		}
	};
	
	//读取手机通讯录中联系人的电话号码
		private ArrayList<String> getPhoneNum(Context context)
	{
		// Runs one phone query per contact row and returns every number found, in cursor order,
		// duplicates included.
		ArrayList<String> numList = new ArrayList<String>();//联系人电话号码列表
		String strPhoneNumber ;//联系人电话号码 
		//读取通讯录的全部电话号码 
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null); 
		while (cursor.moveToNext()) 
		{
			String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			/*获取查询联系人的电话号码*/ 
			Cursor phone = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,CommonDataKinds.Phone.CONTACT_ID +  " = " + id, null, null);
			
			while (phone.moveToNext()) 
			{ 
				// For phone rows DATA1 holds the number; a contact with several numbers adds
				// several entries.
				strPhoneNumber = phone.getString(phone.getColumnIndex(CommonDataKinds.Phone.DATA1)); 
				//联系人号码
				numList.add(strPhoneNumber);
				Log.v(TAG, "strPhoneNumber:"+strPhoneNumber);
				
			} 
			// Each inner cursor is closed before the next contact is queried, so at most two
			// cursors are open at once.
			phone.close(); 
		}
		cursor.close();
		return numList;
	}
}
