/*
 * Collects heartbeat timestamps and heart-rate readings from the Notifiers listeners into one
 * shared singleton and derives heart-rate-variability figures from them on demand. Each accepted
 * beat in onHB is appended to rs and may queue a short-window coherence job on a single background
 * thread. That job spline-resamples about the last 13 s of RR intervals at 4 Hz, takes an FFT and
 * broadcasts coherence and high-frequency power. The public getters call process(), which
 * recomputes time-domain statistics, resamples the whole record and builds the averaged FFT
 * spectrum and an autoregressive spectrum. process() skips the work when fewer than 11 beats or
 * under 10 s are stored, or when no new beat has arrived since its last pass. Loading a stored
 * record goes through setFromDB, which resets the state, replays the saved beats through onHB and
 * then looks up a baseline from the database.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.report;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.DbHandler;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Filters;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Notifiers;

public class HRVAnalysis implements Notifiers.HBPPGListener, Notifiers.HRPPGListener{
	private static final String TAG = "CTB";
	/**
	 * Created when the class loads; the constructor registers it with Notifiers, so beats and HR
	 * readings are collected from then on.
	 */
	private static HRVAnalysis instance=new HRVAnalysis();
	/**
	 * Beat timestamps in ms, in arrival order; every RR interval, statistic and spectrum is
	 * derived from differences of neighbouring entries.
	 */
	private Vector<Long> rs =new Vector<>(100);
	/**
	 * Set to the first accepted beat in onHB; process later moves it to the midpoint of the first
	 * two beats. getLengthMs measures from here to lastRRTs.
	 */
	private long startRRsTs;
	private long lastRRTs;
	/**
	 * Newest beat timestamp seen by the last full process pass; while it still equals the newest
	 * beat, process returns at once and the getters reuse the cached results.
	 */
	private long lastHbProcessed;
	private int hr;
	private int std;
	private int rmssd;
	private int sdsd;
	private int rrAvg;
	private int pnn50;
	private int percArrh;
	private int skippedSmps;
	private int SD1;
	private int SD2;
	private int TINN;
	private int SI;
	private int happiness;
	private String activity;
	private String note;
	private double ulf;
	private double vlf;
	private double lf;
	private double hf;
	private double tp;
	private double coherenceFrequencyTotal;
	private int coherenceTotal;
	private CoherenceResult coherenceResultTotal;
	/**
	 * 250 ms sampling step, i.e. 4 Hz, used when resampling RR intervals for the spectra.
	 */
	private int hrPeriodMS=1000/4;
	private int fsRR=1000/hrPeriodMS;
	/**
	 * -1 means the baseline percentage has not been computed; getBaseLinePerc recomputes it in
	 * that case.
	 */
	private int baseLinePerc=-1;

	/**
	 * Heart-rate readings with wall-clock times, used only for the HR slope in getDeltaHR.
	 */
	private Vector<HR> hrs=new Vector<>(100 );
	DbHandler.BaseLine baseLine;
	private long lastCoherenceCallTs;
	/**
	 * The coherence job waits until more than 13 s (plus MIN_RR_mS) of beats exist, uses a 13 s
	 * window, and then reruns once more than 3 s have passed since the last job started.
	 */
	private long coherenceDelayMS = 13*1000;
	private long coherenceRecalcPeriod = 3*1000;
	/**
	 * Written by the executor thread each time a coherence job runs.
	 */
	CoherenceResult currCoherenceResult;
	float[] ecg;


	/**
	 * rrRaw is just differences between rs
	 * rrProcessed is result of removing outliers from rrRaw
	 */
	private int[] rrRaw=null;

	/**
	 * RR intervals in original order where outliers are replaced by the running average, so it has
	 * one entry per raw interval.
	 */
	private int[] rrProcessed = null;
	/**
	 * Successive differences of rrProcessed; sorted in place so the extremes can be trimmed.
	 */
	private int[] rrDif = null;
	/**
	 * RR intervals resampled every 250 ms by interpolateRsVector; stays null if resampling never
	 * succeeded.
	 */
	private double[] rrsInterpolated=null;
	private static final int MISSED_BEAT_TH = 200;
	private static final int MAX_RR_DIF_TO_RESET_mS = 4000;
	/**
	 * Beats closer than 200 ms to the previous stored beat are dropped in onHB, which caps
	 * accepted rates at 300 bpm.
	 */
	private static final int MIN_RR_mS = 200;
	private static final long ARH_TEST_MS = 150;
	private static final float ACCEPTABLE_RR_DIF_UP = 1.7f;
	private static final float ACCEPTABLE_RR_DIF_DOWN = 0.3f;
	private boolean fromDB;
	private long hrDataDbId=-1;
	private String csDataId=null;
	private double[] arCoefficients=null;
	/**
	 * One worker thread, so coherence jobs run one at a time in the order they were submitted.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean hrRecovery=false;
	private boolean cardioRec=false;
	private int onCwd = 0;
	private float[]  ppg;

	public float[] getPpg() {
		return ppg;
	}
	/**
	 * Copies the first length samples; length must not exceed ppg.length.
	 */
	public void setPpg(float[] ppg, int length) {
		this.ppg = new float[length];
		for(int i=0;i<length;i++)
			this.ppg[i]=(ppg[i]);
	}
	/**
	 * Each sample is rounded to the nearest integer before it is stored as a float.
	 */
	public void setPpg(double[] ppg, int length) {
		this.ppg = new float[length];
		for(int i=0;i<length;i++)
			this.ppg[i]=(int) Math.round(ppg[i]);
	}
	public static HRVAnalysis getInstance() {
		return instance;
	}
	/**
	 * Private so the single instance is the only listener registered for both HR and heartbeat
	 * callbacks.
	 */
	private HRVAnalysis() {
		Notifiers.getInstance().addHRPPGListener(this);
		Notifiers.getInstance().addHBPPGListener(this);
	}
	/**
	 * A beat within 200 ms of the last stored one is logged and dropped (e.g. 1000 then 1150 keeps
	 * only 1000). Otherwise it is stored, the start time is set once, and the coherence schedule
	 * is checked.
	 */
	@Override
	public void onHB(long ts) {
		//if there is last and difference of timestamps is less then minimal RR
		if (rs.size()>0&&ts-rs.lastElement()<MIN_RR_mS) {
			Log.w(TAG,"adding hb diff: "+(ts-rs.lastElement()));
		}else {
				rs.add(ts);
			if (startRRsTs==0)
				startRRsTs=ts;

			lastRRTs=ts;
			processCoherence(ts);
		}
	}
	/**
	 * Returns null until a process pass has resampled the record.
	 */
	public double[] getResampledRR() {
		process();
		return rrsInterpolated;
	}
	/**
	 * Computed figures such as hr, rmssd, the spectra and the baseline object are not cleared
	 * here; they keep their values until the next successful process pass.
	 */
	public void reset(){
		rs.clear();
		hrs.clear();
		rrsInterpolated=null;
		rrProcessed =null;
		startRRsTs=0;
		lastHbProcessed=0;
		lastRRTs=0;
		lastCoherenceCallTs=0;
		hrDataDbId=-1;
		csDataId=null;
		fromDB=false;
		baseLinePerc=-1;
		activity=null;
		note=null;
		happiness=0;
		ppg=null;
		coherenceTotal=0;
		coherenceFrequencyTotal=0;
	}
	/**
	 * Returns the live vector that the analysis uses, so changes made by the caller change the
	 * results.
	 */
	public Vector<Long> getRs() {
		return rs;
	}
	/**
	 * Copy of the beat timestamps as a plain array.
	 */
	public long[] getRsRaw() {
		long[] rsA=new long[rs.size()];
		for(int i=0;i<rsA.length;i++)
			rsA[i]=rs.get(i);
		return rsA;
	}
	public long[] getRsProcessed() {
		long[] rsA=new long[rs.size()];
		for(int i=0;i<rsA.length;i++)
			rsA[i]=rs.get(i);
		return rsA;
	}
	/**
	 * Returns RR intervals in ms
	 * 
	 * @return
	 */
	public int[] getRRs() {
		// Null until process has run once on at least 11 beats spanning 10 s.
		process();
		return rrProcessed;
	}
	public int getHR() {
		process();
		return hr;
	}
	public int getRRAvg() {
		process();
		return rrAvg;
	}
	public int getSTD() {
		process();
		return std;
	}
	public int getRMSSD() {
		process();
		return rmssd;
	}
	//returns ln(RMSSD) scaled by 10
	public int getLnRMSSD() {
		process();
		// Example: rmssd 40 gives ln 40 ≈ 3.689, returned as 37.
		return (int)Math.round(10*Math.log(rmssd));
	}
	public int getSDSD() {
		process();
		return sdsd;
		
	}
	public int getSD1() {
		process();
		return SD1;
	}
	public int getSD2() {
		process();
		return SD2;
	}
	public long getStartTS() {
		return startRRsTs;
	}
	
	/**
	 * The default pattern is used only when pattern is null; null is returned while no beat has
	 * been stored.
	 */
	public String getStartTimeFormatted(String pattern) {
		if (startRRsTs>0&&pattern==null)
			pattern="dd.MM.yy. HH:mm:ss";
		
		if (startRRsTs>0)
			return (new SimpleDateFormat(pattern)).format(startRRsTs);
		else
			return null;
	}
	public int getLengthMs(){
		// After process has run, this starts at the midpoint of the first two beats rather than
		// the first beat.
		return (int)(lastRRTs-startRRsTs);
	}
	/**
	 * Example: 3 725 000 ms becomes 3725 s, shown as "01:02:05"; the format string built below is
	 * "%02d".
	 */
	public String getFormmatedLength(){
		long ms=getLengthMs();
		int decimals=2;
		String format=String.format("%%0%dd", decimals);
		ms/=1000;
		String seconds = String.format(format, ms % 60);
		String minutes = String.format(format, (ms % 3600) / 60);
		String hours = String.format(format, ms / 3600);
		return hours+":"+minutes+":"+seconds;
	}
	
	public int getPercArrh(){
		process();
		return percArrh;
	}
	public int getPNN50(){
		process();
		return pnn50;
	}
	public double[] getPSDArr(){
		process();
		return fftPSD;
	}
	public double[] getARCoefficients(){
		process();
		return arCoefficients;
	}
	int arLength = 64;
	private double[] arArr = new double[arLength];
	public double[] getARArr(){
		process();
		return arArr;
	}
	public double getULF() {
		process();
		return ulf;
	}
	public double getVLF() {
		process();
		return vlf;
	}
	public double getLF() {
		process();
		return lf;
	}
	public double getHF() {
		process();
		return hf;
	}
	public double getTP() {
		process();
		return tp;
	}
	public double getLFHF() {
		process();
		// LF/HF ratio, 0 when hf is not positive.
		return hf>0?lf/hf:0;
	}
	public int getSkipped(){
		process();
		return skippedSmps;
	}
	public int getCoherenceTotal() {
		process();
		return coherenceTotal;
	}
	public double getCoherenceFrequencyTotal() {
		process();
		return coherenceFrequencyTotal;
	}

	
	
	/**
	 * 512 samples at 4 Hz cover 128 s; fftPSD holds N/8 = 64 bins spaced 4/512 = 0.0078125 Hz
	 * apart, reaching just under 0.5 Hz.
	 */
	private int N = 512;
	private int fsRRsInterpolated = 4;
	double[] fftPSD = new double[N/(2*fsRRsInterpolated)];
	private FFT fft = new FFT(N);
	/**
	 * Fixed-coefficient IIR filter that is reset to the mean RR interval and fed ten samples
	 * before each spectrum pass.
	 */
	Filters.IIRDb rrsInterpFilt = new Filters.IIRDb(
		        new double[]   {1,-4.98698526e+00,1.19364368e+01,-1.77423718e+01,1.79732280e+01,-1.28862417e+01,6.59320221e+00,-2.36909169e+00,5.70632706e-01,-8.30176785e-02,5.52971437e-03},//a's
		        new double[] { 1.10559099e-5,0.000110559099,0.000497515946,0.00132670919,0.00232174108,0.0027860893,0.00232174108,0.00132670919,0.000497515946,0.000110559099,0.0000110559099			}//b's
		    );
	/**
	 * Resampling keeps an interval only when it lies within 33% of a moving average over the last
	 * 6 accepted intervals.
	 */
	private static final int resampleMeanLength=6;
	private static final int resampleAcceptPerc=33;


	/**
	 * Coherence buffers reused by every executor run; they are cleared at the start of each run.
	 */
	private double reFftCoh[] = new double[N];
	private double imFftCoh[] = new double[N];
	private FFT fftCoh = new FFT(N);
	private double[] fftPSDCurrCoh = new double[N/(2*fsRRsInterpolated)];
	public void setInRecoveryHR(boolean hrRecovery) {
		this.hrRecovery = hrRecovery;
	}
	public boolean isInRecoveryHR() {
		return hrRecovery;
	}
	/**
	 * The negated HR slope, rounded: a fall of 12 bpm per minute returns 12.
	 */
	public int getRecoveryHR() {
		return -(int)Math.round(getDeltaHR());
	}
	/**
	 * @return slope of HR over time in bpm per minute
	 */
	public double getDeltaHR() {
		// x is minutes since the first reading, y is bpm; with fewer than two readings
		// SimpleRegression yields NaN rather than throwing.
		try {
			SimpleRegression regression = new SimpleRegression();
			for(int i=0;i<hrs.size();i++)
				regression.addData((hrs.get(i).ts-hrs.get(0).ts)/60000d, hrs.get(i).hr);
			return regression.getSlope();
		}catch(Exception e) {
			Log.w(TAG, "error getDeltaHR: "+e.getMessage()+" "+Arrays.toString(hrs.toArray()), e);
			return 0;
		}
	}
	@Override
	public void onHR(int hr) {
		// A gap of over 12 s since the previous reading resets the whole session, beats included,
		// before the new reading is stored.
		if (hrs.size()>0&&System.currentTimeMillis()-hrs.lastElement().ts>12*1000)
			reset();
		hrs.add(new HR(hr, System.currentTimeMillis()));
	}
	@Override
	public void onRR(int rr, int mark) {
		
	}
	public boolean hasUnsavedData() {
		// Counts as unsaved only for a live recording (not loaded via setFromDB) that is longer
		// than 10 s.
		return !fromDB&&getLengthMs()>10*1000;
	}
	private void process() {
		try {
			// Skips recomputation for fewer than 11 beats, when the newest beat was already
			// processed, or when under 10 s has been recorded.
			if (rs.size()<11
					|| lastHbProcessed>0&&lastHbProcessed==rs.get(rs.size()-1)
					|| getLengthMs()<10*1000)
				return;
			// Equal neighbouring timestamps are removed so no zero-length interval enters the
			// statistics.
			for(int j=1;j< rs.size();j++ ) {
				if (rs.get(j).longValue()==rs.get(j-1).longValue()) {
					Log.w(TAG, "removing R ts: "+rs.get(j)+" i: "+j);
					rs.remove(j);
				}
			}
			rrRaw=new int[rs.size()-1];
			for(int j=0;j< rrRaw.length;j++ ) {
				rrRaw[j]=(int)(rs.get(j+1)-rs.get(j));
			}
			Log.d(TAG, "rrRaw: "+Arrays.toString(rrRaw));
			// Sorted so the robust mean below can be taken from the middle of the distribution.
			Arrays.sort(rrRaw);

			//calculate avg. RR interval from the middle
			float lowBin = 0.36f;
			float highBin = 0.65f;
			// Mean of the 36th to 65th percentile of intervals. Example: 20 intervals give low = 7
			// and high = 13, averaging sorted[7..12]. If both round to the same index, that single
			// interval is used.
			int low = Math.round(rrRaw.length*lowBin);
			int high = Math.round(rrRaw.length*highBin);
			int i = low;
			if (high-low==0&&low>=0)
				rrAvg=rrRaw[low];
			else{
				rrAvg=0;
				while(i<high) {
					rrAvg+=rrRaw[i];
					i++;
				}
				rrAvg=rrAvg/(high-low);
				if (rrAvg==0)return;
			}
			// Example: rrAvg 800 ms gives 75 bpm.
			hr = 60000/rrAvg;
			//now recalculate rr in original order
			rrRaw=new int[rs.size()-1];
			for(int j=0;j< rrRaw.length;j++ ) {
				rrRaw[j]=(int)(rs.get(j+1)-rs.get(j));
			}
			//MA filter to filter out ARRYTHMIAS in RR intervals
			Filters.MovingAverage rrAvgFilter = new Filters.MovingAverage(5);
			for(int j=0;j< 5 && j< rrRaw.length ;j++ )
				rrAvgFilter.newNum(rrAvg);

			Vector<Integer> rrProcessedTmpV = new Vector<>(rrRaw.length);

			//stop once the moving average is no longer positive
			for(int j=0;rrAvgFilter.getAvg()>0&&j< rrRaw.length;j++ ){
				int currRR = rrRaw[j];
				//if curr RR is within 33% of the moving average we take it
				if (Math.abs((100d * (currRR - rrAvgFilter.getAvg())) / rrAvgFilter.getAvg()) < 33) {
					rrProcessedTmpV.add(rrRaw[j]);
					rrAvgFilter.newNum(rrRaw[j]);
				} else {
					//we just take the moving average value instead
					rrProcessedTmpV.add((int) rrAvgFilter.getAvg());
				}
			}
			rrProcessed =new int[rrProcessedTmpV.size()];
			for(int j=0;j< rrProcessed.length;j++ ) {
				rrProcessed[j]=rrProcessedTmpV.get(j);
			}

			Log.d(TAG, "rrProcessed: "+Arrays.toString(rrProcessed)
			);

			//calculate STD RR over the sorted middle part
			int[] rrSorted = new int[rrProcessed.length];
			for(int j=0;j< rrSorted.length;j++ )
				rrSorted[j]=rrProcessed[j];
			Arrays.sort(rrSorted);
			std=0;
			low = Math.round(rrSorted.length*0.1f);
			high = Math.round(rrSorted.length*0.9f);
			for(i=low;i< high ;i++)
				std+=(rrSorted[i]-rrAvg)*(rrSorted[i]-rrAvg);
			std/=(high-low-1)==0?1:(high-low-1);
			std = (int)Math.round(Math.sqrt(std));

			// Start time moves to the midpoint of the first two beats, which also changes
			// getLengthMs.
			startRRsTs=(rs.get(1)+rs.get(0))>>1;
			// Marks this beat as processed so repeated getter calls reuse the results.
			lastHbProcessed=rs.get(rs.size()-1);

			//calculating RMSSD
			rrDif =new int[rrProcessed.length-1];
			for(int j=0;j< rrDif.length;j++ ) {
				rrDif[j]=rrProcessed[j+1]-rrProcessed[j];
			}
			Log.d(TAG, "rrDifProcessed: "+Arrays.toString(rrDif));

			// Sorted so the outer 8% on each side can be trimmed before RMSSD, SDSD and pNN50.
			Arrays.sort(rrDif);
			//calculate SD RR
			pnn50=0;
			rmssd=0;
			sdsd=0;

			low = Math.round(rrDif.length*0.08f);
			high = Math.round(rrDif.length*0.92f);
			int avgdifpr = 0;
			i=low;
			while(i<high) {
				avgdifpr+=rrDif[i];
				i++;
			}
			int difLen = high-low;
			// Mean of the trimmed differences, integer division, guarded against zero length.
			avgdifpr/=difLen>0?difLen:1;
			for(i=low;i< high;i++){
				sdsd+=(rrDif[i]-avgdifpr)*(rrDif[i]-avgdifpr);
				rmssd+=(rrDif[i]*rrDif[i]);
				if (Math.abs(rrDif[i])>=50)
					pnn50++;
			}
			// SD1 uses the same squared-deviation sum as SDSD, halved before the root, so SD1 is
			// about SDSD/√2; SD2 below comes from 2·STD² − SD1², with abs keeping the root real.
			SD1=Math.round(sdsd/(difLen-1)/2);
			rmssd/=difLen>1?(difLen-1):1;
			rmssd = (int)Math.round(Math.sqrt(rmssd));
			sdsd = (int)Math.round(Math.sqrt(sdsd/(difLen>1?(difLen-1):1)));
			SD1 = (int)Math.round(Math.sqrt(SD1));
			SD2 = (int)Math.round(Math.sqrt(Math.abs(2*std*std-SD1*SD1)));
			// Percentage of trimmed differences of 50 ms or more; e.g. 12 of 40 gives 30.
			pnn50=(int)Math.round(pnn50*100d/(difLen>0?difLen:1));

			try {
				// A resampling failure is only logged and leaves the previous rrsInterpolated in
				// place.
				rrsInterpolated=interpolateRsVector(rs, hrPeriodMS, resampleMeanLength, resampleAcceptPerc,rrAvg);

			}catch(Exception e) {
				Log.w(TAG, "error interpolate: "+e.getMessage(), e);
			}

			// Both spectra need the resampled series, so they are skipped while it is null.
			if(rrsInterpolated!=null) {
				fftAnalysis();
				arAnalysisWholeSig();
			}

		} catch (Exception e) {
			Log.w(TAG, "error process: "+e.getMessage(), e);
			Log.w(TAG, "error Rs: "+Arrays.toString(rs.toArray()));
		}
	}
	/**
	 * Reports the 4 Hz resampling rate used by the spectra.
	 */
	public int getFsRR() {
		return fsRRsInterpolated;
	}
	public int getSpectralAnalysisLength() {
		return N;
	}
	
	/**
	 * Averages periodograms of consecutive non-overlapping 256-sample (64 s) segments, each
	 * zero-padded to 512. Example: 600 samples give segments 0–256, 256–512 and 512–600, so
	 * iterNum is 3.
	 */
	private void fftAnalysis() {
		Log.d(TAG, "rrsInterpolated: "+Arrays.toString(rrsInterpolated));

		double[] reSq=new double[N];
		double[] imSq=new double[N];
		for(int j=0; j< fftPSD.length; j++)
			fftPSD[j]=0;

		int iterNum=0;
		int segmentSmps = N/2;
		int start = 0;
		int end = 0;
		do{
			iterNum++;
			for(int j1=0; j1< N; j1++){
				reSq[j1]=0;
				imSq[j1]=0;
			}
			end = Math.min(rrsInterpolated.length, start+segmentSmps);
			double filtMean=rrAvg;

			//init filter with mean
			rrsInterpFilt.reset(filtMean);
			for (int i=0;i<10;i++) {
				rrsInterpFilt.process(rrsInterpolated[10-i]);
			}
			double rrInterpSum = 0;
			for (int j = start;j<end;j++) {
				reSq[j-start]=rrsInterpolated[j];
				rrInterpSum += reSq[j-start];
			}
			// Each segment's own mean is removed so the DC bin does not dominate the spectrum.
			rrInterpSum/=end-start;
			for (int j = start;j<end;j++) {
				reSq[j-start]-=rrInterpSum;
			}
			for (int j = start;j<end;j++) {
			}

			fft.fft(reSq,imSq);

			for(int j=0; j< fftPSD.length; j++)
				reSq[j]=(reSq[j]*reSq[j]+imSq[j]*imSq[j])/(N*fsRRsInterpolated);

			//double the amplitudes of frequencies because we only have DC + positive freq components with range 0 to fs/2
			fftPSD[0]+=reSq[0];
			for(int j=1; j< fftPSD.length; j++)
				fftPSD[j]+=reSq[j]*2;

			start=end;
		}while(end < rrsInterpolated.length);

		// Divides the summed segment spectra by their count to give the average.
		for(int j=0; j< fftPSD.length; j++)
			fftPSD[j]/=iterNum;

		ulf=vlf=lf=hf=tp=0;
		double freq=0,df=fsRRsInterpolated*1d/N;
		double fStep = fsRRsInterpolated/1d/N;


		// Integrates bins times df up to 0.45 Hz (bin 57). Only bin 0 falls below 0.0033 Hz for
		// ULF; VLF is 0.0033–0.04, LF 0.04–0.15 and HF above 0.15 to 0.45 Hz. tp sums every bin
		// counted.
		for(int j=0; j< N/2&&freq<=0.45; j++,freq+=fStep){
			if (freq<0.0033)
				ulf+=fftPSD[j]*df;
			//calculate spectral powers
			if(freq>=0.0033&&freq<0.04)
				vlf+=fftPSD[j]*df;
			else if(freq>=0.04&&freq<=0.15)
				lf+=fftPSD[j]*df;
			else if(freq>0.15&&freq<=0.45)
				hf+=fftPSD[j]*df;

			tp+=fftPSD[j]*df;
		}
		// Total coherence is taken from the averaged, already one-sided spectrum.
		coherenceResultTotal = calculateCoherence(fftPSD, true);
		coherenceTotal=coherenceResultTotal.getCoherence();
		coherenceFrequencyTotal=coherenceResultTotal.getCoherenceFrequency();
	}
	/**
	 * Fits an order-11 autoregressive model to the whole resampled series. It evaluates the model
	 * spectrum at 64 points, starting at 0 in steps of π/256, and scales the result so the largest
	 * value is 100. If fitting fails, arArr stays all zeros.
	 */
	private void arAnalysisWholeSig() {
		arCoefficients=null;
		try{
			double[] reSq=new double[rrsInterpolated.length];

			double filtMean=rrAvg;

			//init filter with mean
			rrsInterpFilt.reset(filtMean);

			for (int i=0;i<10;i++) {
				rrsInterpFilt.process(rrsInterpolated[10-i]);
			}
			for (int j = 0;j<rrsInterpolated.length;j++) {
				reSq[j]=rrsInterpolated[j];
			}
			arCoefficients = AutoRegression.calculateARCoefficients(reSq, 11, true, true);

		}catch(Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "arCoefficients: "+Arrays.toString(arCoefficients));
		double maxArrSq=0;

		//calculate Y at given frequencies
		double freqStep = Math.PI / (fsRRsInterpolated * arLength);
		for (int i = 0; i < arArr.length; i++)
			arArr[i] = 0;
		double arCurrFreq=0;
		for (int i=0;arCoefficients!=null&&i<arArr.length;i++) {
			arArr[i] = AutoRegression.PSD(arCoefficients, arCurrFreq);
			maxArrSq = arArr[i]>maxArrSq? arArr[i]:maxArrSq;
			arCurrFreq +=freqStep;
		}
		maxArrSq = maxArrSq>0?maxArrSq:1;
		for (int i=0;arCoefficients!=null&&i<arArr.length;i++) {
			arArr[i] *= 100d/maxArrSq;
		}
	}
	
	private void processCoherence(final long timestamp) {
		// The first job runs once a beat arrives more than 13.2 s after the start; later jobs run
		// when more than 3 s of wall-clock time have passed since the previous job started.
		if (this.lastCoherenceCallTs==0
				&&timestamp-startRRsTs>coherenceDelayMS+MIN_RR_mS
				||
				this.lastCoherenceCallTs>0
				&&System.currentTimeMillis()-this.lastCoherenceCallTs>coherenceRecalcPeriod) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						lastCoherenceCallTs=System.currentTimeMillis();
						// Walks back to the first beat older than 13 s before the newest, then one
						// more beat, so the window fully covers 13 s.
						int offset=rs.size()-1;

						while(offset>0&&rs.get(offset)>=rs.get(rs.size()-1)-coherenceDelayMS)offset--;
						//step one more beat back past the window start
						if (offset>0) offset--;
						Log.d(TAG, "coh od:"+offset+" size:"+rs.size()+" "+(rs.get(rs.size()-1)-rs.get(offset))/1000);
						int cohLen=rs.size()-offset-1;

						double[] x = new double[cohLen];
						double[] y = new double[cohLen];
						// x holds interval midpoints relative to the first midpoint, y holds
						// interval lengths; the mean is then removed so the spline oscillates
						// around zero.
						long timeOffset = (rs.get(offset)+rs.get(offset+1))/2;
						for(int i=0;i<x.length;i++){
							x[i] = (rs.get(offset+i)+rs.get(offset+i+1))/2-timeOffset;
							y[i] = rs.get(offset+i+1)-rs.get(offset+i);
						}
						double sum=0;
						for (double d:y) sum+=d;
						double mean = sum/y.length;
						for (int i=0;i<y.length;i++) y[i]-=mean;
						UnivariateFunction function = (new SplineInterpolator()).interpolate(x, y);

						for (int i=0;i<reFftCoh.length;i++) reFftCoh[i]=imFftCoh[i]=0;
						// Samples the spline every 250 ms up to the last midpoint, at most 512
						// points; the rest stays zero as padding (13 s gives about 52 samples).
						for (int i=0;x[x.length-1]>i*hrPeriodMS&&i<reFftCoh.length;i++) {
							reFftCoh[i] =  function.value(i*hrPeriodMS);
						}
						Log.d(TAG, "RR interpolated for coherenceTotal");

						fftCoh.fft(reFftCoh,imFftCoh);
						// Same power scaling as fftAnalysis; calculateCoherence is told the bins
						// are not yet doubled.
						for(int j=0; j< reFftCoh.length; j++)
							reFftCoh[j]=(reFftCoh[j]*reFftCoh[j]+imFftCoh[j]*imFftCoh[j])/(N*fsRRsInterpolated);

						currCoherenceResult = calculateCoherence(reFftCoh,false);

						// Coherence is broadcast only when peak power exceeds 200 and total power
						// exceeds 100.
						if (currCoherenceResult.getPeakPower()>200&&currCoherenceResult.getTotalPower()>100){
							Notifiers.getInstance().notifyAllCoherence(currCoherenceResult.getCoherence(), currCoherenceResult.getCoherenceFrequency());
						}
						//calculate integral of HF region
						int iLow = (int) Math.floor(N*0.15/fsRRsInterpolated);
						int iHigh = (int) Math.ceil(N*0.4f/fsRRsInterpolated);
						double hfSum = 0;
						for(int c=iLow;c<=iHigh;c++)
							hfSum += reFftCoh[c]*fsRRsInterpolated/N;
						Notifiers.getInstance().notifyAllHF((rs.lastElement()-rs.firstElement())/1000, hfSum);
					}catch(Exception e){
						Log.w(TAG, "error calc coherenceTotal: "+e.getMessage(), e);
					}
				}

			});
		}
	}
	/**
	 * With normalizedPSD true the input is already one-sided; otherwise non-DC bins are doubled
	 * here. It finds the highest bin between 0.04 and 0.265 Hz and sums the power of that bin and
	 * two neighbours on each side. The peak frequency is refined by fitting a parabola through
	 * three bins.
	 */
	private CoherenceResult calculateCoherence(double[] rawPsdN, boolean normalizedPSD) {
		int half = N/(fsRRsInterpolated<<1);
		double[] psd = new double[half];
		if (normalizedPSD) {
			//from PSD
			for(int j=0; j< half; j++)
				psd[j]=rawPsdN[j];
		}else{
			//from FFT
			psd[0]=rawPsdN[0];
			for (int j=1;j<psd.length;j++)
				psd[j] = (rawPsdN[j]*2);
		}

		double freq=0,df=fsRRsInterpolated*1d/N;
		double tp=0.0,hf=0.0;
		// Starting at 2 keeps the five-bin window inside the array; the peak search stops at bin
		// 33, so index+2 is at most 35 of 64.
		int peakBinIndex=2;
		double coherenceFrequency = 0;
		double maxPSDValue=0;
		Log.d(TAG, "calculateCoherence psd");
		for(int j=0; j< N/2&&freq<=0.45; j++,freq+=df){
			tp+=psd[j]*df;
				if(freq > 0.04 && freq < 0.265 && maxPSDValue < psd[j]){
					maxPSDValue = psd[j];
					peakBinIndex = j;
				}
				//calculate panel under curve for HF band
				if(freq>=0.145&&freq<0.45)
					hf+=psd[j]*df;
			}
		double peakPower = 0;
		if (peakBinIndex>=2)
			peakPower =(
					psd[peakBinIndex]+psd[peakBinIndex-1]+psd[peakBinIndex+1]+
					psd[peakBinIndex-2]+psd[peakBinIndex+2])*df;
		//calculating coherence frequency
		if (peakBinIndex>=2) {
			// Example: neighbours 2 and 3 around a peak of 4 at bin 16 give offset 0.5·(−1)/(−3) ≈
			// 0.167, i.e. 16.167·4/512 ≈ 0.126 Hz.
			double offset = 0.5*(psd[peakBinIndex-1]-psd[peakBinIndex+1]) /
					(psd[peakBinIndex-1]-2*psd[peakBinIndex]+psd[peakBinIndex+1]);
			coherenceFrequency = fsRRsInterpolated*(peakBinIndex+offset)/N;
		}
		// These rounded and percentage values are computed only for the log line below.
		double coherenceFrequencyR = coherenceFrequency*100;
		coherenceFrequencyR = Math.round(coherenceFrequencyR);
		coherenceFrequencyR = coherenceFrequencyR/100;
		long coherenceTotalPerc = Math.round((peakPower*100)/tp);
		double peakPowerOverRest = peakPower/(tp-peakPower);
		long coherenceTotalPerc90 = Math.round(50*peakPower/(tp-peakPower));
		long coherenceTotalPercSquare = Math.round(peakPowerOverRest*peakPower/(tp-peakPower));
		long peakPowerR = Math.round(peakPower);
		long totalPower = Math.round(tp);
		long hfPower = Math.round(hf);
		double hfScaled = hf*100;
		long hfPerc = Math.round(hfScaled/tp);
		long hfPercOverRest = Math.round(hfScaled/(tp-peakPower));
		Log.d(TAG, "calculateCoherence at: "+coherenceFrequencyR+"Hz pek/tot:"+
				coherenceTotalPerc+"% "+	coherenceTotalPerc90+"% "+coherenceTotalPercSquare+
				"% peakPower:"+peakPowerR+" totalPower:"+totalPower+" hfPower:"+hfPower+" hf%:"+hfPerc+"% hfCorr:"+hfPercOverRest+"%");
		//return result
		return new CoherenceResult(coherenceFrequency, peakPower, tp, hf);
	}

	
	/**
	 * Returns an array with representation of RR histogram data
	 * binWidth is a width of a bin in an histogram in ms
	 * minRR is minimal RR interval that is taken into account in histogram
	 * maxRR is largest RR interval that is taken into account in histogram
	 * @param binWidth
	 * @param minRR
	 * @param maxRR
	 * @return
	 */
	public int[] getRRBars(int binWidth, int minRR, int maxRR) {
		// Works on the last processed intervals and does not call process itself. Example:
		// binWidth 50, minRR 300, maxRR 2000 give 34 bins and RR 810 lands in bin round(10.2) =
		// 10. Intervals rounding outside the array are dropped by the catch.
		if(rrProcessed !=null){
			int tempBarsArr[]=new int[(maxRR-minRR)/binWidth];
			for(int i=0;i< rrProcessed.length;i++){
				try{
					tempBarsArr[Math.round(
									(((float)(rrProcessed[i]-minRR))/binWidth))
							]++;
				}catch(Exception ex){
					//sometimes we get some big random RR interval, we do not cover it in bar chart
				}
			} 
			return tempBarsArr;
		}
		return null;

	}
	/**
	 * Calculates the HRV index from the RR histogram and stores TINN and the
	 * stress index (SI = AMo/(2*TINN*Mo)) as side results.
	 * 
	 * @return HRV index, -1 if there are no processed RR intervals
	 * @param binWidth
	 * @param minRR
	 * @param maxRR
	 */
	public int getHRVIndex(int binWidth, int minRR, int maxRR) {
		try{
			// Builds the same histogram as getRRBars. The HRV triangular index is total count over
			// modal count; e.g. 100 intervals with 25 in the modal bin return 4. Returns -1
			// without processed intervals, 0 on an exception.
			if(rrProcessed !=null){
				//calculate bars
				int tempBarsArr[]=new int[(maxRR-minRR)/binWidth];
				for(int i=0;i< rrProcessed.length;i++){
					try{
						tempBarsArr[Math.round(
								(((float)(rrProcessed[i]-minRR))/binWidth))
								]++;
					}catch(Exception ex){
						//sometimes we get some big random RR interval, we do not cover it in bar chart
					}
				} 
				
				//HRV index
				int sum=0;
				int mode=0;
				int Mo =0;
				for (int i=0;i<tempBarsArr.length;i++){
					sum+=tempBarsArr[i];
					if (tempBarsArr[i]>Mo) {
						Mo = tempBarsArr[i];
						mode=i;
					}
				}
				//calculate stress index
				int tinnLeft=0;
				int tinnRight=mode;
				int tempErr, minTempErr=Integer.MAX_VALUE;
				int tinnRange;
				// The left foot of TINN is the bin whose line rising to the mode, with zero to its
				// left, fits the histogram with least squared error.
				for (int i=0;i<mode;i++) {
					tempErr=0;
					for (int j=0;j<i;j++) {
						tempErr+=(tempBarsArr[j]*tempBarsArr[j]); 
					}
					for (int j=i;j<=mode;j++) {
						float tempY = (float)Mo*(j-i)/(mode-i);
						tempErr+=(tempBarsArr[j]-tempY)*(tempBarsArr[j]-tempY);
					}
					if (tempErr<minTempErr) {
						minTempErr=tempErr;
						tinnLeft=i;
					}
				}
				minTempErr=Integer.MAX_VALUE;
				// The right foot is found the same way, with a line falling from the mode and zero
				// beyond.
				for (int i=mode;i<tempBarsArr.length;i++) {
					tempErr=0;
					for (int j=i;j<tempBarsArr.length;j++) {
						tempErr+=(tempBarsArr[j]*tempBarsArr[j]);
					}
					for (int j=mode;j<i;j++) {
						float tempY = (float)Mo*(i-j)/(i-mode);
						tempErr+=(tempBarsArr[j]-tempY)*(tempBarsArr[j]-tempY);
					}
					if (tempErr<minTempErr) {
						minTempErr=tempErr;
						tinnRight=i;
					}
				}
				
				tinnRange=(tinnRight-tinnLeft)*binWidth;
				TINN = tinnRange;
				int bin = minRR+mode*binWidth;
				// AMo is the percentage of intervals in the modal bin; TINN and the modal RR are
				// converted to seconds. Example: AMo 25, TINN 300 ms and mode 800 ms give
				// 25/(2·0.3·0.8) ≈ 52.
				float AMo = 100f*(Mo>0?Mo:1)/sum;
				float SI = AMo/(tinnRange*2/1000f*bin/1000f);
				try {
					this.SI = Math.round(SI);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return sum/(Mo==0?1:Mo);
			}else return -1;
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		}
	/**
	 * @return the tINN
	 */
	public int getTINN() {
		// TINN is set only by getHRVIndex, so this returns the value from its last call.
		process();
		return TINN;
	}
	/**
	 * @return the SI
	 */
	public int getStressIndex() {
		// Like TINN, SI is set only by getHRVIndex.
		process();
		return SI;
	}
	
	public int getHappiness() {
		return happiness;
	}
	public void setHappiness(int happiness) {
		this.happiness=happiness;
	}
	public String getActivity() {
		return activity;
	}
	public int getActivityInt() {
		// Matched case-insensitively: the first three labels by substring, exercising and
		// post-exercising by exact match; unknown or null activity maps to 1.
		int activ=1;
		if(activity!=null){
			if(activity.toLowerCase().contains("low activity"))
				activ=2;
			else if(activity.toLowerCase().contains("resting"))
				activ=1;
			else if(activity.toLowerCase().contains("pre-exercising"))
				activ=3;
			else if(activity.toLowerCase().equals("exercising"))
				activ=4;
			else if(activity.toLowerCase().equals("post-exercising"))
				activ=5;
		}
		return activ;
	}
	public void setActivity(String activity) {
		this.activity = activity;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	@Override
	public String toString() {
		return "HRVAnalysis [rs=" + rs + ", startRRsTs=" + startRRsTs
				+ ", lastRRTs=" + lastRRTs + ", lastHbProcessed="
				+ lastHbProcessed + ", hr=" + hr + ", std=" + std + ", rmssd="
				+ rmssd + ", sdsd=" + sdsd + ", rrAvg=" + rrAvg + ", pnn50="
				+ pnn50 + ", percArrh=" + percArrh + ", skippedSmps="+skippedSmps+", SD1="+SD1+", SD2="+SD2+
				", TINN="+TINN +", SI="+SI	
				+ ", happiness="+happiness+", activity="+activity+
				", note="+note+", ulf="+ulf+", vlf="+vlf+", lf="+lf+", hf="+hf+", tp="+tp+", fromDB="+fromDB+"]";
	}

	/**
	 * Raw intervals from rs, each followed by a tab, including after the last.
	 */
	public String getRawRRAsString(){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i< rs.size()-1;i++){
			sb.append(rs.get(i+1)-rs.get(i));
			sb.append('\t');
		}
		return sb.toString();
	}
	/**
	 * Difference of each pair of consecutive raw intervals, tab-separated.
	 */
	public String getRawRRDifAsString(){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<rs.size()-2;i++){
			sb.append((rs.get(i+2)-rs.get(i+1))-(rs.get(i+1)-rs.get(i)));
			sb.append('\t');
		}
		return sb.toString();
	}
	public void setFromDB(boolean b) {
		fromDB = b;
		
	}
	/**
	 * One HR reading with the wall-clock time it was received.
	 */
	public static class HR{
		int hr;
		long ts;
		public HR(int hr, long ts) {
			super();
			this.hr = hr;
			this.ts = ts;
		}
		@Override
		public String toString() {
			return ts+","+hr+"; ";
		}
	}
	private class InterpolationPair{
		double x;
		double y;
		public InterpolationPair(double x, double y) {
			super();
			this.x = x;
			this.y = y;
		}
		
	}
	/**
	 * Resamples beat intervals on a uniform grid for spectral analysis; needs at least 10
	 * timestamps or returns null.
	 */
	public double[] interpolateRsVector(//
			Vector<Long> rrsVector,
			int hrPeriod,//ms step
			int meanCalcLength,
			int intervalAcceptLevel,
			int totalMean) {
		if(rrsVector==null||rrsVector.size()<10) return null;
		
		int[] rrChanges = new int[rrsVector.size()-1];
		for(int i=0;i< rrChanges.length;i++){
			rrChanges[i] = (int)(rrsVector.get(i+1)-rrsVector.get(i));
		}
		Arrays.sort(rrChanges);
		// Mean of the 30th to 70th percentile of sorted intervals seeds the moving average.
		int low = (int)(rrChanges.length*0.3);
		int avg = 0;int tmpLen=0;
		for(int i=low; i< 0.7*rrChanges.length;i++){
			avg+=rrChanges[i];
			tmpLen++;
		}
		avg/=tmpLen>0?tmpLen:1;
		Filters.MovingAverage rrAverage = new Filters.MovingAverage(meanCalcLength);
		for(int i=0;i< rrAverage.getLength()&&i< rrsVector.size()-1;i++)
			rrAverage.newNum(avg);

		Vector<InterpolationPair> interpolationV = new Vector<>();
		for(int i=0;i< rrsVector.size()-1;i++){

			int currRR = (int)(rrsVector.get(i+1)-rrsVector.get(i));
			// Kept intervals are placed at the midpoint of their two beats (+ binds before >>);
			// rejected intervals are skipped and the spline spans the gap.
			if (Math.abs((currRR-rrAverage.getAvg())*100.0/rrAverage.getAvg())< intervalAcceptLevel) {
				long ts = rrsVector.get(i+1)+ rrsVector.get(i)>>1;
				interpolationV.add(new InterpolationPair(ts, currRR));
				rrAverage.newNum(currRR);
			}else
				Log.w(TAG, "currRR not in range: "+currRR+" "+rrAverage.getAvg());
		}

		// Throws when no interval passed the filter; process catches it.
		long timestampFirst = (long)interpolationV.get(0).x;
		long timestampLast = (long)interpolationV.get(interpolationV.size()-1).x;
		Log.d(TAG, "rs vs ip size:"+rrsVector.size()+" "+interpolationV.size());
		
		double x[] = new double[interpolationV.size()];
		double y[] = new double[interpolationV.size()];
		for (int i=0;i<x.length;i++) {
			x[i] = interpolationV.get(i).x;
			
		
			// Forces midpoints to be non-decreasing before spline fitting.
			if (i>0&&x[i]<x[i-1]) {
				Log.d(TAG, "x[i]<x[i-1] "+x[i-1]+x[i]);
				x[i] = x[i-1];
			}
			y[i] = (interpolationV.get(i).y);
		}
		UnivariateInterpolator splineInterpol = new SplineInterpolator();
		UnivariateFunction function = null;
		// While more than three points remain, a failed fit is retried with arrays shortened by
		// one.
		while(function==null && x.length>3) {
		try {
			function = splineInterpol.interpolate(x, y);
		}catch(Exception e) {
			Log.w(TAG, "error interpolate"+e.getMessage(), e);
			Log.w(TAG, "probl x: "+Arrays.toString(x));
			Log.w(TAG, "probl y: "+Arrays.toString(y));
			double[] xNew = new double[x.length-1];
			double[] yNew = new double[y.length-1];
			for (int i=0;i<yNew.length-1;i++) {
				xNew[i] = x[i+1];
				yNew[i] = y[i+1];
				x = xNew;
				y = yNew;
			}
		}
		}
		if(function!=null) {
			// One sample per hrPeriod from the first to the last kept midpoint; a 60 s span at 250
			// ms gives 240 samples.
			double rsArr[] = new double[(int) ((timestampLast - timestampFirst) / hrPeriod)];
			for (int i = 0; i < rsArr.length; i++)
				rsArr[i] = function.value(timestampFirst + i * hrPeriod);
			return rsArr;
		}
		return null;
	}
	
	/**
	 * Beats are replayed through onHB, so the 200 ms rule and the coherence schedule apply to
	 * stored data too; fromDB is set before replay.
	 */
	public void setFromDB(HRDataDb selectedItem) {
		reset();
		fromDB=true;
		note=selectedItem.getNote();
		activity=selectedItem.getActivity();
		hrDataDbId = selectedItem.getId();
		happiness=selectedItem.getHappynes();
		long[] rrsRaw = selectedItem.getRRsRaw();
		for(int i=0;i<rrsRaw.length;i++)
			onHB(rrsRaw[i]);
		
		calculateBaseline();
	}
	public void calculateBaseline() {
		// Needs MainActivity to exist for its context; getHR and getRMSSD here trigger a process
		// pass before the percentage is computed.
		Context ct = MainActivity.getInstance().getContext();
		DbHandler dbH = new DbHandler(ct);
		DbHandler.BaseLine bl = dbH.getBaseline(getInstance().getActivity(), -1);
		getInstance().setBaseLine(bl);
		getInstance().setBaseLinePerc( Math.round(bl.getPercentage(getInstance().getHR(), getInstance().getRMSSD())));
		Log.d(TAG, "db BaseLine: "+bl.toString());
	}
	public void calculateBaseline(String act) {
		Context ct = MainActivity.getInstance().getContext();
		DbHandler dbH = new DbHandler(ct);

		// A null act falls back to the stored activity.
		DbHandler.BaseLine bl = dbH.getBaseline(act!=null?act:getInstance().getActivity(), -1);
		getInstance().setBaseLine(bl);
		getInstance().setBaseLinePerc( Math.round(bl.getPercentage(getInstance().getHR(), getInstance().getRMSSD())));
		Log.d(TAG, "db BaseLine: "+bl.toString());
	}
	
	public DbHandler.BaseLine getBaseLine() {
		// Computed lazily from the database on first request.
		if (baseLine==null) {
			calculateBaseline();
		}
		return baseLine;
	}
	public void setBaseLine(DbHandler.BaseLine baseLine) {
		this.baseLine=baseLine;
	}
	public int getBaseLinePerc(){
		// calculateBaseline normally sets the percentage itself; the fallback below runs only if
		// it is still -1.
		if (baseLinePerc==-1) {
			calculateBaseline();
			if (baseLine!=null&&baseLinePerc==-1)
				baseLinePerc = Math.round(baseLine.getPercentage(getHR(), getRMSSD()));
		}
		return baseLinePerc;
	}
	
	public int getBaseLinePerc(int hr, int rmssd,String act){
		if (baseLinePerc==-1) {
			// The passed hr and rmssd are used only if calculateBaseline left the percentage at
			// -1.
			calculateBaseline(act);
			if (baseLine!=null&&baseLinePerc==-1)
				baseLinePerc = Math.round(baseLine.getPercentage(hr, rmssd));
		}
		return baseLinePerc;
	}
	public void setBaseLinePerc(int perc){
		baseLinePerc=perc;
	}
	public boolean getFromDB() {
		return fromDB;
	}
	public void setHRDBId(long hrDataDbId) {
		this.hrDataDbId = hrDataDbId;
	}
	/**
	 * @return DB row id or -1 if it is not inserted into db
	 */
	public long getHRDBId() {
		return hrDataDbId;
	}
	/**
	 * @return the onCwd
	 */
	public int getOnCwd() {
		return onCwd;
	}
	/**
	 * @param onCwd the onCwd to set
	 */
	public void setOnCwd(int onCwd) {
		this.onCwd = onCwd;
	}
	
	public String getCsDataId() {
		return csDataId;
	}
	public void setCsDataId(String csDataId) {
		this.csDataId = csDataId;
	}
	public static class CoherenceResult{
		private double coherenceFrequency;
		private double peakPower;
		private double totalPower;
		private double hfPower;
		/**
		 * @param coherenceFrequency
		 * @param peakPower
		 * @param totalPower
		 * @param hfPower
		 */
		public CoherenceResult(double coherenceFrequency, double peakPower, double totalPower, double hfPower) {
			super();
			this.coherenceFrequency = coherenceFrequency;
			this.peakPower = peakPower;
			this.totalPower = totalPower;
			this.hfPower = hfPower;
		}
		/**
		 * @return the coherenceFrequency
		 */
		public double getCoherenceFrequency() {
			return coherenceFrequency;
		}
		/**
		 * @return the peakPower
		 */
		public double getPeakPower() {
			return peakPower;
		}
		/**
		 * @return the totalPower
		 */
		public double getTotalPower() {
			return totalPower;
		}
		/**
		 * @return the hfPower
		 */
		public double getHfPower() {
			return hfPower;
		}
		/**
		 * Peak power as a percentage of total power; e.g. 300 out of 1000 gives 30. Returns 0 when
		 * there is no peak power.
		 */
		public int getCoherence(){
			return (peakPower>0?(int) Math.round(peakPower*100/totalPower):0);
		}

		
	}
	public void setNewRecordId(String newRecordId) {
		this.newRecordId=newRecordId;

	}
	private String newRecordId;
	public int getNewRecordId() {
		// Any value that fails to parse, null included, is cleared. The last saved record id from
		// the default shared preferences is then returned, or -1 if none is saved.
		try {
			Integer.parseInt(newRecordId);
		}catch (Exception e) {
			Log.w(TAG, "crowdsourced record id: "+newRecordId);
			newRecordId=null;
		}
		return newRecordId==null?
				PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance()).getInt("lastRecordId", -1):
				newRecordId==""?-2:
					newRecordId.contains("Error")?-3:Integer.parseInt(newRecordId);
	}
	/**
	 * @param cardioRec the cardioRec to set
	 */
	public void setInCardioRec(boolean cardioRec) {
		this.cardioRec = cardioRec;
	}
	/**
	 * @return the cardioRec
	 */
	public boolean isInCardioRec() {
		return cardioRec;
	}
	/**
	 * Returns the PSD graph first and the AR graph second. An object whose JSON building failed is
	 * added as null.
	 */
	public JSONArray getGraphsArray() {
		JSONArray jsonArray = new JSONArray();
		
		JSONObject arJson = null,psdJson = null;
		try {
			//ar array
			double ar[] = getARArr();
			double max=0;
			for (int i=0;i<ar.length;i++) 
				max=ar[i]>max?ar[i]:max;
			// Scales so the largest AR value becomes 20000; the scale is sent so the receiver can
			// undo it.
			double scale = 20000d/(max>0?max:1);
			JSONArray array = new JSONArray();
			for (int i =0;i<ar.length;i++) {
				array.put((double)Math.round(ar[i]*scale));
			}
			arJson = new JSONObject();
			arJson.put("data", array);
			arJson.put("title","AR PSD");
			arJson.put("x_step",0.5d/ar.length);
			arJson.put("x_unit","Hz");
			arJson.put("y_unit","s^2/Hz");
			arJson.put("x_start",0);
			arJson.put("scale", scale);
		}catch (JSONException err){
			err.printStackTrace();
		}
		try {
			//psd array
			double psd[] = getPSDArr().clone();
			
			for (int i=0;i<psd.length;i++)
				psd[i]/=1000000;
			double max=0;
			for (int i=0;i<psd.length;i++)
				max=psd[i]>max?psd[i]:max;
			double scale = 20000d/(max>0?max:1);
			JSONArray array = new JSONArray();
			// A leading 0 is prepended, so the PSD data has one more entry than fftPSD.
			array.put(0);
			for (int i =0;i<psd.length;i++) {
				array.put(Math.round(psd[i]*scale));
			}
			psdJson = new JSONObject();
			psdJson.put("data", array);
			psdJson.put("title","PSD");
			psdJson.put("x_step",0.5d/psd.length);
			psdJson.put("x_unit","Hz");
			psdJson.put("y_unit","s^2/Hz");
			psdJson.put("x_start",0);
			psdJson.put("scale", scale);
		}catch (JSONException err){
			err.printStackTrace();
		}
		jsonArray.put(psdJson);
		jsonArray.put(arJson);
		return jsonArray;
	}
	
}
