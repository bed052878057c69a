/*
 * A code and name with a selected flag, plus spare strings, a second flag, a counter, an arbitrary
 * object and two attachment lists whose meaning each caller decides. The three-argument
 * constructor covers the plain code, name and selection case. The empty one leaves every reference
 * field null, both flags false and num at 0.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;
import java.util.List;

/**
 * 可选择的一项：代码、名称、是否选中，另有各列表自用的扩展字段（zd1..zd4、bool1、num、obj、附件）
 */
public class SelectValue implements Serializable {

	/**
	 * A fixed version id keeps stored or passed instances readable across compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private boolean selected;
	private String pkId;
	private String content;
	private String result;
	private String visitType;
	private String zd1;
	private String zd2;
	private String zd3;
	private String zd4;
	private boolean bool1;
	private int num;
	/**
	 * Typed Object, so the reader must cast it back. Java serialization of this item fails if the
	 * stored object is not Serializable.
	 */
	private Object obj;
	private List<Filepaths> fileList;
	private List<Filepaths> imgList;

	public SelectValue() {
	}

	public SelectValue(String code, String name, boolean selected) {
		this.code = code;
		this.name = name;
		this.selected = selected;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Changes the item in place, so every list holding the same instance sees the new selection.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getVisitType() {
		return visitType;
	}

	public void setVisitType(String visitType) {
		this.visitType = visitType;
	}

	public String getZd1() {
		return zd1;
	}

	public void setZd1(String zd1) {
		this.zd1 = zd1;
	}

	public String getZd2() {
		return zd2;
	}

	public void setZd2(String zd2) {
		this.zd2 = zd2;
	}

	public String getZd3() {
		return zd3;
	}

	public void setZd3(String zd3) {
		this.zd3 = zd3;
	}

	public String getZd4() {
		return zd4;
	}

	public void setZd4(String zd4) {
		this.zd4 = zd4;
	}

	public boolean isBool1() {
		return bool1;
	}

	public void setBool1(boolean bool1) {
		this.bool1 = bool1;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public List<Filepaths> getFileList() {
		return fileList;
	}

	public void setFileList(List<Filepaths> fileList) {
		this.fileList = fileList;
	}

	public List<Filepaths> getImgList() {
		return imgList;
	}

	public void setImgList(List<Filepaths> imgList) {
		this.imgList = imgList;
	}
}
