package com.ellaza.obd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-ins of stubs/ (the OBD box and the upgrade server) for the tests and the
 * example, records what is printed (the engine stand-in's lines), and waits while the main
 * looper runs.
 */
public final class StandIns {

	/** Where the box stand-in links its pseudo-terminal: the SDK's serial port. */
	public static final String BOX = new File("target/obd-box").getAbsolutePath();

	/** Lines printed to System.out since record() was called. */
	public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<String>());

	private static Process box;

	private StandIns() {
	}

	/** Starts the box stand-in with these options, stopping the one before. */
	public static synchronized void startBox(String... options) throws IOException {
		stopBox();
		List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/obd_box.py", BOX));
		command.addAll(Arrays.asList(options));
		box = start(command);
		firstLine(box);
	}

	public static synchronized void stopBox() {
		if (box != null) {
			box.destroy();
			try {
				box.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			box = null;
		}
	}

	/** Starts the upgrade server stand-in on a folder of firmware zips, and gives its URL. */
	public static String startServer(File folder) throws IOException {
		return firstLine(start(Arrays.asList("python3", "stubs/upgrade_server.py", "0", folder.getPath())))
				.replace("upgrade_server: ", "");
	}

	private static Process start(List<String> command) throws IOException {
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return process;
	}

	/** Waits for the stand-in's first line, and prints the lines after it. */
	private static String firstLine(Process process) throws IOException {
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		if (first == null) {
			throw new IOException("stand-in did not start: " + process.info().commandLine().orElse(""));
		}
		Thread printer = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					System.out.println(line);
				}
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		printer.setDaemon(true);
		printer.start();
		return first;
	}

	/** Records what is printed from now on in PRINTED, still printing it. */
	public static void record() {
		PRINTED.clear();
		if (!(System.out instanceof Recorder)) {
			System.setOut(new Recorder(System.out));
		}
	}

	/** Whether a recorded line contains the text. */
	public static boolean printed(String text) {
		return lineOf(text) >= 0;
	}

	/** The index of the first recorded line that contains the text, -1 when none does. */
	public static int lineOf(String text) {
		synchronized (PRINTED) {
			for (int i = 0; i < PRINTED.size(); i++) {
				if (PRINTED.get(i).contains(text)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Runs the main looper, its clock following the real one, until the condition holds. */
	public static void await(String what, long timeoutMs, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static final class Recorder extends PrintStream {
		Recorder(PrintStream out) {
			super(out, true);
		}

		@Override
		public void println(String line) {
			PRINTED.add(line);
			super.println(line);
		}
	}
}
