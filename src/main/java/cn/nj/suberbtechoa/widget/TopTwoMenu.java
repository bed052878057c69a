/*
 * Attaches two filter headers in the hosting Activity's layout to two popup lists built from
 * string arrays. Clicking a header that has options flips its arrow up, tints its text and drops
 * the popup below it. Picking an item closes the popup, copies the item into the header text and
 * passes it to the left or right callback. Any dismissal restores the down arrow and gray text. A
 * header with no options skips the popup and sends an empty string to its callback; the two sides
 * run parallel code, sharing only the context and the click handler.
 */
package cn.nj.suberbtechoa.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopTwoMenu implements View.OnClickListener{
	private Context context;
    private PopupWindow popMenu,popMenuStatus;

    private ListView popListView,popListViewStatus;
	private SimpleAdapter menuAdapter,menuAdapterStatus;
    private List<Map<String, String>> menuData,menuDataStatus;

    private LinearLayout llFilterApply,llFilterStatus;
	private ImageView imgFilterApply,imgFilterStatus;
	private TextView txtFilterApply,txtFilterStatus;

    /**
     * Receives the chosen item text, or "" when the left header has no menu.
     */
    public interface SelectedLeftButton {
        void onLeftClick(String selectValue);
    }

    public interface SelectedRightButton {
        void onRightClick(String selectValue);
    }

    private SelectedLeftButton leftButton;

    private SelectedRightButton rightButton;
    
    public void setLeftButton(SelectedLeftButton leftButton) {
		this.leftButton = leftButton;
	}
    
	public void setRightButton(SelectedRightButton rightButton) {
		this.rightButton = rightButton;
	}
	
	/**
	 * context must be an Activity whose content view holds the filter_apply and filter_status
	 * views; otherwise findViewById returns null and setting the click listener throws.
	 */
	public TopTwoMenu(Context context,String[] menuLeft,String[] menuRight){
		this.context = context;
		llFilterApply = (LinearLayout) ((Activity)context).findViewById(R.id.filter_apply);
		llFilterApply.setOnClickListener(this);
		txtFilterApply= (TextView)((Activity)context).findViewById(R.id.txt_filter_apply);
		imgFilterApply = (ImageView) ((Activity)context).findViewById(R.id.img_filter_apply);
		imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
		
		llFilterStatus = (LinearLayout) ((Activity)context).findViewById(R.id.filter_status);
		llFilterStatus.setOnClickListener(this);
		txtFilterStatus= (TextView)((Activity)context).findViewById(R.id.txt_filter_status);
		imgFilterStatus = (ImageView) ((Activity)context).findViewById(R.id.img_filter_status);
		imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
		
		setLeftMenu(menuLeft);
		setRightMenu(menuRight);
		// The arrow shows only for a non-null, non-empty array; INVISIBLE keeps its layout space,
		// so the header does not shift.
		if(menuLeft!=null && menuLeft.length!=0)
			imgFilterApply.setVisibility(View.VISIBLE);
		else imgFilterApply.setVisibility(View.INVISIBLE);
		
		if(menuRight!=null && menuRight.length!=0)
			imgFilterStatus.setVisibility(View.VISIBLE);
		else imgFilterStatus.setVisibility(View.INVISIBLE);
	}
	
	public void setLeftTitle(String text){
		// A null title is shown as an empty string rather than passed to setText.
		txtFilterApply.setText(text==null?"":text);
	}
	
	public void setRightTitle(String text){
		txtFilterStatus.setText(text==null?"":text);
	}
	
	private void setLeftMenu(String[] menuStr){
		initFilterMenuData(menuStr);
	}
	
	private void initFilterMenuData(String[] menuStr){
		// One map per item under the key "name", which the adapter's from-key reads; a null array
		// leaves the list empty, and onClick treats that as no menu.
		menuData = new ArrayList<Map<String,String>>();
		if(menuStr!=null){
			for(String menu:menuStr){
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", menu);
				menuData.add(map);
			}
		}
		initFilterPopMenu();
	}
	
	private void initFilterPopMenu(){
		final View contentView = View.inflate(context, R.layout.popwin_supplier_list, null);
		// Full-screen, focusable and outside-touchable; the background drawable is set so outside
		// touches and back presses can dismiss it.
		popMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popMenu.setOutsideTouchable(true);
		popMenu.setBackgroundDrawable(new BitmapDrawable());
		popMenu.setFocusable(true);
		//设置显示动画
		popMenu.setAnimationStyle(R.style.popwin_anim_style);
		// Runs however the popup closes (item pick, bottom area or outside touch), so the header
		// always returns to its closed look.
		popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterApply.setTextColor(Color.parseColor("#444444"));
			}
		});
		
		popListView = (ListView)contentView.findViewById(R.id.popwin_supplier_list_lv);
		// The layout's bottom area acts as a close target below the list.
		contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenu.dismiss();
			}
		});

		// Built here but attached to the list only when the header is clicked.
		menuAdapter = new SimpleAdapter(context, menuData,
				R.layout.item_listview_popwin, new String[] { "name" },
				new int[] { R.id.listview_popwind_tv });
		
		popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				popMenu.dismiss();
				// position indexes menuData directly because the adapter is built over this same list.
				String strSelect = menuData.get(position).get("name");
				txtFilterApply.setText(strSelect);
				if (leftButton != null) {
					leftButton.onLeftClick(strSelect);
				}
			}
		});
	}
	
	private void setRightMenu(String[] menuStr){
		initFilterStatusMenuData(menuStr);
	}
	
	private void initFilterStatusMenuData(String[] menuStr){
		// Same construction as the left menu, kept in its own list so the two selections stay
		// independent.
		menuDataStatus = new ArrayList<Map<String,String>>();
		if(menuStr!=null){
			for(String menu:menuStr){
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", menu);
				menuDataStatus.add(map);
			}
		}
		initFilterStatusPopMenu();
	}
	
	private void initFilterStatusPopMenu(){
		final View contentView = View.inflate(context, R.layout.popwin_supplier_list, null);
		popMenuStatus = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popMenuStatus.setOutsideTouchable(true);
		popMenuStatus.setBackgroundDrawable(new BitmapDrawable());
		popMenuStatus.setFocusable(true);
		//设置显示动画
		popMenuStatus.setAnimationStyle(R.style.popwin_anim_style);
		popMenuStatus.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_down);
				txtFilterStatus.setTextColor(Color.parseColor("#444444"));
			}
		});
		
		popListViewStatus = (ListView)contentView.findViewById(R.id.popwin_supplier_list_lv);
		contentView.findViewById(R.id.popwin_supplier_list_bottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenuStatus.dismiss();
			}
		});

		menuAdapterStatus = new SimpleAdapter(context, menuDataStatus,
				R.layout.item_listview_popwin, new String[] { "name" },
				new int[] { R.id.listview_popwind_tv });
		
		// Mirrors the left item handler but writes to the status header and calls rightButton.
		popListViewStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				popMenuStatus.dismiss();
				String strSelect = menuDataStatus.get(position).get("name");
				txtFilterStatus.setText(strSelect);
				if (rightButton != null) {
					rightButton.onRightClick(strSelect);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.filter_apply:
			// An empty left menu opens nothing; the callback still fires with "" so the caller can
			// react to the tap.
			if(menuData==null || menuData.size()==0) {
				if (leftButton != null) {
					leftButton.onLeftClick("");
				}//如果无菜单进行回调
			}else {
				imgFilterApply.setBackgroundResource(R.drawable.icon_arrow_up);
				txtFilterApply.setTextColor(context.getResources().getColor(R.color.syscolor));
	
				// The adapter is reattached on each open, and the popup is anchored 2 px below the
				// header.
				popListView.setAdapter(menuAdapter);
				popMenu.showAsDropDown(llFilterApply, 0, 2);
			}
			break;
		case R.id.filter_status:
			// Same empty-menu rule for the right header.
			if(menuDataStatus==null || menuDataStatus.size()==0){
				if (rightButton != null) {
					rightButton.onRightClick("");
				}
			}else {
				imgFilterStatus.setBackgroundResource(R.drawable.icon_arrow_up);
				txtFilterStatus.setTextColor(context.getResources().getColor(R.color.syscolor));
				
				popListViewStatus.setAdapter(menuAdapterStatus);
				popMenuStatus.showAsDropDown(llFilterStatus, 0, 2);
			}
			break;

		default:
			break;
		}
	}
	
}
