/*
 * Plays back a downloaded ECG recording through the native "ecgalgo" algorithm and shows the heart
 * rate it reports. initViews allocates the buffers, creates the PlaybackState, resets playback and
 * starts a ReadRunnable on a new thread. downloadRecord fetches the record into the tmp folder and
 * calls readNextChunk until playback.finished is set. Each readNextChunk call resumes at
 * playback.position, appends processed blocks to the ring buffer ecgBuffer and stores the rate in
 * rawHeartRate, which updateStatus turns into text and a snapshot of the graph.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bltech.mobile.utils.EcgNative;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.ui.model.EcgRecord;
import net.tortavia.app.ui.util.DownloadTarget;
import net.tortavia.pullrefresh.ui.PullToRefreshScrollView;
import net.tellatra.util.Util;

public class CardioHealthState extends Fragment implements OnClickListener {

	static {
		// Catching Throwable means a failed load, such as an UnsatisfiedLinkError, is only logged
		// and the class still initialises.
		try {
			// Load the shared library
			System.loadLibrary("ecgalgo");
		} catch (Exception i) {
			Util.w("test", "error", i);
		} catch (Throwable j) {
			Util.w("test", "err", j);
		}
	}
	public static float gain = 1.0f;
	public static float timeScale = 1.0f;
	private TextView titleText, statusText, timeText, heartRateText,
			detailText, unitText, conclusionText;
	TextView nameText;
	private ImageView ecgImage, iconView;
	private static String tempDir = "tmp";
	/**
	 * Resolves to tmp/test.ecg under external storage, the same place downloadRecord passes to
	 * DownloadTarget, so the two must change together.
	 */
	public static String ecgFilePath = new StringBuilder(Environment.getExternalStorageDirectory() + "/").append(
			tempDir).append("/").append("test.ecg").toString();
	private final int startValue = 100;
	final float adcGain = 1024;
	private final int chunkSize = 250;
	private int sampleCounter = 0;
	private int chunkPosition = 0;
	private int rawHeartRate = 0;
	/**
	 * Next write slot in ecgBuffer; it wraps to 0 at ecgBufferLength, which makes the buffer a
	 * ring of the newest 90000 processed values.
	 */
	int ecgWriteIndex = 0;
	short[] recentSamples, ecgBuffer;
	private final int recentWindow = 3000;
	private int totalSamples = 0;
	private final int ecgBufferLength = 90000;
	private View rootView;
	PlaybackState playback;
	private ScrollView scrollView;
	PullToRefreshScrollView refreshView;
	Activity activity;
	private LinearLayout contentLayout;
	/**
	 * Length of the array EcgProcessData fills; when a block is finished, all of it is copied out.
	 */
	private final int processBlockSize = 500;
	// 默认16位模式
	private boolean is8Bit = false;
	// ECG文件数据
	EcgRecord currentRecord = null;
	int downloadResult = -1;

	int heartRate;
	private String abnormalText = "节率异常";
	private String normalText = "节率正常";
	RandomAccessFile ecgFile = null;
	AppContext appContext;

	/**
	 * Draws the source into a new ARGB_8888 bitmap of the same size, so the copy stays usable
	 * after the source is recycled; a null source gives null.
	 */
	public static Bitmap copyBitmap(Bitmap bmp) {
		Bitmap newBitmap = null;
		if (bmp != null) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();

			newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if (newBitmap != null) {
				Canvas cavas = new Canvas(newBitmap);
				Rect rect = new Rect(0, 0, w, h);
				cavas.drawBitmap(bmp, rect, rect, null);
			}
		}
		return newBitmap;
	}

	/**
	 * Returns null when the file is missing; downloadRecord and readNextChunk both check for that
	 * before reading.
	 */
	RandomAccessFile openFile(String path) {
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(path, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Blocks the calling thread through the download and the whole decode; nothing is read when
	 * the URL is null or empty or the download returns -1.
	 */
	void downloadRecord(EcgRecord rec) {

		this.currentRecord = rec;
		DownloadTarget target = new DownloadTarget();
		String urlpath = rec.getUrlPath();
		if (urlpath != null && urlpath.length() > 0) {
			Util.i("CardioHealthState", "===============urlpath=" + urlpath);
			// 下载主文件
			this.downloadResult = target.download(rec.getUrlPath(), new StringBuilder(tempDir)
					.append("/").toString(), "test.ecg");
			if (downloadResult != -1) {
				this.ecgFile = openFile(ecgFilePath);
				while (this.ecgFile != null && !playback.finished) {
					this.readNextChunk();
				}
				try {
					if (ecgFile != null) {
						ecgFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	Handler handler;

	void startReadThread(boolean fromStart) {
		ReadRunnable runnable = new ReadRunnable(this, fromStart);
		new Thread(runnable).start();
	}

	final void startDownload(EcgRecord record) {
		final DownloadThread thread = new DownloadThread(this, record);
		thread.start();
	}

	/**
	 * The drawing cache is recycled right after copyBitmap copies it, so only the copy is
	 * returned.
	 */
	private Bitmap captureEcgBitmap() {
		EcgGraphicView ecgView = (EcgGraphicView) this.rootView
				.findViewById(R.id.ecg_graphic_view);
		ecgView.setDrawingCacheEnabled(true);
		ecgView.buildDrawingCache(true);
		Bitmap dest = ecgView.getDrawingCache(true);
		Bitmap bitmap = copyBitmap(dest);
		if (dest != null && !dest.isRecycled()) {
			dest.recycle();
		}
		ecgView.setDrawingCacheEnabled(false);
		return bitmap;
	}

	private void initViews() {
		this.initRefreshView();
		iconView = (ImageView) rootView.findViewById(R.id.vw_ecg_icon);
		heartRateText = (TextView) rootView.findViewById(R.id.heart_rate_text);
		detailText = (TextView) rootView.findViewById(R.id.text_ecg_detail);
		unitText = (TextView) rootView.findViewById(R.id.text_heart_rate_unit);
		nameText = (TextView) rootView.findViewById(R.id.text_heart_rate_name);
		iconView.setBackgroundResource(R.drawable.ecg_xin);
		ecgImage = (ImageView) rootView.findViewById(R.id.ecg_graphic_image);
		titleText = (TextView) rootView.findViewById(R.id.text_ecg_title);
		statusText = (TextView) rootView.findViewById(R.id.text_ecg_status);
		timeText = (TextView) rootView.findViewById(R.id.text_ecg_time);
		conclusionText = (TextView) rootView.findViewById(R.id.text_ecg_check);
		ecgBuffer = new short[ecgBufferLength];
		recentSamples = new short[recentWindow];
		this.fsId = this.activity.getIntent().getIntExtra("fsid", 0);
		// resetPlayback dereferences playback and recentSamples, so both must exist before it
		// runs.
		playback = new PlaybackState(this);
		resetPlayback();// 重置数据

		iconView.setOnClickListener(this);
		// Started last: the reader uses playback and the buffers made above.
		try {
			this.startReadThread(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initRefreshView() {
		// The root inflated in onCreateView must be a PullToRefreshScrollView; the content layout
		// is inflated separately and placed in its inner ScrollView.
		this.refreshView = (PullToRefreshScrollView) this.rootView;
		this.refreshView.setPullRefreshEnabled(true);
		// 内容布局
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		scrollView = this.refreshView.getRefreshableView();
		contentLayout = (LinearLayout) this.getActivity()
				.getLayoutInflater().inflate(R.layout.ecg_health_state, null);
		scrollView.addView(contentLayout);

		refreshView.setOnRefreshListener(new RefreshListener(this));
	}

	@Override
	public void onClick(View v) {

	}

	private int fsId;

	/**
	 * Only rates from 60 to 99 count as normal. Every other value, including 100 to 120, which
	 * reach the last else, puts abnormalText in both labels. So 72 gives normalText, while 55 and
	 * 110 give abnormalText. It touches views, so it must run on the main thread.
	 */
	final String updateStatus() {
		String status = null;
		heartRate = Integer.valueOf(rawHeartRate);
		heartRateText.setText(new StringBuilder().append(heartRate).toString());
		if ((heartRate >= 60) && (heartRate < 100)) {
			statusText.setText(normalText);
			status = normalText;
			conclusionText.setText(status);
		} else {
			if (heartRate > 120) {
				status = abnormalText;
				statusText.setText(status);
				conclusionText.setText(status);
			} else {
				if ((heartRate >= 50) && (heartRate <= 59)) {
					statusText.setText(abnormalText);
					conclusionText.setText(abnormalText);
					status = abnormalText;
				} else {
					if (heartRate < 50) {
						conclusionText.setText(abnormalText);
						statusText.setText(abnormalText);
						status = abnormalText;
					} else {
						conclusionText.setText(abnormalText);
						statusText.setText(abnormalText);
						status = abnormalText;
					}
				}
			}
		}

		ecgImage.setImageBitmap(captureEcgBitmap());
		return status;
	}

	public void refreshStatus() {
		// Skips the update while the stored rate equals 255, leaving the last shown values in
		// place.
		if (this.rawHeartRate != 255) {
			this.updateStatus();
		}
	}

	/**
	 * Rewinds position, clears finished and the recent window, and reinitialises the native
	 * algorithm with 50; ecgBuffer and ecgWriteIndex keep their contents.
	 */
	public void resetPlayback() {
		this.chunkPosition = 0;
		playback.finished = false;
		playback.position = 0;
		Arrays.fill(recentSamples, (short) 0);
		EcgNative.EcgIni(50);
	}

	/**
	 * Pushes up to chunkSize samples from playback.position into EcgNative and stops at the first
	 * EcgProcessData status of 1, copying that block and result[0]. Position then advances only by
	 * the samples consumed, so the rest of the chunk is read again on the next call. With 16-bit
	 * data, a 1000-byte file (500 samples) and position 400, read is clamped to 200 bytes; if a
	 * block completes after 50 bytes, position becomes 425.
	 */
	public boolean readNextChunk() {
		boolean processed = false;
		int samples = playback.position;
		if (this.ecgFile != null) {
			int size = this.is8Bit ? 1 : 2;
			try {
				this.totalSamples = (int) (this.ecgFile.length() / size);
				if (samples < totalSamples) {
					short[] result = new short[2];

					short[] processBuffer = new short[processBlockSize];
					int loc = 0;
					byte[] buffer = new byte[this.chunkSize * size];
					int read = size * this.chunkSize;
					if (samples + this.chunkSize > this.totalSamples) {
						read = (this.totalSamples - samples) * size;
					}
					// 读取数据
					this.ecgFile.seek(samples * size);
					this.ecgFile.read(buffer, 0, read);
					for (; loc < read;) {
						short high = 0, low = 0;
						if (!this.is8Bit) {
							// In 16-bit mode the first byte is the high byte. Bytes 0x01 then 0x02
							// give 258, and a high byte of 0x80 or more makes the short negative.
							// In 8-bit mode high stays 0, giving 0 to 255.
							high = (short) (buffer[loc++] & 0xFF);
						}
						low = (short) (buffer[loc++] & 0xFF);
						short ecgValue = (short) (low + high * 256);
						EcgNative.EcgInserData(ecgValue);
						int status = EcgNative.EcgProcessData(processBuffer,
								result);
						if (status == 1) {
							for (int j = 0; j < processBlockSize; j++) {
								// Integer division truncates toward zero, so 100 becomes 16 and
								// -100 becomes -16.
								this.ecgBuffer[this.ecgWriteIndex++] = (short) (processBuffer[j] / 6);
								if (this.ecgWriteIndex >= this.ecgBufferLength) {
									this.ecgWriteIndex = 0;
								}
							}
							processed = true;
							this.rawHeartRate = result[0];
							break;
						}
					}

					samples = samples + loc / size;
					playback.position = samples;
				} else {
					// After this the ecgFile field still refers to the closed file.
					this.ecgFile.close();
					this.playback.finished = true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (EOFException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return processed;
	}

	/**
	 * 创建一个新实例 CardioHealthState.
	 * 
	 */
	public CardioHealthState() {
		this.handler = new UiHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.ecg_tab_icons, null);
		// activity and appContext must be set before initViews, which reads the intent through
		// activity.
		this.activity = this.getActivity();
		appContext = (AppContext) this.activity.getApplication();
		this.initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Removes the tmp folder along with the downloaded test.ecg.
		DownloadTarget.deleteFolder(CardioHealthState.tempDir);
		super.onDestroy();
	}

}
