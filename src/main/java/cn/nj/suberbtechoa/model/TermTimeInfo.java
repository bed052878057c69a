/*
 * Serializable holder for one term-time string and two toast flags, read and written only through
 * plain getters and setters.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;

public class TermTimeInfo implements Serializable {

	private String nowTermTime;
	/**
	 * Both booleans start false until their setters run.
	 */
	private boolean isToast;
	private boolean isGuoQiToast;

	public String getNowTermTime() {
		return nowTermTime;
	}

	public void setNowTermTime(String nowTermTime) {
		this.nowTermTime = nowTermTime;
	}

	public boolean isToast() {
		return isToast;
	}

	public void setToast(boolean isToast) {
		this.isToast = isToast;
	}

	public boolean isGuoQiToast() {
		return isGuoQiToast;
	}

	public void setGuoQiToast(boolean isGuoQiToast) {
		this.isGuoQiToast = isGuoQiToast;
	}
}
