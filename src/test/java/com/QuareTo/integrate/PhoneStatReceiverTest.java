/*
 * Plays the system's part for the phone-state receiver under Robolectric: set the shadow call
 * state, send the broadcast, run the main looper, then read the views the window manager holds.
 * Contact lists are JSON files written by save into the directory Toolkit reads.
 */
package com.QuareTo.integrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class PhoneStatReceiverTest {
	
	private final Application app = RuntimeEnvironment.getApplication();
	
	static void save(String name, String json) throws Exception {
		// Overwrites any earlier file of that name in the external storage root, written as UTF-8.
		Files.writeString(new File(Environment.getExternalStorageDirectory(), name).toPath(), json);
	}
	
	// 如同系统一样发出来电状态广播，返回当前的悬浮窗
	private List<View> broadcast(int state, String number) {
		// The call state lives on the shadow TelephonyManager; the intent itself carries only the
		// number.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Runs pending main-thread work so the receiver has acted before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return overlays();
	}
	
	private List<View> overlays() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}
	
	private static String text(List<View> views) {
		// The newest overlay is the last view; an empty list throws here.
		return ((TextView) views.get(views.size() - 1)).getText().toString();
	}
	
	@Test
	public void ringingFromSavedContactShowsOverlayForFiveSeconds() throws Exception {
		save("com.lsard.wq.contact.db", "[{\"Mobile\":\"13800000001\",\"Name\":\"张三\",\"Contact\":\"甲公司\"},"
				+ "{\"Mobile\":\"13800000002\",\"Name\":\"李四\",\"Contact\":\"乙公司\"},"
				+ "{\"Mobile\":\"13800000003\",\"Name\":\"王五\",\"Contact\":\"丙公司\"}]");
		List<View> views = broadcast(TelephonyManager.CALL_STATE_RINGING, "13800000002");
		assertEquals(1, views.size());
		assertEquals("来电：13800000002\n姓名：李四\n公司：乙公司\n", text(views));
		
		// After about 4 s the overlay is still up, so an off-hook call does not remove it.
		Thread.sleep(4000);
		assertEquals(1, broadcast(TelephonyManager.CALL_STATE_OFFHOOK, null).size());
		Thread.sleep(1500);
		// At about 5.5 s the count is still 1 because overlays() does not run the looper; the next
		// broadcast does, and the count drops to 0.
		assertEquals(1, overlays().size()); // 移除交给主线程
		assertEquals(0, broadcast(TelephonyManager.CALL_STATE_IDLE, null).size());
	}
	
	// Robolectric 只为每个测试创建一次清单中的接收器，所以每次来电各用一个测试
	private static final String UNKNOWN = "来电：10086\n姓名：10086\n公司：10086\n";
	
	@Test
	public void noSavedListShowsTheNumber() {
		// With no list saved, the number fills all three lines.
		assertEquals(UNKNOWN, text(broadcast(TelephonyManager.CALL_STATE_RINGING, "10086")));
	}
	
	@Test
	public void numberNotInListShowsTheNumber() throws Exception {
		// The first entry has no Mobile and must be passed over without error.
		save("com.lsard.wq.contact.db", "[{\"Name\":\"无号码\"},{\"Mobile\":\"13800000001\",\"Name\":\"张三\",\"Contact\":\"甲公司\"}]");
		assertEquals(UNKNOWN, text(broadcast(TelephonyManager.CALL_STATE_RINGING, "10086")));
	}
	
	@Test
	public void savedContactWithoutCompanyShowsTheNumberForIt() throws Exception {
		save("com.lsard.wq.contact.db", "[{\"Mobile\":\"10086\",\"Name\":\"移动\"}]");
		// Only the missing company falls back to the number; the saved name is still used.
		assertEquals("来电：10086\n姓名：移动\n公司：10086\n", text(broadcast(TelephonyManager.CALL_STATE_RINGING, "10086")));
	}
	
	@Test
	public void offhookShowsNothingAndLogsItsState() {
		assertTrue(broadcast(TelephonyManager.CALL_STATE_OFFHOOK, null).isEmpty());
		// 2 is the value of CALL_STATE_OFFHOOK, written under the log tag "tag".
		assertEquals("CALL_STATE_OFFHOOK=2", ShadowLog.getLogsForTag("tag").get(0).msg);
	}
}
