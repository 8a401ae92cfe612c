package com.brareza.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import jk.himoli.com.cn.R;
import net.tortavia.app.ui.AddServiceDetailActivity;

/**
 * 扫描二维码. Shows the camera preview and decodes its frames one at a time on a background
 * thread; the first text found, a service address ("action=fuwu"), is handed to ShiFanhuiActivity
 * in extra "code", any other text to AddServiceDetailActivity.pendingCode, and this screen
 * closes. The callers (IndexActivity, MyFamilyHealthActivity, SubscribeListActivity,
 * AddServiceDetailActivity) open it with startActivity and an extra "type", and read no result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private int previewWidth, previewHeight;
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	// Results of the decode thread, on the UI thread.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.decode_succeeded:
				handleDecode((String) msg.obj);
				break;
			case R.id.decode_failed:
				// Nothing in this frame: ask for the next one.
				if (camera != null) {
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
					if (text != null) {
						handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
					} else {
						handler.sendEmptyMessage(R.id.decode_failed);
					}
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
			camera = null;
		}
		// Camera.open() gives null when there is no back-facing camera.
		if (camera == null) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		handler.removeMessages(R.id.decode_failed);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The screen is portrait; the frames themselves stay in the camera's landscape order.
		camera.setDisplayOrientation(90);
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.startPreview();
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			if (camera != null) {
				startPreview();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * One preview frame (NV21, the default preview format): decode it off the UI thread.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data)
				.sendToTarget();
	}

	/**
	 * Decodes a QR code (or another format zxing reads) in one NV21 frame; only the luminance
	 * plane (the first width*height bytes) is read. Returns the text, or null when the frame holds
	 * no code.
	 */
	public static String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return new MultiFormatReader().decode(bitmap).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}

	/**
	 * Hands a scanned service address on to ShiFanhuiActivity (extra "code"), any other text to
	 * AddServiceDetailActivity, which reads it when it resumes, and closes the scanner.
	 */
	private void handleDecode(String text) {
		if (text.indexOf("action=fuwu") >= 0) {
			Intent intent = new Intent(this, ShiFanhuiActivity.class);
			intent.putExtra("code", text);
			startActivity(intent);
		} else {
			AddServiceDetailActivity.pendingCode = text;
		}
		finish();
	}
}
