/*
 * Holds the access token, the employee it was issued for, and its expiry.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;

/**
 * 接口凭证：登录或刷新后由 LoginTokenSharepreference 保存
 */
public class LoginTokenModel implements Serializable {

	private String accessToken;
	private String employeeId;
	/** 过期时间（秒） */
	private Long expireTime;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	/**
	 * Boxed Long, so it is null when never set, and unboxing it to long then throws a
	 * NullPointerException. Check for null before comparing it with the current time.
	 */
	public Long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Long expireTime) {
		this.expireTime = expireTime;
	}
}
