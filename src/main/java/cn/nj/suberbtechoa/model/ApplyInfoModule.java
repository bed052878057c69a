/*
 * Holds one saved draft of an application form as twelve generic slots plus a list of string maps.
 * Each form decides which of its fields goes into which slot, so the same slot can mean different
 * things on different forms.
 */
package cn.nj.suberbtechoa.model;

import java.util.List;
import java.util.Map;

/**
 * 申请草稿：各申请页把填写的内容按 content1..content12 存成 JSON，下次打开时还原
 */
public class ApplyInfoModule {

	private String content1;
	private String content2;
	private String content3;
	private String content4;
	private String content5;
	private String content6;
	/**
	 * The only numeric slot. As a primitive double it reads 0.0 when never set, so a draft cannot
	 * tell an amount of zero from a missing one.
	 */
	private double content7;
	private String content8;
	private String content9;
	private String content10;
	private String content11;
	private String content12;
	/**
	 * Free-form rows, one String-to-String map per row. It stays null until set, so readers must
	 * check it before iterating.
	 */
	private List<Map<String, String>> list;

	public String getContent1() {
		return content1;
	}

	public void setContent1(String content1) {
		this.content1 = content1;
	}

	public String getContent2() {
		return content2;
	}

	public void setContent2(String content2) {
		this.content2 = content2;
	}

	public String getContent3() {
		return content3;
	}

	public void setContent3(String content3) {
		this.content3 = content3;
	}

	public String getContent4() {
		return content4;
	}

	public void setContent4(String content4) {
		this.content4 = content4;
	}

	public String getContent5() {
		return content5;
	}

	public void setContent5(String content5) {
		this.content5 = content5;
	}

	public String getContent6() {
		return content6;
	}

	public void setContent6(String content6) {
		this.content6 = content6;
	}

	public double getContent7() {
		return content7;
	}

	public void setContent7(double content7) {
		this.content7 = content7;
	}

	public String getContent8() {
		return content8;
	}

	public void setContent8(String content8) {
		this.content8 = content8;
	}

	public String getContent9() {
		return content9;
	}

	public void setContent9(String content9) {
		this.content9 = content9;
	}

	public String getContent10() {
		return content10;
	}

	public void setContent10(String content10) {
		this.content10 = content10;
	}

	public String getContent11() {
		return content11;
	}

	public void setContent11(String content11) {
		this.content11 = content11;
	}

	public String getContent12() {
		return content12;
	}

	public void setContent12(String content12) {
		this.content12 = content12;
	}

	public List<Map<String, String>> getList() {
		return list;
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}
}
