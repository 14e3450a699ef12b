/*
 * Camera screen that shows a live preview, takes one JPEG, and asks whether to keep it. The
 * surface callbacks open the camera, set a 480x320 preview and release it, and onDestroy releases
 * it if that has not already happened. A shot is written to a fixed file, then the user chooses.
 * On keep, the intent type decides between opening ViewTwitter with the path and returning the
 * path to ViewMapEntry as the result; on retake, the file is deleted and the preview restarts.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.dradeza.ICT.R;

/**
*
*	撮影画面
*
*/
public class ViewTakePicture extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	private Camera camera = null;
	private SurfaceHolder holder = null;
	private SurfaceView surfaceView = null;
	private Button buttonTakePicture = null;
	private String picturePath = null;
	/**
	 * Fixed name, so each new shot overwrites the previous file at the same path.
	 */
	private final String pictureName = "DEF_DISASTER_PREVENTION_MAP.JPG";
	/**
	 * Read from the launching intent's type and compared against the two Type_ fields once the
	 * user keeps a photo.
	 */
	private String strType = null;
	private String Type_ViewTwitter = "ViewTwitter";
	private String Type_ViewMapEntry = "ViewMapEntry";
		
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dpm_view_take_picture);
		// Stays CANCELED unless the map-entry branch of okListener sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		surfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		buttonTakePicture = (Button)findViewById(R.id.ButtonTakePicture);
		buttonTakePicture.setOnClickListener(this);
		
		Intent intent = getIntent();
		strType = intent.getType();
	}
	
	public void onDestroy(){
		// Releases the camera here in case surfaceDestroyed did not already do it and set the
		// field to null.
		if(camera!=null){
			try {
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Throwable t) {
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called if a view has been clicked. 
	 * @param v View
	 */
	public void onClick(View v) {
		if(v==buttonTakePicture){
			if(camera!=null){
				// Disabled until the user answers the keep-or-retake dialog; only ngListener
				// enables it again.
				buttonTakePicture.setClickable(false);
				camera.takePicture(null, null, new Camera.PictureCallback(){
					public void onPictureTaken(byte[] data, Camera camera) {
						try {
							savePicture(data);
							retakePicture();
						} catch(Exception e) {
							DisasterPreventionMapUtil.showAlertDialogError(ViewTakePicture.this,e.getMessage());
						}
					}
				});
			}
		}
	}
	
	/**
	 * SurfaceHolderのSurface作成時に呼び出される。
	 * @param holder SurfaceHolder
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only when none is held; surfaceDestroyed sets the field to null so a
		// recreated surface can reopen it.
		if(camera==null){
			try{
				camera = Camera.open();
				camera.setPreviewDisplay(holder);
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
			}
		}
	}
	
	/**
	 * SurfaceHolderのSurface作成後に変更があった時に呼び出される。
	 * @param holder SurfaceHolder
	 * @param format int
	 * @param width int
	 * @param height int
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		//プレビューのサイズ
		int previewWidth = 480;
		// The preview is stopped before the fixed 480x320 size is applied and started again
		// afterwards.
		int previewHeight = 320;
		if(camera!=null){
			try{
				camera.stopPreview();
				Camera.Parameters parameters = camera.getParameters();
				//サイズのセット
				parameters.setPreviewSize(previewWidth, previewHeight);
				camera.setParameters(parameters);
				//プレビューの再開
				camera.startPreview();
			}catch(Exception e){
				DisasterPreventionMapUtil.showAlertDialogError(this,e.getMessage());
			}
		}
	}
	
	/**
	 * Surface破棄時に呼び出される。
	 * @param holder SurfaceHolder
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera!=null){
			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
				DisasterPreventionMapUtil.showAlertDialogError(ViewTakePicture.this,e.getMessage());
			}
		}
	}
	
	/**
	 * 写真保存
	 * @param data byte[]
	 */
	private void savePicture(byte[] data) {
		// The path is built from DisasterPreventionMapUtil.getDataPath() plus pictureName and
		// stored for the dialog listeners.
		byte[] clone = data.clone();
		try {
			picturePath = String.format("%s/%s", DisasterPreventionMapUtil.getDataPath(), pictureName);
			FileOutputStream fos = new FileOutputStream(picturePath);
			fos.write(clone);
			fos.close();
		} catch (Exception e) {
			DisasterPreventionMapUtil.showAlertDialogError(ViewTakePicture.this,e.getMessage());
		}
	}
	
	/**
	 * 写真再撮影
	 * 保存した写真を使うか、削除して再撮影を行うかの問い合わせを行う。
	 */
	private void retakePicture(){
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// ViewTwitter is opened as a new activity and the result stays CANCELED;
				// ViewMapEntry gets the path only through setResult. Both branches finish this
				// screen.
				if(strType.equals(Type_ViewTwitter)){
					Intent intent = new Intent(ViewTakePicture.this, ViewTwitter.class);
					intent.putExtra("PATH", picturePath);
					intent.putExtra("Name", pictureName);
					startActivity(intent);
				}else if(strType.equals(Type_ViewMapEntry)){
					Intent intent = new Intent(ViewTakePicture.this, ViewMapEntry.class);
					intent.putExtra("PATH", picturePath);
					intent.putExtra("Name", pictureName);
					setResult(Activity.RESULT_OK, intent);
				}
				ViewTakePicture.this.finish();
			}
		};
		DialogInterface.OnClickListener ngListener = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Taking a picture stops the preview, so it is restarted here along with the
				// button before another shot.
				try {
					File file = new File(picturePath);
					if(file.exists()) file.delete();
					camera.startPreview();
					buttonTakePicture.setClickable(true);
				} catch(Exception e) {
					DisasterPreventionMapUtil.showAlertDialogError(ViewTakePicture.this,e.getMessage());
				}
			}
		};
		DisasterPreventionMapUtil.showAlertDialogCheck(this, getString(R.string.dpm_message_ask_save_picture), okListener, ngListener);
	}
}
