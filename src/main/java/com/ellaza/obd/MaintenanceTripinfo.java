/*
 * Holds one set of maintenance trip values as public int fields, filled once by the constructor
 * and printed by toString for logging. Nothing here validates or derives a value, and the fields
 * stay writable after construction.
 */
package com.ellaza.obd;

/**
 * 
 * @Description: 维护参数
 *
 */
public final class MaintenanceTripinfo {
	/** 总里程 */
	public int totalMileage;
	/** 剩余里程 */
	public int remainMileage;
	/** 剩余时间 */
	public int remainTime;
	/** 超过里程 */
	public int overMileage;
	/** 超过时间 */
	public int overTime;
	/** 冲表里程 */
	public int rechargeMileage;
	/** 维护类型 */
	public int Maintenancetype;

	/**
	 * Copies each of the seven arguments into the field of the same name; no range or sign check
	 * is made, so negative values are kept as given.
	 */
	public MaintenanceTripinfo(int totalMileage, int remainMileage,
			int remainTime, int overMileage, int overTime,
			int rechargeMileage, int Maintenancetype) {
		this.totalMileage = totalMileage;
		this.remainMileage = remainMileage;
		this.remainTime = remainTime;
		this.overMileage = overMileage;
		this.overTime = overTime;
		this.rechargeMileage = rechargeMileage;
		this.Maintenancetype = Maintenancetype;
	}

	/**
	 * Output starts with the label MaintenanceParameters rather than the class name, so log
	 * searches must use that label.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MaintenanceParameters [totalMileage=");
		builder.append(totalMileage);
		builder.append(", remainMileage=");
		builder.append(remainMileage);
		builder.append(", remainTime=");
		builder.append(remainTime);
		builder.append(", overMileage=");
		builder.append(overMileage);
		builder.append(", overTime=");
		builder.append(overTime);
		builder.append(", rechargeMileage=");
		builder.append(rechargeMileage);
		builder.append(", Maintenancetype=");
		builder.append(Maintenancetype);
		builder.append("]");
		return builder.toString();
	}
}
