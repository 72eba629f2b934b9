/*
 * Holds one response of product right data for a device: the server time, the imei, the last
 * modification time and an array of OBDFuncRightListItem entries. toString prints every entry
 * through the entry's own toString.
 */
package com.ellaza.obd;

import java.util.Arrays;

public class OBDFuncRightData {
	public long serverTime;
	public String imei;
	public long lastModTime;
	public OBDFuncRightListItem[] OBDFuncRightList;
	public OBDFuncRightData(){}
	public OBDFuncRightData(long serverTime, String imei, long lastModTime,OBDFuncRightListItem[] mOBDFuncRightList){
		this.serverTime	=serverTime;
		this.imei = imei;
		this.lastModTime = lastModTime;
		this.OBDFuncRightList = mOBDFuncRightList;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OBDFuncRightData [serverTime=");
		sb.append(serverTime);
		sb.append(", imei=");
		sb.append(imei);
		sb.append(", lastModTime=");
		sb.append(lastModTime);
		sb.append(", OBDFuncRightList=");
		// Arrays.toString prints "null" for a null array and "[]" for an empty one.
		sb.append(Arrays.toString(OBDFuncRightList));
		sb.append("]");
		return sb.toString();
	}
	
}
