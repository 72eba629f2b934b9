/*
 * Holds one product right entry: a product id, an int status and a deadline kept as a string.
 */
package com.ellaza.obd;

public class OBDFuncRightListItem {
	public String productId;
	public int productStatus;
	public String deadline;
	public OBDFuncRightListItem(){}
	public OBDFuncRightListItem(String productId, int productStatus, String deadline){
		this.productId =productId;
		this.productStatus =productStatus;
		this.deadline =deadline;
	}
	
	@Override
	public String toString() {
		// Fields are joined with no separators, e.g.
		// "OBDFuncRightListItem{[productId]=A[productStatus]=1[deadline]=null}".
		return "OBDFuncRightListItem{"+
				"[productId]="+productId+
				"[productStatus]="+productStatus+
				"[deadline]="+deadline+ '}';
	}
}
