/*
 * Describes an error returned by the user service: a category, a code such as those in SdkError, a
 * message, attached data, and whether JSON parsing succeeded. The single constructor is private,
 * and every field is public and mutable.
 */
package com.ellaza.obd;

/**
 * 用户服务返回错误描述ResultEvent.param。
 * 
 */
public class UserCenterError {

	/**
	 * error 类型描述。
	 */
	public class Type {
		public static final int none = 0;
		public static final int sdk = 1;
		public static final int server = 2;

		/**
		 * Ignores the constants and always returns "Type []".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Type []");
			return builder.toString();
		}
	}

	/**
	 * 系统部分错误码。
	 */
	public class SdkError {
		/**
		 * The codes are not contiguous: 2, 3, 6 and 7 have no name here.
		 */
		public static final int none = 0; // 结果正确

		public static final int noResponse = 1; // 未能请求到结果，可能网络不通
		public static final int sqlError = 4;
		public static final int cancel = 5; // 操作取消
		public static final int unknown = 8; // 未知错误, 程序bug了

		public static final int deviceLoginFailed = 9; // 设备登录失败
		public static final int parameterError = 10; // 参数错误
		public static final int memError = 11;
		public static final int norecord = 12;
		public static final int networkDisconnect = 13;
	}	

	/**
	 * Category of the error. Nothing in this class checks the value against Type.
	 */
	public int  errorType;

	/**
	 * 错误码。
	 */
	public int errorCode;

	/**
	 * 错误描述。
	 */
	public String additionalMessage;

	/**
	 * 错误位置关联数据。
	 */
	public Object additionalData;

	/**
	 * 由各字段构造错误描述。
	 */
	private UserCenterError(int errorType, int errorCode, String additionalMessage, Object additionalData, boolean jsonParseSucc) {
		super();
		this.errorType = errorType;
		this.errorCode = errorCode;
		this.additionalMessage = additionalMessage;
		this.additionalData = additionalData;
		// jsonParseSucc is declared below the constructor, which is fine because Java field order
		// does not affect assignment here.
		this.jsonParseSucc = jsonParseSucc;
	}

	/**
	 * 该json信息是否解析成功。
	 */
	public boolean jsonParseSucc;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserCenterError [errorType=");
		builder.append(errorType);
		builder.append(", errorCode=");
		builder.append(errorCode);
		builder.append(", additionalMessage=");
		builder.append(additionalMessage);
		builder.append(", additionalData=");
		builder.append(additionalData);
		builder.append(", jsonParseSucc=");
		builder.append(jsonParseSucc);
		builder.append("]");
		return builder.toString();
	}

}
