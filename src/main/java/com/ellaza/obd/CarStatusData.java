/*
 * Holds one snapshot of vehicle status as public int fields that all start at 0. It can be filled
 * field by field after the empty constructor or all at once through the ten-argument constructor,
 * and toString prints every field.
 */
package com.ellaza.obd;

public class CarStatusData {
	public int lights = 0;
	public int doors = 0;
	public int windows = 0;
	public int trunk = 0;
	public int lock = 0;
	public int sunroof = 0;
	public int rpm = 0;
	
	public int lightsdetail = 0;
	
	public int doorsdetail = 0;
	
	public int windowsdetail = 0;
	
	public CarStatusData(){
		
	}
	
	/**
	 * All ten parameters are int and are stored in this order, so two arguments passed in swapped
	 * positions compile without error and end up in the wrong fields.
	 */
	public CarStatusData(int lights, int doors, int windows, int trunk, int lock, int sunroof,int rpm,
			int lightsdetail,int doorsdetail,int windowsdetail) {
		super();
		this.lights = lights;
		this.doors = doors;
		this.windows = windows;
		this.trunk = trunk;
		this.lock = lock;
		this.sunroof = sunroof;
		this.rpm = rpm;
		this.lightsdetail = lightsdetail;
		this.doorsdetail = doorsdetail;
		this.windowsdetail = windowsdetail;
	}

	@Override
	public String toString() {
		// Entries have no separator, so the output reads like
		// "CarStatusData{[lights]=1[doors]=0...}".
		return "CarStatusData{" + "[lights]=" + lights + "[doors]=" + doors
				+ "[windows]=" + windows + "[trunk]=" + trunk + "[lock]="
				+ lock + "[sunroof]=" + sunroof+ "[rpm]=" + rpm
				+ "[lightsdetail]=" + lightsdetail + "[doorsdetail]=" + doorsdetail + "[windowsdetail]=" + windowsdetail
				+ '}';
	}

}
