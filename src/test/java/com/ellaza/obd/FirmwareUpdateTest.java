/*
 * Tests hand .bin files to the FirmwareUpdateManager from ObdContext, record each callback as a
 * string in calls and keep the last error. flash starts an update and waits until "complete" or
 * "error" appears. The cases are an image padded to whole frames, a second update refused while
 * the first runs, a file that is not a .bin or is missing, a box that never answers, and
 * OtaCacheDirectory's cache folder.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.ellaza.obd.serial.ota.FirmwareUpdateCallback;
import com.ellaza.obd.serial.ota.FirmwareUpdateManager;
import com.ellaza.obd.serial.ota.OtaCacheDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Flashing a .bin into the box stand-in through the serial bootloader. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> calls = new CopyOnWriteArrayList<String>();
	private volatile Exception error;
	private final FirmwareUpdateCallback callback = new FirmwareUpdateCallback() {
		@Override
		public void onStart(File file) {
			calls.add("start");
		}

		@Override
		public void onProgress(int percent) {
			calls.add(String.valueOf(percent));
		}

		@Override
		public void onError(Exception e) {
			error = e;
			calls.add("error");
		}

		@Override
		public void onComplete() {
			calls.add("complete");
		}
	};

	@Before
	public void setUp() {
		ObdContext.configSerialport(StandIns.BOX, 38400, 500, false);
	}

	@After
	public void tearDown() {
		StandIns.stopBox();
	}

	private void flash(File bin) {
		ObdContext.getInstance().getFirmwareUpdateManager().updateFirware(bin, callback);
		StandIns.await("the flash to end", 40000, () -> calls.contains("complete") || calls.contains("error"));
	}

	@Test
	public void aBinFileEndsUpInTheBoxPaddedToWholeFrames() throws Exception {
		File image = new File(folder.getRoot(), "image.bin");
		StandIns.startBox("--image", image.getPath());
		// 868 bytes is three full 256-byte frames plus 100, so four frames are sent, and the box's
		// image equals the firmware zero-padded to 1024 bytes.
		byte[] firmware = new byte[3 * 256 + 100];
		new Random(7).nextBytes(firmware);
		File bin = folder.newFile("MAPBAR627H_v1.6.1040.bin");
		Files.write(bin.toPath(), firmware);

		// a second update on the same manager while the first runs is refused
		FirmwareUpdateManager manager = ObdContext.getInstance().getFirmwareUpdateManager();
		manager.updateFirware(bin, callback);
		// The second call fails at once with the message 执行中 while the first one still runs.
		manager.updateFirware(bin, callback);
		assertEquals("执行中", error.getMessage());
		AtomicBoolean tasksDone = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one at a time, in order. This task therefore sets the
		// flag only after the update queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> tasksDone.set(true));
		StandIns.await("the flash to end", 40000, tasksDone::get);
		// The refused call's "error" is removed, so the list holds only the first update's
		// callbacks.
		calls.remove("error");
		assertEquals(Arrays.asList("start", "10", "20", "20", "90", "95", "100", "complete"), calls);
		StandIns.await("the box's image", 5000, image::exists);
		assertArrayEquals(Arrays.copyOf(firmware, 4 * 256), Files.readAllBytes(image.toPath()));
	}

	@Test
	public void aFileThatIsNoBinOrIsMissingIsRefused() throws Exception {
		StandIns.startBox();
		// A file whose name does not end in .bin is refused with InvalidParameterException; a
		// missing .bin gets "start" and then FileNotFoundException.
		flash(folder.newFile("firmware.zip"));
		assertTrue(error instanceof InvalidParameterException);

		calls.clear();
		flash(new File(folder.getRoot(), "missing.bin"));
		assertTrue(error instanceof FileNotFoundException);
		assertEquals(Arrays.asList("start", "error"), calls);
	}

	@Test
	public void aBoxThatNeverBootsTimesOut() throws Exception {
		StandIns.startBox("--silent");
		File bin = folder.newFile("firmware.bin");
		Files.write(bin.toPath(), new byte[300]);
		// The box never answers, so after progress 10 the update ends in a TimeoutException.
		flash(bin);
		assertTrue(error instanceof TimeoutException);
		assertEquals(Arrays.asList("start", "10", "error"), calls);
	}

	@Test
	public void theOtaCacheIsMadeAndEmptied() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File cache = OtaCacheDirectory.ensureExistOTAFilesDir(context);
		// The cache is the package name's binfile folder under external storage. clearCache
		// empties it but keeps the folder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/binfile"), cache);
		assertTrue(new File(cache, "old.bin").createNewFile());
		OtaCacheDirectory.clearCache(context);
		assertTrue(cache.isDirectory());
		assertEquals(0, cache.list().length);
	}
}
