/*
 * Runs as an empty-layout activity that lets the user pick an image, pick any file or take a
 * photo, and hands the choice back to its caller as a serializable Filepaths extra under "file".
 * onCreate makes the download and temp folders, reads the int extra "type" and requests camera and
 * storage permissions through RxPermissions. Once they are granted, it starts either a content
 * picker or the camera. onActivityResult turns the returned URI into a local path, shrinks and
 * saves images into the temp folder, sets the result and finishes. The camera branch depends on
 * fileName, which is set before the camera starts and kept across recreation through the saved
 * instance state.
 */
package cn.nj.suberbtechoa.file;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.Toast;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.PathUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * 文件选择类
 * @类名：FileSelectActivity
 */  
public class FileSelectActivity extends Activity {
	/**
	 * Request code shared by the image-only picker and the any-file picker, so both come back
	 * through the same branch of onActivityResult; SELECTPHOTO marks the camera.
	 */
	private int SELECTIMAGE=11;
	/**
	 * Random JPEG name chosen just before the camera starts and read again when it returns, so it
	 * must outlive recreation of the activity.
	 */
	private String fileName;
	private int SELECTPHOTO=3000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去掉上方标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_empty);
		super.onCreate(savedInstanceState);
		//创建下载和临时拍照文件
		FileUtil.createDir(PathUtil.appDownPath);//浏览附件下载目录
		FileUtil.createDir(PathUtil.appTempPath);//临时cache 包含临时拍照文件
		// A restored activity is already waiting for a result, so it skips the permission request
		// to avoid opening a second picker or camera.
		if(savedInstanceState!=null){
			fileName = savedInstanceState.getString("fileName");
			return;
		}

		// Type 0 picks images, type 2 takes a photo, and any other value, including the default 1,
		// picks any file.
		int type = getIntent().getIntExtra("type", 1);
		requestCameraStoragePermissions(this,type);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fileName", fileName);
	}

	/**
	 * 开始拍照
	 */
	private void startTakePhotoActivity() {
		Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
		fileName = UUID.randomUUID().toString()+".jpg";
		String filePath = PathUtil.appTempPath+"/"+fileName;
		File file = new File(filePath);
		Uri imageUri = Uri.fromFile(file);
		// Grants read and write on the output URI to every activity that can handle the capture
		// intent, so whichever camera runs can write the photo.
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent2,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent2, SELECTPHOTO);
	}
	/**
	 * 权限判断
	 * @param grantResults
	 * @return
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		// An empty array counts as denied; otherwise true only when every entry is
		// PERMISSION_GRANTED.
		if (grantResults.length >= 1) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 starts the camera here; results for other codes are ignored.
		if (requestCode == 1) {
			if (verifyPermissions(grantResults)) {
				startTakePhotoActivity();
			} else {
				Toast.makeText(getApplicationContext(), "没有权限,请手动开启拍照权限", Toast.LENGTH_SHORT).show();
			}
		}

	}
	/**
	 *
	 * 方法描述：返回onActivityResult()处理方法
	 * @param requestCode
	 * 1. 获取相册图片 2. 拍照返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK&&requestCode==SELECTIMAGE){
			Intent intent = new Intent();
			Filepaths filepath = new Filepaths();
			// 用户在相册选择图片后返回
			Uri uri = data.getData();
			if(uri==null){
				finish();
				return;
			}
			if(uri!=null){
				if(uri.toString().indexOf("content://")==0){
					try {
						String realPathFromUri = FileUtil.getRealPathFromUri(this,uri);
						if(realPathFromUri==null){
							finish();
							return;
						}
						uri=Uri.parse(FileUtil.getRealPathFromUri(this,uri));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
			//获取文件
			String filename ="";
			if(uri!=null){
				// The name is the decoded last path segment, e.g. "/sdcard/My%20Pic.png" becomes
				// "My Pic.png"; an empty path leaves it "".
				String strUri = Uri.decode(uri.getPath());
				if(!"".equals(strUri)){
					filename = strUri.substring(strUri.lastIndexOf("/")+1);
				}
			}
			filepath.setFile_name(filename);
			String path;
			try {
				if(FileUtil.isImage(filename)){	//图片压缩
					path = compressAndSaveImage(uri, filename);
					filepath.setFile_path(path);
				}else{
					filepath.setFile_path(uri.toString());
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				finish();
				return;
			}
			Bundle bundle=new Bundle();
			bundle.putSerializable("file", filepath);
			intent.putExtras(bundle);
			setResult(resultCode, intent);
			System.out.println("111111图片传递开始");
			finish();
		}else if(resultCode==Activity.RESULT_OK&&requestCode==SELECTPHOTO){
			Intent intent=new Intent();
			// Rebuilds the same path startTakePhotoActivity gave the camera, using the saved
			// fileName.
			String path=PathUtil.appTempPath+"/"+fileName;//调用系统相机拍照时指定的filepath自己设置的
			File file=new File(path);
			Uri imageUri =Uri.fromFile(file);
			if(imageUri!=null){
				if(imageUri.toString().indexOf("content://")==0){
					imageUri=Uri.parse(FileUtil.getRealPathFromUri(this,imageUri));
				}
			}
			Filepaths filePath=new Filepaths();
			try {
				// Source and destination share fileName, so when an SD card exists the shrunk JPEG
				// overwrites the original photo in the temp folder.
				String uri = compressAndSaveImage(imageUri, fileName);
				filePath.setFile_path(uri);
				filePath.setFile_name(fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				finish();
				return;
			}
			Bundle bundle=new Bundle();
			bundle.putSerializable("file", filePath);
			intent.putExtras(bundle);
			setResult(resultCode, intent);
			finish();
		}else{
			finish();
		}
	}
	//根据图片分辨率压缩图片
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Takes the smaller rounded ratio. For a 3000-wide by 4000-high image against 1080x1920,
		// heightRatio is round(2.08)=2 and widthRatio is round(2.78)=3, giving 2 and a 1500x2000
		// decode. Images within bounds keep 1.
		if (height > reqHeight || width > reqWidth) {

			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	//压缩图片自定义分辨率
	private String compressAndSaveImage(Uri uri,String fileName) throws FileNotFoundException {
			// Decodes twice: first for bounds only, to size the sample factor from
			// outWidth/outHeight, then for real with that factor.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			String path = uri.getPath();
			BitmapFactory.decodeFile(path,options);
			options.inSampleSize = calculateInSampleSize(options, 1080, 1920);
			options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(path,options);
			// A file that cannot be decoded as a bitmap is reported as FileNotFoundException,
			// which makes both callers finish without a result.
			if(bm==null){
				throw new FileNotFoundException(path);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Always re-encodes as JPEG at quality 100, whatever the source format; the size drops
			// only through subsampling.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			InputStream isBm = new ByteArrayInputStream( byteArray );
			String filePath;
			if(FileUtil.ExistSDCard()){//保存用户选择的文件
				filePath=PathUtil.appTempPath+"/"+fileName;
			}else{
				filePath= AndroidUtils.getImgPath2(this,fileName);
			}
			AndroidUtils.inputstreamtofile(isBm,filePath);
			return "file://"+filePath;
	}

	/**
	 * 拍照相册权限
	 */
	public void requestCameraStoragePermissions(final Activity context, final int type){

		// Both permissions are requested for every type, and the Boolean is true only when all
		// requested permissions are granted.
		RxPermissions rxPermission = new RxPermissions(context);
		rxPermission.
				request(
						Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.subscribe(new Consumer<Boolean>() {
				@Override
				public void accept(Boolean aBoolean) throws Exception {
					if (aBoolean) {

						if(type == 0){
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
							intent.setType("image/*");
							// Started on context, which onCreate passes as this activity, so the
							// result comes back to onActivityResult here.
							context.startActivityForResult(intent, SELECTIMAGE);
						}else if(type == 2){
							startTakePhotoActivity();
						}else{

							Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);
							intent.setType("*/*");
							context.startActivityForResult(intent, SELECTIMAGE);
						}



				} else {
					ToastUtils.showToast(context,"未打开拍照和文件存储权限,允许权限后才能选择图片或附件");}

				}
		});
	}
}
