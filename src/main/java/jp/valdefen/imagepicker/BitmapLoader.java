/*
 * Decodes the image behind a content URI on an AsyncTask and delivers it to a listener as a Base64
 * PNG string. When maxSize is positive, it reads the bounds first to choose a power-of-two sample
 * size. It then applies one Matrix for any remaining shrink and for the EXIF orientation. A failed
 * step gives the listener an empty string.
 */
package jp.valdefen.imagepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * ビットマップローダー
 */
public class BitmapLoader
{
	public static void load(Activity activity, String uriString, int maxSize, BitmapLoaderListener listener)
	{
		Uri uri = Uri.parse(uriString);
        
        final BitmapEncodeTask task = new BitmapEncodeTask(activity.getContentResolver(), uri, maxSize, listener);
        task.execute();
	}
	
	/**
	 * 画像のリサイズと変換のためのクラス
	 */
    private static class BitmapEncodeTask extends AsyncTask<String, Void, String>
    {
    	private int maxSize = -1;
    	private BitmapLoaderListener listener;    	
    	private ContentResolver contentResolver;
    	private Uri uri;
    	/**
    	 * Created in the constructor, so it binds to the Looper of the thread that called load; a
    	 * thread without a Looper makes construction throw.
    	 */
    	private Handler handler = new Handler();
    	
    	public BitmapEncodeTask(ContentResolver contentResolver, Uri uri, int maxSize, BitmapLoaderListener listener){
    		super();
    		this.uri = uri;
    		this.contentResolver = contentResolver;
    		this.maxSize = maxSize; 
    		this.listener = listener;
    	}
    	
    	/**
		 * 画像領域サイズを読み取る
		 * @param options
		 * @throws Exception
		 */
    	private void readBounds(Options options) throws Exception{
    		// With this flag set, decodeStream fills only outWidth and outHeight. Resetting it
    		// lets the same Options drive the real decode.
    		options.inJustDecodeBounds = true;
			InputStream in = this.contentResolver.openInputStream(this.uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inJustDecodeBounds = false;
    	}
    	/**
    	 * ビットマップを返す
    	 * @param options
    	 * @return
    	 * @throws Exception
    	 */
    	private Bitmap decodeBitmap(Options options) throws Exception{
    		InputStream in = this.contentResolver.openInputStream(this.uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
    	}
    	
		@Override
		protected String doInBackground(String... params)
		{
			String outputUrl = null;
			try {
				BitmapFactory.Options options = null;
				
				// リサイズが必要な場合はBitmapOptionsを取得
				if(this.maxSize > 0)
				{
					options = new BitmapFactory.Options();
					// Bounds must be known before calculateInSampleSize, which reads outWidth and
					// outHeight.
					this.readBounds(options);
					
					// サンプルサイズ計算
					options.inSampleSize = BitmapLoader.calculateInSampleSize(options, this.maxSize);
				}
				
				// Bitmap取得
				Bitmap bitmap = this.decodeBitmap(options);
				int width  = bitmap.getWidth();
				int height = bitmap.getHeight();
				
				// 大きすぎる場合は縮小
				boolean compress = false;
				Matrix matrix = new Matrix();
				if(this.maxSize > 0 && (width > this.maxSize || height > this.maxSize))
				{
					// Scales by the longer side: a 3000x2000 bitmap with maxSize 1000 gets
					// 1000/3000, about 0.333, giving roughly 1000x667.
					float scale = (width > height) ? ((float) this.maxSize / (float) width) : ((float) this.maxSize / (float) height);
					matrix.postScale(scale, scale);
	
					compress = true;
				}
				// orientation調整
				compress = this.applyExifOrientation(matrix) || compress;
				
				// 変更する必要があれば変換
				if(compress){
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
				
				// PNGに変換
				ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
				// PNG is lossless, so the 100 has no effect; NO_WRAP keeps the Base64 output free
				// of line breaks.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOut);					
				outputUrl = Base64.encodeToString(byteArrayOut.toByteArray(), Base64.NO_WRAP);		
			} catch (Exception e) {}
			
			// Stays null if anything threw, and onPostExecute turns that into an empty string.
			return outputUrl;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			this.handler.post(new Runnable() {				
				@Override
				public void run()
				{
					if(BitmapEncodeTask.this.listener != null){
						BitmapEncodeTask.this.listener.onFinished((result == null) ? "" : result);
					}
				}
			});
		}
		
		/**
		 * orientationの絵を正しく出すための処理です。<br>
		 * 必要に応じてmatrixに設定してください
		 */
		private boolean applyExifOrientation(Matrix matrix) throws Exception
		{
			// Reads EXIF through its own stream and returns true whenever a flip or rotation was
			// added, meaning the bitmap must be redrawn.
			int degree = 0;
			
			InputStream in = this.contentResolver.openInputStream(this.uri);
			ExifInterface exif = new ExifInterface(in);
			in.close();
			
			// EXIFのOrientation値
			switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)){
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 左右反転
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 上下反転
					matrix.postScale(1, -1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180: // 180度回転
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270: // 270度回転
					degree = -90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90: // 90度回転
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_NORMAL: // 通常
				case ExifInterface.ORIENTATION_UNDEFINED: // 未定義
					return false;
				case ExifInterface.ORIENTATION_TRANSPOSE: // -90度回転して上下反転
					// These orientations combine a rotation with a flip, so they return at once
					// instead of reaching the single-rotation step below.
					matrix.postRotate(-90);
					matrix.postScale(1, -1);					
					return true;
					
				case ExifInterface.ORIENTATION_TRANSVERSE: // 90度回転して上下反転
					matrix.postRotate(90);
					matrix.postScale(1, -1);
					return true;
			}
			
			if(degree != 0){
				matrix.postRotate(degree);
			}
			return true;
		}
    }
    
    /**
	 * デコードするのに適切なサイズを取得
	 * @param options
	 * @param reqSize
	 * @return
	 */
    public static int calculateInSampleSize(Options options, int reqSize)
    {
    	// Raw height and width of image
        final int height = options.outHeight;
        // The ratio comes from the shorter side: 4000x3000 with reqSize 1000 takes
        // floor(3000/1000)=3. Any side at or under reqSize leaves it at 1.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqSize || width > reqSize) {
        	if(width > height){
        		inSampleSize = Math.max(1, (int) Math.floor((float) height / reqSize));
        	} else {
        		inSampleSize = Math.max(1, (int) Math.floor((float) width / reqSize));
        	}
        }
        
        // inSampleSizeより小さい最大の2のべき乗を求める
        int pow = 1;
        // This stops at the largest power of two strictly below the ratio: 3 and 4 give 2, 2 gives
        // 1, 8 gives 4. The doInBackground scale then handles the remaining shrink.
        while(pow * 2 < inSampleSize){
        	pow *= 2;
        }

        return pow;
    }
    
    public static interface BitmapLoaderListener
    {
    	public abstract void onFinished(String data);
    }
}
