/*
 * Lists one year of type 2 entries fetched from the attendance-setting endpoint, lets the user
 * tick entries allowed by isBool1, and opens the add and help screens. initView binds
 * DiaoxiuAdapter to a shared SelectValue list. InitData then posts EMP_ID, type and year and
 * rebuilds that list when the response arrives. On the first load the server's date and lead time
 * can replace the device values and trigger a reload for the server's year. Reloads also follow
 * resumes, year arrow taps and one token-exchange resend after a 401. deleteSelectItem collects
 * the ticked codes from the list.
 */
package cn.nj.suberbtechoa.qiye.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.qiye.AddTiaoxiuActivity;
import cn.nj.suberbtechoa.qiye.QuestionActivity;
import cn.nj.suberbtechoa.qiye.adapter.DiaoxiuAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.UIUtil;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiuxiFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Kept after the first inflate, so a later onCreateView returns the same view and initView
     * runs once per instance.
     */
    private View layout;
    private String strUserId;
    private TextView tv_title;
    private ImageView iv_add, iv_question;
    ListView lv;
    RelativeLayout rllCnt;

    private List<SelectValue> list;
    private DiaoxiuAdapter adapter = null;
    private String day;//--当前日期
    private int year;//--选择的年份
    /**
     * With the interval at 1, the arrows cycle year through nowYear-1, nowYear and nowYear+1.
     */
    private int showKD = 1;//--设置上下浮动年的间隔
    private ImageView befor_click;
    private TextView year_show;
    private ImageView after_click;
    private int nowYear;//--现在的年份

    private boolean flag;//首次加载后置为true,之后onResume时刷新数据
    private int tql = 0;//提前期
    /**
     * Marks that a 401 already caused one token exchange and resend; success or the next failure
     * clears it, allowing one retry per run of 401s.
     */
    private boolean initRetried = false;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout != null) {
            return layout;
        }
        layout = inflater.inflate(R.layout.fragment_tiaoxiu, container, false);
        initView();
        return layout;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    private void initView() {
        Date date = new Date();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        day = sf.format(date);
        // The yyyy-MM-dd format puts the year before the first dash.
        year = Integer.parseInt(day.split("-")[0]);
        nowYear = year;
        SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
        String strCode = sp.getString("my_user_code", "");
        strUserId = sp.getString("my_user_id", "");

        rllCnt = (RelativeLayout) layout.findViewById(R.id.rll_cnt);

        iv_add = (ImageView) layout.findViewById(R.id.iv_add);
        iv_question = (ImageView) layout.findViewById(R.id.iv_question);
        iv_add.setOnClickListener(this);
        iv_question.setOnClickListener(this);
        tv_title = (TextView) layout.findViewById(R.id.tv_title);
        befor_click = (ImageView) layout.findViewById(R.id.befor_click);
        year_show = (TextView) layout.findViewById(R.id.year_show);
        after_click = (ImageView) layout.findViewById(R.id.after_click);
        befor_click.setOnClickListener(this);
        after_click.setOnClickListener(this);
        year_show.setText("" + year);
        tv_title.setText("新增调休休息日");
        lv = (ListView) layout.findViewById(R.id.listView1);
        lv.setOnItemClickListener(this);
        // The adapter holds this exact list, so later loads refill it in place and notify; a new
        // list object would not reach the adapter.
        list = new ArrayList<SelectValue>();

        adapter = new DiaoxiuAdapter(getActivity(), list);
        lv.setAdapter(adapter);

        // true lets this load adopt the server date and lead time; flag is false, so the first
        // onResume does not start a duplicate load.
        InitData(true);
        flag = false;
    }

    /**
     * Later resumes, such as coming back from AddTiaoxiuActivity, reload the selected year; the
     * first resume after creation is skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (flag) {
            InitData(false);
        }
        flag = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stepping forward past nowYear+showKD wraps; with nowYear N, N+1 becomes N-1.
            case R.id.after_click:
                ++year;
                if (year > (nowYear + showKD)) {
                    year = nowYear - showKD;
                }
                year_show.setText("" + year);
                InitData(false);
                break;
            // Stepping back from N-1 gives N-2, whose gap from N exceeds showKD, so year wraps to
            // N+1.
            case R.id.befor_click:

                --year;
                if ((nowYear - year) > showKD) {
                    year = (nowYear + showKD);
                }
                year_show.setText("" + year);
                InitData(false);
                break;

            // After the first load, day and tql may be the server's date and lead time rather than
            // the device's.
            case R.id.iv_add:
                Intent intent2 = new Intent(getActivity(), AddTiaoxiuActivity.class);
                intent2.putExtra("type", 2);//1.调休工作日 2.调休休息日
                intent2.putExtra("day", day);
                intent2.putExtra("tql", tql);
                startActivity(intent2);
                break;
            case R.id.iv_question:
                Intent intent1 =new Intent(getActivity(),QuestionActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Only items with isBool1 true flip their selected flag; the refresh redraws the rows so the
     * checkboxes match.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (list.get(position).isBool1()) {
            list.get(position).setSelected(!list.get(position).isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    //获得选中的项的Code
    public String deleteSelectItem() {
        // Builds a comma-separated string of the selected codes in list order without a trailing
        // comma; two selected codes x and y give "x,y", and none gives the empty string.
        String value = "";
        for (SelectValue s : list) {
            if (s.isSelected()) {
                value += s.getCode() + ",";
            }
        }
        if (!"".equals(value)) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Requests type 2 for the current year; list is filled only in the callback.
     */
    public void InitData(final boolean isFirst) {
        final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/enterpriseAttdcSet.action";
        RequestParams params = new RequestParams();
        params.put("EMP_ID", strUserId);
        params.put("type","2");
        params.put("year", year);

        // Disabled arrows keep year fixed while the request runs; the failure path and a 200
        // response turn them back on.
        befor_click.setEnabled(false);
        after_click.setEnabled(false);
        // Emptying the list first means a failed or non-matching response shows no leftover rows
        // from another year.
        list.clear();
        adapter.notifyDataSetChanged();
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                befor_click.setEnabled(true);
                after_click.setEnabled(true);
                // On 401 the token is exchanged and the same request is sent again once with the
                // same isFirst.
                if (statusCode == 401 && !initRetried) {
                    // Setting the flag before the resend makes a repeated 401 fall to the else
                    // branch and end the run.
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    InitData(isFirst);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success closes a retry run so a future 401 can exchange the token again.
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    befor_click.setEnabled(true);
                    after_click.setEnabled(true);
                    try {
                        final JSONObject jsonObject = new JSONObject(retData);
                        final String return_status = jsonObject.getString("result");
                        String return_message = jsonObject.getString("message");
                        // A different result code leaves the list empty, as cleared before the
                        // request, and adds no no-data text.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            String sysTime = jsonObject.optString("sysTime"); //系统时间
                            String days = jsonObject.optString("days");  //提前期 天
                            // Holds year as it was before sysTime may change it, so the comparison
                            // below detects a switched year.
                            int sentYear = year;
                            // On the first load the server date replaces day, and year and nowYear
                            // follow it, shifting the arrow window.
                            if (!"".equals(sysTime) && !"null".equalsIgnoreCase(sysTime) && isFirst) {
                                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = sf.parse(sysTime);
                                day = sf.format(date);
                                year = Integer.parseInt(day.split("-")[0]);
                                nowYear = year;
                            }
                            // Only the first load sets tql; a non-numeric value throws and the
                            // outer catch drops this response.
                            if(!"".equals(days) && !"null".equalsIgnoreCase(days) && isFirst){
                                tql = Integer.parseInt(days);
                            }
                            // The rows returned are for the year that was sent, so the label
                            // changes and a load with isFirst false fetches the new year; that
                            // load cannot change year, so this path runs at most once.
                            if (year != sentYear) {
                                year_show.setText("" + year);
                                InitData(false);
                                return;
                            }
                            int iArrSize = jsonArray.length(); //数据条数
                            // Rows present: the no-data area is hidden and list is rebuilt from
                            // scratch.
                            if (iArrSize != 0) {
                                rllCnt.setVisibility(View.GONE);
                                list.clear();
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObject = jsonArray.getJSONObject(i);

                                    String pkId = jsonItemObject.optString("pkId"); //pkId
                                    String enterpriseID = jsonItemObject.optString("enterpriseID");
                                    String attdcDayName = jsonItemObject.optString("attdcDayName"); //调休名称
                                    String attdcDay = jsonItemObject.optString("attdcDay");  //调休日期
                                    String attdcDayTime = jsonItemObject.optString("attdcDayTime"); //调休时间
                                    String remark = jsonItemObject.optString("remark"); //备注
                                    String type = jsonItemObject.optString("type"); //类型
                                    String createTime = jsonItemObject.optString("createTime"); //创建时间

                                    // The item's code is pkId, Name and Zd1 take the name and
                                    // date, Zd2 the time, and Zd3 CalendarUtil.getWeek of the
                                    // date; the adapter shows Name, Zd1, Zd3, Zd2.
                                    SelectValue sv = new SelectValue();
                                    sv.setSelected(false);
                                    sv.setCode(pkId);
                                    sv.setName(attdcDayName);
                                    sv.setZd1(attdcDay);
                                    sv.setZd2(attdcDayTime);
                                    sv.setZd3(CalendarUtil.getWeek(attdcDay));
                                    //按当前日期加提前期比较,决定该项能否选中
                                    sv.setBool1(!CalendarUtil.dateTimeCompare("yyyy-MM-dd", attdcDay, CalendarUtil.getDay(day, tql, "+")));
                                    // The isBool1 value set just above decides whether the adapter
                                    // shows this item's checkbox and whether a tap can select it.
                                    list.add(sv);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // With no rows, a centered no-data text is placed in rllCnt
                                // through UIUtil.showNoData while list is empty.
                                if (list.size() <= 0) {
                                    rllCnt.setVisibility(View.VISIBLE);
                                    TextView tvNoData = new TextView(getActivity());
                                    tvNoData.setTextColor(Color.BLACK);
                                    tvNoData.setTextSize(18);
                                    tvNoData.setText("没有数据!");
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    UIUtil.showNoData(rllCnt, tvNoData, layoutParams);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Items added before a parse failure stay in the list.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
