package com.ellaza.obd;

import android.graphics.Bitmap;

import com.ellaza.mapdal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 用户服务类，提供用户注册登录等一些用户、车辆信息相关的读写请求。
 */

public final class UserCenter {
	private final static String TAG = "[UserCenter]";

	/**
	 * 可见性。
	 */		
	public class Visiable {
		/**
		 * 仅自己见。
		 */
		public static final int onlyMyself = 1;
		/**
		 * 全部好友见。
		 */
		public static final int friends = 2;
		/**
		 * 所有人见。
		 */
		public static final int all = 3;
	}
	
	/**
	 * Holder idiom: the instance is built on the first getInstance() call, and the JVM's class
	 * initialization makes that thread-safe.
	 */
	private static class SingletonHolder {  
		public static final UserCenter instance = new UserCenter();
	}

	/*
	 * 单例模式，禁止外部调用构造
	 */
	private UserCenter() {
	}

	/**
	 * These are implemented in native code, and the library must be loaded before any of them is
	 * called. The int results are the codes listed on the public methods.
	 */
	private static native int nativeRegister(String account, String password);

	private static native int nativeActivate(String account, String code, String password);
	
	private static native int nativeRequireActivateCode(String account, int method);
	
	private static native int nativeLogin(String account, String password);

	private static native boolean nativeLogout();
	
	private static native boolean nativeLoginAutomatically();
	
	private static native int nativeDeviceLogin(String sn);
	
	private static native int nativeRetrievePassword(String account);

	private static native int nativeModifyPassword(String account, String oldPassword, String newPassword);

	private static native int nativeSetSimpleInfo(String account, String name, String nickName, String id, String phone, String email);

	private static native boolean nativeUpdateUserInfoByRemoteLogin(String userId, String token, String remoteUserId, String remoteToken);
	
	private static native int nativeSetInfo(String name, String nickName,
			String account, String constellation, String signature,
			String job, String company, String hobbies, String resorts,
			String phone, String email, String city, String birth, char sex,
			int visible);

	private static native int nativeSetPhoto(byte[] data);
	
	private static native int nativeGetPhoto();
	
	private static native UserIdAndType nativeGetCurrentIdAndType();
	
	private static native int nativeGetInfoFromServer();

	private static native UserInfo nativeGetLocalInfo();

	private static native boolean nativeClearCurrentUserToken();
	
	private static native boolean nativeCancel(int requestId);

	private static native String nativeGetCurrentUserToken();
	
	/**
	 * 获得单例。
	 */
	public static UserCenter getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * 注册新用户。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onRegisterResultEvent}。
	 * 
	 * @param account 用户帐号。
	 * @param password 用户密码。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 注册参数错误
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 用户名已注册
	 * <br>8; 操作取消
	 */
	public int register(String account, String password) {
		return nativeRegister(account, password);
	}

	/**
	 * 激活提交。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onActivateResultEvent}。
	 * 
	 * @param account 用户名。
	 * @param code 激活码。
	 * @param password 密码。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 操作取消
	 * <br>6; 激活码错误
	 * <br>7; 网络断开, 请连接网络了再重试！
	 * <br>8; 账号激活失败
	 * <br>9; 账号已激活
	 * <br>10; 激活码已过期
	 * <br>11; 账号不存在
	 * <br>12; 用户名重复
	 */
	public int activate(String account, String code, String password) {
		return nativeActivate(account, code, password);
	}

	/**
	 * Values for the method argument of requireActivateCode.
	 */
	public class ActivateCodeMethod {
		public static final int bySms = 0;
		public static final int byEmail = 1;
	}

	/**
	 * 请求发送激活码，请注意不要频繁请求。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onRequireActivateCodeResultEvent}。
	 * 
	 * @param account 用户名。
	 * @param method {@link ActivateCodeMethod}。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 请求参数错误
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 请勿频繁请求
	 * <br>8; 账号激活失败
	 * <br>9; 激活码获取失败
	 * <br>11; 账号不存在
	 * <br>12; 账号已激活
	 */
	public int requireActivateCode(String account, int method) {
		return nativeRequireActivateCode(account, method);
	}
	
	
	/**
	 * 用户登录。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onLoginResultEvent}。
	 * 
	 * @param account 用户名。
	 * @param password 密码。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 请求参数错误
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 登录失败
	 * <br>8; 操作取消
	 */
	public int login(String account, String password) {
		return nativeLogin(account, password);
	}
	
	/**
	 * 清空用户缓存内容。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> true 操作成功。
	 * <br> false 操作失败。
	 */
	public boolean logout() {
		return nativeLogout();
	}

	/**
	 * 用户自动登录（离线登录，或是本地登录）。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> true 操作成功。
	 * <br> false 操作失败。
	 */
	public boolean loginAutomatically() {
		return nativeLoginAutomatically();
	}
	

	/**
	 * 设备登录。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onLoginResultEvent}。
	 * 
	 * @param sn 设备SN
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 请求参数错误
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 登录失败
	 * <br>8; 操作取消
	 */
	public int DeviceLoginlogin(String sn) {
		// Uses the same result event and codes as login(), with the device SN as the only
		// credential.
		return nativeDeviceLogin(sn);
	}

	
	/**
	 * 取回用户密码，用户可以取回自己密码至绑定信箱。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onRetrievePasswordResultEvent}。
	 * 
	 * @param account 用户名。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 请求参数错误
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 邮件发送失败
	 * <br>8; 帐号未绑定邮箱
	 * <br>8; 帐号未激活
	 * <br>10; 帐号与密码不匹配
	 * <br>11; 帐号数据被锁定
	 * <br>12; 操作取消
	 */
	public int retrievePassword(String account) {
		return nativeRetrievePassword(account);
	}

	/**
	 * 修改用户密码，用户可以修改自己密码。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onModifyPasswordResultEvent}。
	 * 
	 * @param account 用户名。
	 * @param oldPassword 旧密码。
	 * @param newPassword 新密码。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 请求参数错误
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 帐号与密码不匹配
	 * <br>8; 帐号数据被锁定
	 * <br>9; 帐号未激活
	 * <br>10; 操作取消
	 */
	public int modifyPassword(String account, String oldPassword, String newPassword) {
		return nativeModifyPassword(account, oldPassword, newPassword);
	}

	/**
	 * 保存用户的部分属性。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onSetSimpleInfoResultEvent}。
	 * 
	 * @param simpleInfo @link com.ellaza.obd.SimpleUserInfo 。
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; 操作取消
	 * <br>6; 修改参数错误
	 * <br>7; 网络断开, 请连接网络了再重试！
	 * <br>8; 当前为登出状态！
	 */
	public int setSimpleInfo(SimpleUserInfo simpleInfo) {
		// simpleInfo must not be null. The getter order has to match the nativeSetSimpleInfo
		// parameters: account, name, nickName, id, phone, email.
		return nativeSetSimpleInfo(simpleInfo.getAccount(), simpleInfo.getName(), simpleInfo.getNickName(), simpleInfo.getId(), simpleInfo.getPhone(), simpleInfo.getEmail());
	}

	
	/**
	 * 更新用户信息 
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onUpdateUserInfoByRemoteLoginEvent}。
	 * 
	 * @param userId 本地用户的ID
	 * @param token 本地用户的token
	 * @param remoteUserId 远程用户的ID
	 * @param remoteToken 远程用户的token
	 * @return 操作是否成功
	 */
	public boolean UpdateUserInfoByRemoteLogin(String userId, String token, String remoteUserId, String remoteToken) {
		return nativeUpdateUserInfoByRemoteLogin(userId, token, remoteUserId, remoteToken);
	}
	
	
    /**
	 * 保存用户的部分属性。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onSetInfoResultEvent}。
	 * 
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, 传入参数有空指针！
	 * <br>4; 参数异常, 传入参数是空字符串！
	 * <br>5; Json解析错误,错误信息：传入参数是空字符串!
	 * <br>6; 参数错误
	 * <br>7; 网络断开, 请连接网络了再重试！
	 * <br>8; 当前为登出状态！
	 * <br>9; 操作取消
	 */
	public int setInfo(UserInfo userInfo) {
		// Nearly every argument is a String, so swapping two of them still compiles. Keep the
		// order identical to the nativeSetInfo signature.
		return nativeSetInfo(userInfo.getName(), userInfo.getNickName(), userInfo.getAccount(),
				userInfo.getConstellation(), userInfo.getSignature(), userInfo.getJob(), userInfo.getCompany(),
				userInfo.getHobbies(), userInfo.getResorts(), userInfo.getPhone(), userInfo.getEmail(),
				userInfo.getCity(), userInfo.getBirth(), userInfo.getSex(), userInfo.getVisible());
	}
	
	/**
	 * 保存用户头像。图片会被压缩为PNG后提交，传入空时抛出IOException。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onSetPhotoResultEvent}。
	 * 
	 * @param photo
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 参数异常, photo数据有问题！
	 * <br>4; 参数异常, 传入photo文件尺寸过大！
	 * <br>5; 数据不能为空
	 * <br>6; 网络断开, 请连接网络了再重试！
	 * <br>7; 当前为登出状态！
	 * <br>8; 操作取消
	 * @throws IOException
	 */
	public int setPhoto(Bitmap photo) throws IOException {
		// A null photo is turned into an IOException here and never reaches native code.
		if (photo == null) {
			Logger.w(TAG, "[setPhoto] photo is null.");
			throw new IOException("photo is null.");
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect. The whole encoded image is held
		// in memory, and any size limit is checked natively (code 4).
		if (!photo.compress(Bitmap.CompressFormat.PNG, 100, os))
			throw new IOException("Error on creating the PNG image");
		byte[] data = os.toByteArray();
		return nativeSetPhoto(data);
	}

	/**
	 * 获取用户头像。图片是保存在本地缓存中的。当前用户没用提交过图片时，这里返回空。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onGetPhotoResultEvent}。
	 * 
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>5; 参数异常, 当前没有photo文件！
	 */
	public int getPhoto() {
		return nativeGetPhoto();
	}
	

	/**
	 * 获取当前登录用户的用户id和用户类型。
	 * 
	 * @return UserIdAndType
	 */
	public UserIdAndType getCurrentIdAndType() {
		return nativeGetCurrentIdAndType();
	}
	

	/**
	 * 从服务器同步用户信息。
	 * <br>在<strong>sdk</strong>部分返回码：
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onGetInfoFromServerEvent}。
	 * 
	 * @return 返回操作结果(对应ResultEvent.param)。
	 * <br>0; 成功返回
	 * <br>1; sdk内部错误, 查看日志
	 * <br>2; 内存不足, 查看日志
	 * <br>3; 操作取消
	 * <br>4; 网络断开, 请连接网络了再重试！
	 * <br>5; 当前为登出状态！
	 */
	public int getInfoFromServer() {
		return nativeGetInfoFromServer();
	}
	

	/**
	 * 获取当前登录用户的信息。从SQLite中读取当前用户的信息，如果当前是登出状态则返回UserInfo离线状态。
	 * 
	 * @return 返回用户信息。
	 */
	public UserInfo getLocalInfo() {
		return nativeGetLocalInfo();
	}
	

	/**
	 * 在收到onSetInfoResultEvent, onSetSimpleInfoResultEvent后，如果错误码为5，需要提醒用户token过期。
	 * 然后App需要调用此函数清除一下当前用户的token。此后，如果App再调用setInfo/setSimpleInfo/setAvater这三个set函数其中的任何一个，
	 * 都会收到onLoginFailedEvent。如果在收到onLoginFailedEvent后调用getCurrentUserToken/getCurrentIdAndType()就立即返回null/空了。
	 * 收到onLoginFailedEvent的App可以在用户输入帐号和密码登录后(调用login函数)，或者当前登录状态为token登录前提下，
	 * 调用loginAutomatically函数后，重新重复刚才的操作。
	 * 
	 * <br>退出登录。
	 * <br> {@link com.ellaza.obd.Notification.UserCenter#onGetLoginFailedEvent}。
	 * 
	 */
	public boolean clearCurrentUserToken() {
		// Uses the userId and token of the current session and clears them through UserInfo, not
		// through nativeClearCurrentUserToken.
		SessionInfo si = SessionInfo.getCurrent();
		return UserInfo.clearToken(si.userId, si.token);
	}
	

	/**
	 * onGetResultEvent中ResultEvent对应的requestId。
	 * 
	 * @param requestId 请求id
	 * @return 返回true表示成功取消；返回false表示操作失败。
	 */
	public boolean cancel(int requestId) {
		// requestId is the one carried by the ResultEvent of the request to be cancelled.
		return nativeCancel(requestId);
	}
	
	
	/**
	 * 获取当前用户的token。用户在取护照时先判断此函数返回是否为null，如果是null则弹出帐号密码登录界面。
	 * 
	 * @return token
	 */
	public String getCurrentUserToken() {
		// A null result means there is no usable login, and the app should ask for account and
		// password.
		return nativeGetCurrentUserToken();
	}
	
	
}
