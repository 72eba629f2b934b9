/*
 * Tests exercise the ConnectManager that ObdContext returns for the serial port, against a box
 * started by StandIns. Each listener call is recorded as "event:what", with an ErrorInfo shown by
 * its errCode. tearDown calls exit, so every test builds a fresh manager from its own
 * configSerialport.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ellaza.obd.serial.comond.CommondSerialPortManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The serial command link from ObdContext to the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final ConnectManager.Listener listener = (event, what, data) -> events.add(event + ":"
			+ (what instanceof ConnectManager.ErrorInfo ? "error " + ((ConnectManager.ErrorInfo) what).errCode : what));

	@After
	public void tearDown() {
		ObdContext.getInstance().exit();
		StandIns.stopBox();
	}

	@Test
	public void commandsReachTheBoxAndItsRepliesComeBack() throws Exception {
		StandIns.startBox("--version", "ELM327 v1.5", "--rpm", "1500", "--speed", "60");
		ObdContext.configSerialport(StandIns.BOX, 38400, 1000, true);
		ConnectManager manager = ObdContext.getInstance().getSerialPortManager();
		manager.init(context, listener, null);
		assertEquals(ConnectManager.CONNECTION_STATE_CONNECTED, manager.getConnectionState());

		manager.connect("box-1");
		assertEquals(Arrays.asList("4:box-1", "5:box-1"), events);
		// sendAndReceive returns the box's text up to the '>' terminator, without it. The echo of
		// the command is included until ATE0 turns it off.
		assertEquals("ATI\rELM327 v1.5\r\r", manager.sendAndReceive("ATI\r", (byte) '>'));
		assertEquals("ATE0\rOK\r\r", manager.sendAndReceive("ATE0\r", (byte) '>'));
		// In the standard OBD-II reply to 010C, 0x1770 is 6000, a quarter of which is the 1500 rpm
		// given to the box; in the reply to 010D, 0x3C is 60.
		assertEquals("41 0C 17 70\r\r", manager.sendAndReceive("010C\r", (byte) '>'));
		assertEquals("41 0D 3C\r\r", manager.sendAndReceive("010D\r", (byte) '>'));

		events.clear();
		// On the serial link, startLeScan reports events 0, 1 and 3 with null data before it
		// returns.
		assertTrue(manager.startLeScan());
		assertEquals(Arrays.asList("0:null", "1:null", "3:null"), events);

		events.clear();
		manager.disconnect();
		assertEquals(Arrays.asList("7:box-1"), events);
		assertEquals(ConnectManager.CONNECTION_STATE_DISCONNECTED, manager.getConnectionState());

		// exit discards the manager, and the next getInstance builds a new one.
		ObdContext.getInstance().exit();
		assertNotSame(manager, ObdContext.getInstance().getSerialPortManager());
	}

	@Test
	public void aMissingPortFailsToConnect() throws Exception {
		StandIns.startBox();
		ObdContext.configSerialport(StandIns.BOX, 38400, 1000, false);
		ConnectManager manager = ObdContext.getInstance().getSerialPortManager();
		manager.init(context, listener, null);
		manager.disconnect();
		StandIns.stopBox();
		events.clear();

		// With the box stopped, connect reports event 4 and then event 6 carrying
		// createConnectionFailed, and the state stays DISCONNECTED.
		manager.connect("box-1");
		assertEquals(Arrays.asList("4:box-1", "6:error " + ConnectManager.Error.createConnectionFailed), events);
		assertEquals(ConnectManager.CONNECTION_STATE_DISCONNECTED, manager.getConnectionState());
	}

	@Test
	public void aSilentBoxTimesOutAndDisconnects() throws Exception {
		StandIns.startBox("--silent");
		ObdContext.configSerialport(StandIns.BOX, 38400, 300, false);
		ConnectManager manager = ObdContext.getInstance().getSerialPortManager();
		manager.init(context, listener, null);

		long start = System.currentTimeMillis();
		// A box that never answers makes sendAndReceive return null after at least the 300
		// configured, and the manager then disconnects, reporting event 7 for testAddress.
		assertNull(manager.sendAndReceive("ATI\r", (byte) '>'));
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(Arrays.asList("7:" + CommondSerialPortManager.testAddress), events);
	}

	@Test
	public void getInstanceBeforeConfigThrows() {
		ObdContext.configSerialport(null, 0, 0, false);
		assertThrows(NullPointerException.class, ObdContext::getInstance);
		// The configuration is restored so that tearDown's ObdContext.getInstance().exit() does
		// not throw.
		ObdContext.configSerialport(StandIns.BOX, 38400, 300, false);
	}
}
