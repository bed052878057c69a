/*
 * Shows a paged list of unread customer visits for the signed-in employee and opens a visit's
 * detail screen on tap. InitData fetches pages from the server, parses them into SelectValue items
 * and appends them to locData, the list shared with CustomerVisitListAdapter. Pull-to-refresh
 * clears the list and reloads page 0, while load-more asks for the next page. When a broadcast
 * with this fragment's action arrives, the last opened visit is removed and the host activity is
 * told to update its unread counts.
 */
package cn.nj.suberbtechoa.customer.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.customer.BaiFangDetailActivity;
import cn.nj.suberbtechoa.customer.adapter.CustomerVisitListAdapter;
import cn.nj.suberbtechoa.main.OnChangeUnReadNums;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拜访信息
 */
public class CustomerFragment extends Fragment {

    @BindView(R.id.listview)
    XRecyclerView listview;
    CustomerVisitListAdapter mAdapter;
    Unbinder unbinder;
    @BindView(R.id.no_data_img)
    ImageView noDataImg;
    OnChangeUnReadNums changeData;
    /**
     * Page number sent as "start" with a page size of 10. It is 0 on the first load and on
     * refresh, then 1, 2 and so on for each load-more.
     */
    private int index = 0;
    /**
     * Employee code read from preferences in initView, which stays empty if none is stored.
     */
    private String empCode = "";
    private List<SelectValue> locData = null;
    /**
     * Position reported for the last tapped row, and the broadcast receiver removes locData at
     * mPosition - 1.
     */
    private int mPosition = 0;
    /**
     * Guards the 401 retry so a failing request is repeated at most once after a token exchange.
     */
    private boolean initRetried = false;
    /**
     * Broadcast action that makes this fragment drop the last opened visit.
     */
    public static final String action = "customer.broadcast.action";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
            savedInstanceState) {
        View layout = inflater.inflate(R.layout.visit_fragment, container, false);
        // The host activity is cast here, so an activity that does not implement
        // OnChangeUnReadNums throws ClassCastException.
        changeData = (OnChangeUnReadNums) getActivity();
        // Binding must come before initView, which uses listview.
        unbinder = ButterKnife.bind(this, layout);
        initView();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initView.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private void initView() {
        IntentFilter filter = new IntentFilter(action);
        // The receiver stays registered from view creation until onDestroy.
        getActivity().registerReceiver(broadcastReceiver, filter);
        locData = new ArrayList<>();
        SharedPreferences spUser = getActivity().getSharedPreferences("myuser",
                Activity.MODE_PRIVATE);
        empCode = spUser.getString("my_user_code", "");
        // The adapter keeps a reference to locData, so later additions and removals only need
        // notifyDataSetChanged.
        mAdapter = new CustomerVisitListAdapter(getActivity(), locData);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listview.setLayoutManager(linearLayoutManager);
        listview.setRefreshProgressStyle(22);
        listview.setLoadingMoreProgressStyle(25);
        listview.setAdapter(mAdapter);
        mAdapter.setOnItemClickLitener(new CustomerVisitListAdapter.OnItemClickLitener() {
            @Override
            public void onitemclick(View view, int pos) {
                mPosition = pos;
                Intent intent = new Intent(getActivity(), BaiFangDetailActivity.class);
                // pos - 1 turns the reported position into a locData index, because the first data
                // row is reported as 1. The visit is passed as a Serializable extra.
                intent.putExtra("data", (Serializable) locData.get(pos - 1));
                startActivity(intent);
            }
        });
        listview.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying before the request empties the list at once. index goes
                // back to 0 so that the reply ends the refresh indicator rather than the load-more
                // one.
                if (locData != null) {
                    locData.clear();
                }
                mAdapter.notifyDataSetChanged();
                index = 0;
                InitData(index + "", empCode);
            }

            @Override
            public void onLoadMore() {
                // index moves forward before the request and stays there even if the request
                // fails.
                index++;

                InitData(index + "", empCode);
            }
        });
        InitData(index + "", empCode);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeData.setUnReadRecordNums(2, null);
            // Removes the last opened visit, which needs a row to have been tapped first, since
            // mPosition starts at 0 and 0 - 1 is not a valid index. An emptied list is replaced by
            // the no-data image.
            locData.remove(mPosition - 1);
            if (locData.size() == 0) {
                listview.setVisibility(View.GONE);
                noDataImg.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    private void InitData(String parmIndex, String empCode) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        // Each call makes a new client and posts one page request. A parmIndex of "0" marks a
        // refresh and any other value a load-more, which decides whether refreshComplete or
        // loadMoreComplete ends the indicator.
        String url = ContentLink.URL_PATH + "/phone/unReadCustomerVisitList.action";
        RequestParams params = new RequestParams();
        params.put("start", parmIndex);
        params.put("limit", "10");
        params.put("empCode", empCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                error.printStackTrace();
                if (parmIndex.equalsIgnoreCase("0")) {
                    listview.refreshComplete();
                } else {
                    listview.loadMoreComplete();
                }
                // On the first 401 the token is exchanged and the same page is requested again,
                // and a second failure resets the flag so a later request may retry once more.
                // Example: a 401 leads to an exchange and a retry, and if the retry also gets a
                // 401 it arrives here with initRetried true, so there is no third attempt.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    InitData(parmIndex, empCode);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any successful response clears the retry guard.
                initRetried = false;

                if (parmIndex.equalsIgnoreCase("0")) {
                    listview.refreshComplete();
                } else {
                    listview.loadMoreComplete();
                }

                // Only HTTP 200 is parsed, and other success codes leave the list as it is.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // Only a result of "10000001" leads to parsing root. Any other result
                        // shows the server message as a toast and hides the list.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            // Items are appended to locData, so load-more pages add to the rows
                            // already shown.
                            if (iArrSize != 0) {
                                listview.setVisibility(View.VISIBLE);
                                noDataImg.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String name = jsonItemObj.optString("employeeName");
                                    String employeeImg = jsonItemObj.optString("employeeImg");
                                    String locationTime = jsonItemObj.optString("createTime");
                                    String locationArea = jsonItemObj.optString("locationArea");
                                    String remark = jsonItemObj.optString("remark");
                                    String result = jsonItemObj.optString("result");
                                    String visitType = jsonItemObj.optString("visit_type");
                                    String content = jsonItemObj.optString("content");
                                    String pkId = jsonItemObj.optString("pkId");

                                    // The adapters read these fields as follows: name is the
                                    // employee name, zd1 the avatar path, zd2 the creation time,
                                    // zd3 the location area and zd4 the remark.
                                    SelectValue sv = new SelectValue();
                                    sv.setName(name);
                                    sv.setZd1(employeeImg);
                                    sv.setZd2(locationTime);
                                    sv.setZd3(locationArea);
                                    sv.setZd4(remark);
                                    sv.setResult(result);
                                    sv.setVisitType(visitType);
                                    sv.setContent(content);
                                    sv.setPkId(pkId);

                                    // obj is a one-element list holding a map with "company" and
                                    // "customer", and CustomerVisitListAdapter reads get(0) of it.
                                    // A missing customer object gives empty strings rather than no
                                    // map.
                                    List<Object> list = new ArrayList<>();

                                    JSONObject customerItemObj = jsonItemObj.optJSONObject
                                            ("customer");
                                    String company = "";
                                    String customer = "";
                                    if (customerItemObj != null) {
                                        company = customerItemObj.optString("customer_name");
                                        customer = customerItemObj.optString("customer_man");
                                    }
                                    Map<String, String> m = new HashMap<>();
                                    m.put("company", company);
                                    m.put("customer", customer);

                                    list.add(m);
                                    sv.setObj(list);

                                    JSONArray fileArray = jsonItemObj.optJSONArray("filepaths");
                                    List<Filepaths> imageList = new ArrayList<>();
                                    List<Filepaths> fileList = new ArrayList<>();
                                    // Attachments are split by file name, with images going to
                                    // imgList and all others to fileList, each path prefixed with
                                    // the server base path. A list is set on the item only when it
                                    // gets at least one entry. Example: two image names and one
                                    // other name give an image list of two and a file list of one.
                                    if (fileArray != null && fileArray.length() > 0) {
                                        for (int j = 0; j < fileArray.length(); j++) {
                                            JSONObject jsonPathObj = fileArray.optJSONObject(j);
                                            Filepaths filePath = new Filepaths();
                                            String file_name = jsonPathObj.optString("file_name");
                                            String file_path = jsonPathObj.optString("file_path");
                                            filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                            filePath.setFile_name(file_name);
                                            if (FileUtil.isImage(file_name)) {
                                                imageList.add(filePath);
                                                sv.setImgList(imageList);
                                            } else {
                                                fileList.add(filePath);
                                                sv.setFileList(fileList);
                                            }
                                        }
                                    }
                                    locData.add(sv);
                                }
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // An empty first page hides the list. An empty later page means
                                // there are no more items and changes nothing.
                                if (parmIndex.equalsIgnoreCase("0")) {
                                    listview.setVisibility(View.GONE);
                                    noDataImg.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), return_info);
                            listview.setVisibility(View.GONE);
                            noDataImg.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or lacks "result" or "message", hides
                        // the list behind the no-data image.
                        e.printStackTrace();
                        if (parmIndex.equalsIgnoreCase("0")) {
                            listview.refreshComplete();
                        } else {
                            listview.loadMoreComplete();
                        }
                        listview.setVisibility(View.GONE);
                        noDataImg.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (parmIndex.equalsIgnoreCase("0")) {
                            listview.refreshComplete();
                        } else {
                            listview.loadMoreComplete();
                        }
                        listview.setVisibility(View.GONE);
                        noDataImg.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views, which are null after this call.
        unbinder.unbind();
    }
}
