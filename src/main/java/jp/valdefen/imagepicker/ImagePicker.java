/*
 * Opens the gallery or the camera for an image and reports the result's content URI string, or a
 * cancel, to an ImagePickerListener. The constructor registers one result listener that ignores
 * other request codes. Open or openCamera stores a Handler and ContentResolver before starting the
 * activity. Callbacks are posted through that Handler. openCamera first inserts a MediaStore row
 * for the camera, kept in saveUri, and dispose unregisters and clears the state.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import jp.valdefen.common.ActivityResultListenerManager;

/**
 * 画像を取得するクラス<br>
 * 使い方<br>
 * imagePicker = new ImagePicker();<br>
 * imagePicker.open(Activity);<br>
 * imagePicker.setImagePickerListener(listener);<br>
 * dispose()時にリスナーを外してください
 */
public class ImagePicker
{
	/**
	 * The result listener acts only on these two codes; results under any other request code are
	 * left alone.
	 */
	public static final int REQUEST_IMAGE_PICK = 20928;
	public static final int REQUEST_CAMERA_PICK = 20929;
	
	//----------------------------------------------
	// Field
	//----------------------------------------------
	Handler	handler;
	
	//カメラ使用時書き込みURI
	Uri saveUri;
	//----------------------------------------------
	// アクティビティからのリスナーを設定
	//----------------------------------------------
	ActivityResultListenerManager.IActivityResultListener listener;
	public ImagePicker()
	{
		super();
		
		// The anonymous listener reads the fields when a result arrives, so it uses the handler,
		// saveUri and imagePickerListener current at that moment.
		this.listener = new ActivityResultListenerManager.IActivityResultListener()
		{			
			@Override
			public void onActivityResult(int requestCode, int resultCode, final Intent data)
			{
				// 自身がリクエストしたもの以外は無視
				if(requestCode != ImagePicker.REQUEST_IMAGE_PICK && requestCode != ImagePicker.REQUEST_CAMERA_PICK){
					return;
				}
				// The handler is only set by open or openCamera, so an instance that opened
				// nothing, or was disposed, leaves the result to the one that did.
				if(ImagePicker.this.handler == null){
					return;
				}
				
				// 選択
				if(resultCode == Activity.RESULT_OK){
					final Uri uri = (data != null) ? data.getData() : null;
					// A camera result may carry no data URI, and then the pre-inserted saveUri is
					// reported; a gallery pick reports the URI from data.
					final String imageUri = (requestCode == ImagePicker.REQUEST_CAMERA_PICK) && (uri == null) ? saveUri.toString() : uri.toString(); 
					// The listener is checked inside the Runnable, so one cleared by dispose
					// before the Runnable runs is not called.
					ImagePicker.this.handler.post(new Runnable() {						
						@Override
						public void run()
						{
							if(ImagePicker.this.imagePickerListener != null){
								ImagePicker.this.imagePickerListener.onPicked(imageUri);
							}
						}
					});
				} 
				// キャンセル
				else {
					// Any result other than RESULT_OK, including a failed capture, is reported as
					// a cancel. The empty MediaStore entry made in openCamera is deleted.
					if(requestCode == ImagePicker.REQUEST_CAMERA_PICK && saveUri != null){
						ImagePicker.this.contentResolver.delete(saveUri, null, null);
					}
					ImagePicker.this.handler.post(new Runnable() {						
						@Override
						public void run()
						{
							if(ImagePicker.this.imagePickerListener != null){
								ImagePicker.this.imagePickerListener.onCancel();
							}
						}
					});
				}
			}
		};
		
		ActivityResultListenerManager.addListener(this.listener);
	}
	//----------------------------------------------
	// 破棄
	//----------------------------------------------	
	public void dispose()
	{
		// With handler set to null, any later result returns early at the null check in the
		// listener.
		ActivityResultListenerManager.removeListener(this.listener);
		
		this.contentResolver = null;
		this.imagePickerListener = null;
		this.handler = null;
	}
	
	//----------------------------------------------
	// 画像を開く。これを開いた後にsetImagePickerListener()をセットしてください
	//----------------------------------------------
	public void open(Activity activity)
	{
		// A Handler made here binds to the calling thread's Looper, which is where the result
		// callbacks run.
		this.handler = new Handler();
		this.contentResolver = activity.getContentResolver();
		
		// startActivity
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		activity.startActivityForResult(intent, REQUEST_IMAGE_PICK);
	}
	//----------------------------------------------
	// カメラを起動して画像を撮ってもらう。これを開いた後にsetImagePickerListener()をセットしてください
	//----------------------------------------------
	public void openCamera(Activity activity)
	{
		this.handler = new Handler();
		this.contentResolver = activity.getContentResolver();
		
		// startActivity		
		String fileName = System.currentTimeMillis() + ".jpg";
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Images.Media.TITLE, fileName);
		contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The row is inserted before capture so the camera has a target, and it is deleted on any
		// result other than RESULT_OK.
		saveUri = this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to saveUri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		activity.startActivityForResult(intent, REQUEST_CAMERA_PICK);
	}
	//----------------------------------------------
	// 選択時に渡すリスナーを設定
	//---------------------------------------------- 
	public void setImagePickerListener(ImagePickerListener imagePickerListener)
	{
		// It can be set after open because the result only arrives later.
		this.imagePickerListener = imagePickerListener;
	}
	
	//----------------------------------------------
	// 画像の選択時にリスナーとして渡す
	//---------------------------------------------- 
	public static interface ImagePickerListener
	{
		public abstract void onPicked(String uriString);
		public abstract void onCancel();
	}
	private ImagePickerListener imagePickerListener;
	
	private ContentResolver contentResolver ;	
}
