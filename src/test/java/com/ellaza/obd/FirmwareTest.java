/*
 * Tests run Firmware's version check and download against a server that StandIns starts over zips
 * built in a class-level temporary folder, with Manager pointed at it through
 * SERVER_HOST_PROPERTY. A check stores the box's version in Db, either directly or through a
 * connected box. It then calls checkNewVersion and waits for the first event 86, whose EventData
 * carries a response code and, on success, a VersionInfo. A download goes through down, which
 * waits until downResult leaves -1. The tests cover the good path, the server's refusals, answers
 * taken from stored state when offline, and a failing download.
 */
package com.ellaza.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checking for new firmware on the upgrade server stand-in, and downloading it. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	/**
	 * OLD's firmware has a newer zip on the server, while NEWEST matches the newest zip and so
	 * gets no new version.
	 */
	static final String OLD = "ELM327 v1.5 MAPBAR627H v1.6.1020";
	static final String NEWEST = "ELM327 v1.5 MAPBAR627H v1.6.1040";
	static final String VIN = "1HGCM82633A004352";
	static final byte[] BIN = "newest firmware image".getBytes();

	@ClassRule
	public static TemporaryFolder zips = new TemporaryFolder();
	static String server;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Firmware.EventData> events = new CopyOnWriteArrayList<Firmware.EventData>();
	private final Manager.Listener listener = (event, data) -> {
		if (event == 86) {
			events.add((Firmware.EventData) data);
		}
	};
	private Firmware firmware;

	/** A firmware zip laid out as Firmware.binFile expects: NAME.zip holding NAME/NAME.bin. */
	static void zip(File folder, String name, byte[] bin) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, name + ".zip")))) {
			out.putNextEntry(new ZipEntry(name + "/" + name + ".bin"));
			out.write(bin);
		}
	}

	@BeforeClass
	public static void startServer() throws IOException {
		zip(zips.getRoot(), "MAPBAR627H_v1.6.1020", "older".getBytes());
		zip(zips.getRoot(), "MAPBAR627H_v1.6.1040", BIN);
		zip(zips.getRoot(), "BLV_v2.0.6", BIN);
		server = StandIns.startServer(zips.getRoot());
	}

	@Before
	public void setUp() {
		// Every test starts pointed at the started server; theServersOtherAnswersAreReported later
		// moves the property to a host where the request fails.
		System.setProperty(Manager.SERVER_HOST_PROPERTY, server);
		Manager.getInstance().init(context);
		Manager.getInstance().addListener(listener);
		ObdContext.configSerialport(StandIns.BOX, 38400, 1000, false);
		SessionInfo.getCurrent().userId = "u1";
		SessionInfo.getCurrent().token = "t1";
		firmware = Firmware.getInstance(context);
		firmware.initParma("Brand", "Series", "Model");
	}

	@After
	public void tearDown() {
		Manager.getInstance().removeListener(listener);
		DeviceService.getInstance().cleanup();
		StandIns.stopBox();
	}

	/**
	 * Clears earlier events, makes obdMac the box to check, and returns the first event 86 that
	 * follows checkNewVersion.
	 */
	private Firmware.EventData check(String obdMac) {
		events.clear();
		SessionInfo.getCurrent().obdMac = obdMac;
		firmware.checkNewVersion("1");
		StandIns.await("event 86", 10000, () -> !events.isEmpty());
		return events.get(0);
	}

	private static UpgradeRecorder down(Firmware firmware, Firmware.VersionInfo info) {
		UpgradeRecorder download = new UpgradeRecorder();
		firmware.down(info, download);
		StandIns.await("download", 10000, () -> download.downResult != -1);
		return download;
	}

	@Test
	public void aConnectedBoxGetsTheNewestFirmwareAndDownloadsIt() throws Exception {
		StandIns.startBox("--version", OLD, "--vin", VIN);
		DeviceService.getInstance().init(context);
		assertTrue(Manager.getInstance().openDevice("box-1"));
		Db db = Db.getInstance(context);
		// The VIN reaches Db some time after the link opens, so the test polls for it before
		// checking the stored version.
		StandIns.await("the box's VIN stored", 10000, () -> VIN.equals(db.queryObdVin("box-1")));
		assertEquals(OLD, db.queryObdVersion("box-1"));

		Firmware.EventData event = check("box-1");
		assertEquals(Firmware.EventData.RSPCODE_RESULT_OK, event.getRspCode());
		Firmware.VersionInfo info = (Firmware.VersionInfo) event.getRspObj();
		assertEquals("v1.6.1040", info.getVersion());
		// The bin URL is the server followed by the path of the zip named after the newer version.
		assertEquals(server + "/firmware/MAPBAR627H_v1.6.1040.zip", info.getBinUrl());
		assertEquals(VIN, info.getObdVin());
		assertFalse(info.isSpec());
		assertFalse(firmware.isForceUpdate());
		assertEquals(OLD, firmware.getVersion());
		assertNotNull(db.queryObdVersionInfo("box-1"));
		assertFalse(firmware.existsNewBinFile());

		UpgradeRecorder download = down(firmware, info);
		assertEquals(Firmware.UpgradeCallback.STATUSCODE_DOWN_OK, download.downResult);
		assertTrue(download.downloaded > 0);
		assertTrue(info.existsBinFile());
		assertTrue(firmware.existsNewBinFile());
		assertArrayEquals(BIN, Files.readAllBytes(info.getBinFile().toPath()));
		// The bin lands under the files directory at OTA/NAME/NAME.bin. Both sides are made
		// canonical, so different spellings of the same path still compare equal.
		assertEquals(new File(context.getFilesDir(), "OTA/MAPBAR627H_v1.6.1040/MAPBAR627H_v1.6.1040.bin").getCanonicalFile(),
				info.getBinFile().getCanonicalFile());

		assertTrue(firmware.isV3());

		// the silent check downloads a new firmware by itself, at most every five days
		firmware.delBin();
		assertFalse(info.existsBinFile());
		SessionInfo.getCurrent().sn = "sn-1";
		events.clear();
		firmware.chechIfSilentDown("1");
		StandIns.await("the silent download", 10000, info::existsBinFile);
		assertEquals(Firmware.EventData.RSPCODE_RESULT_OK, events.get(0).getRspCode());
		events.clear();
		firmware.chechIfSilentDown("1");
		long until = System.currentTimeMillis() + 2000;
		StandIns.await("two seconds", 3000, () -> System.currentTimeMillis() > until);
		assertTrue(events.isEmpty());
	}

	@Test
	public void theServersOtherAnswersAreReported() throws Exception {
		Db db = Db.getInstance(context);
		db.updateObdVersion("box-new", NEWEST);
		// Three refusals follow: a box already on the newest version gets NONEWVERSION, a product
		// with no zip gets NORESULT, and an empty token gets TOKEN_INVALID, after which the
		// session token is set to null.
		assertEquals(Firmware.EventData.RSPCODE_RESULT_FAILED_NONEWVERSION, check("box-new").getRspCode());

		db.updateObdVersion("box-other", "ELM327 v1.5 MAPBAR627Q v1.0.1");
		assertEquals(Firmware.EventData.RSPCODE_RESULT_FAILED_NORESULT, check("box-other").getRspCode());

		SessionInfo.getCurrent().token = "";
		assertEquals(Firmware.EventData.RSPCODE_RESULT_TOKEN_INVALID, check("box-new").getRspCode());
		assertNull(SessionInfo.getCurrent().token);

		System.setProperty(Manager.SERVER_HOST_PROPERTY, "http://127.0.0.1:9");
		assertEquals(Firmware.EventData.RSPCODE_HTTP_FAILED, check("box-new").getRspCode());
	}

	@Test
	public void withoutTheBoxOrANetworkTheStoredStateAnswers() throws Exception {
		// A box with no stored version and no link cannot be checked: READVERSIONDB_FAILED.
		assertEquals(Firmware.EventData.RSPCODE_READVERSIONDB_FAILED, check("box-unknown").getRspCode());

		Db db = Db.getInstance(context);
		db.updateObdVersion("box-1", OLD);
		// The online check for box-1 stores its answer, so the offline check for box-1 later
		// answers from it. box-2 was never checked online and gets READVERSIONDB_NOCONNECTIVITY.
		Firmware.EventData online = check("box-1");
		assertEquals(Firmware.EventData.RSPCODE_RESULT_OK, online.getRspCode());
		db.updateObdVersion("box-blv", "BLV v2.0.5");
		Firmware.EventData blv = check("box-blv");
		assertEquals(Firmware.EventData.RSPCODE_RESULT_OK, blv.getRspCode());
		assertEquals("v2.0.6", ((Firmware.VersionInfo) blv.getRspObj()).getVersion());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes the checks offline, and a download then fails with
		// DOWN_NOCONNECTIVITY.
		shadowOf(cm).setActiveNetworkInfo(null);
		Firmware.EventData offline = check("box-1");
		assertEquals(Firmware.EventData.RSPCODE_RESULT_OK, offline.getRspCode());
		assertEquals("v1.6.1040", ((Firmware.VersionInfo) offline.getRspObj()).getVersion());
		assertEquals(Firmware.UpgradeCallback.STATUSCODE_DOWN_NOCONNECTIVITY,
				down(firmware, (Firmware.VersionInfo) offline.getRspObj()).downResult);

		db.updateObdVersion("box-2", OLD);
		assertEquals(Firmware.EventData.RSPCODE_READVERSIONDB_NOCONNECTIVITY, check("box-2").getRspCode());
	}

	@Test
	public void aDownloadThatFailsIsReported() throws Exception {
		Db.getInstance(context).updateObdVersion("box-1", OLD);
		Firmware.VersionInfo info = (Firmware.VersionInfo) check("box-1").getRspObj();
		// A URL with no zip behind it ends in DOWN_FAILED, and no bin file is left behind.
		info.setBinUrl(server + "/firmware/MISSING_v1.zip");
		assertEquals(Firmware.UpgradeCallback.STATUSCODE_DOWN_FAILED, down(firmware, info).downResult);
		assertFalse(info.existsBinFile());
	}
}
