package cn.nj.suberbtechoa.model;

/**
 * One menu cell. menu_pic is an int such as the R.drawable values in Menu, and menu_code is one of
 * Menu's code strings.
 */
public class MenuModel {
    /**
     * 菜单名称
     */
    private String menu_name;
    /**
     * 菜单图片 
     */
    private int menu_pic;
    
    /**
     * 菜单编号
     */
    private String menu_code;
    
    /**
     * 操作类型
     */
    private int optType; 
    
    /**
     * @return the optType
     */
    public int getOptType() {
		return optType;
	}
	/**
	 * @param optType the optType to set
	 */
	public void setOptType(int optType) {
		this.optType = optType;
	}
	/**
     * @return the menu_code
     */
    public String getMenuCode() {
		return menu_code;
	}
    /**
	 * @param menu_code the menu_code to set
	 */
	public void setMenuCode(String menu_code) {
		this.menu_code = menu_code;
	}
	public int getMenuPic(){
        return this.menu_pic;
    }
    public void setMenuPic(int pic){
        this.menu_pic=pic;
    }
    
    public String getMenuName()
    {
        return this.menu_name;
    }
    public void setMenuName(String name)
    {
        this.menu_name=name;
    }
}
