/*
 * Builds a grid of the asset functions that the current user may use and opens the screen for the
 * tapped entry. onCreate sets an optional title, reads the user code and role from the "myuser"
 * preferences, and draws a shadow around the top bar. It then matches the permitted function ids
 * from MainFragment.getModuleFunSpeLev against the child functions cached for module "03" /
 * "0303", and collects their names in id order. These names go into the items array. ItemAdapter
 * draws that array with icons, and onItemClick indexes into it, so both read the same entries in
 * the same order. Names the code does not know get a default icon, and tapping them does nothing.
 */
package cn.nj.suberbtechoa.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.MenuEntity;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hitomi.cslibrary.CrazyShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssetsMainActivity extends Activity implements AdapterView.OnItemClickListener{

    private CrazyShadow drawCrazyShadow;
    private TextView txt_title2;
    private String gUsrCode;
    private String gEmployeeRoleID;
    private GridView gridView;
    private ItemAdapter adapter;
    /**
     * Holds one empty entry until onCreate replaces it. If onCreate returns early, no adapter is
     * set and the grid stays empty.
     */
    private String[] items = {""};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_assets_main);

        // The layout's own title is replaced only when the "title" extra is non-empty according to
        // TextUtils.isEmptyString.
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        if(!TextUtils.isEmptyString(title)){
            ((TextView)findViewById(R.id.txt_title)).setText(title);
        }

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AssetsMainActivity.this.finish();
            }
        });

        // Both values fall back to an empty string when the keys are missing.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        String strEmployeeRoleID = sp.getString("my_employee_role_id", "");
        gEmployeeRoleID = strEmployeeRoleID;

        txt_title2 = (TextView) findViewById(R.id.txt_title2);

        if ("WEB".equals("")) {
            txt_title2.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        LinearLayout main_top_layout = (LinearLayout) findViewById(R.id.main_top_layout);
        // The radius and corner are 6 dp, converted to pixels with UIUtil.dip2px. The background
        // is white, the base shadow is grey, and action attaches the shadow to the top layout.
        drawCrazyShadow = new CrazyShadow.Builder()
                .setContext(this)
                .setDirection(2048)
                .setShadowRadius(UIUtil.dip2px(this, 6.0))
                .setCorner(UIUtil.dip2px(this, 6.0))
                .setBackground(0xFFFFFFFF)
                .setBaseShadowColor(Color.parseColor("#CCCCCC"))
                .setImpl("drawer")
                .action(main_top_layout);


        gridView = (GridView) findViewById(R.id.gridview);

        // Both lists are taken for root "03" and entry "0303": the first gives permitted ids and
        // the second gives function entities carrying pkId and name.
        List<String> func_levs_ids = MainFragment.getModuleFunSpeLev(this, "03","0303");
        List<MenuEntity> func_name = getModuleFunName(this, "03","0303");
        List<String> func_levs_name = new ArrayList<String>();

        // If either list is null or empty, the method returns before the adapter is set, so the
        // grid shows nothing and onItemClick never runs.
        if (func_levs_ids == null || func_name == null || func_levs_ids.size() <= 0
                || func_name.size() <= 0) {
            return;
        }
        // The outer loop keeps the order of the permitted ids. For ids ["a","b"] and entities with
        // pkId "b" then "a", the names come out as name(a), name(b). An id matching two entities
        // adds both names.
        for(String func_levs_id:func_levs_ids){
            for(MenuEntity menuEntity:func_name){
                if(func_levs_id.equals(menuEntity.getPkId())){
                    func_levs_name.add(menuEntity.getFuncName());
                }
            }
        }

        String [] strings = new String[func_levs_name.size()];

        // The array is sized exactly to the list, so toArray fills and returns that same array.
        items = func_levs_name.toArray(strings);
        adapter = new ItemAdapter(this,items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same array that was given to the adapter, so the tapped cell and
        // the chosen name agree.
        String item = items[position];
        Intent intent = new Intent();
        if("资产新增".equals(item)){
            intent.setClass(this,EditZiCanActivity.class);
            intent.putExtra("isAdd",true);
        }else if("资产列表".equals(item)){
            intent.setClass(this,ZicanGLActivity.class);
            intent.putExtra("isALL",true);
        }else if("资产类别".equals(item)){
            intent.setClass(this,ZicanTypeActivity.class);
            intent.putExtra("type","EDITTYPE");
        }else if("操作记录".equals(item)){
            intent.setClass(this,CaozuoListActivity.class);
        }else{
            // A name with no matching screen returns without starting anything.
            return;
        }
        startActivity(intent);
    }
    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates item_assets_main itself and
     * never uses the default row layout.
     */
    class ItemAdapter extends ArrayAdapter<String>{
        private Context context;
        public ItemAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its views are cached in a ViewHolder tag; a recycled row
            // reuses the tag and skips the findViewById calls.
            if(convertView==null){
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_assets_main,
                                parent,
                                false);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            String item = getItem(position);
            holder.tv_title.setText(item);
            // icon_arrow_down is the icon for unrecognised names; if Glide fails to load the
            // chosen drawable, it shows icon_employee instead.
            int drawable = R.drawable.icon_arrow_down;
            if("资产新增".equals(item)){
                drawable  = R.drawable.icon_zcadd;
            }else if("资产列表".equals(item)){
                drawable  = R.drawable.icon_zclist;
            }else if("资产类别".equals(item)){
                drawable  = R.drawable.icon_zctype;
            }else if("操作记录".equals(item)){
                drawable  = R.drawable.icon_zcczjl;
            }
            Glide.with(context)
                    .load(drawable)
                    .error(R.drawable.icon_employee)
                    .diskCacheStrategy( DiskCacheStrategy.ALL )
                    .into(holder.iv);
            return convertView;
        }

        class ViewHolder{
            ImageView iv;
            TextView tv_title;
        }
    }

    /**
     * Reads the menu map stored through SharedPerferenceUtil and takes the list for rootId. It
     * needs both the map and that list to be present. It returns the child functions of the entry
     * whose pkId equals pkId; if several match the last one wins, and if none match an empty list
     * is returned.
     */
    public List<MenuEntity> getModuleFunName(Context context, String rootId,String pkId) {
        Map<String, List<MenuEntity>> sharedMap = (Map<String, List<MenuEntity>>) SharedPerferenceUtil.readObject(context,
                SharedPerferenceUtil.MENU, SharedPerferenceUtil.KEY);
        List<MenuEntity> list = sharedMap.get(rootId);
        List<MenuEntity> childFunNames = new ArrayList<>();

        for(MenuEntity entity : list) {
            if(pkId.equals(entity.getPkId())) {
                childFunNames = entity.getChildFun();
            }
        }

        return childFunNames;
    }
}
