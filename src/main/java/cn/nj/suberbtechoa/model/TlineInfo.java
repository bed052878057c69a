/*
 * Mutable pair of float lengths, horizontal and vertical, whose package-visible fields can also be
 * read or written directly by code in the same package.
 */
package cn.nj.suberbtechoa.model;

public class TlineInfo {
	float mHorizonLineLength;
	float mVerticalLineLength;
	public float getmHorizonLineLength() {
		return mHorizonLineLength;
	}

	public void setmHorizonLineLength(float mHorizonLineLength) {
		this.mHorizonLineLength = mHorizonLineLength;
	}

	public float getmVerticalLineLength() {
		return mVerticalLineLength;
	}

	public void setmVerticalLineLength(float mVerticalLineLength) {
		this.mVerticalLineLength = mVerticalLineLength;
	}



}
