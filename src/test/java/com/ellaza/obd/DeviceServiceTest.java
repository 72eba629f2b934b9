/*
 * Tests drive DeviceService, Manager and OilCheck against a box started through StandIns, and
 * check the calls that reach the engine by searching the lines collected in StandIns.PRINTED. Each
 * test begins with a fresh recording and Manager initialised on the Robolectric application, and
 * ends by cleaning up DeviceService and stopping the box. Tests that need an open link go through
 * start, which configures the serial port before DeviceService.init and openDevice. Ordering
 * checks compare the positions that StandIns.lineOf gives, so they assert the order in which the
 * engine saw events, not only that it saw them.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The OBD service on the box stand-in, with the engine stand-in printing its calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Recording is restarted for every test: the exact comparison of StandIns.PRINTED in the
		// OilCheck test relies on it holding only this test's lines.
		StandIns.record();
		Manager.getInstance().init(context);
	}

	@After
	public void tearDown() {
		// Runs even when a test failed, so the next test finds Manager back at state 0 with no
		// data thread, and the box is stopped only after the service has let go of it.
		DeviceService.getInstance().cleanup();
		StandIns.stopBox();
	}

	/**
	 * Starts the box with the given options, points the serial configuration at StandIns.BOX at
	 * 38400 baud, initialises DeviceService and opens "box-1", failing the test at once if
	 * openDevice returns false.
	 */
	private void start(String... boxOptions) throws Exception {
		StandIns.startBox(boxOptions);
		ObdContext.configSerialport(StandIns.BOX, 38400, 500, false);
		DeviceService.getInstance().init(context);
		assertTrue(Manager.getInstance().openDevice("box-1"));
	}

	@Test
	public void liveDataOfTheBoxReachesTheEngine() throws Exception {
		start("--rpm", "1500", "--speed", "60", "--dtc", "P0133");
		// A second init after start: lineCount must still find nativeInit printed only once, so a
		// repeated init does not reach the engine again.
		DeviceService.getInstance().init(context);
		assertEquals(1, lineCount("DeviceService.nativeInit("));
		assertTrue(StandIns.printed("DeviceService.nativeOnEvent(1, box-1)"));
		assertEquals(4, Manager.getInstance().getState());

		// The values in the expected update are the ones given to the box by --rpm, --speed and
		// --dtc, in ObdData's text form.
		String update = "DeviceService.nativeOnServiceEvent(1001, ObdData{[rpm]=1500[speed]=60[dtcs]=[P0133]}";
		StandIns.await("live data", 10000, () -> StandIns.printed(update));
		// Event 2 with null data must be found (prepared >= 0) and must come before the first
		// event 3 carrying data, which in turn comes before the 1001 update.
		int prepared = StandIns.lineOf("DeviceService.nativeOnServiceEvent(2, null)");
		assertTrue(prepared >= 0 && prepared < StandIns.lineOf("DeviceService.nativeOnServiceEvent(3, ObdData{[rpm]=1500"));
		assertTrue(StandIns.lineOf("DeviceService.nativeOnServiceEvent(3, ObdData{[rpm]=1500") < StandIns.lineOf(update));

		assertTrue(DeviceService.getInstance().startScan());
		assertTrue(StandIns.printed("DeviceService.nativeOnEvent(5, null)"));
		assertTrue(StandIns.printed("DeviceService.nativeOnDeviceInfoReceived(null, null)"));

		// cleanup stops the data reader thread, returns the state from 4 to 0 and tells the engine
		// with event 3 for the box that was open.
		DeviceService.getInstance().cleanup();
		assertFalse(Manager.getInstance().isDataReaderThreadRunning());
		assertEquals(0, Manager.getInstance().getState());
		assertTrue(StandIns.printed("DeviceService.nativeOnEvent(3, box-1)"));
	}

	/**
	 * Holds the lock on StandIns.PRINTED while iterating, because lines may still be added to the
	 * list from other threads while it is read.
	 */
	private static int lineCount(String text) {
		int count = 0;
		synchronized (StandIns.PRINTED) {
			for (String line : StandIns.PRINTED) {
				count += line.contains(text) ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void cleanupTurnsOffOnlyTheAdapterThatWasOffAtInit() throws Exception {
		StandIns.startBox();
		ObdContext.configSerialport(StandIns.BOX, 38400, 500, false);
		// The adapter starts off, so cleanup turns it off again even though it was enabled between
		// init and cleanup; the second round shows that an adapter that was on at init is left
		// alone.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertFalse(adapter.isEnabled());
		DeviceService.getInstance().init(context);
		assertTrue(adapter.enable());
		DeviceService.getInstance().cleanup();
		assertFalse(adapter.isEnabled());

		// the user's Bluetooth, on before init, stays on
		assertTrue(adapter.enable());
		DeviceService.getInstance().init(context);
		DeviceService.getInstance().cleanup();
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void theBackgroundServiceHoldsTheLink() throws Exception {
		StandIns.startBox();
		ObdContext.configSerialport(StandIns.BOX, 38400, 500, false);
		// Creating CompactObdService alone is enough to initialise DeviceService and open the link
		// to state 4, without start; destroying it brings the state back to 0.
		ServiceController<CompactObdService> service = Robolectric.buildService(CompactObdService.class).create();
		assertTrue(StandIns.printed("DeviceService.nativeInit("));
		assertEquals(4, Manager.getInstance().getState());
		service.destroy();
		assertEquals(0, Manager.getInstance().getState());
	}

	@Test
	public void aBoxWithoutProtocolFailsToPrepare() throws Exception {
		// With --no-protocol, preparing fails: the engine gets event -2 carrying
		// noSupportedProtocol, after which the data thread ends and the state returns to 0.
		start("--no-protocol");
		StandIns.await("prepare failure", 10000, () -> StandIns.printed(
				"DeviceService.nativeOnServiceEvent(-2, " + DeviceService.ObdInitError.noSupportedProtocol + ")"));
		StandIns.await("thread end", 5000, () -> !Manager.getInstance().isDataReaderThreadRunning());
		assertEquals(0, Manager.getInstance().getState());
	}

	@Test
	public void aBoxThatGoesAwayEndsTheDataThread() throws Exception {
		start("--rpm", "800");
		StandIns.await("live data", 10000, () -> StandIns.printed("nativeOnServiceEvent(1001, ObdData{[rpm]=800"));
		// Stopping the box while data flows must produce disconnectTimeout and then end the data
		// thread.
		StandIns.stopBox();
		StandIns.await("disconnect", 10000, () -> StandIns.printed(
				"DeviceService.nativeOnServiceEvent(" + DeviceService.ServiceEvent.disconnectTimeout + ", null)"));
		StandIns.await("thread end", 5000, () -> !Manager.getInstance().isDataReaderThreadRunning());
	}

	@Test
	public void oilCheckCallsReachTheEngineFromTheMainThread() throws Exception {
		OilCheck oilCheck = OilCheck.getInstance();
		// Holds what init throws when it is called off the main thread; the test expects an
		// IllegalStateException and no nativeInit reaching the engine.
		AtomicReference<Throwable> offMain = new AtomicReference<Throwable>();
		Thread thread = new Thread(() -> {
			try {
				oilCheck.init();
			} catch (Throwable e) {
				offMain.set(e);
			}
		});
		thread.start();
		thread.join();
		assertTrue(offMain.get() instanceof IllegalStateException);
		assertFalse(StandIns.printed("OilCheck.nativeInit()"));

		// init is called twice, but the expected list holds nativeInit only once, so a second init
		// while inited does nothing. Each later call prints exactly one line, with long ids shown
		// as plain numbers (42L as 42).
		oilCheck.init();
		oilCheck.init();
		oilCheck.oilCheckStart();
		oilCheck.oilCheckGetReportList(1, 20);
		oilCheck.oilCheckGetReport(42L);
		oilCheck.oilCheckDeleteReport(7L);
		oilCheck.oilCheckSynReportStart();
		oilCheck.cleanup();
		List<String> expected = new ArrayList<String>();
		for (String call : new String[] { "nativeInit()", "nativeOilCheckStart()", "nativeOilCheckGetReportList(1, 20)",
				"nativeOilCheckGetReport(42)", "nativeOilCheckDeleteReport(7)", "nativeOilCheckSynReportStart()",
				"nativeCleanup()" }) {
			expected.add("engine: OilCheck." + call);
		}
		assertEquals(expected, StandIns.PRINTED);
		assertFalse(oilCheck.isInited());
	}

	@Test
	public void listenersMayLeaveWhileNotifiedAndTheAdapterFlagIsKept() {
		List<String> seen = new ArrayList<String>();
		// This listener removes itself inside its own onEvent. It still sees event 2, "staying"
		// still sees event 2 in the same notification, and only "staying" sees event 3.
		Manager.Listener leaving = new Manager.Listener() {
			@Override
			public void onEvent(int event, Object data) {
				seen.add("leaving " + event);
				Manager.getInstance().removeListener(this);
			}
		};
		Manager.Listener staying = (event, data) -> seen.add("staying " + event);
		Manager.getInstance().addListener(leaving);
		Manager.getInstance().addListener(staying);
		Manager.getInstance().notifyObdListeners(2, "box-1");
		Manager.getInstance().notifyObdListeners(3, null);
		Manager.getInstance().removeListener(staying);
		assertEquals(List.of("leaving 2", "staying 2", "staying 3"), seen);

		// setAdapterEnabledFlag returns true for both values, and the getter gives back the last
		// value set.
		assertTrue(Manager.getInstance().setAdapterEnabledFlag(true));
		assertTrue(Manager.getInstance().getAdapterEnabledFlag());
		assertTrue(Manager.getInstance().setAdapterEnabledFlag(false));
		assertFalse(Manager.getInstance().getAdapterEnabledFlag());
	}

	@Test
	public void aBoxThatCannotBeOpenedIsReportedToTheListeners() throws Exception {
		// No box is started in this test, so opening "box-2" fails: listeners get event 3 alone
		// and the state stays 0.
		ObdContext.configSerialport(StandIns.BOX, 38400, 500, false);
		List<Integer> events = new ArrayList<Integer>();
		Manager.getInstance().addListener((event, data) -> events.add(event));
		assertFalse(Manager.getInstance().openDevice("box-2"));
		assertEquals(List.of(3), events);
		assertEquals(0, Manager.getInstance().getState());
	}
}
