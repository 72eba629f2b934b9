/*
 * Holds the full details of one stored report and its item results, built by the package-private
 * constructor and printed by toString. The constructor copies the first ncountItem entries of the
 * given array into a new array, so after a normal build the count field and the array length
 * match.
 */
package com.ellaza.obd;

import java.util.Arrays;

/**
 * 
 * @ClassName: OilCheckGetReportDetail
 * @Description: 获取本地报告详细信息数据结构
 *
 */
public final class OilCheckGetReportDetail {
	/**报告的ID（根据ID读取每一个报告) */
	public long nreportid;
	/**车辆的sn */
	public String strsn;
	/**车辆的型号、品牌 */
	public String strcarinfo;
	/**车牌号码	 */
	public String strlicenseplate; 
	/**检测时间  */
	public long nchecktime;
	/*检测得分 */
	public int nscore;
	/*检查的描述 */
	public String strchecktitle;
	/*检测的条件 */
	public String strcheckcnd;
	/*检测的项目数量 */
	public int ncountItem;
	/*详细检查项目 */
	public OilCheckReportItem[] t_pReItem;

	/**
	 * The constructor is package-private, so only code in com.ellaza.obd can build a report
	 * detail.
	 */
	OilCheckGetReportDetail(long nreportid, String strsn, String strcarinfo,
	 String strlicenseplate, long nchecktime, int nscore, String strchecktitle, String strcheckcnd,
	 int ncountItem,OilCheckReportItem[] t_pReItem){
		
		// With a null item array the constructor returns before any assignment, so every field
		// keeps its default: ids, times, score and count are 0, and the strings and t_pReItem are
		// null.
		if(t_pReItem == null){
			return;
		}
		
		this.nreportid = nreportid;
		this.strsn=strsn;
		this.strcarinfo=strcarinfo;
		this.strlicenseplate=strlicenseplate;
		this.nchecktime=nchecktime;
		this.nscore=nscore;
		this.strchecktitle=strchecktitle;
		this.strcheckcnd=strcheckcnd;
		this.ncountItem=ncountItem;
		
		// The array is sized by ncountItem, not by the argument's length. With a count of 3 and an
		// array of 5, only items 0 to 2 are kept. An array of 2 throws
		// ArrayIndexOutOfBoundsException at j = 2, and a negative count throws
		// NegativeArraySizeException.
		this.t_pReItem = new OilCheckReportItem[this.ncountItem];
		for(int j=0; j < this.ncountItem; j++){
			this.t_pReItem[j] = t_pReItem[j];
		}
 	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OilCheckGetReportDetail [nreportid=");
		builder.append(nreportid);
		builder.append(", strsn=");
		builder.append(strsn);
		builder.append(", strcarinfo=");
		builder.append(strcarinfo);
		builder.append(", strlicenseplate=");
		builder.append(strlicenseplate);
		builder.append(", nchecktime=");
		builder.append(nchecktime);
		builder.append(", nscore=");
		builder.append(nscore);
		builder.append(", strchecktitle=");
		builder.append(strchecktitle);
		builder.append(", strcheckcnd=");
		builder.append(strcheckcnd);
		builder.append(", ncountItem=");
		builder.append(ncountItem);
		builder.append(", t_pReItem :");
		// Arrays.toString prints null when t_pReItem was never set; otherwise it calls each item's
		// toString.
		builder.append(Arrays.toString(t_pReItem)).append("]");
		return builder.toString();
	}
}
