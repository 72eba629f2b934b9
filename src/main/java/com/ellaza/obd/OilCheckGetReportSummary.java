/*
 * Holds the summary of one stored report as public fields, set once by the constructor and printed
 * by toString.
 */
package com.ellaza.obd;

/**
 * 
 * @ClassName: OilCheckGetReportSummary
 * @Description:获取本地报告列表
 *
 */

public final class OilCheckGetReportSummary {
	// 报告的ID（根据ID读取每一个报告)
	public long nreportid;
	/* 检测的结果描述 */
	public String strcheckresult; 
	/* 检测的时间 */
	public long nchecktime;
	/* 检测得分 */
	public int nscore;
	/*检测的类型 */
	public int ntype;

	public OilCheckGetReportSummary(long nreportid, String strcheckresult, long nchecktime, int nscore,int ntype) {

		this.nreportid = nreportid;
		this.strcheckresult = strcheckresult;
		this.nchecktime = nchecktime;
		this.nscore = nscore;
		this.ntype=ntype;
	}
	
	/**
	 * Fields are appended with no separator, so id 7, result ok, time 100, score 90 and type 1
	 * print as nreportid = 7strcheckresult = oknchecktime = 100nscore = 90ntype = 1.
	 */
	@Override
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		builder.append("nreportid = ");
		builder.append(nreportid);
		builder.append("strcheckresult = ");
		builder.append(strcheckresult);
		builder.append("nchecktime = ");
		builder.append(nchecktime);
		builder.append("nscore = ");
		builder.append(nscore);
		builder.append("ntype = ");
		builder.append(ntype);
		
		return builder.toString();
	}
}
