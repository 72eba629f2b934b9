package com.ellaza.obd;

public final class OilCheckSynReportCountMsg {
	
	/**返回数量为0时，代表服务器上没有新的信息	 */
	public int status;
	
	/** 服务器与本地检测报告总条数 */
	public long localSum;
	
	/**同步报告下载进度值（单位：报告的条数）	 */
	public long download;
	
	/**同步报告上传进度值（单位：报告的条数）*/
	public long upload;
	
	/**同步报告下载成功总数 */
	public long downloadSuccess;
	
	/*同步报告上传成功总数 */
	public long uploadSuccess;
	
	//上次同步时间
	public long lastSyncTime; 
	
	
	/**
	 * The constructor is package-private, so only code in com.ellaza.obd can create it. Status,
	 * counts and lastSyncTime are stored unchanged, and nothing checks the counts against each
	 * other.
	 */
	OilCheckSynReportCountMsg(int status, long localSum, long download, long upload,
		 long downloadSuccess,long uploadSuccess, long lastSyncTime){
		
		this.status = status;
		this.localSum=localSum;
		this.download=download;
		this.upload=upload;
		this.downloadSuccess=downloadSuccess;
		this.uploadSuccess=uploadSuccess;
		this.lastSyncTime=lastSyncTime;

 	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(" status (status=");
		builder.append(this.status);
		builder.append(", localSum=");
		builder.append(this.localSum);
		builder.append(", download=");
		builder.append(this.download); 
		builder.append(", upload=");
		builder.append(this.upload);
		builder.append(", downloadSuccess=");
		builder.append(this.downloadSuccess);
		builder.append(", uploadSuccess=");
		builder.append(this.uploadSuccess);
		builder.append(", lastSyncTime=");
		builder.append(this.lastSyncTime).append(")");
		return builder.toString();
	}
}
