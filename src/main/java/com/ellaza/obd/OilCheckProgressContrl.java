/*
 * Holds one progress reading of a running check, the progress value and the current step, as
 * public fields set by the constructor and printed by toString.
 */
package com.ellaza.obd;

/**
 * 
 * @ClassName: OilCheckProgressContrl
 * @Description: 获取检测进度值数据结构
 * 
 */
public final class OilCheckProgressContrl {
	/** 检测进度值 */
	public int nprogress;
	/*ECU的状态：0 正在准备状态 1发动中 2加速中 3 急加或急减 4 匀速中 */
	public int ntaskstep;

	/**
	 * Neither value is range-checked, so a step outside the codes listed above is stored as given.
	 */
	public OilCheckProgressContrl(int nprogress, int ntaskstep) {
		this.nprogress = nprogress;
		this.ntaskstep = ntaskstep;
	}	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OilCheckProgressContrl [nprogress=");
		builder.append(nprogress);
		builder.append(", ntaskstep=");
		builder.append(ntaskstep).append("]");
	    return builder.toString();
	  }
}
