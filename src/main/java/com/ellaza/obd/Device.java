package com.ellaza.obd;

import com.ellaza.mapdal.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * OBD设备: the ELM327 handshake and the live data that DeviceThread reads through
 * DeviceService.executeCommand.
 */
final class Device {

	private static final String TAG = "Device";

	/**
	 * 实时数据. rpm in 1/min, speed in km/h, and the stored trouble codes such as "P0133".
	 */
	static final class ObdData {
		public int rpm = 0;
		public int speed = 0;
		public String[] dtcs = new String[0];

		@Override
		public String toString() {
			return "ObdData{" + "[rpm]=" + rpm + "[speed]=" + speed + "[dtcs]=" + Arrays.toString(dtcs) + '}';
		}
	}

	final ObdData data = new ObdData();

	/** False until init succeeds, and again once the box no longer answers or the thread stops. */
	volatile boolean valid = false;
	boolean isNewHardware = false;
	boolean shouldCallback = false;
	boolean needCheckup = false;
	boolean needStopTrip = false;
	boolean needClearDTCs = false;
	boolean needDistanceSinceCodeCleared = false;
	boolean needCustomCommand = false;
	String customCommandResult = null;

	Device(int deviceType) {
		Logger.d(TAG, "device type " + deviceType);
	}

	/**
	 * Resets the box, turns the echo off, lets it choose the protocol, and checks that it
	 * reaches the car (0100) and reads a rpm (010C).
	 *
	 * @return a DeviceService.ObdInitError code.
	 */
	int init() {
		valid = false;
		if (command("ATZ") == null || command("ATE0") == null || command("ATSP0") == null) {
			return DeviceService.ObdInitError.other;
		}
		String pids = command("0100");
		if (pids == null) {
			return DeviceService.ObdInitError.other;
		}
		if (lines(pids, "4100").isEmpty()) {
			Logger.e(TAG, "no supported protocol: " + pids);
			return DeviceService.ObdInitError.noSupportedProtocol;
		}
		int rpm = rpm(command("010C"));
		if (rpm < 0) {
			return DeviceService.ObdInitError.rpmInvalid;
		}
		data.rpm = rpm;
		valid = true;
		return DeviceService.ObdInitError.none;
	}

	/**
	 * Reads rpm, speed and the stored trouble codes into data. A request that the box does not
	 * answer marks the device invalid.
	 */
	void update() {
		String rpmReply = command("010C");
		String speedReply = command("010D");
		String dtcReply = command("03");
		if (rpmReply == null || speedReply == null || dtcReply == null) {
			valid = false;
			return;
		}
		int rpm = rpm(rpmReply);
		if (rpm >= 0) {
			data.rpm = rpm;
		}
		List<int[]> speed = lines(speedReply, "410D");
		if (!speed.isEmpty() && speed.get(0).length > 0) {
			data.speed = speed.get(0)[0];
		}
		data.dtcs = dtcs(dtcReply);
	}

	void clearDTCInData() {
		data.dtcs = new String[0];
	}

	/**
	 * @return 0 when the box confirms that the codes are cleared, -1 otherwise.
	 */
	int clearDTCs() {
		String reply = command("04");
		return reply != null && !lines(reply, "44").isEmpty() ? 0 : -1;
	}

	/**
	 * @return the distance since the codes were cleared in km, -1 without an answer.
	 */
	int getDisanceSinceCodeCleared() {
		String reply = command("0131");
		List<int[]> distance = reply == null ? new ArrayList<int[]>() : lines(reply, "4131");
		if (distance.isEmpty() || distance.get(0).length < 2) {
			return -1;
		}
		return distance.get(0)[0] * 256 + distance.get(0)[1];
	}

	void endCustomCommandRequest() {
		needCustomCommand = false;
		customCommandResult = null;
	}

	private static String command(String command) {
		return DeviceService.getInstance().executeCommand(command + "\r");
	}

	/** The rpm of a 010C reply, -1 when it holds none. */
	private static int rpm(String reply) {
		List<int[]> rpm = reply == null ? new ArrayList<int[]>() : lines(reply, "410C");
		if (rpm.isEmpty() || rpm.get(0).length < 2) {
			return -1;
		}
		return (rpm.get(0)[0] * 256 + rpm.get(0)[1]) / 4;
	}

	/** The trouble codes of a 03 reply: two bytes each, 00 00 being none. */
	private static String[] dtcs(String reply) {
		List<String> codes = new ArrayList<String>();
		for (int[] line : lines(reply, "43")) {
			for (int i = 0; i + 1 < line.length; i += 2) {
				if (line[i] != 0 || line[i + 1] != 0) {
					codes.add(String.format("%c%d%X%02X", "PCBU".charAt(line[i] >> 6), (line[i] >> 4) & 3,
							line[i] & 0xF, line[i + 1]));
				}
			}
		}
		return codes.toArray(new String[codes.size()]);
	}

	/**
	 * The data bytes of each line of the reply that starts with the response header (hex, without
	 * spaces, such as "410C"); lines that are no hex bytes are left out.
	 */
	static List<int[]> lines(String reply, String header) {
		List<int[]> lines = new ArrayList<int[]>();
		for (String line : reply.split("[\r\n]+")) {
			String hex = line.replace(" ", "");
			if (hex.startsWith(header) && hex.length() % 2 == 0 && hex.matches("[0-9A-Fa-f]*")) {
				int[] bytes = new int[(hex.length() - header.length()) / 2];
				for (int i = 0; i < bytes.length; i++) {
					int at = header.length() + 2 * i;
					bytes[i] = Integer.parseInt(hex.substring(at, at + 2), 16);
				}
				lines.add(bytes);
			}
		}
		return lines;
	}
}
