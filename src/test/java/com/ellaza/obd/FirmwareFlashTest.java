/*
 * Tests flash a random firmware image into the box in two ways. FirmwareFlash.upgradeBox sends it
 * over the serial link in whatever state Manager is in, while FirmwareFlash.flash sends it over a
 * Robolectric Bluetooth socket whose far end is played by the thread that box starts.
 * UpgradeRecorder collects the result and the progress values, and the tests poll until
 * flashResult leaves -1. The box keeps what it receives padded to whole 256-byte frames, so tests
 * compare that image with a zero-padded copy of the firmware, and over Bluetooth they also check
 * each frame byte by byte.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Upgrading the box, through Manager and the serial bootloader, and over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFlashTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * 600 bytes is two full 256-byte frames plus 88, so three frames are sent.
	 * Arrays.copyOf(firmware, 768) fills the rest with zeros, and comparing against it shows that
	 * the last frame is padded with zeros.
	 */
	private final byte[] firmware = new byte[2 * 256 + 88];
	private Firmware.VersionInfo info;
	private File image;

	@Before
	public void setUp() throws Exception {
		StandIns.record();
		Manager.getInstance().init(context);
		ObdContext.configSerialport(StandIns.BOX, 38400, 500, false);
		// A fixed seed makes the image the same on every run.
		new Random(3).nextBytes(firmware);
		info = Firmware.getInstance(context).new VersionInfo();
		info.setBinUrl("http://127.0.0.1/firmware/MAPBAR627H_v1.6.1040.zip");
		// getBinFile is read after setBinUrl, and the image is written there, so flashing finds a
		// local bin without any download.
		info.getBinFile().getParentFile().mkdirs();
		Files.write(info.getBinFile().toPath(), firmware);
		image = new File(folder.getRoot(), "image.bin");
	}

	@After
	public void tearDown() {
		DeviceService.getInstance().cleanup();
		// The serial port manager is cleaned up as well, because upgradeBox opens the link even
		// when DeviceService was never initialised.
		ObdContext.getInstance().getSerialPortManager().cleanup();
		StandIns.stopBox();
	}

	private UpgradeRecorder upgradeBox() throws Exception {
		// The box's earlier image is deleted first, so assertFlashed's wait for image.exists can
		// only be met by this flash.
		image.delete();
		UpgradeRecorder flash = new UpgradeRecorder();
		new FirmwareFlash(context).upgradeBox(info, flash);
		StandIns.await("the flash result", 40000, () -> flash.flashResult != -1);
		return flash;
	}

	private void assertFlashed(UpgradeRecorder flash) throws Exception {
		assertEquals(Firmware.UpgradeCallback.STATUSCODE_FLASH_OK, flash.flashResult);
		// Progress runs 1, 10, 20, 20, 90, 95, 100, and a flash counts as good only if every value
		// came in this order.
		assertEquals(Arrays.asList(1, 10, 20, 20, 90, 95, 100), flash.flashProgress);
		StandIns.await("the box's image", 5000, image::exists);
		assertArrayEquals(Arrays.copyOf(firmware, 3 * 256), Files.readAllBytes(image.toPath()));
	}

	@Test
	public void upgradeBoxFlashesTheBoxInEachOfItsWays() throws Exception {
		StandIns.startBox("--rpm", "900", "--image", image.getPath());
		List<Integer> events = new ArrayList<Integer>();
		Manager.getInstance().addListener((event, data) -> events.add(event));

		// connected, with the data thread running: it is stopped first (92)
		DeviceService.getInstance().init(context);
		assertTrue(Manager.getInstance().openDevice("box-1"));
		StandIns.await("live data", 10000, () -> StandIns.printed("nativeOnServiceEvent(1001"));
		assertFlashed(upgradeBox());
		assertFalse(Manager.getInstance().isDataReaderThreadRunning());
		assertEquals(Arrays.asList(2, 92), events);
		DeviceService.getInstance().cleanup();

		// connected and idle: at once
		events.clear();
		assertTrue(Manager.getInstance().openDevice("box-1"));
		UpgradeRecorder idle = upgradeBox();
		assertFlashed(idle);
		assertEquals(Arrays.asList(2), events);

		// not connected: the session's box is opened for the upgrade (87)
		events.clear();
		// With no open link, upgradeBox opens the box named by the session's obdMac and reports
		// event 87 instead of 2.
		SessionInfo.getCurrent().obdMac = "box-1";
		assertFlashed(upgradeBox());
		assertEquals(Arrays.asList(87), events);

		// a box that cannot be opened
		StandIns.stopBox();
		// With the box gone, the open fails: the result is FLASH_FAILED and listeners get event 3.
		events.clear();
		assertEquals(Firmware.UpgradeCallback.STATUSCODE_FLASH_FAILED, upgradeBox().flashResult);
		assertEquals(Arrays.asList(3), events);
		// an upgrade that ended hears no later events
		assertEquals(Firmware.UpgradeCallback.STATUSCODE_FLASH_OK, idle.flashResult);
		assertEquals(Arrays.asList(1, 10, 20, 20, 90, 95, 100), idle.flashProgress);
	}

	/** Starts a flash over Bluetooth, and gives the socket whose other end is the box. */
	private ShadowBluetoothSocket flashOverBluetooth(UpgradeRecorder flash) throws Exception {
		SessionInfo.getCurrent().obdMac = "00:11:22:33:44:55";
		assertTrue(BluetoothAdapter.getDefaultAdapter().enable());
		FirmwareFlash firmwareFlash = new FirmwareFlash(context);
		firmwareFlash.flash(info, flash);
		// The socket that flash opened is private, so it is read by reflection. shadowOf then
		// gives its two streams, which box uses as the far end.
		Field field = FirmwareFlash.class.getDeclaredField("mBluetoothSocket");
		field.setAccessible(true);
		return shadowOf((BluetoothSocket) field.get(firmwareFlash));
	}

	/**
	 * The box at the socket's other end: keeps what it reads (ATBOOT, the frames, then the
	 * reboot's ATBOOT), answers ATBOOT with 0x15 once it may, and the frames with the replies in
	 * turn, where -1 ends its side of the link.
	 */
	private static Thread box(ShadowBluetoothSocket socket, List<byte[]> read, CountDownLatch answer, int... replies) {
		Thread box = new Thread(() -> {
			try {
				DataInputStream fromSdk = new DataInputStream(socket.getOutputStreamSink());
				OutputStream toSdk = socket.getInputStreamFeeder();
				// The box reads exactly as many bytes as CMD_ATBOOT has, and waits on the latch
				// before answering, so a test can hold the SDK while it waits for the answer.
				byte[] command = new byte[FirmwareFlash.CMD_ATBOOT.length()];
				fromSdk.readFully(command);
				read.add(command);
				answer.await();
				toSdk.write(0x15);
				boolean open = true;
				for (int reply : replies) {
					// Every frame is 264 bytes. After a reply of -1, the feeder is closed and
					// later replies are not written, but the loop still reads frames until the SDK
					// stops writing.
					byte[] frame = new byte[264];
					fromSdk.readFully(frame);
					read.add(frame);
					if (reply < 0) {
						toSdk.close();
						open = false;
					} else if (open) {
						toSdk.write(reply);
					}
				}
				// After the last frame, the SDK sends CMD_ATBOOT again as the reboot, and the box
				// keeps it as the last entry.
				command = new byte[FirmwareFlash.CMD_ATBOOT.length()];
				fromSdk.readFully(command);
				read.add(command);
			} catch (IOException e) {
				// the SDK stopped writing
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		box.start();
		return box;
	}

	/**
	 * Counts the live threads whose stack contains a frame of the named method. It is used to
	 * check that only one thread is blocked in atBoot while the box holds back its answer.
	 */
	private static long threadsIn(String method) {
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals(method))).count();
	}

	@Test
	public void flashOverBluetoothSendsEveryFrame() throws Exception {
		UpgradeRecorder flash = new UpgradeRecorder();
		List<byte[]> read = new CopyOnWriteArrayList<byte[]>();
		CountDownLatch answer = new CountDownLatch(1);
		Thread box = box(flashOverBluetooth(flash), read, answer, 6, 6, 6, 6);

		// the box answers ATBOOT late: one thread waits for it
		StandIns.await("ATBOOT", 5000, () -> !read.isEmpty());
		// The box holds its answer for at least half a second before the threads are counted, so
		// the count is taken while the SDK is still waiting.
		long until = System.currentTimeMillis() + 500;
		StandIns.await("half a second", 1000, () -> System.currentTimeMillis() > until);
		assertEquals(1, threadsIn("atBoot"));
		answer.countDown();
		StandIns.await("the flash result", 10000, () -> flash.flashResult != -1);
		box.join();

		assertEquals(Firmware.UpgradeCallback.STATUSCODE_FLASH_OK, flash.flashResult);
		// Six entries: ATBOOT, three data frames, the end frame and the reboot ATBOOT.
		assertEquals(6, read.size());
		assertEquals(FirmwareFlash.CMD_ATBOOT, new String(read.get(0)));
		byte[] padded = Arrays.copyOf(firmware, 3 * 256);
		for (int i = 0; i < 3; i++) {
			byte[] frame = read.get(i + 1);
			// Frame layout, for the first frame: byte 0 is 1; bytes 1 and 2 are the block number,
			// big-endian from 1 (0 and 1); byte 3 is its complement, (byte) ~1 = 0xFE; bytes 4 to
			// 259 hold the data; byte 260 is the low byte of the sum of the data bytes.
			assertEquals(1, frame[0]);
			assertEquals(i + 1, frame[1] * 256 + frame[2]);
			assertEquals((byte) ~(i + 1), frame[3]);
			int sum = 0;
			for (int j = 0; j < 256; j++) {
				sum += frame[4 + j];
			}
			assertEquals((byte) sum, frame[260]);
			assertArrayEquals(Arrays.copyOfRange(padded, i * 256, (i + 1) * 256), Arrays.copyOfRange(frame, 4, 260));
		}
		// The end frame has 4 in byte 0 and 0xFF in byte 3, with every other byte zero.
		byte[] end = new byte[264];
		end[0] = 4;
		end[3] = (byte) 0xFF;
		assertArrayEquals(end, read.get(4));
		assertEquals("the reboot", FirmwareFlash.CMD_ATBOOT, new String(read.get(5)));
	}

	@Test
	public void aFlashThatTheBoxRefusesOrDropsFails() throws Exception {
		// it rejects the second frame; it rejects the end; it ends the link after the first frame
		int[][] replies = { { 6, 0x15, 6, 6 }, { 6, 6, 6, 0x15 }, { 6, -1, -1, -1 } };
		// Entries read after ATBOOT, in each case: a rejected second frame leaves two; a rejected
		// end leaves three frames plus the end, four; a link dropped while answering the second
		// frame also leaves two, because the box reads that frame before closing.
		int[] framesSent = { 2, 4, 2 };
		for (int i = 0; i < replies.length; i++) {
			UpgradeRecorder flash = new UpgradeRecorder();
			List<byte[]> read = new CopyOnWriteArrayList<byte[]>();
			// A latch already at zero lets the box answer ATBOOT at once.
			box(flashOverBluetooth(flash), read, new CountDownLatch(0), replies[i]);
			StandIns.await("the flash result", 10000, () -> flash.flashResult != -1);
			assertEquals(Firmware.UpgradeCallback.STATUSCODE_FLASH_FAILED, flash.flashResult);
			assertEquals("ATBOOT and the frames sent", 1 + framesSent[i], read.size());
		}
	}
}
