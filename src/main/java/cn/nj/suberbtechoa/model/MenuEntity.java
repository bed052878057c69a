/*
 * Serializable record for one menu function: its display data, role flags and a list of child
 * entries that lets menus form a tree. Menu's lookups read only pkId, funcPid and funcName. pkId
 * is matched against table codes, and a funcPid of "0" marks a top-level entry.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;
import java.util.List;

public class MenuEntity implements Serializable{
    private String funcName;
    private String funcIcon;
    private String funcUrl;
    private String role_add;
    private String role_chan;
    private String role_del;
    private String funcStatus;
    private String funcRemark;
    private String funcPid;
    private String id;
    private String text;
    private String leaf;
    /**
     * Child entries of this one. The field is null until set, so code that walks the tree must
     * check it.
     */
    private List<MenuEntity> childFun;
    private String func_level;
    private List<String> special_level;
    /**
     * Boxed Boolean, so it stays null until set, and unboxing it while null throws
     * NullPointerException.
     */
    private Boolean editable;
    
    
    
    public Boolean getEditable() {
		return editable;
	}
	public void setEditable(Boolean editable) {
		this.editable = editable;
	}
	/**
	 * Key that Menu compares with table codes by exact string equality; a null pkId never matches
	 * there.
	 */
	private String pkId;
   
	public List<MenuEntity> getChildFun() {
		return childFun;
	}
	public void setChildFun(List<MenuEntity> childFun) {
		this.childFun = childFun;
	}
     public List<String> getSpecial_level() {
		return special_level;
	}
	public void setSpecial_level(List<String> special_level) {
		this.special_level = special_level;
	}
	
	public String getFunc_level() {
		return func_level;
	}
	public void setFunc_level(String func_level) {
		this.func_level = func_level;
	}
	public String getFuncName() {
		return funcName;
	}
	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}
	public String getFuncIcon() {
		return funcIcon;
	}
	public void setFuncIcon(String funcIcon) {
		this.funcIcon = funcIcon;
	}
	public String getFuncUrl() {
		return funcUrl;
	}
	public void setFuncUrl(String funcUrl) {
		this.funcUrl = funcUrl;
	}
	public String getRole_add() {
		return role_add;
	}
	public void setRole_add(String role_add) {
		this.role_add = role_add;
	}
	public String getRole_chan() {
		return role_chan;
	}
	public void setRole_chan(String role_chan) {
		this.role_chan = role_chan;
	}
	public String getRole_del() {
		return role_del;
	}
	public void setRole_del(String role_del) {
		this.role_del = role_del;
	}
	public String getFuncStatus() {
		return funcStatus;
	}
	public void setFuncStatus(String funcStatus) {
		this.funcStatus = funcStatus;
	}
	public String getFuncRemark() {
		return funcRemark;
	}
	public void setFuncRemark(String funcRemark) {
		this.funcRemark = funcRemark;
	}
	public String getFuncPid() {
		return funcPid;
	}
	public void setFuncPid(String funcPid) {
		this.funcPid = funcPid;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getLeaf() {
		return leaf;
	}
	public void setLeaf(String leaf) {
		this.leaf = leaf;
	}
	public String getPkId() {
		return pkId;
	}
	public void setPkId(String pkId) {
		this.pkId = pkId;
	}
}
