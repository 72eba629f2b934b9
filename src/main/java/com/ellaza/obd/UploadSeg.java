package com.ellaza.obd;

import com.ellaza.obd.serial.utils.OutputStringUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 固件分段: writes the bootloader frames of a firmware file, in the layout of
 * FirmwareUpdateManagerImpl: command, index high and low byte, the low byte inverted, 256 data
 * bytes, checksum (low byte of the data bytes' sum), three zero bytes.
 */
final class UploadSeg {

	private static final int DATA_SIZE = 256;
	static final byte CMD_END = 4;

	private final long mFileLength;
	private final byte[] mData = new byte[DATA_SIZE];
	private final byte[] mFrame = new byte[DATA_SIZE + 8];
	/** Index of the last data frame written, counted from 1. */
	private int mIndex = 0;

	UploadSeg(long fileLength) {
		mFileLength = fileLength;
	}

	/** The next segment's 256 data bytes. */
	void setData(byte[] data) {
		System.arraycopy(data, 0, mData, 0, DATA_SIZE);
	}

	/**
	 * Writes a data frame with the segment's running index, or for command 4 the end frame (index
	 * 0 and zero data).
	 */
	void swUpBootWrite(byte command, OutputStream out) throws IOException {
		boolean end = command == CMD_END;
		int index = end ? 0 : ++mIndex;
		mFrame[0] = command;
		mFrame[1] = (byte) (index >> 8);
		mFrame[2] = (byte) index;
		mFrame[3] = (byte) ~index;
		int sum = 0;
		for (int i = 0; i < DATA_SIZE; i++) {
			mFrame[4 + i] = end ? 0 : mData[i];
			sum += mFrame[4 + i];
		}
		mFrame[260] = (byte) sum;
		out.write(mFrame);
		out.flush();
	}

	static String bytes2String(byte[] bytes) {
		return OutputStringUtil.toHexString(bytes);
	}

	@Override
	public String toString() {
		return "UploadSeg [fileLength=" + mFileLength + ", index=" + mIndex + ", command=" + mFrame[0] + "]";
	}
}
