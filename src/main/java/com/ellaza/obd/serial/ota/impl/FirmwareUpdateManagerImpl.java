/*
 * Flashes a .bin firmware image to a bootloader over a serial port, one blocking step after
 * another. It checks the file, opens the port, drains stale input and repeats ATBOOT until the
 * exact NAK B reply arrives. It then sends the image in 256-byte numbered frames plus a closing
 * frame, and each one must be answered with ACK. Frames are built in two reused member buffers, so
 * one instance must not run two updates at once. Any exception ends in onError.
 */
package com.ellaza.obd.serial.ota.impl;

import com.ellaza.obd.serial.ota.FirmwareUpdateCallback;
import com.ellaza.obd.serial.ota.FirmwareUpdateManager;
import com.ellaza.obd.serial.utils.LogHelper;
import com.ellaza.obd.serial.utils.MyFileReader;
import com.ellaza.obd.serial.utils.OutputStringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

/**
 * 执行升级的逻辑过程 只处理执行任务，异步执行由代理类处理
 *
 */
final class FirmwareUpdateManagerImpl implements FirmwareUpdateManager {

	private final static String TAG = FirmwareUpdateManagerImpl.class
			.getSimpleName();

	private final static byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private final static byte TEMINAL_R = 0x0D;

	// BootLoader 响应指令
	public static byte TEMINAL_CMD = 0x3E;//'>'
	private final static byte[] RESPONSE_END = { TEMINAL_R };///\r
	private final static byte[] RESPONSE_ATBOOT = { 0x41, 0x54,
			0x42, 0x4F, 0x4F, 0x54, TEMINAL_R };//ATBOOT\r
	private final static byte[] RESPONSE_NAK_B = { NAK, 0x42,
			TEMINAL_R };//NAK B\r

	// BootLoader 指令
	private final static byte[] CMD_ATBOOT = "ATBOOT\r".getBytes();
	private final static byte[] CMD_ATI = "ATI\r".getBytes();

	private final static int TIMEOUT_WAIT_NAK = 30 * 1000;
	//升级数据包单次请求最长时限
	private final static int TIMEOUT_ONE_CMD = 200;

	private final static int DATA_SECTION_SIZE = 256;

	private final static byte SOH = 0x01;
	private final static byte SOH_END = 0x04;

	private final static int PROGRESS_PERCENT_10 = 10;
	private final static int PROGRESS_PERCENT_20 = 20;
	private final static int PROGRESS_PERCENT_90 = 90;
	private final static int PROGRESS_PERCENT_95= 95;
	private final static int PROGRESS_PERCENT_100 = 100;

	/**
	 * Frame layout: 1 command byte, 2 index bytes, 1 complement byte, 256 data bytes, 1 checksum
	 * byte and 3 zero bytes, 264 bytes in all.
	 */
	private final byte[] mPackageBuffer = new byte[DATA_SECTION_SIZE + 8];
	private final byte[] mDataBuffer = new byte[DATA_SECTION_SIZE];

	private OtaSerailPortConnection otaSerailPortConnection;

	public FirmwareUpdateManagerImpl(
			OtaSerailPortConnection otaSerailPortConnection) {
		super();

		if (otaSerailPortConnection == null)
			throw new NullPointerException();

		this.otaSerailPortConnection = otaSerailPortConnection;
	}

	/**
	 * 创建连接串口 BootLoader模式
	 * 发送文件
	 * 执行完成后关闭串口
	 */
	@Override
	public void updateFirware(File firmwareFile, FirmwareUpdateCallback callback) {

        // Stays true unless the NAK B reply arrives, so the handshake loop running out of time
        // becomes a TimeoutException.
        boolean failureIfBootLoader = true;
        // onStart fires before any check, so a null or invalid file gives onStart followed by
        // onError.
        if (callback != null) callback.onStart(firmwareFile);
		try {
			if (firmwareFile == null)
				throw new NullPointerException();
			if (!firmwareFile.getName().endsWith(".bin"))
				throw new InvalidParameterException("指定的文件不是一个有效的固件文件"
						+ firmwareFile.getName());
			if (!firmwareFile.exists() || !firmwareFile.isFile()){
				throw new FileNotFoundException(firmwareFile.getPath());
            }
            printf(TAG, String.format("## 准备刷新固件 file length =%s, file=%s", firmwareFile.length(), firmwareFile.getPath()));
            // 连接串口
			otaSerailPortConnection.start();
            /** 进度条 10 串口打开 **/
            if (callback != null) callback.onProgress(PROGRESS_PERCENT_10);

            // 清空缓存区
            byte[] response = null;
			clearByteArray(mPackageBuffer);
            // Drains whatever the port already holds, waiting up to 500 ms, so stale bytes are not
            // read as the handshake reply; the result is only logged.
            response = otaSerailPortConnection.tryReadOnce(500);
            printf(TAG, String.format("## 尝试读取一次缓冲区: %s", response == null ? null : OutputStringUtil.transferForPrint(response)));

			byte[] binFileBytes = MyFileReader.readAllBytes2(firmwareFile);

			int dataLength = binFileBytes.length;

			long startTime = Calendar.getInstance().getTimeInMillis();
			int index = 0;
			//尝试连接波特率， 并等待nak
			long endTime = 0;
			// Each pass sends ATBOOT and waits up to 200 ms for one chunk of input. A reply must
			// match as one whole chunk. NAK B ends the loop. An echoed ATBOOT line, a bare
			// carriage return, silence or anything else leads to another pass, until 30 s have
			// passed since startTime.
			do {
                //发送 ATBOOT
				otaSerailPortConnection.sendData(CMD_ATBOOT);
                //等待回复
                response = otaSerailPortConnection.tryReadOnce(TIMEOUT_ONE_CMD);
                printf(TAG, String.format("#### [第%s次]尝试，结果=%s", index, response == null ? null : OutputStringUtil.toHexString(response)));
				if(response != null 
						&& (Arrays.equals(RESPONSE_ATBOOT, response) 
								|| Arrays.equals(RESPONSE_END, response))){
				}else if(response != null && Arrays.equals(RESPONSE_NAK_B, response)){
					failureIfBootLoader = false;
					endTime = Calendar.getInstance().getTimeInMillis();
					printf(TAG, "## 成功收到 NAK_B，耗时" + (endTime - startTime));
					break;
				}
                index++;
				endTime = Calendar.getInstance().getTimeInMillis();
			} while (endTime - startTime < TIMEOUT_WAIT_NAK);

			if (failureIfBootLoader) {
				throw new TimeoutException("连接超时，无法进入boot模式");
			}

            /** 进度条 20 启动连接 **/
            if (callback != null) callback.onProgress(PROGRESS_PERCENT_20);

			int packageIndex = 1;
			// 未收到ACK时重发同一帧
			for (int i = 0; i < dataLength; ) {
				// Offsets run 0, 256, 512 and so on. A 1000-byte image takes four data frames, and
				// the last one carries 232 real bytes.
				byte[] data = readDataByBinFile(i, binFileBytes);
                byte[] request = makeRequestContent(SOH, packageIndex, data);

				printf(TAG, String.format("## [第%s帧],构造中", packageIndex));
				response = otaSerailPortConnection.sendAndReceive(request,TEMINAL_R);//应答

				if (response != null && response.length > 0
						&& response[0] == ACK) {
					printf(TAG, String.format("## [第%s帧] done!, 进度 %s%%。  %s/%s",
							packageIndex, (int) (i / (float) dataLength * 100), i, dataLength));
					raiseOnProgress(i, dataLength, callback);
					i += DATA_SECTION_SIZE;
					packageIndex++;
				} else {
					printf(TAG, String.format("## [第%s帧] falure!!!", packageIndex));
				}
			}
			//发送最后一包
			if (!sendLastPackage(packageIndex))
				throw new Exception("最后一帧数据包异常");

            /** 进度条 90 数据发送完成 **/
            if (callback != null) callback.onProgress(PROGRESS_PERCENT_90);
			
			// 90 and 95 are reported one right after the other before the port closes; 100 and
			// onComplete come only after stop.
			if (callback != null) callback.onProgress(PROGRESS_PERCENT_95);
			/** 关闭串口 **/
			otaSerailPortConnection.stop();
			/** 进度条 100 完成烧写 100%**/
			if (callback != null) callback.onProgress(PROGRESS_PERCENT_100);
			if (callback != null) callback.onComplete();
			
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) callback.onError(e);
		}
	}

	/**
	 * Maps the byte offset to 20 plus up to 60 points and reports only exact multiples of ten, so
	 * some tens can be skipped or repeated. For a 1024-byte image, offsets 0, 256, 512 and 768
	 * give 20, 35, 50 and 65, so only 20 and 50 are reported.
	 */
	private static void raiseOnProgress(int index, int dataLength, FirmwareUpdateCallback callback){
		if(callback == null)
			return;
		/** 进度条 20 ~ 80间 **/
		int percent = PROGRESS_PERCENT_20 + 
				(int) (index / (float) dataLength * 100 * 0.6);
		if(percent % 10 == 0){
			callback.onProgress(percent);
		}
	}

	/**
	 * The closing frame carries SOH_END, index 0 and 256 zero bytes, which gives index bytes 00 00
	 * FF and checksum 0.
	 */
	private boolean sendLastPackage(int packageIndex) throws IOException {
		printf(TAG, String.format("## [第%s帧] done!!!", packageIndex));
		byte[] request = makeRequestContent(SOH_END, 0, new byte[DATA_SECTION_SIZE]);
		byte[] response = otaSerailPortConnection.sendAndReceive(request, TEMINAL_R);
		if (response != null && response[0] == ACK) {
			printf(TAG, String.format("## [第%s帧] done!!!", packageIndex));
			return true;
		} else {
			printf(TAG, String.format("## [第%s帧] falure!!!", packageIndex));
			return false;
		}
	}

	/**
	 * 分割程序
	 */
	private byte[] readDataByBinFile(int index, byte[] binFileBytes)
			throws Exception {
		// The last slice may be short: the copy length shrinks and the cleared buffer pads the
		// rest with zeros. For a 1000-byte image at index 768, len is 232 and 24 zero bytes
		// follow. The returned array is the shared member buffer, and the next call overwrites it.
		int maxSize = index + DATA_SECTION_SIZE;

		int len = DATA_SECTION_SIZE;
		if (maxSize > binFileBytes.length) {
			len = binFileBytes.length - index;
		}
		clearByteArray(mDataBuffer);
		System.arraycopy(binFileBytes, index, mDataBuffer, 0, len);
		return mDataBuffer;
	}

	/**
	 * Requires exactly 256 data bytes and writes into the shared mPackageBuffer, so the caller
	 * must send each frame before building the next.
	 */
	private byte[] makeRequestContent(byte sohCmd,int packageIndex, byte[] data) {
		if(data == null)
			throw new NullPointerException("data数据包不能为空");
		if(data.length != DATA_SECTION_SIZE)
			throw new NullPointerException("data数据包长度必须等于" + DATA_SECTION_SIZE);
		
		clearByteArray(mPackageBuffer);
		mPackageBuffer[0] = sohCmd;
		mPackageBuffer[1] = (byte) ((packageIndex >> 8) & 0xFF);//帧索引高字节
		mPackageBuffer[2] = (byte) (packageIndex & 0xFF);//帧索引低字节
		// For index 300 (0x012C) the index bytes are 01 2C and the complement is D3; only the low
		// byte gets a complement.
		mPackageBuffer[3] = (byte) ((mPackageBuffer[2] ^ 0xFF) & 0xFF);//低字节反码
		int sum = 0;
		for (int i = 0; i < DATA_SECTION_SIZE; i++) {//数据包
			mPackageBuffer[4 + i] = data[i];
			// Bytes are added as signed values, but the sum has the same low 8 bits as the
			// unsigned sum, so masking with 0xFF gives the sum modulo 256.
			sum += data[i];//累加校验和
		}
		/**
		 *260:         校验和
		 *261：        保留字节，扩展用，置零
		 *262：        保留字节，扩展用，置零
		 *263：        保留字节，扩展用，置零
		 * **/
		mPackageBuffer[260] = (byte) (sum & 0xFF);//校验和
		mPackageBuffer[261] = 0;
		mPackageBuffer[262] = 0;
		mPackageBuffer[263] = 0;
		return mPackageBuffer;
	}

	private static void clearByteArray(byte[] bytes){
		for (int i = 0; i < bytes.length; i++) {
		    bytes[i] = 0;
		}
	}
	
	private void printf(String tag, String msg){
		if(DEBUG){
			LogHelper.d(tag, msg);
		}
	}
	
	/**
	 * Off, so printf here and the connection's print stay silent.
	 */
	static final boolean DEBUG = false;
}
