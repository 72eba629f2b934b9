package com.ellaza.obd.example;

import android.content.Context;

import com.ellaza.obd.DeviceService;
import com.ellaza.obd.Firmware;
import com.ellaza.obd.Manager;
import com.ellaza.obd.ObdContext;
import com.ellaza.obd.SessionInfo;
import com.ellaza.obd.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, on the box and upgrade server stand-ins, with Robolectric as the
 * Android host: connect the box, read its version and live data, check for new firmware, download
 * it and flash it. Run it with: mvn -q test -Dtest=ObdExample
 */
@RunWith(RobolectricTestRunner.class)
public class ObdExample {

	private volatile Firmware.EventData firmwareEvent;
	private volatile int downResult = -1;
	private volatile int flashResult = -1;

	private final Firmware.UpgradeCallback callback = new Firmware.UpgradeCallback() {
		@Override
		public void onDownResult(int statusCode, File file) {
			System.out.println("download result " + statusCode + ": " + file);
			downResult = statusCode;
		}

		@Override
		public void onDownProgress(int downloaded, int total) {
			System.out.println("downloaded " + downloaded + " of " + total + " bytes");
		}

		@Override
		public void onFlashResult(int statusCode, File file) {
			System.out.println("flash result " + statusCode + ": " + file);
			flashResult = statusCode;
		}

		@Override
		public void onFlashProgress(int flashed, int total) {
			System.out.println("flashed " + flashed + " %");
		}
	};

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();

		// The stand-ins: a box with an older firmware, and a server offering a newer one.
		File work = Files.createTempDirectory("obd-example").toFile();
		File image = new File(work, "box-image.bin");
		StandIns.startBox("--version", "ELM327 v1.5 MAPBAR627H v1.6.1020", "--rpm", "2100", "--speed", "48",
				"--vin", "LSVAU033512345678", "--image", image.getPath());
		byte[] bin = new byte[1000];
		new Random().nextBytes(bin);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(work, "MAPBAR627H_v1.6.1040.zip")))) {
			zip.putNextEntry(new ZipEntry("MAPBAR627H_v1.6.1040/MAPBAR627H_v1.6.1040.bin"));
			zip.write(bin);
		}
		System.setProperty(Manager.SERVER_HOST_PROPERTY, StandIns.startServer(work));

		// The app: start the SDK, open the box, and read it.
		ObdContext.configSerialport(StandIns.BOX, 115200, 1000, false);
		Manager.getInstance().init(app);
		SessionInfo.getCurrent().userId = "example-user";
		SessionInfo.getCurrent().token = "example-token";
		Manager.getInstance().addListener((event, data) -> {
			System.out.println("SDK event " + event + ": " + data);
			if (event == 86) {
				firmwareEvent = (Firmware.EventData) data;
			}
		});
		DeviceService.getInstance().init(app);
		Manager.getInstance().openDevice("box-1");
		System.out.println("box version: " + Manager.getInstance().getOBDVersion().replace("\r", " ").trim());
		long liveUntil = System.currentTimeMillis() + 1500;
		StandIns.await("live data", 5000, () -> System.currentTimeMillis() > liveUntil);

		// Firmware: check, then download and flash the newer one.
		Firmware firmware = Firmware.getInstance(app);
		firmware.initParma("Brand", "Series", "Model");
		firmware.checkNewVersion("1");
		StandIns.await("the firmware check", 10000, () -> firmwareEvent != null);
		Firmware.VersionInfo info = (Firmware.VersionInfo) firmwareEvent.getRspObj();
		System.out.println("firmware check: code " + firmwareEvent.getRspCode() + ", newest " + info.getVersion()
				+ " at " + info.getBinUrl());
		firmware.upgrade(info, callback);
		StandIns.await("the download", 10000, () -> downResult != -1);
		firmware.upgrade(info, callback);
		StandIns.await("the flash", 60000, () -> flashResult != -1);
		StandIns.await("the box's image", 5000, image::exists);
		System.out.println("the box holds " + image.length() + " bytes; the firmware's " + bin.length
				+ " bytes match: " + java.util.Arrays.equals(bin, java.util.Arrays.copyOf(Files.readAllBytes(image.toPath()), bin.length)));

		DeviceService.getInstance().cleanup();
		StandIns.stopBox();
	}
}
