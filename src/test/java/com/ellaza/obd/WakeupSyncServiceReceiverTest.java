/*
 * Drives WakeupSyncServiceReceiver.onReceive under Robolectric, shaping what the receiver sees
 * through shadows of the connectivity and activity managers, and reading the services it starts
 * from the application shadow. A connectivity change on wifi starts SyncService at once, and
 * running that service prints three OilCheck lines that StandIns records. A mobile network starts
 * nothing. A null or boot intent schedules the login service a minute later on the main looper,
 * unless its service or this application already runs. The last test checks the log file that
 * writeLogRun appends to.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The wake-up receiver starting the sync service on wifi, or the login service later. */
@RunWith(RobolectricTestRunner.class)
public class WakeupSyncServiceReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

	@Before
	public void setUp() {
		// Records printed lines from here on, clearing those of earlier tests; the empty process
		// list keeps the receiver from seeing this application as running.
		StandIns.record();
		shadowOf(activities).setProcesses(Collections.emptyList());
	}

	/**
	 * Makes a connected network of the given type the active one, which is what the receiver
	 * reads.
	 */
	private void network(int type) {
		shadowOf(connectivity).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void wifiStartsTheSyncWithTheServer() {
		network(ConnectivityManager.TYPE_WIFI);
		new WakeupSyncServiceReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, SyncService.class), started.getComponent());

		// Robolectric only records a started service, so the test runs it by hand: create, one
		// start command, then destroy.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create();
		service.startCommand(0, 1);
		service.destroy();
		// Comparing the exact list, in order, also proves that nothing else was printed since
		// record().
		assertEquals(Arrays.asList("engine: OilCheck.nativeInit()", "engine: OilCheck.nativeOilCheckSynReportStart()",
				"engine: OilCheck.nativeOilCheckSynReportStop()"), StandIns.PRINTED);
	}

	@Test
	public void aMobileNetworkStartsNothing() {
		network(ConnectivityManager.TYPE_MOBILE);
		new WakeupSyncServiceReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Two minutes of looper time would release any delayed start, so nothing was queued
		// either.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void otherActionsStartTheLoginServiceAMinuteLaterUnlessItRuns() {
		new WakeupSyncServiceReceiver().onReceive(app, null);
		// After 59 seconds nothing has started; the 60th second releases the posted login start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent login = shadowOf(app).getNextStartedService();
		assertEquals("com.ellaza.obd.LOGIN_SERVICE", login.getAction());
		assertEquals("com.ellaza.android.obd.rearview", login.getPackage());
		assertTrue(login.getBooleanExtra("needConnect", false));

		// With a running service of OBDV3SERVICE_CLASS_NAME listed, a boot intent schedules
		// nothing.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName("com.ellaza.android.obd.rearview", WakeupSyncServiceReceiver.OBDV3SERVICE_CLASS_NAME);
		shadowOf(activities).setServices(Collections.singletonList(running));
		new WakeupSyncServiceReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(app).getNextStartedService());

		// With no such service but a process named after this application, nothing starts either.
		shadowOf(activities).setServices(Collections.emptyList());
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = app.getPackageName();
		shadowOf(activities).setProcesses(Collections.singletonList(process));
		new WakeupSyncServiceReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theLogGetsTimestampedLinesAfterItsFirstCall() throws Exception {
		File log = new File(Config.DEFAULT_APP_PATH, "wakeupservice.txt");
		// The first writeLogRun call after deleting the file leaves it empty; only later calls
		// write a bracketed timestamp before the text.
		log.delete();
		WakeupSyncServiceReceiver.writeLogRun("first\r\n");
		assertEquals(0, log.length());
		WakeupSyncServiceReceiver.writeLogRun("second\r\n");
		WakeupSyncServiceReceiver.writeLogRun("third\r\n");
		String text = new String(Files.readAllBytes(log.toPath()));
		// The pattern requires a yyyy-MM-dd HH:mm:ss stamp in brackets before "second", keeps the
		// text's own CRLF endings, and matches the third line's stamp only loosely.
		assertTrue(text, text.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] second\r\n\\[[-: \\d]+\\] third\r\n"));
	}
}
