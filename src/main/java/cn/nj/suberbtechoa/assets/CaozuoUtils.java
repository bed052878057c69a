/*
 * Works out which actions an asset's menu offers. getZiCanMenu adds an edit entry for role "1" or
 * "2", always adds the operation-record entry, and then adds the "新增资产…" actions that getMenu
 * allows. getMenu starts from all six actions in statusAll and removes each name that getNoMenu
 * lists for the asset's status and repair state. Status codes "1" to "4" each have two exclusion
 * arrays; repair "2" selects the second one.
 */
package cn.nj.suberbtechoa.assets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaozuoUtils {

    private static String wxDengji = "维修登记";
    private static String bianji = "资产编辑";
    private static String caozuoJiLu = "操作记录";
    /**
     * These fields are public and not final. statusAll and the exclusion arrays copy their values
     * when the class is initialised, so reassigning a field later does not change the arrays.
     */
    public static String lingyong = "新增资产领用";
    public static String jieyong = "新增资产借用";
    public static String weixiu = "新增资产维修";
    public static String yiweixiu = "新增资产已维修";
    public static String baofei = "新增资产报废";
    public static String huanyuan = "新增资产还原";
    /**
     * The order here sets the order of the actions returned by getMenu.
     */
    private static String[] statusAll = {lingyong,jieyong,weixiu,yiweixiu,baofei,huanyuan};
    private static String[] xianzhi_no_menu =new String[]{yiweixiu,huanyuan};
    private static String[] xianzhi_wx_no_menu =new String[]{lingyong,jieyong,weixiu,huanyuan};
    private static String[] lingyong_no_menu = new String[]{lingyong,jieyong,yiweixiu,baofei,huanyuan};
    private static String[] lingyong_wx_no_menu = new String[]{lingyong,jieyong,weixiu,baofei,huanyuan};
    private static String[] jieyong_no_menu =new String[]{lingyong,jieyong,yiweixiu,baofei,huanyuan};
    private static String[] jieyong_wx_no_menu =new String[]{lingyong,jieyong,weixiu,baofei,huanyuan};
    private static String[] baofei_no_menu = new String[]{lingyong,jieyong,weixiu,yiweixiu,baofei};
    private static String[] baofei_wx_no_menu = new String[]{lingyong,jieyong,weixiu,yiweixiu,baofei};



    /**
     * Example: role "1", repair "1", status "2" starts with [资产编辑, 操作记录]. lingyong_no_menu removes
     * five of the six actions, leaving 新增资产维修, so the result is three entries.
     */
    public static List<String> getZiCanMenu(String gEmployeeRoleID,String repair,String status){
        List<String> menuList = new ArrayList<>();

        if ("1".equals(gEmployeeRoleID) || "2".equals(gEmployeeRoleID)) {
            menuList.add(bianji);
        }
        menuList.add(caozuoJiLu);
        List<Map<String,String>> list = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("status", status);
        map.put("repair", repair);
        list.add(map);
        // Wraps the one asset in a single-element list so it can use getMenu, which also accepts
        // several assets.
        String [] menus = getMenu(list);
        if(menus!=null && menus.length>0) {
            for (String s:menus){
                menuList.add(s);
            }
        }
        return menuList;
    }

    /**
     * 根据资产 状态 和 报修状态
     * 判断哪些按钮不显示
     */
    public static String[] getMenu(List<Map<String, String>> list) {
        // Copies statusAll into a new list so the removals below never change the shared array.
        List<String> allMenus = new ArrayList<>();
        for(String s:statusAll){
            allMenus.add(s);
        }
        List<String[]> menus = new ArrayList<>();
        for (Map<String,String> map:list){
            String status = map.get("status");
            String repair = map.get("repair");
            String[] noMenu = getNoMenu(status,repair);
            menus.add(noMenu);
        }
        // Each excluded name removes its first match from allMenus. The break is needed because
        // the loop over allMenus cannot go on after the list changes. With several assets, the
        // exclusions of all of them add up.
        for(String[] str:menus){
            for(String s:str){
                for(String menu:allMenus){
                    if(s.equals(menu)){
                        allMenus.remove(menu);
                        break;
                    }
                }
            }
        }
        // Copies what is left in statusAll order; it is empty if every action was excluded.
        String[] returnValues = new String[allMenus.size()];
        for(int i=0;i<allMenus.size();i++){
            returnValues[i] = allMenus.get(i);
        }
        return returnValues;
    }

    /**
     * Any repair value other than "2", null included, picks the first array. For example, status
     * "1" with repair "2" excludes 领用, 借用, 维修 and 还原, leaving 已维修 and 报废. A status outside "1" to
     * "4" returns null.
     */
    private static String[] getNoMenu(String status,String repair) {
        String[] noStatuses = null;
        if("1".equals(status)){
            //闲置
            if("2".equals(repair)){
                noStatuses = xianzhi_wx_no_menu;
            }else{
                //闲置状态 不是 维修状态
                noStatuses = xianzhi_no_menu;
            }
        }else if("2".equals(status)){
            //领用
            if("2".equals(repair)){
                noStatuses = lingyong_wx_no_menu;
            }else{
                noStatuses = lingyong_no_menu;
            }
        }else if("3".equals(status)){
            //借用
            if("2".equals(repair)){
                noStatuses = jieyong_wx_no_menu;
            }else{
                noStatuses = jieyong_no_menu;
            }
        }else if("4".equals(status)){
            //报废
            if("2".equals(repair)){
                noStatuses = baofei_wx_no_menu;
            }else{
                noStatuses = baofei_no_menu;
            }
        }
        return noStatuses;
    }

}
