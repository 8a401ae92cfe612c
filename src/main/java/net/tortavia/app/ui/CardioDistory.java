/*
 * Replays a recorded ECG file as a scrolling trace with heart-rate text. readFileChunk feeds raw
 * samples from a saved file position into EcgNative, and when the native code reports a processed
 * block, it copies that block into the ring buffer ecgBuffer. shiftDisplayBuffer scrolls the
 * 3000-point displayBuffer by 250 points taken from that ring, and updateHeartRateView scales the
 * window onto CadioEcgGraphicView and classifies the rate. Reading starts on a DistoryReadRunnable
 * thread from onCreateView, and UI work goes through DistoryUiHandler via postMessage. resetState
 * rewinds both buffers and the file position and reinitialises the native processor.
 */
package net.tortavia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.bltech.mobile.utils.EcgNative;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.adapter.CadioEcgGraphicView;
import net.tortavia.app.adapter.EcgAdapter;
import net.tortavia.app.ui.model.EcgRecord;
import net.tortavia.app.ui.util.DataListener;

public class CardioDistory extends Fragment implements DataListener{

	TextView rhythmStatusText;
	TextView rateStatusText;
	private final int ticksPerBeat = 10;
	int heartRate;
	short[] displayBuffer;
	Button actionButton;
	CadioEcgGraphicView ecgView;
	/**
	 * Holds the last rate from EcgNative. updateHeartRateView skips 0xff and keeps the previous
	 * heartRate in that case.
	 */
	private int rawHeartRate;
	
	/**
	 * Next ring index for processed samples. It wraps to 0 at bufferSize, as does bufferReadPos.
	 */
	private int bufferWritePos;
	View rootView;
	GridView gridView;
	private String tooFastText = "平均心率过快";
	private String slightlyFastText = "平均心率偏快";
	private String slightlySlowText = "平均心率偏慢";
	private String tooSlowText = "平均心率过慢";
	private String normalRateText = "平均心率正常";
	
	private String irregularRhythmText = "节率异常";
	private String normalRhythmText = "节率正常";
	AppContext appContext;
    ArrayList rrIntervals = new ArrayList();
	ArrayList history = new ArrayList();
	/**
	 * displaySize / 12 is 250, so each shift replaces as many points as one file chunk holds
	 * samples.
	 */
	final int displaySize = 3000;
	private final int chunkSize = 250;
	final int bufferSize = 90000;
	
	EcgRecord ecgRecord;
	boolean byteMode = false;
	boolean paused = false;
	short[] ecgBuffer;
	Activity activity;
	private final int processBlockSize = 500;
	 boolean dataEnded = false;
   
	 int bufferReadPos = 0;
	ReadState readState;
	
	int fileSamples = 0;
    public String label = "";
	private final float adcRange = 1024;
	Handler uiHandler = new DistoryUiHandler(this);
	public static float amplitudeScale = 1.0F;
	public static float timeScale = 1.0F;
	int sampleIndex;
	void postMessage(int msgType)
    {
        Message msg = new Message();
        msg.what = msgType;
        uiHandler.sendMessage(msg);
    }

	private void startReadingAsync(boolean firstRead) {
	  new Thread(new DistoryReadRunnable(this, firstRead)).start();
		
	}
	private void initViews() {
		gridView = (GridView)rootView.findViewById(R.id.ecg_display_list);
		ecgView = (CadioEcgGraphicView)rootView.findViewById(R.id.ecg_graphic_view);
		heartRateText = (TextView)rootView.findViewById(R.id.heart_rate_text);
		rhythmStatusText = (TextView)rootView.findViewById(R.id.text_ecg_status);
		rateStatusText = (TextView)rootView.findViewById(R.id.text_ecg_detail);
	
		readState = new ReadState(this);
		displayBuffer = new short[displaySize];
		ecgBuffer = new short[bufferSize];
		
		
	}
	
	private void computeDisplayPoints() {
		for(int i=0;i<displaySize;i++) {
			float y = displayBuffer[i];
			amplitudeScale =1f;
			timeScale = 1f ;
			int ECG_CHART_HEIGHT = 192* 10;
			// E.g. a sample of 512 gives 512 * 1920 / 8192 = 120, so y = 192 - 120 = 72. x grows
			// by 0.64 per point, so point 2999 sits at about 1919.4.
			y = y*ECG_CHART_HEIGHT*amplitudeScale / (adcRange*8);
			y = 192 - y;
			int horizontalScaleWidth = 5;
			ecgView.yValues[i] = y ;
			ecgView.xValues[i] = i*32*horizontalScaleWidth*timeScale / 250.0F;
        
		}
	
	}
	public void bindAdapter() {
		EcgAdapter adapter = new EcgAdapter(rrIntervals,activity,this);
		gridView.setAdapter(adapter);
	}

	
	public boolean readFileChunk(String filePath) {
		int readPos = readState.readPosition;
		boolean signalDetected = false;
		int sampleByteCount = 2;
		int receivedByte1;
		int receivedByte2 = 0;
		
		// Byte mode reads one byte per sample with a zero high byte. Otherwise each sample is two
		// bytes.
		if(byteMode) {
			sampleByteCount = 1;
		}
		try {
			RandomAccessFile inputStream = new RandomAccessFile(filePath,"r");
			fileSamples = (int)(inputStream.length() / sampleByteCount);
					
			if(readPos < fileSamples) {
				short[] heartrate_val = new short[2];
				short[] ecg_val = new short[processBlockSize];
				byte[] rawByteSignal = new byte[sampleByteCount * chunkSize];
				int dataByteCount;
				// The last chunk may be short: with 1000 samples in the file and readPos at 900,
				// only 100 samples (200 bytes) are read.
				if(readPos + chunkSize > fileSamples) {
					dataByteCount = (fileSamples - readPos) * sampleByteCount;
				} else {
					dataByteCount = sampleByteCount * chunkSize;
				}
				inputStream.seek(readPos * sampleByteCount);
				inputStream.read(rawByteSignal,0,dataByteCount);
				int bufferPos = 0;
				while(bufferPos < dataByteCount) {
					
					if(byteMode) {
						receivedByte2 = 0;
					} else {
						receivedByte2 = (int)rawByteSignal[bufferPos++];
						// Adding 256 turns a signed byte into 0..255. The first byte is the high
						// one, so bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
						if(receivedByte2 < 0) {
							receivedByte2 += 256;
						}
					}
				
				
					receivedByte1 = (short)rawByteSignal[bufferPos++];
				
					if(receivedByte1 < 0) {
						receivedByte1 += 256;
					}
					EcgNative.EcgInserData((short)(receivedByte1 + receivedByte2 * 256));
					
					// A return of 1 means ecg_val and heartrate_val have been filled. The loop
					// stops there and leaves the rest of the chunk unread.
					int sig_exist = EcgNative.EcgProcessData(ecg_val, heartrate_val);
				
					if(sig_exist == 1 ) {
						
						for(int i=0; i<processBlockSize; i++){
							ecgBuffer[bufferWritePos++] = (short)(ecg_val[i] / 6);
				
							if(bufferWritePos >= bufferSize){
								bufferWritePos=0;
							}
						}
						signalDetected = true;
						rawHeartRate = heartrate_val[0];
						signalDetected = true;
						break;
					} 
				} 
				inputStream.close();
				// Advances only past the samples actually fed in, so the next call resumes right
				// after them. E.g. stopping after 80 bytes moves readPos by 40.
				readPos += bufferPos / sampleByteCount;
				readState.readPosition = readPos;
			} else {
				inputStream.close();
				// A position at or past the file's end marks the replay as finished.
				readState.endReached = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// I/O exceptions are only printed, and the flag returns whatever was found before them.
		return signalDetected;
	}
	public void resetState(){

		bufferReadPos=0;
		bufferWritePos=0;
		readState.endReached = false;
		readState.readPosition = 0;
		ecgBuffer = new short[bufferSize];
		displayBuffer = new short[displaySize];
		Arrays.fill(displayBuffer, (short)0);
		EcgNative.EcgIni(50);
	
	}
	Runnable updateTask = new UpdateRunnable(this);
		public void updateHeartRateView() {
		computeDisplayPoints();
		if(rawHeartRate != 0xff){
			heartRateText.setText(Integer.toString(rawHeartRate));
			heartRate = Integer.valueOf(rawHeartRate);

		}
		// The ranges are: 60-99 normal, above 120 too fast, 50-59 slightly slow, below 50 too
		// slow, and 100-120 falls to the final branch as slightly fast. Every rate outside 60-99
		// shows the irregular-rhythm text, including 0 before any rate has been read.
		if(heartRate >= 60 && heartRate < 100){
			heartRateText.setText(Integer.toString(heartRate));
			rhythmStatusText.setText(normalRhythmText);
			rateStatusText.setText(normalRateText);
		} else if(heartRate > 120){
			heartRateText.setText(Integer.toString(heartRate));
			rhythmStatusText.setText(irregularRhythmText);
			rateStatusText.setText(tooFastText);
		} else if(heartRate >=50 && heartRate <= 59){
			heartRateText.setText(Integer.toString(heartRate));
			rhythmStatusText.setText(irregularRhythmText);
			rateStatusText.setText(slightlySlowText);
		} else if(heartRate < 50){
			heartRateText.setText(Integer.toString(heartRate));
			rhythmStatusText.setText(irregularRhythmText);
			rateStatusText.setText(tooSlowText);
		}else {
			heartRateText.setText(Integer.toString(heartRate));
			rhythmStatusText.setText(irregularRhythmText);
			rateStatusText.setText(slightlyFastText);
		}
		ecgView.postInvalidate();
	}
	TextView heartRateText;
	public boolean shiftDisplayBuffer(){
	
		// Moves the last 2750 points 250 places left, then fills the final 250 from the ring
		// starting at bufferReadPos. The return is always true.
		for(int i=displaySize/12; i <displaySize; i++) {
			displayBuffer[i-displaySize/12] = displayBuffer[i];
		}
	
		for(int i=displaySize-displaySize/12; i < displaySize; i++) {
			displayBuffer[i] = ecgBuffer[bufferReadPos++];
			if(bufferReadPos >= bufferSize) {
				bufferReadPos = 0;
			}
		}
		return true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.cardio_distory, null);
		 activity = getActivity();
		 appContext = (AppContext)activity.getApplication();
		
		initViews();
		startReadingAsync(true);
	
		return rootView;
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
	}
		@Override
	public void onStart() {
		
		super.onStart();

	}
}
