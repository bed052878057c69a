/*
 * Filters fixed menu tables against a permission list of MenuEntity records and returns the
 * pictures, names or codes the user may see. Each table is three parallel arrays (drawable ids,
 * labels, codes), and index i in one belongs with index i in the others. The lookup methods match
 * each entity's pkId against the code array and pick the element at the matched index. Results
 * come out in the order of the entity list, not the table. The Edit variants first remove from
 * list1, in place, every entry whose pkId also appears in list0, so the caller's list1 is changed
 * by the call.
 */
package cn.nj.suberbtechoa.model;

import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Menu {
	/**
	 * Mutable shared static string, empty at start; no method of this class reads or writes it.
	 */
	public static String rizhi = "";
	//获取有显示权限的菜单图片
	public static int[] getPics(int[] Pic_path,String[] Code_path,List<MenuEntity> list) {
		// Collects drawable ids for entries below the top level. Example: Code_path
		// {"0101","0102"}, Pic_path {A,B}, entities [pkId "0102" pid "01", pkId "0101" pid "0"]
		// yields {B}, because the second entity has pid "0". Pic_path must be at least as long as
		// Code_path, or a match at a higher index throws ArrayIndexOutOfBoundsException.
		List<Integer> l = new ArrayList<Integer>();
		for(MenuEntity menu:list) {
			// Entries with funcPid "0" are skipped. A null funcPid counts as non-zero, because the
			// constant is the receiver of equals.
			if(!"0".equals(menu.getFuncPid())) {
				for(int i=0;i<Code_path.length;i++) {
					// A code listed twice in Code_path adds its picture twice. An entity with a
					// null pkId never matches, while a null element in Code_path throws
					// NullPointerException.
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(Pic_path[i]);
					}
				}
			} 
		}
		// Copies the boxed list into a primitive array sized to the match count, so no matches
		// give an empty array, not null.
		int[] pic_path=new int[l.size()];
		for(int i=0;i<l.size();i++) {
			pic_path[i]=l.get(i);
		}
		return pic_path;
	}
	//获取list1中不在list0里的菜单图片
	public static int[] getPicsEdit(int[] Pic_path,String[] Code_path,List<MenuEntity> list1,List<MenuEntity> list0) {
		// Removes through the iterator so list1 can shrink while it is walked without a
		// ConcurrentModificationException. If one list1 entry matches two list0 entries, the
		// second remove on the same element throws IllegalStateException, so list0 should not
		// repeat a pkId. A null pkId in list1 throws NullPointerException once list0 is non-empty.
		Iterator<MenuEntity> it = list1.iterator();
		while(it.hasNext()){
			MenuEntity x = it.next();
			for(MenuEntity y:list0){
				if(x.getPkId().equals(y.getPkId())){
					it.remove();
				}
			}
		}
		// From here the steps match getPics, run on what remains of list1.
		List<Integer> l = new ArrayList<Integer>();
		for(MenuEntity menu:list1) {
			if(!"0".equals(menu.getFuncPid())) {
				for(int i=0;i<Code_path.length;i++) {
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(Pic_path[i]);
					}
				}
			} 
		}
		int[] pic_path=new int[l.size()];
		for(int i=0;i<l.size();i++) {
			pic_path[i]=l.get(i);
		}
		return pic_path;
	}

	//获取有显示权限的菜单名称
	public static String[] getTxts(TextView textView,String[] Txt_path,String[] Code_path,List<MenuEntity> list) {
		// Labels come from each entity's funcName; the code table only decides which entities
		// count and how often. A top-level entry (funcPid "0") does not go into the result. It
		// writes two spaces plus its name into textView instead, so with several such entries the
		// last one in the list is what stays shown.
		List<String> l = new ArrayList<String>();
		for(MenuEntity menu:list) {
			if("0".equals(menu.getFuncPid())) {
				textView.setText("  "+menu.getFuncName());
			}else {
				for(int i=0;i<Code_path.length;i++) {
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(menu.getFuncName());
					}
				}
			} 
		}
		String[] txt_path=new String[l.size()];
		for(int i=0;i<l.size();i++) {
			txt_path[i]=l.get(i);
		}
		return txt_path;
	}
	//获取list1中不在list0里的菜单名称
	public static String[] getTxtsEdit(TextView textView,String[] Txt_path,String[] Code_path,List<MenuEntity> list1,List<MenuEntity> list0) {
		// Prunes list1 in place exactly as getPicsEdit does, then fills textView and the label
		// array as getTxts does.
		Iterator<MenuEntity> it = list1.iterator();
		while(it.hasNext()){
			MenuEntity x = it.next();
			for(MenuEntity y:list0){
				if(x.getPkId().equals(y.getPkId())){
					it.remove();
				}
			}
		}
		List<String> l = new ArrayList<String>();
		for(MenuEntity menu:list1) {
			if("0".equals(menu.getFuncPid())) {
				textView.setText("  "+menu.getFuncName());
			}else {
				for(int i=0;i<Code_path.length;i++) {
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(menu.getFuncName());
					}
				}
			} 
		}
		String[] txt_path=new String[l.size()];
		for(int i=0;i<l.size();i++) {
			txt_path[i]=l.get(i);
		}
		return txt_path;
	}	//获取编码匹配的首页菜单名称
	/**
	 * Unlike getTxts there is no funcPid check, so top-level entries are returned too, and no view
	 * is touched.
	 */
	public static String[] getHomeTxts(String[] Txt_path,String[] Code_path,List<MenuEntity> list) {
		List<String> l = new ArrayList<String>();
		for(MenuEntity menu:list) {
			for(int i=0;i<Code_path.length;i++) {
				if(Code_path[i].equals(menu.getPkId())) {
					l.add(menu.getFuncName());
				}
			}
		}
		String[] txt_path=new String[l.size()];
		for(int i=0;i<l.size();i++) {
			txt_path[i]=l.get(i);
		}
		return txt_path;
	}

	
	/**
	 * Returns the matched table codes themselves after pruning list1 against list0; the same
	 * removal rules as getPicsEdit apply.
	 */
	public static String[] getCodesEdit(String[] Code_path,List<MenuEntity> list1,List<MenuEntity> list0) {
		Iterator<MenuEntity> it = list1.iterator();
		while(it.hasNext()){
			MenuEntity x = it.next();
			for(MenuEntity y:list0){
				if(x.getPkId().equals(y.getPkId())){
					it.remove();
				}
			}
		}
		List<String> l = new ArrayList<String>();
		for(MenuEntity menu:list1) {
			if(!"0".equals(menu.getFuncPid())) {
				for(int i=0;i<Code_path.length;i++) {
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(Code_path[i]);
					}
				}
			} 
		}
		String[] code_path=new String[l.size()];
		for(int i=0;i<l.size();i++) {
			code_path[i]=l.get(i);
		}
		return code_path;
	}
	
	
	
	/**
	 * Returns, in entity order, each table code that matched the pkId of an entity below the top
	 * level. A code repeats if several entities share that pkId.
	 */
	public static String[] getCodes(String[] Code_path,List<MenuEntity> list) {
		List<String> l = new ArrayList<String>();
		for(MenuEntity menu:list) {
			if(!"0".equals(menu.getFuncPid())) {
				for(int i=0;i<Code_path.length;i++) {
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(Code_path[i]);
					}
				}
			} 
		}
		String[] code_path=new String[l.size()];
		for(int i=0;i<l.size();i++) {
			code_path[i]=l.get(i);
		}
		return code_path;
	}
	/**
	 * Runs the same filter as getCodes and returns the same array for the same inputs, built from
	 * Code_path rather than from any entity field.
	 */
	public static String[] getFunlev(String[] Code_path,List<MenuEntity> list) {
		List<String> l = new ArrayList<String>();
		for(MenuEntity menu:list) {
			if(!"0".equals(menu.getFuncPid())) {
				for(int i=0;i<Code_path.length;i++) {
					if(Code_path[i].equals(menu.getPkId())) {
						l.add(Code_path[i]);
					}
				}
			} 
		}
		String[] code_path=new String[l.size()];
		for(int i=0;i<l.size();i++) {
			code_path[i]=l.get(i);
		}
		return code_path;
	}
	
	//首页一级
	public static int[] getPic_path_1()
	{
		// Home-page table of 26 entries. This array, getTxt_path_1 and getCode_path_1 must keep
		// the same length and order, since the lookup methods use one index across all three. Each
		// call builds a new array, so a caller may change the result without affecting later
		// calls.
		int[] pic_path_1={R.drawable.icon_work_check,R.drawable.icon_outer_location,R.drawable.icon_kaoqing_manage,R.drawable.icon_work_logg,
		R.drawable.icon_work_adminapply, R.drawable.icon_fee_apply, R.drawable.icon_zichan_apply, R.drawable.icon_approval_manage, R.drawable.icon_group_chat,
		R.drawable.icon_customer_manage,R.drawable.icon_zichan_manager,R.drawable.icon_product_manage,R.drawable.icon_vehicle_manage,R.drawable.icon_archive_manage,
		 R.drawable.icon_monitoring,R.drawable.icon_qiye_manage,R.drawable.icon_shebei_manage,R.drawable.icon_work_check_range,R.drawable.icon_cloud_disk,
		R.drawable.icon_mailbox,R.drawable.icon_mobile_place,R.drawable.icon_visit_people,R.drawable.icon_regi_review,R.drawable.icon_log_manager,R.drawable.icon_outer_check,R.drawable.icon_inventory_manager
		};
		return pic_path_1;
	}
	public static String[] getTxt_path_1()
	{
		String[] txt_path_1={"考勤打卡","考勤查询","考勤统计","工作日志","行政申请","财务申请","资产申请","审批管理",
				"即时会话","客户管理","资产管理","文档管理","车辆管理","存档管理","视频监控","企业信息",
				"设备管理","打卡范围","云盘","139邮箱","移动掌厅","客户拜访","注册审核","日志统计","外出签到","进销存"};
		return txt_path_1;
	}
	public static String[] getCode_path_1()
	{
		// Four-digit strings matched against pkId by exact equality, so leading zeros matter.
		String[] code_path_1={"0101","0102","0103","0201","0204","0205",
				"0206","0304","0207","0306",
				"0303","0307","0302","0305","0301","0401",
				"0402","0104","0502","0503",
				"0504","0202","0308","0203","0105","0309"};
		return code_path_1;
	}
	
	public static int[] getPic_path_5()
	{
		int[] pic_path_3={R.drawable.icon_contact_manage,R.drawable.icon_cloud_disk,R.drawable.icon_mailbox,R.drawable.icon_mobile_place};
		return pic_path_3;
	}
	public static String[] getTxt_path_5()
	{
		String[] txt_path_1={"通讯录","云盘","139邮箱","移动掌厅"};
		return txt_path_1;
	}
	public static String[] getCode_path_5()
	{
		// All four codes are "-1", so these entries cannot be told apart by code. An entity whose
		// pkId is "-1" matches every one of them, and any other pkId matches none.
		String[] code_path_3={"-1","-1","-1","-1"};
		return code_path_3;
	}
	//考勤
	public static int[] getPic_path4_1()
	{
		int[] pic_path_1={R.drawable.icon_outer_location,R.drawable.icon_kaoqing_manage};
		return pic_path_1;
	}
	public static String[] getTxt_path4_1()
	{
		String[] txt_path_1={"考勤查询","考勤统计"};
		return txt_path_1;
	}
	public static String[] getCode_path4_1()
	{
		// These codes are short strings, not the four-digit form of getCode_path_1, so they only
		// match entities whose pkId uses this form.
		String[] code_path_1={"dw","04"};
		return code_path_1;
	}
	//行政管理
	public static int[] getPic_path4_2()
	{
		int[] pic_path_1={R.drawable.icon_work_logg,R.drawable.icon_work_adminapply,R.drawable.icon_fee_apply,R.drawable.icon_zichan_apply,
			R.drawable.icon_approval_manage,	R.drawable.icon_archive_manage,R.drawable.icon_group_chat, R.drawable.icon_video_conference};
		return pic_path_1;
	}
	public static String[] getTxt_path4_2()
	{
		String[] txt_path_1={"工作日志","行政申请","财务申请","资产申请","审批管理","存档信息","即时会话","视频会议"};
		return txt_path_1;
	}
	public static String[] getCode_path4_2()
	{
		// Eight codes, kept in step with the eight pictures and labels of this group.
		String[] code_path_2={"gz","xz","cw","zcsq","07","15","ql","hy"};
		return code_path_2;
	}
	//客户、资产、文档、车辆、视频监控
	public static int[] getPic_path4_3()
	{
		int[] pic_path_1={R.drawable.icon_customer_manage,R.drawable.icon_asset_manage,R.drawable.icon_product_manage,R.drawable.icon_vehicle_manage,
				R.drawable.icon_monitoring};
		return pic_path_1;
	}
	public static String[] getTxt_path4_3()
	{
		String[] txt_path_1={"客户管理","资产管理","文档管理","车辆监控","视频监控"};
		return txt_path_1;
	}
	public static String[] getCode_path4_3()
	{
		String[] code_path_3={"13","10","14","11","09"};
		return code_path_3;
	}
	public static int[] getPic_path4_4()
	{
		int[] pic_path_1={R.drawable.icon_zichan_manager,R.drawable.icon_shebei_manage};
		return pic_path_1;
	}
	public static String[] getTxt_path4_4()
	{
		String[] txt_path_1={"资产管理","设备管理"};
		return txt_path_1;
	}
	public static String[] getCode_path4_4()
	{
		// Two codes, in the same order as the pictures and names above.
		String[] code_path_3={"zc","sb"};
		return code_path_3;
	}
	//其他
	public static int[] getPic_path4_5()
	{
		int[] pic_path_3={R.drawable.icon_contact_manage,R.drawable.icon_cloud_disk,R.drawable.icon_mailbox,R.drawable.icon_mobile_place};
		return pic_path_3;
	}
	public static String[] getTxt_path4_5()
	{
		String[] txt_path_1={"通讯录","云盘","139邮箱","移动掌厅"};
		return txt_path_1;
	}
	public static String[] getCode_path4_5()
	{
		String[] code_path_3={"-1","-1","-1","-1"};
		return code_path_3;
	}
	//首页二级
	public static int[] getPic_path2_1()
	{
		int[] pic_path_2={R.drawable.icon_work_check,R.drawable.icon_outer_location,R.drawable.icon_kaoqing_manage};
		return pic_path_2;
	}
	public static String[] getTxt_path2_1()
	{
		String[] txt_path_2={"外勤签到","考勤查询","考勤统计"};
		return txt_path_2;
	}
	public static String[] getCode_path2_1()
	{
		String[] code_path2_1={"wq","dw","04"};
		return code_path2_1;
	}

	public static int[] getPic_path2_2()
	{
		int[] pic_path_2={R.drawable.icon_work_logg,	   //工作日志
			R.drawable.icon_work_adminapply, R.drawable.icon_fee_apply, R.drawable.icon_zichan_apply, R.drawable.icon_approval_manage,R.drawable.icon_archive_manage,
			R.drawable.icon_group_chat, R.drawable.icon_video_conference};
		return pic_path_2;
	}
	public static String[] getTxt_path2_2()
	{
		String[] txt_path_2={"工作日志","行政申请","财务申请","资产申请","审批管理","存档信息","即时会话","视频会议"};
		return txt_path_2;
	}
	public static String[] getCode_path2_2()
	{
		String[] code_path2_2={"gz","xz","cw","zcsq","07","15","ql","hy"};
		return code_path2_2;
	}


	public static int[] getPic_path2_3()
	{
		// Empty group: passing these arrays to the lookup methods yields empty results.
		int[] pic_path_2={};
		return pic_path_2;
	}
	public static String[] getTxt_path2_3()
	{
		String[] txt_path_2={};
		return txt_path_2;
	}
	public static String[] getCode_path2_3()
	{
		String[] code_path2_3={};
		return code_path2_3;
	}
	public static int[] getPic_path2_4()
	{
		int[] pic_path_2={};
		return pic_path_2;
	}
	public static String[] getTxt_path2_4()
	{
		String[] txt_path_2={};
		return txt_path_2;
	}
	public static String[] getCode_path2_4()
	{
		String[] code_path_3={};
		return code_path_3;
	}
	public static int[] getPic_path2_5()
	{
		int[] pic_path_3={R.drawable.icon_contact_manage,R.drawable.icon_cloud_disk,R.drawable.icon_mailbox,R.drawable.icon_mobile_place};
		return pic_path_3;
	}
	public static String[] getTxt_path2_5()
	{
		String[] txt_path_2={"通讯录","云盘","139邮箱","移动掌厅"};
		return txt_path_2;
	}
	public static String[] getCode_path2_5()
	{
		String[] code_path_3={"-1","-1","-1","-1"};
		return code_path_3;
	}

	//首页三级
	public static int[] getPic_path3_1()
	{
		// Same three entries, in the same order, as the getPic_path2_1 group.
		int[] pic_path3_1={R.drawable.icon_work_check,R.drawable.icon_outer_location,R.drawable.icon_kaoqing_manage};
		return pic_path3_1;
	}
	public static String[] getTxt_path3_1()
	{
		String[] txt_path3_1={"外勤签到","考勤查询","考勤统计"};
		return txt_path3_1;
	}
	public static String[] getCode_path3_1()
	{
		String[] code_path3_1={"wq","dw","04"};
		return code_path3_1;
	}
	public static int[] getPic_path3_2()
	{
		int[] pic_path3_2={R.drawable.icon_work_logg,	R.drawable.icon_work_adminapply, R.drawable.icon_fee_apply,
				R.drawable.icon_zichan_apply,	R.drawable.icon_approval_manage,R.drawable.icon_archive_manage,
				R.drawable.icon_group_chat, R.drawable.icon_video_conference};
		return pic_path3_2;
	}
	public static String[] getTxt_path3_2()
	{
		String[] txt_path3_2={"工作日志","行政申请","财务申请","资产申请","审批管理","存档信息","即时会话","视频会议"};
	   return txt_path3_2;
	}
	public static String[] getCode_path3_2()
	{
		String[] code_path3_2={"gz","xz","cw","zcsq","07","15","ql","hy"};
		return code_path3_2;
	}


	public static int[] getPic_path3_3()
	{
		// The first three entries of the getPic_path4_3 group, in the same order, with codes
		// "13","10","14".
		int[] pic_path_2={R.drawable.icon_customer_manage,R.drawable.icon_asset_manage, R.drawable.icon_product_manage};
		return pic_path_2;
	}
	public static String[] getTxt_path3_3()
	{

		String[] txt_path3_3={"客户管理","资产管理","文档管理"};
		return txt_path3_3;
	}
	public static String[] getCode_path3_3()
	{
		String[] code_path3_3={"13","10","14"};
		return code_path3_3;
	}
	public static int[] getPic_path3_4()
	{
		int[] pic_path_2={};
		return pic_path_2;
	}
	public static String[] getTxt_path3_4()
	{
		String[] txt_path_2={};
		return txt_path_2;
	}
	public static String[] getCode_path3_4()
	{
		String[] code_path_3={};
		return code_path_3;
	}
	public static int[] getPic_path3_5()
	{
		int[] pic_path_3={R.drawable.icon_contact_manage,R.drawable.icon_cloud_disk,R.drawable.icon_mailbox,R.drawable.icon_mobile_place};
		return pic_path_3;
	}
	public static String[] getTxt_path3_5()
	{
		String[] txt_path_3={"通讯录","云盘","139邮箱","移动掌厅"};
		return txt_path_3;
	}
	public static String[] getCode_path3_5()
	{
		String[] code_path_3={"-1","-1","-1","-1"};
		return code_path_3;
	}

}
