/*
 * Shows a live camera preview and returns one confirmed JPEG picture to the caller. The surface
 * callbacks drive the camera: surfaceCreated opens it and attaches the preview, surfaceChanged
 * starts the preview, and surfaceDestroyed or onDestroy releases it. A click takes a picture and
 * locks the button, and the picture callback asks whether to keep it. Keeping valid bytes finishes
 * with RESULT_OK and the JPEG as the "ImageMedicine" extra. Retaking, or bytes that cannot be
 * decoded, restarts the preview and unlocks the button.
 */
package jp.co.dradeza.MedicineHelper;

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

import jp.co.dradeza.ICT.R;

/**
 * 薬の撮影画面. 撮影した JPEG を ImageMedicine として呼び出し元に返す.
 */
public class ViewTakePhoto extends Activity implements View.OnClickListener, SurfaceHolder.Callback {
	/**
	 * Null until surfaceCreated opens it and again after releaseCamera, so every use checks it
	 * first.
	 */
	private Camera camera = null;
	private Button buttonTakePhoto = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mh_view_take_photo);
		// Set first so that leaving by Back, or any path that never reaches the confirmation,
		// reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.SurfaceView)).getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		buttonTakePhoto = (Button) findViewById(R.id.ButtonTakePhoto);
		buttonTakePhoto.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	public void onClick(View v) {
		if (camera != null) {
			// Locked until the dialog is answered, so a second takePicture cannot start while one
			// picture is pending.
			buttonTakePhoto.setClickable(false);
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					askSavePhoto(data);
				}
			});
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Opened only once per live camera, so a surface that is created again after a release
		// gets a fresh camera.
		if (camera == null) {
			try {
				camera = Camera.open();
				camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				Util.showAlertDialogError(this, e.getMessage());
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Clears the field after releasing, so the second of the two callers (surfaceDestroyed, then
	 * onDestroy) does nothing.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 撮影した写真を使うか、撮り直すかを問い合わせる.
	 */
	private void askSavePhoto(final byte[] data) {
		Util.showAlertDialogCheck(this, getString(R.string.mh_message_ask_save_photo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Rejects missing bytes or bytes that Util.data2bmp cannot turn into a
						// bitmap, and keeps the screen open for another try.
						if (data == null || Util.data2bmp(data) == null) {
							Util.showAlertDialogError(ViewTakePhoto.this, getString(R.string.mh_message_error_save_photo));
							camera.startPreview();
							buttonTakePhoto.setClickable(true);
							return;
						}
						// The raw JPEG bytes go back unchanged; the caller reads them under the
						// key "ImageMedicine".
						setResult(Activity.RESULT_OK, new Intent().putExtra("ImageMedicine", data));
						finish();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						camera.startPreview();
						buttonTakePhoto.setClickable(true);
					}
				});
	}
}
