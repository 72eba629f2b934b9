package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the JNI serial port library android_serialport_api, which no registry serves for
 * the JVM. It opens the device file for reading and writing, which works on a tty or a
 * pseudo-terminal such as the one of the box stand-in (stubs/obd_box.py). The line settings
 * (baud rate, flags) are left to the device.
 */
public class SerialPort {

	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	/**
	 * @throws IOException when the device does not exist or cannot be opened.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.exists()) {
			throw new IOException("No such serial device: " + device);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
}
