package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CommonsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	@BeforeClass
	public static void server() {
		// Ui.server tries to connect every 200 ms for up to 60 s and fails the whole class if
		// nothing answers.
		Ui.server();
	}

	private String updateDevicesList(String login, String password) {
		// commit() writes synchronously, so the account is stored before the task starts.
		settings.edit().putString(Constants.LOGIN, login).putString(Constants.PASSWORD, password).commit();
		// The array is a one-slot holder, because the lambda can only capture an effectively final
		// local.
		final String[] answer = new String[1];
		Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(context);
		task.delegate = request -> answer[0] = request;
		task.execute();
		// Runs the main looper's queued work every 20 ms until the delegate has answered, and
		// fails after 20 s.
		Ui.until(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void theDelegateGetsTheAccountsOwnAndSharedDevices() throws Exception {
		// With "100003;" stored as checked, only the third row should come back marked, shown as
		// "100003+" below.
		settings.edit().putString(Constants.CHECKED_ITEMS, "100003;").commit();
		String answer = updateDevicesList("ivanov", "secret");

		ArrayList<Commons.DeviceInfo> devices = Commons.ParseDevices(context, answer, false);
		StringBuilder codes = new StringBuilder();
		for (Commons.DeviceInfo d : devices)
			codes.append(d.GetHideCode()).append(d.isChecked() ? "+ " : " ");
		assertEquals("100001 100002 100003+ 100005 ", codes.toString());
		// The account's own trackers report the mydevice string as their user. The third tracker,
		// from another account, keeps its owner's login.
		assertEquals(context.getString(R.string.mydevice), devices.get(0).GetUsername());
		assertEquals("Машина", devices.get(0).GetDeviceName());
		assertEquals(context.getString(R.string.signalling_without_name), devices.get(1).GetDeviceName());
		assertEquals("petrov", devices.get(2).GetUsername());
		// Parsing a fresh answer (false) stores the account's selection limit.
		assertEquals(2, settings.getInt(Constants.SELECT_LIMIT, 0));

		// a cached list read back does not touch the limit
		settings.edit().putInt(Constants.SELECT_LIMIT, 7).commit();
		assertEquals(4, Commons.ParseDevices(context, answer, true).size());
		assertEquals(7, settings.getInt(Constants.SELECT_LIMIT, 0));
	}

	@Test
	public void aWrongPasswordAnswersNotOkAndParsesToNoDevices() throws Exception {
		String answer = updateDevicesList("ivanov", "wrong");
		assertNotEquals("ok", new JSONObject(answer).getString("result"));
		// An answer that is not "ok" gives an empty list, not an exception.
		assertTrue(Commons.ParseDevices(context, answer, false).isEmpty());
	}
}
