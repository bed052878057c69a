/*
 * Uploads each Filepaths entry whose path is a Uri as a multipart "file" POST to
 * ContentLink.URL_PATH plus "/" plus method, and collects the pkId values the server returns.
 * upload is the entry point: with no Uri entries it reports at once; otherwise it asks for storage
 * permission and then calls uploads, which starts one async request per file. Each success,
 * failure or exception raises upNum. When upNum equals filepathsNum, the handler receives message
 * what=1 with the ids list. upNum, ids and uploadRetried are shared by all callbacks of a batch.
 */
package cn.nj.suberbtechoa.file;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 文件上传
 *
 */
public class FileUpload {

	/**
	 * Must be an Activity for upload, which casts it for RxPermissions.
	 */
	private Context context;
	private Handler handler;
	/**
	 * The same list object is sent as msg.obj, so the receiver sees later changes, including the
	 * clear at the start of the next uploads call.
	 */
	private List<String> ids;
	/**
	 * Finished-upload counter. uploads clears ids but does not reset it, so a second batch on one
	 * instance needs setUpNum(0) first.
	 */
	private int upNum =0;
	private int filepathsNum;
	private String method;
	/**
	 * One flag for all files in flight, so at most one 401 resubmit can be pending at a time
	 * across the batch.
	 */
	private boolean uploadRetried = false;
	public FileUpload(Context context, Handler handler,String method) {
		super();
		this.context = context;
		this.handler = handler;
		ids = new ArrayList<String>();
		this.method = method;
	}

	public int getUpNum() {
		return upNum;
	}

	public void setUpNum(int upNum) {
		this.upNum = upNum;
	}

	/**
	 * 方法描述：发送消息
	 * @param what
	 * 			what ：1上传后发送
	 */
	private void sendMessage(int what){
		Message msg = Message.obtain();
		msg.what=what;
		msg.obj = ids;
		handler.sendMessage(msg);
	}

	/**
	 *获取文件中待传文件的个数
	 *
	 */
	private int getUriNum(List<Filepaths> filepaths){
		// Only Uri path objects count; entries whose path is any other type are neither counted
		// nor uploaded.
		int num =0;
		for(Filepaths filep : filepaths){
			Object file_path = filep.getFile_path();
			if(file_path instanceof Uri){
				//待上传的文件
				num++;
			}
		}

		return num;
	}

	/**
	 * 文件上传
	 *
	 * @param filepaths
	 */
	private void uploads(List<Filepaths> filepaths) throws URISyntaxException {
		//获取待上传的文件数量
		filepathsNum = getUriNum(filepaths);
		// filepathsNum is fixed before any request starts so callbacks compare against the full
		// total. E.g. three entries, two of them Uris, gives 2 and a message after the second
		// completion.
		ids.clear();
		for(Filepaths filep : filepaths){
			Object file_path = filep.getFile_path();
			if(file_path instanceof Uri){
				Uri u = (Uri)file_path;
				String filepath;
				//将包含文件路径的uri转换成为本地文件
				if(u.toString().contains("file://") || "content".equals(u.getScheme())){
					filepath = FileUtil.getRealPathFromUri(context,u);
				}else{
					filepath = u.toString();
				}
				try{
					File newFile = new File(filepath);
					UploadFileData(newFile);
				}catch(Exception e){
					// A failure to start is counted as finished so the batch can still reach
					// filepathsNum.
					Log.v("tag",e.toString());
					upNum++;
					if(upNum == filepathsNum){
						sendMessage(1);
					}
				}

			}

		}

	}

	private void UploadFileData(final File parmFile){
		AsyncHttpUtils client = new AsyncHttpUtils(context);
		String url = ContentLink.URL_PATH + "/" +method;
		RequestParams params = new RequestParams();
		try {
			// A missing file throws here and counts as finished without sending a request.
			params.put("file", parmFile );
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			upNum++;
			if(upNum == filepathsNum){
				sendMessage(1);
			}
			return;
		}


		client.post(url, params, new AsyncHttpResponseHandler() {


			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same file is resubmitted once without
				// counting. The count moves only on success or on a failure that is not resubmitted.
				if (statusCode==401 && !uploadRetried) {
					uploadRetried = true;
					// Refreshes the token, then resubmits the same file; the resubmit's own
					// outcome is what advances upNum. A second 401 while the flag is set is
					// counted as a failure and clears the flag.
					AsyncHttpUtils.ExchangeToken(context);//重新刷新数据TOKEN并保存
					//重新提交数据
					UploadFileData(parmFile);
				}
				else {
					uploadRetried = false;
					upNum++;
					if(upNum == filepathsNum){
						FileUpload.this.sendMessage(1);
					}
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				uploadRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try{
						JSONObject jsonObject = new JSONObject(retData);

						// pkId is kept only when result equals "10000001"; any other result still
						// counts the file as done.
						if(jsonObject.getString("result").equalsIgnoreCase("10000001")){
							String pkId = jsonObject.optJSONObject("root").optString("pkId");
							ids.add(pkId);
						}
						upNum++;
						setUpNum(upNum);
						if(upNum == filepathsNum){
							FileUpload.this.sendMessage(1);
						}
					}catch(Exception e){
						// Unparsable JSON or a missing "result" still counts the file as done.
						e.printStackTrace();
						upNum++;
						if(upNum == filepathsNum){
							FileUpload.this.sendMessage(1);
						}
					}

				}

			}

		});
	}

	/**
	 * OkHttp variant that sends the stored login token and employee id as headers and posts
	 * message 1 after each single response, without using upNum.
	 */
	private void UploadFileData2(final File parmFile) {
		OkHttpClient client = new OkHttpClient();
		System.out.println(parmFile.getPath());

		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
		bodyBuilder.addFormDataPart("file",parmFile.getName(), RequestBody.create(null,
				new File(parmFile.getPath())));// 传文件
		RequestBody body = bodyBuilder.build();
		String url = ContentLink.URL_PATH + "/" + method;

		Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
		Map headers = new HashMap<String, String>();
		// Missing preference values are sent as empty header values.
		SharedPreferences sp = context.getSharedPreferences("jsessionid",Activity.MODE_PRIVATE);
		headers.put("AccessToken", sp.getString("LoginToken", ""));
		headers.put("EmployeeId",sp.getString("LoginTokenUserId",""));
		if(headers != null){
			Set set = headers.entrySet();
			Iterator iterator = set.iterator();
			while(iterator.hasNext()){
				Map.Entry entry = (Map.Entry)iterator.next();
				String name = (String) entry.getKey();
				String value = (String) entry.getValue();
				requestBuilder.addHeader(name, value);
			}
		}
		Request request = requestBuilder.build();
		(client.newCall(request)).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// Network failure reports at once with whatever ids already holds.
				sendMessage(1);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					byte[] result = response.body().bytes();
					System.out.println(new String(result));
					String retData = new String(result);
					try{
						JSONObject jsonObject = new JSONObject(retData);
						if(jsonObject.getString("result").equalsIgnoreCase("10000001")){
							String pkId = jsonObject.optJSONObject("root").optString("pkId");
							ids.add(pkId);
						}
						sendMessage(1);
					}catch(Exception e){
					}
				}
			}
		});
	}

	/**
	 * 文件上传
	 *
	 * @param filepaths
	 */
	public void upload(final List<Filepaths> filepaths) {
		// With no Uri entries the message goes out at once, carrying ids as left by any earlier
		// batch, since only uploads clears it.
		if(getUriNum(filepaths)==0){
			sendMessage(1);
		}else{
				RxPermissions rxPermission = new RxPermissions((Activity)context);
				rxPermission.
						request(
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.subscribe(new Consumer<Boolean>() {
							@Override
							public void accept(Boolean aBoolean) throws Exception {
									if (aBoolean) {
										uploads(filepaths);
									} else {
										// On denial only a toast is shown; no message reaches the
										// handler.
										ToastUtils.showToast(context,"请务必允许该权限,才可以上传文件");
									}

							}
						});

		}
	}

}
