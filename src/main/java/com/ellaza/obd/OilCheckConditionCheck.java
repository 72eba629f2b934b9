/*
 * Carries the condition results of the previous check as seven public strings, set by the
 * constructor and joined by toString for logging. No field is parsed, checked or defaulted, so
 * null arguments stay null.
 */
package com.ellaza.obd;

/**
 * 
 * @ClassName: OilCheckConditionCheck
 * @Description: 上次检查异常条件数据结构
 *
 */
public final  class OilCheckConditionCheck {
	/**左上角图标数值 */
	public  String strLink;
	/**转速与车速值 */
	public  String strRpmSpeed;
	/**条件状态值 */
	public  String strDTC; 
	/**条件状态值 */
	public  String strWT;
	/**条件状态值 */
	public  String strEL;
	/*当前命令不支持 */
	public  String strCmdNoSuppert;
	/*其他错误 */
	public  String strErrorOther;	
	
	/**
	 * Arguments are matched to fields only by position, so passing two strings in swapped order,
	 * such as strWT and strEL, raises no error.
	 */
	public OilCheckConditionCheck(String strLink,String strRpmSpeed,String strDTC,String strWT,String strEL,
			String strCmdNoSuppert,String strErrorOther){
		this.strLink = strLink;
		this.strRpmSpeed=strRpmSpeed;
		this.strDTC=strDTC;
		this.strWT=strWT;
		this.strEL=strEL;
		this.strCmdNoSuppert=strCmdNoSuppert;
		this.strErrorOther=strErrorOther;
	}
	/**
	 * A null field prints as the text null, because StringBuilder.append(String) writes that for a
	 * null reference.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OilCheckConditionCheck [strLink=");
		builder.append(strLink);
		builder.append(", strRpmSpeed=");
		builder.append(strRpmSpeed);
		builder.append(", strDTC=");
		builder.append(strDTC);
		builder.append(", strWT=");
		builder.append(strWT);
		builder.append(", strEL=");
		builder.append(strEL);
		builder.append(", strCmdNoSuppert=");
		builder.append(strCmdNoSuppert);
		builder.append(", strErrorOther=");
		builder.append(strErrorOther);
		builder.append("]");
		return builder.toString();
	}
	
}
