/*
 * Pairs a number with a message string and prints them as one numbered line that ends in a
 * newline.
 */
package com.ellaza.obd;

public final class OilCheckMessage {
	public int nid;
	public String msg;
	
	public OilCheckMessage(int nid, String msg) {
		this.nid = nid;
		this.msg = msg;
	}
	
	/**
	 * For nid 3 and msg done, this returns "3. done" followed by a newline.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(nid).append(". ")
			.append(msg).append("\n");
		return builder.toString();
	}
}
