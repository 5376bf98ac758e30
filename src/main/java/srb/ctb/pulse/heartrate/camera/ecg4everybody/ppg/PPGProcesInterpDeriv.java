/*
 * Turns camera preview frames into a photoplethysmogram and derives heart rate, beat times and RR
 * intervals from it. On the camera thread, each NV21 frame is reduced to one number. A red versus
 * green-plus-blue test then decides whether the lens is covered (inRed), and while it is covered
 * each value is stored with its timestamp in ppgRaw. About every 1.6 s the camera thread wakes
 * PPGBufferWorkerThread, which holds the instance lock while it spline-resamples the last 7.2 s
 * onto a 10 ms grid, band-filters the result, scores crests in tempData and turns their spacing
 * into HR, stability and beat notifications through Notifiers. setWidthHeight must run before
 * frames arrive, and reset() creates the worker that the camera thread signals.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.tompkins.QRSDetector2;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.tompkins.QRSDetectorParameters;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FFT;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.HRVAnalysis;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.Yin;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

/**
 * A singleton camera callback whose fields are written both by the camera callback thread and by
 * the worker thread. Only getInterpolated and the two HR helpers take the instance lock.
 */
public class PPGProcesInterpDeriv implements Notifiers.StabileSignalListener, Camera.PreviewCallback {
	private static final long MIN_R_LEVEL_SCALE_TO_255 = 40; // minimum average red level per pixel (0..255) for the in-red state
	/**
	 * getInterpolated trims ppgRaw to this many entries by removing the oldest ones.
	 */
	private static final int MAX_PPG_RAW_LENGTH = 18_000;
	/**
	 * Percent limit for the red test: a frame counts as red only while its summed green plus blue
	 * stays below 30 % of its summed red.
	 */
	private static final float MIN_RATIO_R_TO_GB = 30;
	private long acProcessStartTs = 0;
	/**
	 * Resampling period in ms, giving one interpolated sample per 10 ms (100 Hz). Every conversion
	 * between index and time, and every RR value, multiplies or divides by it.
	 */
	private int msStep = 10;
	/**
	 * Only sizes the initial ppgInterp and the x/y vectors (550 entries). getInterpolated replaces
	 * ppgInterp with a larger array when the 7.2 s window needs more room.
	 */
	private int PPG_INTERP_BUFF_LEN_MS = 5500;
	/**
	 * Time since the last processed frame after which the camera thread wakes the worker. It is
	 * above the worker's 1500 ms TIME_SH_TH, so every such signal passes the worker's wait loop.
	 */
	private int PPG_SHIFT_MS = 1600;
	
	private int PPG_SHIFT_SMP = PPG_SHIFT_MS / msStep;

	private int SMP300MS = 300 / msStep;
	
	/**
	 * Largest accepted mean change between successive RR intervals, in ms, for the signal to count
	 * as stable.
	 */
	private int RR_DIFF_IN_WIN_MAX_MS = 200;

	private float[] ppgInterp = new float[PPG_INTERP_BUFF_LEN_MS / msStep];
	/**
	 * Number of valid samples in ppgInterp; the array itself may be longer.
	 */
	private int ppgInterpLen;
	
	private int currInPpgInterp;
	private int accDerivTh = 0;
	private int derivTh;
	private int accDerivThCnt;
	private long firstFrameTs = 0;
	/**
	 * Eagerly built instance; the constructor is private, so getInstance is the only way to reach
	 * it.
	 */
	private static PPGProcesInterpDeriv instance = new PPGProcesInterpDeriv();
	/**
	 * Timestamps in ms of the last three beat positions taken for notification, newest first.
	 * reset() clears them.
	 */
	private long hbDetTs;
	private long preHbDetTs;
	private long preeHbDetTs;
	private boolean stabileSignal = false;
	private Filters.RezonatorZeroPole rezonatorFilt = null;
	private Filters.DCRemove dcRem = null;
	private Filters.Deriv1 deriv1 = null;
	private Filters.Deriv1_3 deriv1_3 = null;
	private Filters.MinusFilt minusFilt = null;
	private Filters.BaseLineSubstr bs = null;
	private Filters.NF nf = null;
	private Filters.Deriv1_5 deriv1_5 = null;
	private Filters.MA4 ma4 = null;
	private Filters.IIRDb bpFilt = new Filters.IIRDb();
	/**
	 * Applied in place to each interpolated window. The second coefficient array expands to a
	 * scaled (1−z⁻²)⁵. Used as the numerator, it puts five zeros each at DC and at the Nyquist
	 * frequency, so this filter passes only a middle band.
	 */
	Filters.IIRDb ppgBt = new Filters.IIRDb(new double[]{1.0, -8.504541132562183, 32.634774797760684,
			-74.43766449377226, 111.79706980244019, -115.54876885508075, 83.24500309066195, -41.281363579940546,
			13.486455196316827, -2.621083278278949, 0.230118452517199},
			new double[]{0.00029868452906279, 0.0, -0.00149342264531395, 0.0, 0.00298684529062791, 0.0,
			-0.00298684529062791, 0.0, 0.00149342264531395, 0.0, -0.00029868452906279});
	/**
	 * Watches the mean and spread of the raw per-frame values while in red, and raises stable,
	 * unstable and unexpected-value notifications.
	 */
	private AvgVarianceMonitor varAvgAnalysis = new AvgVarianceMonitor();
	/**
	 * These flags let each analysis-duration notification fire once per session; reset() clears
	 * them.
	 */
	private boolean notify15 = false;
	private boolean notify10 = false;
	private boolean notify30 = false;
	private boolean notify60 = false;
	private boolean notify120 = false;
	private Vector<Double> x = new Vector<>(PPG_INTERP_BUFF_LEN_MS / msStep);
	private Vector<Double> y = new Vector<>(PPG_INTERP_BUFF_LEN_MS / msStep);
	private int ppgGraphIndex = 0;
	private long frTs = 0;
	private int fr = 0;
	Filters.MA10L ma10L = new Filters.MA10L();
	Filters.MA4L ppgRtMa = new Filters.MA4L();

	int counterRefreshPPGGraph = 0;
	
	
	int PPG_RAW_CAPACITY = 300;
	/**
	 * Timestamped raw samples recorded while in red, strictly increasing in time. The camera
	 * thread appends to it, and the worker reads and trims it.
	 */
	private Vector<PPGData> ppgRaw = new Vector<>(PPG_RAW_CAPACITY );
	/**
	 * Camera parameters are applied on the callback thread. updateCameraParams only stores them,
	 * and onPreviewFrame sets them after the next frame has been processed.
	 */
	boolean updateParams = false;
	Camera.Parameters par = null;
	long lastProcessSplInterpTime =0;
	long startCapturing = 0;
	PPGBufferWorkerThread ppgBufferWorkerThread = null;
	private static final String TAG = "CTB";
	private static final String RAW = "RAW";

	/**
	 * Smallest mean absolute deviation of any window handed to HRVAnalysis so far. reset() does
	 * not touch it, so a later window is passed on only if it is quieter than every earlier one.
	 */
	private int prevPPGBuffStd =Integer.MAX_VALUE;

	/**
	 * Called for each preview frame. process returns the buffer to the camera, and pending
	 * parameters are applied only after that.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if( data == null)
			return;
		
		process(data,camera);
		
		
		if(updateParams)
		{
			camera.setParameters(par);
			updateParams = false;
		}

	}

	/**
	 * Crest-strength trace with the same indexing as ppgInterp. It is reallocated only when it
	 * must grow.
	 */
	float[] tempData = null;
	FFT fftAc;
	
	Yin yin = new Yin(100, 280);
	private Vector<Integer> peaksInTempData = new Vector<>();
	

	private int hrPre=0;
	private int hrNotifCnt =0;
	private int corrRLocSlopeMaxrel = 0;
	QRSDetector2 qrsDetector2 = new QRSDetector2(new QRSDetectorParameters(100));
	

	/**
	 * Refined beat positions of the current window, as fractional indices into ppgInterp and
	 * tempData (10 ms units). Rebuilt on every processing run.
	 */
	private Vector<Float> rsInBuff = new Vector<>(10);
	private Vector<Integer> dPeakInBuff = new Vector<>(10);
	private boolean stabileSigVar = false; 
	/**
	 * Seven-slot shift register of recent RR intervals in ms, shared by getHR and getRR. rrCnt
	 * counts how many values were pushed.
	 */
	private int[] rrs = new int[7];
	private int rrCnt = 0;
	/**
	 * Whether the lens is judged covered. decodeYUV420SPtoSum sets and clears it, and samples are
	 * stored and processed only while it is true.
	 */
	private boolean inRed = false;
	private long inRedstartTs = 0;
	private long notInRedstartTs = 0;
	private int decW = 1;
	private int decH = 1;
	
	private int w, h;
	/**
	 * Computed here from zero width and height; it holds the real Y-plane size only after
	 * setWidthHeight.
	 */
	private int frameSize = w * h;
	Filters.MA3L ppgMoovAvg = new Filters.MA3L();
	
	private PPGProcesInterpDeriv() {
	}

	public static PPGProcesInterpDeriv getInstance() {
		return instance;
	}

	/**
	 * The decoded value is negated, so it grows as the frame gets darker. The byte array is zeroed
	 * and given back with addCallbackBuffer right after decoding, so the camera can refill it
	 * while the stored value is processed.
	 */
	public void process(byte[] data, Camera camera) {
		long ts = System.currentTimeMillis();
		long ppgAvg =  -decodeYUV420SPtoSum(data);
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
		camera.addCallbackBuffer(data);
		
		// The chart keeps a sliding window. Once the counter passes 120, each new point removes
		// the oldest, so 121 points remain, with x equal to the frame counter.
		if(ppgGraphIndex++ > 120)
			FragmentPPG.ppgSer.remove(0);
		
		FragmentPPG.ppgSer.add(ppgGraphIndex, (double)ppgAvg/100);
		// The axis range and the redraw follow only on every 7th frame.
		if((counterRefreshPPGGraph = (counterRefreshPPGGraph + 1) % 7) == 0) {
			FragmentPPG.ppgMultipleSerRenderer.setXAxisMin(ppgGraphIndex - 120);
			FragmentPPG.ppgMultipleSerRenderer.setXAxisMax(ppgGraphIndex);
			FragmentPPG.ppgGraph.postInvalidate();
		}
		
		if(inRed) {
			
				// A sample whose timestamp is not later than the previous one is dropped, because
				// SplineInterpolator rejects abscissas that are not strictly increasing. Two
				// frames stamped in the same millisecond trigger this.
				if (ppgRaw.size()!=0 &&  ppgRaw.get(ppgRaw.size() - 1).time >= ts) {
					Log.e(TAG, "try to add PPG with same ts: " + ppgRaw.get(ppgRaw.size() - 1) + " ");
				} else {
					ppgRaw.add(new PPGData(ts, ppgAvg));
				}
			

			// Any exception from processing restarts the session through reset(). That also
			// replaces the worker thread and leaves the red state.
			try {
				processSplineInterp(ts, ppgAvg);
			} catch (Exception e) {
				Log.w(TAG, "error processSmp: " + e.getMessage() + " reset currInPpgInterp: " + currInPpgInterp + " tSh: " + (ts - acProcessStartTs), e);
				reset();
			}
		}

	}

	public void resetPPGGraphCounters() {
		ppgGraphIndex = 0;
		counterRefreshPPGGraph = 0;
	}

	public void updateCameraParams(Camera.Parameters par) {
		updateParams = true;
		this.par = par;
	}

	/**
	 * Called for each stored sample. The first call after a reset fixes the start time and
	 * announces processing. Later calls feed the variance monitor. Once more than PPG_SHIFT_MS has
	 * passed since the last processed frame, they pass the elapsed time and timestamp to the
	 * worker and check the duration milestones. Until the worker stores its timestamp, every frame
	 * re-signals, which only overwrites the pending values. If reset() has not yet created a
	 * worker, the call fails and is logged.
	 */
	private void processSplineInterp(long ts, long ppgAvg) {

		
		if(startCapturing==0)
			startCapturing = System.currentTimeMillis();
		
		if (lastProcessSplInterpTime == 0) {
			lastProcessSplInterpTime = ts;
			Notifiers.getInstance().notifyAllStartedProcessing();
		}
		varAvgAnalysis.process(ppgAvg);
		
		
		long tSh = ts - lastProcessSplInterpTime;
		if ( tSh > PPG_SHIFT_MS) {
			try {
				ppgBufferWorkerThread.setTimeSh(tSh, ts);
				checkDurationToNotify();
			} catch (Exception e) {
				Log.w(TAG,"error getInterpolated: "+e.getMessage(),e);
			}
		}
	}
	
	
	
	
	/**
	 * work is cleared first, then setTimeSh(-1, -1) wakes the thread. The negative shift keeps it
	 * from running getInterpolated again, and the cleared flag ends both of its loops.
	 */
	public void killWorkerThread() {
		if(ppgBufferWorkerThread!=null)
		{
			try {
				ppgBufferWorkerThread.work = false;
				ppgBufferWorkerThread.setTimeSh(-1, -1);
			} catch (Exception e) {
				Log.w(TAG,"error kill ppgBufferWorkerThread: "+e.getMessage());
			}
		}
		
	}
	
	/**
	 * Needs at least 33 raw samples. Scanning back from the newest, pi becomes the sample just
	 * before the first one that is at least interpWinMs older than the newest, so the window
	 * starts slightly before the cut. Example: with the newest at 20000 ms and interpWinMs 7200,
	 * the first sample at or before 12800 ms qualifies. If no sample qualifies (pi stays -1), or
	 * pi is at most 10, nothing is processed.
	 */
	private void getInterpolated(long interpWinMs) {
		synchronized (this) {

			if (ppgRaw.size() >= 33) {
				int pi = -1;
				long lastPpgTs = ppgRaw.get(ppgRaw.size() - 1).time;
				for (int i = ppgRaw.size() - 1; i > 0; i--) {
					if (ppgRaw.get(i).time + interpWinMs <= lastPpgTs) {
						pi = i - 1;
						break;
					}
				}

				if (pi <= 10)
					return;
				
				// Trim to MAX_PPG_RAW_LENGTH by dropping the oldest entries.
				while (ppgRaw.size() > MAX_PPG_RAW_LENGTH) {
					ppgRaw.remove(0);
				}
				
				acProcessStartTs = ppgRaw.get(pi).time;
				// x holds the times and y the values minus their window mean, so the spline fits a
				// zero-mean signal.
				double[] x = new double[ppgRaw.size() - pi];
				double[] y = new double[ppgRaw.size() - pi];
				double avg = 0;
				for (int i = 0; i < x.length; i++) {
					x[i] = ppgRaw.get(pi + i).time;
					avg += ppgRaw.get(pi + i).val;
				}
				avg /= x.length;
				for (int i = 0; i < x.length; i++)
					y[i] = ppgRaw.get(pi + i).val - avg;

				UnivariateFunction interpFun = (new SplineInterpolator()).interpolate(x, y);
				// One grid point per msStep from the window start up to, but not including, the
				// newest time, so every evaluation stays inside the spline's range. Example: a
				// 7250 ms window gives 725 samples.
				ppgInterpLen = (int) (lastPpgTs - acProcessStartTs) / msStep;

				if (ppgInterp == null || ppgInterp.length < ppgInterpLen)
					ppgInterp = new float[(int)((lastPpgTs - acProcessStartTs) / msStep)];

				// A point that fails to evaluate keeps whatever value its slot held before; only a
				// log line marks it.
				for (int i = 0; i < ppgInterpLen; i++) {
					try {
						ppgInterp[i] = (float) interpFun.value(acProcessStartTs + i * msStep);
					} catch (Exception e) {
						Log.w(TAG,"error interpolate: "+e.getMessage());
					}
				}

				// Mean and mean absolute deviation of the resampled window, each truncated to long
				// at every addition. Example: 10, -10, 10, -10 gives mean 0 and deviation 10. The
				// deviation decides whether HRVAnalysis receives this window.
				long sumTmp =0; 
				for (int i = 0; i < ppgInterpLen; i++) {
					sumTmp=(long) (sumTmp+ppgInterp[i]);
				}
				long avgTmp =sumTmp/ppgInterpLen;
				sumTmp=0; 
				for (int i = 0; i < ppgInterpLen; i++) {
					sumTmp=(long) (sumTmp+ Math.abs(ppgInterp[i]-avgTmp));
				}
				long stdTmp =sumTmp/ppgInterpLen;
				
				// setPpg is called before ppgBt rewrites ppgInterp in place below.
				if(stdTmp<prevPPGBuffStd) {
					Log.d(TAG,"set ppg for upload "+avgTmp+" "+stdTmp+" "+prevPPGBuffStd);
					prevPPGBuffStd = (int) stdTmp;
					HRVAnalysis.getInstance().setPpg(ppgInterp,ppgInterpLen);
				}else {
					Log.d(TAG,"not set ppg for upload "+avgTmp+" "+stdTmp+" "+prevPPGBuffStd);
				}
				// The filter state is cleared so that each window is filtered from its own start,
				// not as a continuation of the previous window.
				ppgBt.reset();
				for (int i = 0; i < ppgInterpLen; i++) {
					ppgInterp[i] = (float) ppgBt.process(ppgInterp[i]);
				}
					
					processBufferPozPeakdetection();

			}
		}

	}

	public Vector<PPGData> getPPGRaw() {
		return ppgRaw;
	}
	
	/**
	 * Builds tempData from ppgInterp, estimates heart rate, refines the beat positions, judges RR
	 * stability, and sends HR and beat notifications. Runs on the worker thread inside
	 * getInterpolated's lock.
	 */
	private void processBufferPozPeakdetection() {
		rsInBuff.clear();
		dPeakInBuff.clear();

		// tempData only grows. It is zeroed over its full length, so stale values past
		// ppgInterpLen and the 30-sample margins stay at 0.
		if (tempData == null||tempData.length<ppgInterpLen)
			tempData = new float[ppgInterpLen];
		for (int j = 0; j < tempData.length; j++)
			tempData[j] = 0;
			
			// m is the slope of the 15 samples ending at j, and p is the slope of the 15 starting
			// at j. A rise followed by a fall marks a crest, scored as -m*p, which is always
			// positive; for example m = 4 and p = -3 give 12. The 30-sample margins keep both
			// windows inside the buffer.
			for (int j = 30; j < tempData.length - (30); j++) {
				float m = getSlope(ppgInterp, j-14, 15);
				float p = getSlope(ppgInterp, j, 15 );
	
				if (m > 0 && p < 0) {
					tempData[j] = -m * p;
				}
			}
		
		double avg = 0;
		for (int i = 0; i < tempData.length; i++) {
			avg += tempData[i];
		}
		avg /= tempData.length;
		
		
		// Scores below twice the mean, with zeros counted in the mean, are cleared, which leaves
		// separate bumps around the strong crests.
		for (int j = 0; j < tempData.length; j++) {
			if (tempData[j] < 2 * avg) {
					tempData[j] = 0;
			}
		}
		
		// Until RR stability is reached, the rough estimate is shown only when it lies between 40
		// and 110.
		int hrApprox = getHRApprox();
		if(stabileSignal==false && hrApprox>40 && hrApprox<110)
			Notifiers.getInstance().notifyAllHRListeners(hrApprox);

		getRsInPPGBuffTmp();
		
		int acHR = calcCurrHR(rsInBuff);
		if(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("debugPPGLogcat", false)) {
			Log.d(RAW, "ppgInterp start: " + acProcessStartTs);
			for (int i = 0; i < ppgInterpLen; i++) {
				Log.d(RAW, Float.toString(ppgInterp[i]));
			}
			Log.d(RAW, "tempData start: " + acProcessStartTs);
			for (int i = 0; i < ppgInterpLen; i++) {
				Log.d(RAW, Double.toString(tempData[i]));
			}
			Log.d(RAW, "Rs:");
			for (int i = 0; i < rsInBuff.size(); i++) {
				Log.d(RAW, rsInBuff.get(i)+"\t"+(i > 0 ? rsInBuff.get(i)-rsInBuff.get(i-1) : 0) + "\t" +(acProcessStartTs + rsInBuff.get(i) * msStep));
			}
			
			Log.d("CTB_", Arrays.toString(ppgInterp));
			Log.d("CTB_", Arrays.toString(tempData));
			Log.d("CTB_", Arrays.toString(rsInBuff.toArray()));
		}
		// With two beats or fewer there is no pair of intervals to compare, so the run ends here.
		if(rsInBuff.size() <= 2) {
			Log.w(TAG,"fiew hbs rsInBuff.size: "+rsInBuff.size()+" "+rsInBuff);
			return;
		}
		
		// Mean absolute change between successive RR intervals, in ms. Pairs start at the second
		// interval, and the last interval is never compared, so with 3 or 4 beats nothing is
		// compared and the result is 0, which counts as stable. Example: beats at 10, 90, 170,
		// 255, 330, 410 give changes of 5 and 10, so (5+10)*10/2 = 75 ms.
		int rrDifSum = 0;
		int rrCnt =0;
			for (int i = 1; i < rsInBuff.size()-3; i++) {
				float rr = rsInBuff.get(i+1) - rsInBuff.get(i);
				float rrn = rsInBuff.get(i+2) - rsInBuff.get(i+1);
				rrDifSum +=Math.abs(rr-rrn);
				rrCnt++;
			}
			rrDifSum = rrDifSum*msStep/(rrCnt>0?rrCnt:1);
			Log.d(TAG,"rr.Dif: "+rrDifSum+" ms");
			// Only transitions notify. A change to unstable also ends this run before any HR or
			// beat notification.
			if(stabileSignal == false && rrDifSum<=RR_DIFF_IN_WIN_MAX_MS) {
				stabileSignal=true;
				Notifiers.getInstance().notifyAllStabileSignalListener();
				Log.d(TAG,"Stable Signal by RR diff: "+rsInBuff);
			}else if(stabileSignal == true && rrDifSum>RR_DIFF_IN_WIN_MAX_MS){
				stabileSignal=false;
				Notifiers.getInstance().notifyAllInstabileSignalListener();
				Log.d(TAG,"Instable Signal: "+rsInBuff);
				return;
			}

			
		if(stabileSignal == true) {
			// acHR outside 30..220 is dropped without touching hrPre; a negative value from
			// calcCurrHR lands here. Otherwise the notified HR is the mean of this estimate and
			// the previous one, sent only when their ratio lies within 0.65..1.35. Example: 70
			// then 80 gives a ratio of 1.14 and a notified 75.
			if(acHR < 30 || acHR>220) {
				Log.w(TAG,"acHR out of expected: "+acHR);
				return;
			} else if (acHR > 0 && hrPre > 0 &&  acHR / (float)hrPre  > 0.65 && acHR / (float)hrPre <1.35){
				Notifiers.getInstance().notifyAllHRListeners((hrPre+acHR)>>1);
				hrNotifCnt++;
			}
			hrPre = acHR;
			
			// Beats are announced only after at least two agreeing HR notifications. The first
			// position and the last two are skipped. A beat must also fall more than 330 ms after
			// the last one taken, so the same beat found again in the next, overlapping window is
			// not taken twice.
			for (int i = 1; hrNotifCnt>1 && hrPre > 0 && acHR > 0 && i < rsInBuff.size()-2; i++) {
				long notifTS = acProcessStartTs + Math.round(rsInBuff.get(i)*msStep);
					
					if (notifTS > hbDetTs+330) {
						// The history shifts for every accepted position, even when no
						// notification follows.
						long prevHbDetTs = hbDetTs;
						long prevPreHbDetTs = preHbDetTs;
						preeHbDetTs = preHbDetTs;
						preHbDetTs = hbDetTs;
						hbDetTs = notifTS;
						if(prevPreHbDetTs>0 && prevHbDetTs>0) {
							int rrP1 = (int)(prevHbDetTs-prevPreHbDetTs);
							int rrP2 = (int)(notifTS-prevHbDetTs);
							// Both the previous and the new interval must be within 30 by
							// Util.relDif of the interval implied by hrPre. Example: hrPre 75
							// implies 800 ms.
							if(Util.relDif(rrP1, 60000/hrPre)<30 && Util.relDif(rrP2, 60000/hrPre)<30) {
								Notifiers.getInstance().notifyAllHBListenersRR(rrP1, rrP2);
								Notifiers.getInstance().notifyAllHBListeners(hbDetTs);
							}else {
								StringBuffer b2= new StringBuffer();
								for(int k=0;k<rsInBuff.size();k++) {
									b2.append(tempData[Math.round(rsInBuff.get(k))]);
									b2.append(", ");
								}
								Log.d(TAG,"no RR notify: "+acHR+" "+(rrP1)+" "+(rrP2)+" "+rsInBuff+" vals:"+b2.toString());
							}
						}
					}
				
			}
		}else {
			Log.d(TAG, "ignore instabile signal.. "+rsInBuff.toString()+" rr diff: "+rrDifSum);
			Log.d(TAG, "ppg: "+Arrays.toString(ppgInterp));
		}
	}

	/**
	 * Debug dump under the RAW tag of ppgInterp, an int trace and the beat list.
	 */
	private void logRaw(int[] buff) {
		Log.d(RAW, "ppgInterp start: " + acProcessStartTs);
		for (int i = 0; i < ppgInterpLen; i++) {
			Log.d(RAW, Float.toString(ppgInterp[i]));
		}
		Log.d(RAW, "tempData start: " + acProcessStartTs);
		for (int i = 0; i < buff.length; i++) {
			Log.d(RAW, Double.toString(buff[i]));
		}
		
		Log.d(RAW, "Rs:");
		for (int i = 0; i < rsInBuff.size(); i++) {
			Log.d(RAW, rsInBuff.get(i)+" "+(i > 0 ? rsInBuff.get(i)-rsInBuff.get(i-1) : 0) + " " +acProcessStartTs+rsInBuff.get(i) *msStep);
		}
	}

	/**
	 * Runs Yin on the given buffer and on ppgInterp, and keeps the pitch with the higher
	 * probability, multiplied by 60 and rounded. If either pitch is positive, the chosen value is
	 * notified and stored in hrPre; otherwise -1 is returned without any notification.
	 */
	private synchronized int getHRbyYIN(float[] buff) {
		Yin.PitchDetectionResult r = yin.getPitch(buff);
		Log.d(TAG, "YIN HR1: "+(r.getPitch() * 60)+" "+r.getProbability());
		
		Yin.PitchDetectionResult r2 = yin.getPitch(ppgInterp);
		Log.d(TAG, "YIN HR2: "+(r2.getPitch() * 60)+" "+r2.getProbability());
		int ret = -1;
		if(r.getPitch()>0 || r2.getPitch()>0) {
			if (r.getProbability() > r2.getProbability()) {
				ret = Math.round(r.getPitch() * 60);
			}else {
				ret = Math.round(r2.getPitch() * 60);
			}
			Notifiers.getInstance().notifyAllHRListeners(ret);
			hrNotifCnt++;
			hrPre = ret;
		}
		
		return ret;
	}

	// heart rate from the autocorrelation of tempData computed with FFT
	private int getHRbyACorr() {
		// Reads tempData, which must already be filled. The buffers are a power of two at least
		// 2·len−1 long, so the circular correlation of the zero-padded data cannot wrap around.
		// Example: len 725 gives 1449, which rounds up to 2048. The FFT object is rebuilt whenever
		// the buffers are.
		synchronized (this) {
			if(rAcData ==null||rAcData.length < tempData.length*2) {
				int n = tempData.length*2 -1;
				// round up to the next power of two
				n |= n >> 1;
				n |= n >> 2;
				n |= n >> 4;
				n |= n >> 8;
				n |= n >> 16;
				n = n + 1;
				rAcData = new double[n];
				iAcData = new double[n];
				
				fftAc = new FFT(n);
				
			}
			// Both arrays are cleared, so the upper half acts as zero padding.
			for (int i = 0; i < iAcData.length; i++) {
				iAcData[i] = 0;
				rAcData[i] = 0;
			}
			
			double avg = 0;
			int i = 0;
			for (i = 0; i < tempData.length; i++) {
				avg += tempData[i];
			}
			avg /= i;
			// Only the lower half is filled, with the mean-removed signal scaled by 0.001.
			for (i = 0; i < rAcData.length/2 && i <tempData.length; i++) {
				
				rAcData[i] = (tempData[i] - avg)*0.001;
				
			}
			
			
			// FFT, squared magnitude and inverse FFT give the autocorrelation. The following FFT
			// and squared magnitude turn that into its power spectrum, which the search below
			// scans.
			fftAc.fft(rAcData, iAcData);
			for (int j = 0; j<iAcData.length; j++) {
				rAcData[j] = (rAcData[j]*rAcData[j] +iAcData[j]*iAcData[j]) /(double)(iAcData.length*iAcData.length);
				iAcData[j]=0;
			}
			fftAc.ifft(rAcData,iAcData);
			
			fftAc.fft(rAcData, iAcData);
			
			for (int j = 0; j<iAcData.length; j++) {
				rAcData[j] = (rAcData[j]*rAcData[j] +iAcData[j]*iAcData[j]) /(double)iAcData.length;
				iAcData[j]=0;
			}
			
			int lastIdx = 0;
			double maxVal = Integer.MIN_VALUE;
			// Looks in bins 35..159 for the largest value that is also the maximum of its ±8
			// neighbours, so the buffer must be longer than 167. If no bin qualifies, lastIdx
			// stays 0 and the method returns -1.
			for (i = 35; i < 160; i++) {
				if (rAcData[i] >= rAcData[i - 1] && rAcData[i] >= rAcData[i - 2] && rAcData[i] >= rAcData[i - 3] && rAcData[i] >= rAcData[i - 4] && rAcData[i] >= rAcData[i - 5] && rAcData[i] >= rAcData[i - 6] && rAcData[i] >= rAcData[i - 7]
						&& rAcData[i] >= rAcData[i - 8] && rAcData[i] >= rAcData[i + 1] && rAcData[i] >= rAcData[i + 2] && rAcData[i] >= rAcData[i + 3] && rAcData[i] >= rAcData[i + 4] && rAcData[i] >= rAcData[i + 5]
						&& rAcData[i] >= rAcData[i + 6] && rAcData[i] >= rAcData[i + 7] && rAcData[i] >= rAcData[i + 8]
						
						&& rAcData[i] > maxVal
				) {
					
					maxVal = rAcData[i];
					lastIdx = i;
				}

			}
			
			float peakIdx = lastIdx;
			
			try {
				double y0 = rAcData[lastIdx+1];
				double y1 = rAcData[lastIdx-1];
				double ym1 = rAcData[lastIdx];
				double y2 = rAcData[lastIdx-1];
				double y3 = rAcData[lastIdx+1];
			} catch (Exception e) {
				
			}
			// The bin index is scaled by 60·50/n. Example: bin 64 with n = 2048 gives 93.75, which
			// rounds to 94.
			int ret = -1;
			if (lastIdx > 0)
				ret = Math.round(peakIdx*60.0f*50.0f/ rAcData.length);
			return ret;
		}
	}

	
	
	
	
	/**
	 * Logs buff[start..end), each value multiplied by mul and rounded, separated by sep and
	 * preceded by the optional header.
	 */
	private void arrayPrint(float[] buff, int start, int end, double mul, char sep, String header) {
		StringBuffer strb = new StringBuffer((header!=null)?header:"");
		for (int i = start; i < end; i++) {
			strb.append(Math.round((double) buff[i] * mul));
			strb.append(sep);
		}
		Log.d(TAG,strb.toString());
	}
	
	/**
	 * Same as the float version, for double buffers.
	 */
	private void arrayPrint(double[] buff, int start, int end, double mul, char sep, String header) {
		StringBuffer strb = new StringBuffer((header!=null)?header:"");
		for (int i = start; i < end; i++) {
			strb.append(Math.round(buff[i] * mul));
			strb.append(sep);
		}
		Log.d(TAG,strb.toString());
	}
	
	
	
	/**
	 * Finds crests in tempData, prunes and fills them against the typical spacing, and returns the
	 * heart rate from the middle intervals, or -1 when too few crests exist. It also zeroes weak
	 * tempData samples and leaves the final crest indices in peaksInTempData for
	 * getRsInPPGBuffTmp.
	 */
	private int getHRApprox() {
		peaksInTempData.clear();
		// beatsS is 72 samples (integer 722/10). A candidate must not be lower than any sample
		// within 36 on either side, so flat zero stretches qualify as well.
		double beatsS = 722 / msStep;
			for (int j = (int)beatsS/2; j < tempData.length - (beatsS/2); j++) {
				boolean isMax = true;
				for(int k=1; k<=beatsS/2;k++) {
					if (tempData[j] < tempData[j + k] || tempData[j] < tempData[j - k]) {
						isMax = false;
						break;
					}
				}
				if (isMax)
					peaksInTempData.add(j);
			}
			if(peaksInTempData.size()<3)
				return -1;
			float[] peakValues = new float[peaksInTempData.size()];
			for (int j = 0; j < peakValues.length; j++)
				peakValues[j] = tempData[peaksInTempData.get(j)];
			
			// The sorted candidate values, without the two smallest and the two largest, are
			// summed and divided by the full count; th is two thirds of that. Example: 0, 0, 50,
			// 60, 70, 200, 300 gives 180/7 = 25, so th = 16.
			int th = 0;
			Arrays.sort(peakValues);
			int a=0;
			for(int j=2; j<peakValues.length-2; j++) {
				a+=peakValues[j];
			}
			a/=peakValues.length;
			th = (int) (a*0.67);
			
			// Samples below a tenth of th are cleared, so they cannot join a run.
			for(int j=0; j<tempData.length; j++) {
				if(tempData[j]<th*0.1)
					tempData[j] = 0;
			}
			
			Log.d(TAG,"TH: "+th+" peaks: "+Arrays.toString(peakValues));
			peaksInTempData.clear();
			
			// keep the highest sample of every run above the threshold
			for (int j = 0; j < tempData.length; j++) {
				// The inner loop walks to the end of the run, leaving j on the first sample not
				// above th. The first highest sample of the run is kept.
				if (tempData[j] > th) {
					float tmp = 0;
					int i;
					for (i = j; tempData[j] > th && j < tempData.length; j++) {
						if (tempData[j] > tmp) {
							tmp = tempData[j];
							i = j;
						}
					}
					peaksInTempData.add(i);
				}
			}
			
			if(peaksInTempData.size()<4)
				return -1;
			
			// Four crests guarantee three intervals. th2 is the mean of the three middle sorted
			// intervals. Example: 70, 78, 80, 82, 150 gives (78+80+82)/3 = 80 samples.
			int[] rr = new int[peaksInTempData.size()-1];
			for(int j=0; j<rr.length;j++)
				rr[j] = peaksInTempData.get(j+1)-peaksInTempData.get(j);
			Arrays.sort(rr);
			rr[0] = rr[rr.length/2-1];
			rr[1] = rr[rr.length/2];
			rr[2] = rr[rr.length/2+1];
			int th2=(rr[0]+rr[1]+rr[2])/3;
			Log.d(TAG,"rr th: "+th2+" hr: "+(60000/th2/msStep));
			
			// Correction may remove crests, so the count is checked again and th2 is recomputed
			// from the corrected list.
			correctPeakDetection(th2, th);
			if(peaksInTempData.size()<4)
				return -1;
			
			rr = new int[peaksInTempData.size()-1];
			for(int j=0; j<rr.length;j++)
				rr[j] = peaksInTempData.get(j+1)-peaksInTempData.get(j);
			Arrays.sort(rr);
			
			th2=(rr[rr.length/2-1]+rr[rr.length/2]+rr[rr.length/2+1])/3;
			
			// Example: th2 = 80 gives 60000/80/10 = 75 bpm.
			int hr = 60000/th2/msStep;
			Log.d(TAG,"HR APR: "+hr+" peaksInTempData: "+Arrays.toString(peaksInTempData.toArray()));
			return hr;
	}
	
	/**
	 * Edits peaksInTempData against the typical interval th2; th is not read. It returns early
	 * only when there are fewer than 3 crests and th2 is also below 30. Each loop restarts from
	 * the beginning after a single edit, until a full pass makes no change.
	 */
	private void correctPeakDetection(int th2, int th) {
		if(peaksInTempData.size()<3 && th2<30)
			return;
		boolean loop=true;
		while(loop) {
			loop=false;
			// A middle crest is dropped when both of its intervals are short (one under 65 % and
			// the other under 80 % of th2), or when one is under 30 % and the two together are
			// under 120 %. Example with th2 = 80: intervals of 40 and 45 remove it. The first and
			// last crests are never removed.
			for(int j=1; j<peaksInTempData.size()-1;j++) {
				int rr1 = peaksInTempData.get(j)-peaksInTempData.get(j-1);
				int rr2 = peaksInTempData.get(j+1)-peaksInTempData.get(j);
				if( rr1<th2*0.65&&rr2<th2*0.8 || rr1<th2*0.80&&rr2<th2*0.65 || (rr1<th2*0.30 || rr2<th2*0.30)
						&& rr1+rr2<th2*1.20 ) {
					
					Log.w(TAG,"remove HB: "+j+" L:"+rr1+" R:"+rr2+" rr:"+th2
							+" "+Arrays.toString(peaksInTempData.toArray()));
					
					peaksInTempData.remove(j);
					loop=true;
					break;
				}
			}
		}
		loop=true;
		while(loop) {
			loop=false;
			// A gap over 165 % of th2 (132 samples when th2 is 80) gets a new crest at the highest
			// positive local maximum of tempData lying at least 20 samples inside both ends, or at
			// the midpoint if there is none. Each insertion splits the gap, so the loop ends.
			for(int j=0; j<peaksInTempData.size()-1;j++) {
				int rr1 = peaksInTempData.get(j+1)-peaksInTempData.get(j);
				if( rr1 > th2*1.65) {
					
					Log.w(TAG,"add HB: "+j+" "+rr1+" "+th2
							+" "+Arrays.toString(peaksInTempData.toArray()));
					
					float tmp = 0;
					int peakInPPGInterp = (peaksInTempData.get(j)+peaksInTempData.get(j+1))/2;
					for(int k=peaksInTempData.get(j)+20; k<peaksInTempData.get(j+1)-20; k++) {
						if(tempData[k]>=tempData[k-1]&&tempData[k]>=tempData[k+1]&&tempData[k]>tmp) {
							tmp = tempData[k];
							peakInPPGInterp = k;
						}
					}
					peaksInTempData.add(j+1, peakInPPGInterp);
					loop=true;
					Log.w(TAG,"added HB: "+j+" "+rr1+" "+th2+" peak: "+peakInPPGInterp
							+Arrays.toString(peaksInTempData.toArray()));
					
					break;
				}
			}
		}
		
	}
	
	private void nicePrintPPGInterp(double mul) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ppgInterpLen; i++) {
			sb.append(Math.round((double) ppgInterp[i] * mul));
			sb.append('\t');
		}
		
		Log.d(TAG,sb.toString());
	}
	/**
	 * Moves each crest back to the lowest preceding local minimum of ppgInterp within 26 samples,
	 * counting only minima below 0. minIdx stays at the crest if there is none. The neighbours are
	 * negated, so the maximum vertex formula also serves minima.
	 */
	private void getRsInPPGBuffMin() {
		rsInBuff.clear(); //Min
		for (int i = 0; i < peaksInTempData.size(); i++) {
			int size = 27;
			int idx = peaksInTempData.get(i);
			int minIdx = idx;
			float minVal = 0;
			for (int j = 0; j < size; j++) {
				if(idx-j <= 1)
					break;
				if (ppgInterp[idx - j] <= ppgInterp[idx - j+1] && ppgInterp[idx - j] <= ppgInterp[idx - j-1] && ppgInterp[idx - j] < minVal) {minIdx = idx - j;minVal = ppgInterp[minIdx];}
			}
			
			
			float am1 = -ppgInterp[minIdx-1];
			float m0 = -ppgInterp[minIdx];
			float p1 = -ppgInterp[minIdx+1];
			
			//get middle interpolated beat
			float tempBuffXm = (am1-p1)*0.5f/(am1-2*m0+p1);
			// For a true local extreme the offset lies within ±0.5. Larger values are logged, and
			// values beyond ±0.51 are clamped to ±0.5.
			if(tempBuffXm>0.5||tempBuffXm<-0.5) {
				Log.w(TAG,"interp error: "+tempBuffXm+" abg:"+am1+" "+m0+" "+p1+" "+(m0>am1)+" "+(m0>p1));
			}
			if(tempBuffXm>0.51) {
				tempBuffXm=0.5f;
			}else if(tempBuffXm<-0.51) {
				tempBuffXm=-0.5f;
			}
			rsInBuff.add(minIdx+tempBuffXm);
		}
		Log.d(TAG,"rsInBuff: "+Arrays.toString(rsInBuff.toArray()));
	}
	
	/**
	 * Counterpart of getRsInPPGBuffMin for maxima ahead of each crest, with the same parabolic
	 * refinement and clamping.
	 */
	private void getRsInPPGBuffMax() {
		rsInBuff.clear(); //max
		for (int i = 0; i < peaksInTempData.size(); i++) {
			int size = 27;
			int idx = peaksInTempData.get(i);
			int maxIdx = idx;
			float maxVal = 0;
			for (int j = 0; j < size; j++) {
				if(idx+j<=ppgInterp.length-5)
					break;
				if (ppgInterp[idx + j] >= ppgInterp[idx + j+1] && ppgInterp[idx + j] >= ppgInterp[idx + j-1] && ppgInterp[idx + j] >= maxVal) {maxIdx = idx + j;maxVal = ppgInterp[maxIdx];}
				
			}
			
			
			float am1 = ppgInterp[maxIdx-1];
			float m0 = ppgInterp[maxIdx];
			float p1 = ppgInterp[maxIdx+1];
			
			//get middle interpolated beat
			float tempBuffXm = (am1-p1)*0.5f/(am1-2*m0+p1);
			if(tempBuffXm>0.5||tempBuffXm<-0.5) {
				Log.w(TAG,"interp error: "+tempBuffXm+" abg:"+am1+" "+m0+" "+p1+" "+(m0>am1)+" "+(m0>p1));
			}
			if(tempBuffXm>0.51) {
				tempBuffXm=0.5f;
			}else if(tempBuffXm<-0.51) {
				tempBuffXm=-0.5f;
			}
			rsInBuff.add(maxIdx+tempBuffXm);
		}
		Log.d(TAG,"rsInBuff: "+Arrays.toString(rsInBuff.toArray()));
	}
	/**
	 * Refines each crest in tempData to the vertex of the parabola through it and its two
	 * neighbours. Example: values 3, 5, 4 give (3−4)·0.5/(3−10+4) = +0.17, so the beat lies at
	 * idx+0.17. Crests occur only where tempData is nonzero, at least 30 samples from either end,
	 * so idx±1 is always in range.
	 */
	private void getRsInPPGBuffTmp() {
		rsInBuff.clear();
		for (int i = 0; i < peaksInTempData.size(); i++) {
			int idx = peaksInTempData.get(i);
			float am1 = tempData[idx-1];
			float m0 = tempData[idx];
			float p1 = tempData[idx+1];
			
			//get middle interpolated beat
			
			float tempBuffXm = (am1-p1)*0.5f/(am1-2*m0+p1);
			if(tempBuffXm>0.5||tempBuffXm<-0.5) {
				Log.w(TAG,"interp error: "+tempBuffXm+" abg:"+am1+" "+m0+" "+p1+" "+(m0>am1)+" "+(m0>p1));
			}
			// A zero denominator gives ±Infinity, which these clamps catch, or NaN, which the next
			// branch handles.
			if(tempBuffXm>0.51) {
				tempBuffXm=0.5f;
			}else if(tempBuffXm<-0.51) {
				tempBuffXm=-0.5f;
			}else if(Float.isNaN(tempBuffXm)) {
				tempBuffXm=0; // three equal samples, e.g. a split point in a zeroed stretch
			}
			rsInBuff.add(idx+tempBuffXm);
		}
		Log.d(TAG,"rsInBuff: "+Arrays.toString(rsInBuff.toArray()));
	}
	
	/**
	 * Feeds each sample to the QRS detector as an int divided by 1000. A positive return m is
	 * treated as the number of samples back to the beat. The beat is placed at the last local
	 * maximum within −8..+7 of i−m. The condition m+10 < i keeps the lowest index read, i−m−10, at
	 * 1 or above.
	 */
	private Vector<Float> getPeaks_qrs(float[] data, int hr){
		Vector<Float> ret = new Vector<>();
		int m = 0;
		for (int i = 0; i < data.length; i++) {
				m = qrsDetector2.QRSDet((int)(data[i])/1000);
				if (m > 0  && m+10<i) {
					
					int peakdiff = 0;
					for(int j=-8;j<8;j++) {
						if(data[i-m+j]>=data[i-m+j-1]&&data[i-m+j]>=data[i-m+j-2]&&data[i-m+j]>=data[i-m+j+1]&&data[i-m+j]>data[i-m+j+2])
							peakdiff = j;
					}
					
					
		
					int peakInPPGInterp = i-(m-peakdiff);
					
					// This is the same vertex formula as the other helpers, with numerator and
					// denominator negated. Results outside (−1, 1), NaN included, are replaced by
					// 0.
					double tempBuffXm = (double)(data[ peakInPPGInterp+1]-data[peakInPPGInterp-1])/((2*data[peakInPPGInterp]-data[peakInPPGInterp-1]-data[peakInPPGInterp+1])*2);
					if(!(tempBuffXm>-1&&tempBuffXm<1))
						tempBuffXm=0;
					
					ret.add((float)(peakInPPGInterp+tempBuffXm));
				}
			}
		return ret;
	}
	

	/**
	 * Beat picker on tempData, driven by an expected interval rr0 in samples, or 76 when rr0 is
	 * not positive. It uses a window of a third of that interval and a first pass to set a height
	 * threshold. A second pass keeps peaks above it, long gaps are then filled and close pairs
	 * removed, and finally each beat moves onto the nearby ppgInterp maximum.
	 */
	private Vector<Float> getPeaks(int rr0) {
		Vector<Float> ret = new Vector<>();
		int th = rr0>0?rr0:769/msStep;
		th = th/3;
		// avg is an int mean of tempData, truncated at each addition; only samples at least this
		// high are examined.
		int avg = 0;
		for(int i=0;i<tempData.length; i++) {
			avg+=tempData[i];
		}
		avg /= tempData.length;
		for(int i=th; i<tempData.length-th; i++) {
			if(tempData[i]<avg)
				continue;
			boolean isPeak = true;
			for(int j=1;j<=th;j++) {
				if(tempData[i]<tempData[i+j]||tempData[i]<tempData[i-j]) {
					isPeak=false;
					break;
				}
			}	
			// A peak closer than th to the previous one replaces it only if it is higher. After
			// any peak the scan skips th samples.
			if(isPeak) {
				if(ret.size()>0) {
					if(i-ret.get(ret.size()-1)<th) {
						if(tempData[i]>tempData[ret.get(ret.size()-1).intValue()]) {
							ret.remove(ret.size()-1);
							ret.add((float) i);
						}
					}else{
						ret.add((float) i);	
					}
				}else {
					ret.add((float) i);
				}
				i+=th;
			}
		}
		
		// With fewer than 3 first-pass peaks, the peaks are returned unrefined.
		if(ret.size()<3)
			return ret;
		
		int[] temp = new int[ret.size()];
		for(int i=0;i<ret.size();i++) {
			temp[i] = (int)tempData[Math.round(ret.get(i))];
		}
		Arrays.sort(temp);
		// peakTh is a quarter of the value at the 53 % rank. Example: sorted heights 100, 200,
		// 300, 400, 500 give index 2, so 300 >> 2 = 75.
		int peakTh = temp[(int)(temp.length*0.53)] >> 2;
			
		
		ret.clear();
		for(int i=th; i<tempData.length-th; i++) {
			if(tempData[i]<avg)
				continue;
			
			boolean isPeak = true;
			for(int j=1;j<=th;j++) {
				if(tempData[i]<tempData[i+j]||tempData[i]<tempData[i-j]) {
					isPeak=false;
					break;
				}
			}	
			// The second pass keeps peaks above peakTh with a parabolic sub-sample shift. An
			// exception while reading the neighbours leaves the shift at 0.
			if(isPeak) {
				if(tempData[i]>peakTh) {
					float shift=0;
					try {
						shift = (tempData[i+1]-tempData[i-1])/(2*(2*tempData[i]-tempData[i-1]-tempData[i+1]));
					}catch(Exception e) {}
					ret.add(i+shift);
					i+=th>>1;
				}	
			}
		}
		
		int offs = rr0/3;
		
		float  tmp;
		
		// A gap longer than 1.67·rr0 gets the highest strict local maximum (over two samples each
		// side), searched from a third of rr0 inside each end. It is added only above 23 % of
		// peakTh, and i-- rechecks the shortened gap.
		for(int i=1;i<ret.size();i++) {//add
			if(ret.get(i)-ret.get(i-1)>rr0*1.67) {
				Log.w(TAG,"missed beat: "+ret.get(i)+"-"+ret.get(i-1)+" dif:"+(ret.get(i)-ret.get(i-1))+" rrMed: "+rr0);
				int maxt=0;
				int idx = Math.round(ret.get(i-1));
				for(int k=Math.round(ret.get(i-1))+offs; k<ret.get(i)-offs; k++) {
					if(tempData[k]>tempData[k+1]&&tempData[k]>tempData[k+2]&&tempData[k]>tempData[k-1]&&tempData[k]>tempData[k-2]&&tempData[k]>maxt) {
						maxt = (int) tempData[k];
						idx = k;
					}
				}
				if(maxt>peakTh*0.23) {
					Log.d(TAG,"add: "+maxt+" "+idx+" at: "+i+" th:"+peakTh);
					ret.add(i, idx+(tempData[idx+1]-tempData[idx-1])/(2*(2*tempData[idx]-tempData[idx-1]-tempData[idx+1])));
					i--;
				}else {
					Log.w(TAG,"no add: "+maxt+" "+idx+" at: "+i+" th: "+peakTh);
				}
			}
		}
		// Of two peaks closer than 53 % of rr0, the lower one is removed.
		for(int i=1;i<ret.size();i++) {//remove
			if(ret.get(i)-ret.get(i-1)<rr0*0.53) {
				if(tempData[Math.round(ret.get(i))]<=tempData[Math.round(ret.get(i-1))])
					ret.remove(i);
				else {
					ret.remove(i-1);
				}
			}
		}
		
		
		// Each beat moves to the highest ±5-neighbour maximum of ppgInterp within the 20 samples
		// from its position, with parabolic refinement. It stays put if no such maximum is found.
		for(int i=0; i<ret.size();i++) {
			tmp = ret.get(i);
			float maxt = 0;
			for(int j=ret.get(i).intValue();j<ppgInterpLen-30&&j<ret.get(i).intValue()+20;j++) {
				if(ppgInterp[j]>=ppgInterp[j-1]&&ppgInterp[j]>=ppgInterp[j-2]&&ppgInterp[j]>=ppgInterp[j-3]&&ppgInterp[j]>=ppgInterp[j-4]&&ppgInterp[j]>=ppgInterp[j-5]
					&&ppgInterp[j]>=ppgInterp[j+1]&&ppgInterp[j]>=ppgInterp[j+2]&&ppgInterp[j]>=ppgInterp[j+3]&&ppgInterp[j]>=ppgInterp[j+4]&&ppgInterp[j]>=ppgInterp[j+5] && ppgInterp[j]>maxt) {
					maxt = ppgInterp[j];
					float tempBuffXm = (ppgInterp[j+1]-ppgInterp[j-1])/(2*(2*ppgInterp[j]-ppgInterp[j-1]-ppgInterp[j+1]));
					tmp=((float)j)+tempBuffXm;
				}
			}
			ret.set(i, tmp);
		}
		return ret;
	}
	
	/**
	 * Heart rate in bpm from beat positions in samples. With more than 3 beats it uses the mean of
	 * the three middle sorted intervals, each rounded; otherwise it uses the plain mean interval.
	 * Example: intervals of 80 give 60000/(80·10) = 75. A non-positive interval becomes
	 * Integer.MAX_VALUE, whose product with msStep overflows int to −10, so the method then
	 * returns −6000.
	 */
	private int calcCurrHR(Vector<Float> buff){
		if(buff == null)
			return -1;
		if(buff.size()>3) {
			int[] rr = new int[buff.size()-1];
			for(int i=1;i<buff.size();i++)
				rr[i-1] = Math.round(buff.get(i)-buff.get(i-1));
			Arrays.sort(rr);
			int rr0 =(rr[rr.length/2-1]+rr[rr.length/2]+rr[rr.length/2+1])/3;
			return 60000/((rr0>0?rr0:Integer.MAX_VALUE)*msStep);
		}else {
			int rrAvg=0;
			int rrC=0;
			for(int i=1;i<buff.size();i++) {
				rrAvg +=buff.get(i)-buff.get(i-1);
				rrC+=1;
			}
			rrAvg /=(rrC!=0?rrC:1);
			return 60000/((rrAvg>0?rrAvg:Integer.MAX_VALUE)*msStep);
			
		}
	}
	
	/**
	 * Running estimate of how far beats are moved back. A zero estimate takes the next shift as it
	 * is; after that, each new shift is averaged with the estimate. Example: 6 then 10 gives 8.
	 */
	private void addCorr(int shiftCorSmp) {
		if (corrRLocSlopeMaxrel == 0)
			corrRLocSlopeMaxrel = shiftCorSmp;
		else
			corrRLocSlopeMaxrel = (shiftCorSmp + corrRLocSlopeMaxrel) >> 1;
	}

	/**
	 * Beat picker on an int trace: nonzero samples that are the maximum of their ±11 neighbours,
	 * with a 5-sample skip after each hit.
	 */
	private Vector<Integer> getPeaks(int[] buff) {
		Vector<Integer> ret = new Vector<>();
		for(int i=11; i<buff.length-11; i++) {
			if(buff[i]==0)
				continue;
			boolean isPeak = true;
			for(int j=1;j<=11;j++) {
				if(buff[i]<buff[i+j]||buff[i]<buff[i-j]) {
					isPeak=false;
					break;
				}
			}
			if(isPeak) {
				ret.add(i);
				i+=5;
			}
		}
		
		int[] temp = new int[ret.size()];
		for(int i=0;i<ret.size();i++) {
			temp[i] = buff[ret.get(i)];
		}
		Arrays.sort(temp);
		// th is an eighth of the height at the 83 % rank of the peaks found so far.
		int th = temp[(int)(temp.length*0.83)] >> 3;
		
		for(int i=11; i<buff.length-11; i++) {
			if(buff[i]==0)
				continue;
			boolean isPeak = true;
			for(int j=1;j<=11;j++) {
				if(buff[i]<buff[i+j]||buff[i]<buff[i-j]) {
					isPeak=false;
					break;
				}
			}
			if(isPeak) {
				ret.add(i);
				i+=5;
			}
		}
		
		int[] rr = new int[ret.size()-1];
		for(int i=1;i<ret.size();i++)
			rr[i-1] = ret.get(i)-ret.get(i-1);
		Arrays.sort(rr);
		// rrMed is the median interval, averaged with getRR()/msStep when that is positive. getRR
		// also pushes the current rsInBuff intervals into rrs.
		int rrMed = rr[rr.length>>1];
		int rrPrev = getRR()/msStep;
		if(rrPrev>0)
			rrMed = (rrMed+rrPrev)>>1;
		
		// A gap over 1.67·rrMed gets the highest strict local maximum lying at least 22 samples
		// inside both ends. It is added if it exceeds 23 % of th, and i-- rechecks the gap.
		for(int i=1;i<ret.size();i++) {//add
			if(ret.get(i)-ret.get(i-1)>rrMed*1.67) {
				Log.w(TAG,"missed beat: "+ret.get(i)+"-"+ret.get(i-1)+" dif:"+(ret.get(i)-ret.get(i-1))+" rrMed: "+rrMed);
				int idx = ret.get(i-1);
				int maxt=0;
				for(int k=ret.get(i-1)+22; k<ret.get(i)-22; k++) {
					if(buff[k]>buff[k+1]&&buff[k]>buff[k+2]&&buff[k]>buff[k-1]&&buff[k]>buff[k-2]&&buff[k]>maxt) {
						maxt = buff[k];
						idx = k;
					}
				}
				if(maxt>th*0.23) {
					Log.d(TAG,"add: "+maxt+" "+idx+" at: "+i+" th:"+th);
					ret.add(i, idx);
					i--;
				}else {
					Log.w(TAG,"no add: "+maxt+" "+idx+" at: "+i+" th: "+th);
				}
			}
		}
		
		// With the correctMin1 preference (default true), each beat moves back to a preceding
		// ppgInterp sample that is the minimum of its ±6 neighbours, searched up to rrMed/3
		// samples back. The shift feeds addCorr.
		if(PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getBoolean("correctMin1", true)) {
			for(int i=0;i<ret.size();i++) {
				int peak = ret.get(i);
				int minIdx = peak;
				boolean found = false;
				// look back for a local minimum of ppgInterp
				while(minIdx>7) {
					if(minIdx>=ppgInterp.length-7 || peak-minIdx>=rrMed/3 || found)
						break;
					minIdx--;
					if(ppgInterp[minIdx]<=ppgInterp[minIdx+1]&&ppgInterp[minIdx]<=ppgInterp[minIdx+2]
							&&ppgInterp[minIdx]<=ppgInterp[minIdx+3]&&ppgInterp[minIdx]<=ppgInterp[minIdx+4]
							&&ppgInterp[minIdx]<=ppgInterp[minIdx+5]&&ppgInterp[minIdx]<=ppgInterp[minIdx+6]
							&&ppgInterp[minIdx]<=ppgInterp[minIdx-1]&&ppgInterp[minIdx]<=ppgInterp[minIdx-2]
							&&ppgInterp[minIdx]<=ppgInterp[minIdx-3]&&ppgInterp[minIdx]<=ppgInterp[minIdx-4]
							&&ppgInterp[minIdx]<=ppgInterp[minIdx-5]&&ppgInterp[minIdx]<=ppgInterp[minIdx-6]) {
						found = true;
					}
				}
				// Without such a minimum, the beat moves back while the mean of the two previous
				// samples stays below the current one, at most rrMed/4 samples. If it cannot move
				// at all, it is shifted by the running corrRLocSlopeMaxrel.
				if(!found) {
					Log.d(TAG,"NO CORR 1"+peak);
					int start = ret.get(i);
					int j;
					for(j=start; j>2 && start-j<rrMed>>2; j--) {
						if(!((ppgInterp[j-2]+ppgInterp[j-1])/2.0f<ppgInterp[j]))
							break;
					}
					if(start!=j) {
						int shift = start-j;
						Log.d(TAG,"corr 1 hb by: "+shift);
						Log.d(TAG,"ppg: "+ppgInterp[j-3]+" "+ppgInterp[j-2]+" "+ppgInterp[j-1]+" "+ppgInterp[j]+" "
								+ppgInterp[j+1]+" "+ppgInterp[j+2]+" "+ppgInterp[j+3]+" ");
						ret.set(i, j);
						addCorr(shift);
					}else {
						Log.w(TAG,"NO CORR for"+start+" corr by:"+corrRLocSlopeMaxrel);
						ret.set(i, start-corrRLocSlopeMaxrel);
					}
				}else {
					ret.set(i, minIdx);
					addCorr(peak-minIdx);
				}
			}
		}
		return ret;
	}

	/**
	 * Pushes each rsInBuff interval, in ms, into the seven-slot register. Once more than seven
	 * values have been pushed, it returns 3·60000 divided by the sum of the three middle values;
	 * before that it returns 0. Example: 790, 800 and 810 sum to 2400, which gives 75.
	 */
	private int getHR() {
		for (int i = 0; i < rsInBuff.size() - 1; i++) {
			int RR = Math.round(msStep*(rsInBuff.get(i + 1) - rsInBuff.get(i)));
			rrCnt++;
			for (int j = 0; j < rrs.length-1; j++) {
				rrs[j] = rrs[j+1];
			}
			rrs[rrs.length - 1] = RR;

		}

		if (rrCnt > rrs.length) {
			Arrays.sort(rrs);
			int rrSum = rrs[rrs.length >> 1]+rrs[(rrs.length >> 1)-1]+ rrs[(rrs.length>>1)+1];
			return  3*60000 / rrSum;
		} else {
			return 0;
		}
	}

	/**
	 * Pushes intervals exactly as getHR does, but returns the mean of the three middle values in
	 * ms. Every call pushes the current intervals again.
	 */
	private int getRR() {
		for (int i = 0; i < rsInBuff.size() - 1; i++) {
			int RR = Math.round(msStep*(rsInBuff.get(i + 1) - rsInBuff.get(i)));
			rrCnt++;
			for (int j = 0; j < rrs.length-1; j++) {
				rrs[j] = rrs[j+1];
			}
			rrs[rrs.length - 1] = RR;

		}
		
		if (rrCnt > rrs.length) {
			Arrays.sort(rrs);
			int rrSum = rrs[rrs.length >> 1]+rrs[(rrs.length >> 1)-1]+ rrs[(rrs.length>>1)+1];
			return rrSum/3;
		} else {
			return 0;
		}
	}

	/**
	 * Integer variant of the slope below; the final division truncates toward zero.
	 */
	private int getSlope(int[] buff, int offs, int windowSize) {
		int a = 0;
		int x2 = 0;
		for (int i = 1; i <= windowSize; i++) {
			a += (buff[offs + i - 1] - buff[offs]) * i;
			x2 += i * i;
		}
		return a / x2;
	}
	
	/**
	 * Slope over windowSize samples from offs, measured against buff[offs] with weights
	 * 1..windowSize and divided by Σi². The first term is always 0, so a ramp of step c yields
	 * c·Σ(i²−i)/Σi². For 15 samples that is c·1120/1240 ≈ 0.9c.
	 */
	private float getSlope(float[] buff, int offs, int windowSize) {
		float a = 0;
		float x2 = 0;
		for (int i = 1; i <= windowSize; i++) {
			a += (buff[offs + i - 1] - buff[offs]) * i;
			x2 += i * i;
		}
		return a / x2;
	}

	/**
	 * Runs each time the worker is signalled. In recovery mode nothing happens before 60 s; after
	 * that the 10–60 s flags are set and the 60 s notice is sent, so below only the 120 s notice
	 * can still fire. Otherwise, once HRVAnalysis has a start time, each call sends at most the
	 * lowest unsent notice, at 10, 15, 32, 62 and 122 s. Example: first arriving at 33 s sends 10
	 * s now, 15 s on the next signal and 30 s on the one after.
	 */
	private void checkDurationToNotify() {
		if (HRVAnalysis.getInstance().isInRecoveryHR()) {
			if (HRVAnalysis.getInstance().getLengthMs() < 60000)
				return;
			notify60 = notify30 = notify15 = notify10 = true;
			Notifiers.getInstance().notifyAllAnalysisDurationNotifier60s();
		}
		if (HRVAnalysis.getInstance().getStartTS() > 0) {
			if (!notify10 && HRVAnalysis.getInstance().getLengthMs() > 10000) {
				Notifiers.getInstance().notifyAllAnalysisDurationNotifier10s();
				notify10 = true;
			} else if (!notify15 && HRVAnalysis.getInstance().getLengthMs() > 15000) {
				notify15 = true;
				Notifiers.getInstance().notifyAllAnalysisDurationNotifier15s();
			} else if (!notify30 && HRVAnalysis.getInstance().getLengthMs() > 32000) {
				notify30 = true;
				Notifiers.getInstance().notifyAllAnalysisDurationNotifier30s();
			} else if (!notify60 && HRVAnalysis.getInstance().getLengthMs() > 62000) {
				notify60 = true;
				Notifiers.getInstance().notifyAllAnalysisDurationNotifier60s();
			} else if (!notify120 && HRVAnalysis.getInstance().getLengthMs() > 122000) {
				notify120 = true;
				Notifiers.getInstance().notifyAllAnalysisDurationNotifier120s();
			}
		}
	}

	/**
	 * Nine-point central difference in integers. The coefficients give 840 per unit slope and the
	 * shift divides by 1024, so a slope of 100 gives 84000 >> 10 = 82. The long first term makes
	 * the whole sum long.
	 */
	private int deriv9ptsScal(int[] buff, int i) {
		return (int) (buff[i - 4] * 3L - buff[i - 3] * 32 + buff[i - 2] * 168 - buff[i - 1] * 672 + buff[i + 1] * 672
				- buff[i + 2] * 168 + buff[i + 3] * 32 - buff[i + 4] * 3 >> 10);
	}

	/**
	 * Seven-point version: 60 per unit slope, shifted by 8, so a slope of 100 gives 6000 >> 8 =
	 * 23. Because + and − bind tighter than >>, the shift applies to the whole sum.
	 */
	private int deriv7ptsScal(int[] buff, int i) {
		return -buff[i - 3] + buff[i - 2] * 9 - buff[i - 1] * 45 + buff[i + 1] * 45 - buff[i + 2] * 9 + buff[i + 3] >> 8;
	}

	/**
	 * Five-point version: 12 per unit slope, shifted by 4, so a slope of 100 gives 1200 >> 4 = 75.
	 */
	private int deriv5ptsScal(int[] buff, int i) {
		return buff[i - 2] - (buff[i - 1] << 3) + (buff[i + 1] << 3) - buff[i + 2] >> 4;
	}

	/**
	 * Returns the field itself, which the worker rewrites on every run. Only the first
	 * ppgInterpLen entries belong to the latest window.
	 */
	public float[] getPPGInterp() {
		return ppgInterp;
	}




	/**
	 * Returns to the waiting state. It clears the beat history, the RR register, the HR agreement,
	 * stability, the raw samples and the duration flags, restarts the variance monitor, and
	 * replaces the worker with a newly started one. inRed is cleared, so a covered lens must pass
	 * the 2.2 s red test again. ppgInterp and prevPPGBuffStd keep their values.
	 */
	public void reset() {
		try {
			Log.d(TAG,"reset PPGProcesInterpDeriv");
			accDerivThCnt = 0;
			accDerivTh = 0;
			currInPpgInterp = 0;
			preHbDetTs = preeHbDetTs =  hbDetTs = firstFrameTs =  acProcessStartTs =  lastProcessSplInterpTime =  startCapturing = 0;
			rrCnt = rrs[0] = rrs[1] = rrs[2] =rrs[3] =rrs[4] =rrs[5] =rrs[6] =0;
			hrPre =0; hrNotifCnt =0;
			stabileSignal =false;
			if( varAvgAnalysis!= null)
				varAvgAnalysis.reset();
			if(deriv1!=null)
				deriv1.reset();
				
			ppgRaw.clear();
			stabileSigVar = false;
			// The previous worker is stopped before the new one replaces it in the field that
			// processSplineInterp signals.
			killWorkerThread();
			ppgBufferWorkerThread = new PPGBufferWorkerThread();
			ppgBufferWorkerThread.start();
			
			

			inRed = false;
			fr = 0;
			frTs=0;
				notify15 =  notify10 = notify30 = notify60 = notify120 = false;
			inRedstartTs = 0;
		}catch (Exception e) {
			Log.w(TAG,"error reset: "+e.getMessage());
		}
		
	}
	
	/**
	 * Each enable method follows this pattern: true installs a fresh filter and discards any
	 * earlier state, and false removes it.
	 */
	public void enableDCRemove(boolean enable) {
		if(enable)
			dcRem = new Filters.DCRemove(0.8f);
		else
			dcRem = null;
	}
	
	public void enableDeriv1(boolean enable) {
		if(enable)
			deriv1 = new Filters.Deriv1();
		else
			deriv1 = null;
	}
	
	public void enableDeriv1_5(boolean enable) {
		if(enable)
			deriv1_5 = new Filters.Deriv1_5();
		else
			deriv1_5 = null;
	}
	
	public void enableDeriv1_3(boolean enable) {
		if(enable)
			deriv1_3 = new Filters.Deriv1_3();
		else
			deriv1_3 = null;
	}
	
	public void enableRezonator(boolean enable) {
		if(enable) {
			rezonatorFilt = new Filters.RezonatorZeroPole(1.0, 25.0, 0.8, 0.5);
		}else {
			rezonatorFilt = null;
		}
	}
	
	public void enableMinusFilter(boolean enable) {
		if(enable)
			minusFilt = new Filters.MinusFilt();
		else
			minusFilt = null;
	}
	
		
	public void enableMA4(boolean enable) {
		if(enable) {
			ma4 = new Filters.MA4();
		}else {
			ma4 = null;
		}
	}
	
	public void enableBaseLineSubstr(boolean enable) {
		if(enable) {
			bs = new Filters.BaseLineSubstr(0.8);
		}else {
			bs = null;
		}
	}
	

	
	public void enableNF(boolean enable) {
		if(enable) {
			nf = new Filters.NF();
		}else {
			nf = null;
		}
	}
	
	/**
	 * Background thread that runs getInterpolated off the camera thread. The camera thread passes
	 * the elapsed time and frame timestamp through setTimeSh, and the thread sleeps while the
	 * pending shift is below TIME_SH_TH and work is set.
	 */
	private class PPGBufferWorkerThread extends Thread {
		private long timeSh = 0;
		private long TIME_SH_TH = 1500;
		private boolean work = true;
		private long ts;
		/**
		 * Stores the shift and timestamp, then wakes the run loop. The negative values from
		 * killWorkerThread wake it without triggering processing.
		 */
		public void setTimeSh(long shift, long ts) {
			timeSh = shift;
			this.ts = ts;
			synchronized (this) {
				this.notify();
			}
		}
		@Override
		public void run() {
			
			while(work) {
				// The wait sits inside a loop, so spurious wakeups, and wakes that carry a small
				// shift, go back to sleep.
				while(timeSh<TIME_SH_TH && work) {
					try {
						synchronized (this) {
							this.wait();
						}
					} catch (Exception e) {
						Log.w(TAG,"error wait: "+e.getMessage(),e);
					}
				}
				// A positive shift processes the last 7.2 s and clears the request. The shift of
				// -1 from killWorkerThread skips this step.
				if(timeSh > 0)
				{
					try {
						getInterpolated(7200);
						// Setting this to the triggering frame's time stops the camera thread from
						// re-signalling until another 1600 ms have passed. A worker stopped by
						// reset() meanwhile leaves the new session's value alone.
						if (work)
							lastProcessSplInterpTime = ts;
						timeSh = 0;
					}catch (Exception e) {
						Log.w(TAG,"error getInterpolated workingTh: "+e.getMessage(),e);
					}
				}
				
			}
				Log.d(TAG,"finished WTH");
		}
		
	}
	
	
	
	/**
	 * Real and imaginary work buffers for getHRbyACorr, allocated lazily and grown along with
	 * tempData.
	 */
	private double []	iAcData;
	private double []	rAcData;
	
	/**
	 * Must be called with the preview size before frames arrive. frameSize = w·h is the size of
	 * the Y plane and the offset of the chroma plane. decodeYUV420SPtoSum divides by frameSize>>4,
	 * so w·h must be at least 16. decW and decH both end up as 2, and only decodeYUV420SPtoSum_
	 * reads them.
	 */
	public void setWidthHeight(int w, int h) {
		this.w = w;
		this.h = h;
		decW =w/33;
		decH = h/33;
		decW=decH=2;
		frameSize = w*h;
	}
	
	/**
	 * Reduces an NV21 frame (Y plane, then interleaved V/U at half resolution) to one value and
	 * updates the red state. Each pixel becomes fixed-point RGB scaled by 1024 and clamped to
	 * 0..262143, so >>10 gives 0..255. R is summed separately from G plus B.
	 */
	public long decodeYUV420SPtoSum(byte[] yuv420sp) {

		long gb = 0;
		long rSum =0;
		long cSum =0;
		int R, G, B, Y, C, U, V;
		Y = C = G = B = U = V = 0;
		int pixNum = 0;
		for (int j = 0; j < h ; j ++) {
			
			// Each pair of rows shares one chroma row. A V/U pair is read at every even column and
			// reused for the following odd column.
			int uvp = frameSize + (j >> 1) * w;
			for (int i = 0; i <w ; i+= 1) {

					Y = (0xff & yuv420sp[pixNum]);
					Y = Y - 16;
					if (Y < 0)
						Y = 0;
					if ((i & 1) == 0) {
						V = (0xff & yuv420sp[uvp++]) - 128;
						U = (0xff & yuv420sp[uvp++]) - 128;
					}
					C = Y * 1192;
					R = C + 1634 * V;
					G = C - 833 * V - 400 * U;
					B = C + 2066 * U;

					if (R < 0)
						R = 0;
					else if (R > 262143)
						R = 262143;
					if (G < 0)
						G = 0;
					else if (G > 262143)
						G = 262143;
					if (B < 0)
						B = 0;
					else if (B > 262143)
						B = 262143;
					
					rSum +=(R >> 10) & 0xff;
					
					gb += (G >> 10) & 0xff;
					gb += (B >> 10) & 0xff;
					cSum +=Y;
				pixNum++;
			}
		}
		
		
		// Entering red requires a mean red above 40 and G+B below 30 % of R, held continuously for
		// more than 2.2 s. Example: a 640x480 frame with mean red 150 and G+B at 20 % of R
		// qualifies. The else belongs to the inner if, so only a failing frame while not in red
		// resets the timer. An all-black frame gives NaN or Infinity and fails the test.
		if(inRed==false)
		if(gb*100.0f/rSum<MIN_RATIO_R_TO_GB && rSum/frameSize>MIN_R_LEVEL_SCALE_TO_255) {
				if(inRedstartTs==0) {
					inRedstartTs = System.currentTimeMillis();
					Log.d(TAG,"in red: "+(rSum/(float)frameSize)+" "+(gb*100.0f/rSum));
				}else if(inRedstartTs>0 && System.currentTimeMillis()-inRedstartTs>2200) {
					inRed = true;
					Notifiers.getInstance().notifyAllInRedNotifier();
					
					Log.d(TAG,"inRed true");
					notInRedstartTs = 0;
				}
		} else
			inRedstartTs = 0; // the settling period starts again with the next red frame
		
		// Once in red, frames that fail either condition for more than 500 ms end the red state
		// and also report an unstable signal.
		if(inRed) {
			if (gb * 100.0f / rSum >= MIN_RATIO_R_TO_GB
					|| rSum / frameSize < MIN_R_LEVEL_SCALE_TO_255) {
				if (notInRedstartTs == 0) {
					notInRedstartTs = System.currentTimeMillis();
				} else
				if (notInRedstartTs > 0
						&& System.currentTimeMillis() - notInRedstartTs > 500) {
					notInRedstartTs=inRedstartTs = 0;
					inRed = false;
					Notifiers.getInstance().notifyAllNotInRedNotifier();
					Notifiers.getInstance().notifyAllInstabileSignalListener();
					Log.d(TAG, "inRed false");
				}
			} else
				notInRedstartTs = 0; // a red frame again: a later glitch gets its own 500 ms
		}
		

		
		// Every byte of the frame, chroma included, is added to the Y sum. The total is divided by
		// a sixteenth of the pixel count (19200 for 640x480) and passed through ppgMoovAvg.
		for(int i=0; i<yuv420sp.length;i++)
			cSum+=yuv420sp[i]&0xff;
		
		return ppgMoovAvg.process(cSum/(frameSize>>4));
	}
	
	
	
	/**
	 * Variant that loops over every decW-th column and decH-th row. It tests red as rSum above
	 * 1.83 times gb, with the same 2.2 s entry and 500 ms exit delays, and returns the green sum.
	 * It drives the same inRed timers as decodeYUV420SPtoSum.
	 */
	private int decodeYUV420SPtoSum_(
	  byte[] yuv420sp) {

		if( yuv420sp == null)
		    return 0;

		int gb = 0;
		int rSum =0;
		int gSum = 0;
		int R, G, B, Y, C, U, V;
		Y = C = G = B = U = V = 0;
		int pixNum = 0;
		for (int j = 0; j < h - decH; j += decH) {
			
			int uvp = frameSize + (j >> 1) * w;
			for (int i = 0; i < w - decW; i += decW) {

					Y = (0xff & yuv420sp[pixNum]);
					Y = Y - 12;
					if (Y < 0)
						Y = 0;
					if ((i & 1) == 0) {
						V = (0xff & yuv420sp[uvp++]) - 128;
						U = (0xff & yuv420sp[uvp++]) - 128;
					}
					C = Y * 1192;
					R = C + 1634 * V;
					G = C - 833 * V - 400 * U;
					B = C + 2066 * U;

					if (R < 0)
						R = 0;
					else if (R > 262143)
						R = 262143;
					if (G < 0)
						G = 0;
					else if (G > 262143)
						G = 262143;
					if (B < 0)
						B = 0;
					else if (B > 262143)
						B = 262143;
					
					rSum +=(R >> 10) & 0xff;
					int g = (G >> 10) & 0xff;
					gb = ((B >> 10) & 0xff) + g;
					gSum += g;
				pixNum++;
			}
		}
		
		if(inRed==false)
		if(rSum>1.83*gb && rSum/(float)frameSize>0.5) {
				if(inRedstartTs==0) {
					inRedstartTs = System.currentTimeMillis();
					Log.d(TAG,"in red: "+(rSum/(float)frameSize)+" "+(gb*100/(float)rSum));
				}else if(inRedstartTs>0 && System.currentTimeMillis()-inRedstartTs>2200) {
					inRed = true;
					Notifiers.getInstance().notifyAllInRedNotifier();
					Log.d(TAG,"inRed true");
				}
		}
		
		if(inRed)
		if(rSum<=1.83*gb) { 
				if(notInRedstartTs==0) {
					notInRedstartTs = System.currentTimeMillis();
				}else if(notInRedstartTs>0 && System.currentTimeMillis() - notInRedstartTs>500) {
					inRedstartTs=0;notInRedstartTs = 0;
					inRed = false;
					Notifiers.getInstance().notifyAllNotInRedNotifier();
					Notifiers.getInstance().notifyAllInstabileSignalListener();
					Log.d(TAG,"inRed false");
				}
		}
		
		return gSum;
	}

	/**
	 * The variance-stability callbacks only record the state in stabileSigVar.
	 */
	@Override
	public void onStabileSignalVar() {
		stabileSigVar = true;
	}

	@Override
	public void onInstabileSignalVar() {
		stabileSigVar = false;
	}

	/**
	 * Judges stability by comparing the spread of successive 128-sample windows that overlap by
	 * half. After each evaluation the newer 64 samples are kept, so an evaluation follows every 64
	 * samples.
	 */
	private class AvgVarianceMonitor {
		
		boolean stabile = false;
		private long max = Integer.MIN_VALUE;
		
		private long min = Integer.MAX_VALUE;
		private long accAvg,accVar;
		private int bitaLen = 7;
		private int len = 1<<bitaLen;
		private int numUntypVal = 0;
		
		private int curr;
		private int var = Integer.MAX_VALUE;
		private int avg = 0;
		private long[] buff = new long[len];
	
		private int varTh=183;
		public void reset() {
			stabile =false;
			curr = 0;
			accVar =accAvg = 0;
			max = Integer.MIN_VALUE;
			min = Integer.MAX_VALUE;
		}
		
		/**
		 * For each sample, tracks min and max and counts consecutive values farther than six times
		 * the spread from the mean while stable. When the buffer is full, it evaluates the window.
		 */
		public void process(long val) {
			if(val>max)
				max = val;
			if(val<min)
				min=val;
			buff[curr] = val;
			
			if(stabile && Math.abs((val - avg))>var*6) {
				numUntypVal++;
				// From the 10th consecutive outlier on, every further outlier notifies. A normal
				// value resets the count.
				if(numUntypVal>9) {
					Log.d(TAG,"UnexpectedPPGValue:"+Math.abs((val - avg))+" var: "+var+" avg:"+avg+" rel: "+(Math.abs(val - avg)/(var!=0?var:1)+" numOfUntyp: "+numUntypVal));
					Notifiers.getInstance().notifyAllUnexpectedPPGValue();
				}
			}else {
				numUntypVal=0;
			}
				
			
			curr++;
			
			if(curr>=len) {
				for(int i=0;i<buff.length;i++)
					accAvg+=buff[i];
				// Mean and mean absolute deviation over the 128 values, with each division done as
				// a right shift by 7.
				int avgNew = (int) (accAvg>>bitaLen);
				for(int i=0;i<buff.length;i++)
					accVar+= Math.abs(buff[i]-avgNew);
				int varNew= (int) (accVar>>bitaLen);
				
				
				// The first evaluation after construction only stores its values, because avg is
				// still 0. relVar is the change in spread relative to the smaller of the two, in
				// percent, so rises and falls weigh alike. Example: 100 to 250 gives 150 %, which
				// counts as stable, while 100 to 300 or 300 to 100 gives 200 %, above varTh 183.
				if(var!=0 && avg!=0) {
					double diff = (double) varNew - var;
					double den = varNew<var?varNew:var;
					
					double relVar = Math.abs(diff/den)*100.0;
					
					if(stabile==false && this.var> 0 && varNew>0 && relVar<=varTh) {
						Notifiers.getInstance().notifyAllStabileSignalVARListener();
						stabile = true;
					}else if(stabile && this.var> 0 && varNew>0 && relVar>varTh){
						Notifiers.getInstance().notifyAllInstabileSignalVARListener();
						stabile = false;
					}
					
					Log.d(TAG,stabile+" var avg analysis varNew: "+varNew+" var: "+ var+" relVar:"+relVar
								+" avgNew: "+avgNew+" avg: "+avg+ " min: "+min+" max: "+max);
				}
				var = varNew;
				avg = avgNew;
				
				// keep the newer half of the buffer
				curr = curr>>1;
				for(int i=0;i<len;i++) {
					if(i>=curr)
						buff[i-curr] = buff[i];
				}
				
				accVar=accAvg=0;
				max = Integer.MIN_VALUE;
				min = Integer.MAX_VALUE;
				
			}
			
		}
		
		
	}

	/**
	 * These listener callbacks take no action.
	 */
	@Override
	public void onInStabileSignal() {
		
	}

	@Override
	public void onUnexpectedPPGValue() {
		
	}

	@Override
	public void onStabileSignal() {
		
	}


	@Override
	public void onInstabileSignal(int arg0, int arg1) {
		
	}

	@Override
	public void onStabileSignal(int arg0, int arg1) {
		
	}
	
	
	/**
	 * Timestamp in ms and value of one raw frame. toString gives a tab-separated line ending in
	 * CRLF.
	 */
	public static class PPGData{
		long time, val;
		public PPGData() {}
		public PPGData(long time, long val) {
			this.time = time;
			this.val = val;
		}
		
		public void set(long time, long val) {
			this.time = time; this.val = val;
		}
		
		@Override
		public String toString()
		{
			return ""+time+'\t'+val+"\r\n";
		}
	}


}
