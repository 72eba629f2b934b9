/*
 * Holds one measured item of a report: its value, unit, allowed minimum and maximum, and failure
 * cause. The package-private constructor stores them and toString prints them.
 */
package com.ellaza.obd;

/**
 * 
 * @ClassName: OilCheckReportItem
 * @Description: 获取本地报告详细信息Item数据结构
 *
 */

public final class OilCheckReportItem {
	/**检测项目名称 */
	public String strname;
	/**检测项目值 */
	public double dvalue;
	/**检测项目单位	 */	
	public String strunit; 
	/**检测项目 的最小值	  */
	public double dmin;
	/*检测项目 的最大值 */
	public double dmax;
	/*失败原因	 */
	public String strfailedcause;

	
	/**
	 * dmin and dmax are stored as given; nothing checks that dvalue lies between them or that dmin
	 * is not above dmax.
	 */
	OilCheckReportItem(String strname, double dvalue, String strunit, double dmin,
	 double dmax, String strfailedcause){
		
		this.strname = strname;
		this.dvalue=dvalue;
		this.strunit=strunit;
		this.dmin=dmin;
		this.dmax=dmax;
		this.strfailedcause=strfailedcause;

 	}	
	/**
	 * The value is printed under the label strvalue, even though the field is the double dvalue.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(" strname (strname=");
		builder.append(this.strname);
		builder.append(", strvalue=");
		builder.append(this.dvalue);
		builder.append(", strunit=");
		builder.append(this.strunit); 
		builder.append(", dmin=");
		builder.append(this.dmin);
		builder.append(", dmax=");
		builder.append(this.dmax);
		builder.append(", strfailedcause=");
		builder.append(this.strfailedcause).append(")");
	
		return builder.toString();
	}
}
