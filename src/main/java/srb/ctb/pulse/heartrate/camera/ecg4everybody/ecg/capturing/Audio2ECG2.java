/*
 * Captures mono 16-bit audio on a background thread, gathers it into blocks and, on a
 * single-thread executor, turns each block into short-time spectra stored column by column in
 * ecgFFT. Each frame's dominant peaks in a lower and a higher ultrasonic band vote into a
 * histogram, and with the default settings every fourth block that histogram sets deviceState.
 * Depending on the state, the strongest local peak row per frame in one or both bands goes into
 * ecgH and ecgL. Frames that stray from a 32-point moving average are then re-chosen by a longest
 * path through candidate peaks. Callers use getInstance (which runs init), then startRecording and
 * stopRecording; the capture thread feeds processAudioSmps, which schedules the analysis task.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.capturing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Filters;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.report.FFT;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class Audio2ECG2 {
	private static final double NO_ECG=-1.0;

	/**
	 * Largest distance, in ecgFFT rows, allowed between a frame's chosen peak and its smoothed
	 * value before ecgDetectInRange treats the frame as an error.
	 */
	private static final double SMOOTHED_DIFF_TH=15.0;
	/**
	 * analyseDistributionPeaks and start/stopRecording set the state; ecgDetect fills only ecgH
	 * for HIGH_FREQ_CHANNEL, both ecgH and ecgL for BOTH_CHANNELS, and nothing for any other
	 * state.
	 */
	public enum DeviceState {
		NO_DEVICE,LOw_FREQ_CHANNEL,HIGH_FREQ_CHANNEL,BOTH_CHANNELS;
	};
	/**
	 * Rates are in Hz and durations in ms; fsAudio / fsECG gives the audio hop between frames,
	 * truncated to an integer.
	 */
	private int fsAudio, audioInBufferMS, fsECG, ecgProcessMs;
	/**
	 * Count of valid samples at the front of bufferAudio; processAudioSmps appends at this
	 * position and moves leftovers back to index 0.
	 */
	private int currInBufferWrite = 0;
	private short[] bufferAudio;
	/**
	 * One block: the kept tail of the previous block followed by lenToReadForBufferFFT fresh
	 * samples; frame i starts at i * ecgShiftStepInAudio.
	 */
	private short[] bufferFFT;
	private int bufferFFTLen;
	private int lenToReadForBufferFFT;
	private FFT fft;
	private double[] re;
	private double[] im;
	private double[] ecgL;
	private double[] ecgH;
	/**
	 * ecgFFT[row][frame]; in the autocorrelation route row k holds re[nFFThf + k] of that frame.
	 * Every task run overwrites it.
	 */
	private double[][] ecgFFT;
	private int ecgSmpsInBufferFFT;
	private int ecgShiftStepInAudio;
	private int offsetInBufferFFT;
	private static Audio2ECG2 instance;
	private static final String CTB = "CTB";
	/**
	 * init replaces this; the constructor passes 512.
	 */
	private int nFFT = 1024;
	private int nFFThf = nFFT / 2;
	private boolean acorrAnalysis = true;
	/**
	 * Histogram of per-frame band-peak indices (indices into re). It accumulates across blocks and
	 * is cleared after each device decision.
	 */
	private int[] distPeakInds;
	private int analyseDistributionPeaksDurationMs = 0;
	/**
	 * Each default block adds 1000 ms, giving 1000, 2000, 3000, 4000; only 4000 exceeds 3000, so a
	 * decision falls on every fourth block.
	 */
	private int resetDistributionPeaksOnMs = 3000;
	private Filters.IIRDb hp = new Filters.IIRDb(new double[] { 1.0, 2.03607019499, 2.920707401271, 2.587417431429,
			1.702378268194, 0.7836920218214, 0.2602679681602, 0.0577141180603, 0.007867971248142,
			0.0004912993560732 }, new double[] { 0.000831711998469, -0.007485407986221, 0.02994163194489,
					-0.0698638078714, 0.1047957118071, -0.1047957118071, 0.0698638078714, -0.02994163194489,
					0.007485407986221, -0.000831711998469 });
	/**
	 * These four band limits are bin indices set in init; by default, with 46 Hz bins, they are LF
	 * 304..376 and HF 391..500.
	 */
	private int hfLowestInd;
	private int hfHighestInd;
	private int lfLowestInd;
	private int lfHighestInd;
	private int binFrequencyWidth;
	private int hfLowest = 18000;
	private int hfHighest = 23000;
	private int lfLowest = 14000;
	private int lfHighest = 17300;
	private int FREQ_BORDER = 17800;
	private int FREQ_BORDER_INDEX;
	/**
	 * These distribution results are written only by analyseDistributionPeaks; the task's locals
	 * of the same names shadow them.
	 */
	private double distMaxLF = 0;
	private double distMaxHF = 0;
	private int distMaxLfInd = 0;

	private double purityLF = 0;
	private double purityHF = 0;
	private int distMaxHfInd = 0;

	/**
	 * A 2^5 = 32-point integer average shared by all ecgDetectInRange calls; each call first
	 * pushes 33 values, so no earlier state survives into its output.
	 */
	private MoovingAvgInt maOutlierDet = new MoovingAvgInt(5);

	private DeviceState deviceState = DeviceState.NO_DEVICE;
	/**
	 * With a single worker, blocks are analysed one after another in submission order, never in
	 * parallel with each other.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Allocated once with the length of the first ecgOut, then rewritten in full for every band
	 * and block.
	 */
	private double[] ecgOutSmooth;

	/**
	 * Analyses the block now in bufferFFT: per-frame spectrum, band purity votes, the device
	 * decision, peak tracking, then keeping the overlap tail.
	 */
	private Runnable task = new Runnable() {
		private long startTaskExecutionTs, endTaskExecutionTs;

		public void run() {
			startTaskExecutionTs = System.currentTimeMillis();
			// Frame i covers bufferFFT[i*hop, i*hop+nFFT). With defaults the last frame, i = 299,
			// reads up to 47840 + 511 = 48351, inside the 48512-sample buffer.
			for (int i = 0; i < ecgSmpsInBufferFFT; i++) {
				// copy next nFFT samples and high-pass filter them
				for (int j = 0; j < nFFT; j++) {
					re[j] = bufferFFT[i * ecgShiftStepInAudio + j];
					im[j] = 0;
				}
				// The autocorrelation arrays are 2*nFFT long; their upper halves are zero padding.
				for (int j = nFFT; j < re.length; j++) {
					re[j] = im[j] = 0;
				}

				// The filter is reset for each frame, so no state carries between overlapping
				// frames.
				hp.reset();
				for (int j = 0; j < nFFT; j++) {
					re[j] = hp.process(re[j]);
				}
				// The inverse transform of the power spectrum |X|² is the autocorrelation of the
				// frame. The zero-padded upper half keeps that circular result from wrapping onto
				// itself.
				if (acorrAnalysis) {
					fft.harisNutallWindowing(re, nFFT);
					Util.scaleLinear(re, 0, nFFT, -1.0, 1.0);
					Util.remAvg(re, 0, nFFT);

					// get ACORR
					fft.fft(re, im);
					for (int frIdx = 0; frIdx < re.length; frIdx++) {
						re[frIdx] = re[frIdx] * re[frIdx] + im[frIdx] * im[frIdx];
						im[frIdx] = 0;
					}
					fft.ifft(re, im);

					// Swapping the two halves moves lag 0 from index 0 to index halfLen, centring
					// the symmetric autocorrelation.
					int halfLen = re.length >> 1;
					for (int frIdx = 0; frIdx < halfLen; frIdx++) {
						im[frIdx] = re[frIdx + halfLen];
					}
					for (int frIdx = halfLen; frIdx < re.length; frIdx++) {
						im[frIdx] = re[frIdx - halfLen];
					}

					for (int frIdx = 0; frIdx < re.length; frIdx++) {
						re[frIdx] = im[frIdx];
						im[frIdx] = 0;
					}
					Util.remAvg(re, 0, 0);
					Util.scaleMax(re, 0, 0, 1);

					// get PITCH = the FFT of ACORR
					fft.fft(re, im);
					for (int frIdx = 0; frIdx < re.length; frIdx++) {
						re[frIdx] = re[frIdx] * re[frIdx] + im[frIdx] * im[frIdx];
					}
					Util.scaleLinear(re, 0, re.length / 2, 0.00001, 1.0);

					// Copies bins 256..511 by default, so ecgFFT row k stands for re index k +
					// 256; ecgDetect subtracts the same offset from band indices.
					for (int iii = 0; iii < nFFThf; iii++) {
						ecgFFT[iii][i] = re[nFFThf + iii];
					}
				} else {
					// In the plain-spectrum route, rows hold re[nFFThf/2 + k], matching the
					// nFFThf/2 offset ecgDetect uses in this mode.
					fft.harisNutallWindowing(re, re.length);
					Util.scaleLinear(re, 0, 0, -1.0, 1.0);
					fft.fft(re, im);
					for (int ii = 0; ii < nFFThf; ii++) {
						re[ii] = re[ii] * re[ii] + im[ii] * im[ii];
					}

					Util.scaleLinear(re, 0, nFFThf, 1.0, 330.0);
					for (int ii = 0; ii < nFFThf; ii++) {
						re[ii] = Math.sqrt(re[ii]) * Math.log10(re[ii]);
					}

					for (int iii = 0; iii < nFFThf>>1; iii++) {
						ecgFFT[iii][i] = re[(nFFThf>>1) + iii];
					}
				}

				// Peaks come from re as left by whichever route ran.
				int distMaxLfInd = Util.getMaxInd(re, lfLowestInd, lfHighestInd);
				int distMaxHfInd = Util.getMaxInd(re, hfLowestInd, hfHighestInd);
				double sumnxLF = Util.getSum(re, lfLowestInd, lfHighestInd);
				double sumnxHF = Util.getSum(re, hfLowestInd, hfHighestInd);
				double pntsLF = re[distMaxLfInd];
				double pntsHF = re[distMaxHfInd];
				// Sums 11 bins centred on each peak; with the default bands, ±5 around 304..500
				// stays inside re.
				for (int ii = 1; ii <= 5; ii++) {
					pntsLF += re[distMaxLfInd + ii] + re[distMaxLfInd - ii];
					pntsHF += re[distMaxHfInd + ii] + re[distMaxHfInd - ii];
				}

				// Purity is the peak's 11-bin energy as a percentage of the rest of the band; 1000
				// is kept when the peak holds the whole band sum. Example: peak 60 of a band sum
				// of 100 gives round(6000/40) = 150, above 100, so that index gets a vote.
				double purityLF = 1000;
				double purityHF = 1000;
				if (sumnxLF > pntsLF) {
					purityLF = Math.round(pntsLF * 100.0 / (sumnxLF - pntsLF));
				}
				if (sumnxHF > pntsHF) {
					purityHF = Math.round(pntsHF * 100.0 / (sumnxHF - pntsHF));
				}
				if (purityLF > 100) {
					distPeakInds[distMaxLfInd]++;
				}
				if (purityHF > 100) {
					distPeakInds[distMaxHfInd]++;
				}
			}
			analyseDistributionPeaks();
			ecgDetect();
			// Copies the last offsetInBufferFFT samples (352 by default, from index 48160) to the
			// front; processAudioSmps writes the next fresh samples right after them.
			int sourceIndex = bufferFFTLen - offsetInBufferFFT;
			for (int si = 0; si < offsetInBufferFFT; si++, sourceIndex++) {
				bufferFFT[si] = bufferFFT[sourceIndex];
			}
			endTaskExecutionTs = System.currentTimeMillis();
			Log.d(CTB, "task duration:" + Math.round(10 * (System.currentTimeMillis() - startTaskExecutionTs) / 1000.0) / 10.0
					+ "s");
		}
	};
	private Vector<Integer> errorIndexes = new Vector<>(10);
	Vector<PeakInSpectrum> peaksForDijkstra = new Vector<>();
	Vector<PeakInSpectrum> currPeaksForDijkstraInFrame = new Vector<>();

	/**
	 * Defaults: 48 kHz audio, a 10 s input buffer, 300 frames per second, 1 s blocks, 512-sample
	 * frames and the autocorrelation route.
	 */
	private Audio2ECG2() {
		init(48000, 10000, 300, 1000, 512, true);
	}

	/**
	 * Creates the single instance on first call; later calls return the same object.
	 */
	public static Audio2ECG2 getInstance() {
		if (instance != null) {
			return instance;
		}
		return instance = new Audio2ECG2();
	}

	/**
	 * Derives every size from the arguments and reallocates all buffers, dropping any partial
	 * data. With defaults the hop is 48000/300 = 160, a block has 300 frames, bufferFFTLen = 512 +
	 * 300*160 = 48512, the overlap is 512 - 160 = 352 and each block takes 48160 fresh samples.
	 */
	public void init(int fsAudio, int audioInBufferMS, int fsECG, int ecgProcessMs, int nFFT, boolean acorrAnalysis) {
		this.fsAudio = fsAudio;
		this.audioInBufferMS = audioInBufferMS;
		this.fsECG = fsECG;
		this.ecgProcessMs = ecgProcessMs;
		this.nFFT = nFFT;
		this.nFFThf = nFFT / 2;
		this.acorrAnalysis = acorrAnalysis;
		bufferAudio = new short[audioInBufferMS * fsAudio / 1000];
		// Whole-Hz width of one bin; by default (48000 >> 1) / 512 = 46.
		binFrequencyWidth = (fsAudio >> 1) / (acorrAnalysis ? nFFT : nFFThf);
		FREQ_BORDER = 17800;
		FREQ_BORDER_INDEX = FREQ_BORDER / (fsAudio / (acorrAnalysis ? nFFT * 2 : nFFT));
		ecgShiftStepInAudio = fsAudio / fsECG;
		ecgSmpsInBufferFFT = ecgProcessMs * fsECG / 1000;
		bufferFFTLen = nFFT + ecgSmpsInBufferFFT * ecgShiftStepInAudio;
		bufferFFT = new short[bufferFFTLen];

		offsetInBufferFFT = nFFT - ecgShiftStepInAudio;
		lenToReadForBufferFFT = bufferFFTLen - offsetInBufferFFT;
		if (acorrAnalysis) {
			re = new double[nFFT * 2];
			im = new double[nFFT * 2];
			fft = new FFT(nFFT * 2);
			distPeakInds = new int[nFFT];
			ecgFFT = new double[nFFThf][ecgSmpsInBufferFFT];
		} else {
			re = new double[nFFT];
			im = new double[nFFT];
			fft = new FFT(nFFT);
			distPeakInds = new int[nFFThf];
			ecgFFT = new double[nFFThf >> 1][ecgSmpsInBufferFFT];
		}
		currInBufferWrite = 0;
		ecgL = new double[ecgSmpsInBufferFFT];
		ecgH = new double[ecgSmpsInBufferFFT];

		deviceState = DeviceState.NO_DEVICE;

		hfLowestInd = hfLowest / binFrequencyWidth;
		hfHighestInd = hfHighest / binFrequencyWidth;
		lfLowestInd = lfLowest / binFrequencyWidth;
		lfHighestInd = lfHighest / binFrequencyWidth;

		Log.d(CTB, "init fsECG:" + fsECG + " nFFT:" + nFFT + " acorrAnalysis:" + acorrAnalysis);
	}

	/**
	 * Appends the samples. Once more than lenToReadForBufferFFT are held, it moves exactly that
	 * many into bufferFFT behind the overlap, shifts the rest to the front and queues a task. Only
	 * one block moves per call.
	 */
	public void processAudioSmps(short[] smps, int startIndInSmps, int endIndInSmps) {
		for (int i = startIndInSmps; i < endIndInSmps; i++) {
			bufferAudio[currInBufferWrite++] = smps[i];
		}

		// The test is strictly greater, so with defaults at least 48161 samples must be held.
		if (currInBufferWrite > lenToReadForBufferFFT) {
			for (int i = 0; i < lenToReadForBufferFFT; i++) {
				bufferFFT[i + offsetInBufferFFT] = bufferAudio[i];
			}
			for (int i = lenToReadForBufferFFT; i < currInBufferWrite; i++) {
				bufferAudio[i - lenToReadForBufferFFT] = bufferAudio[i];
			}
			currInBufferWrite -= lenToReadForBufferFFT;
			processBufferFFT();
		}

	}

	/**
	 * Queued on the single-thread executor, so the capture thread returns at once and keeps
	 * reading.
	 */
	private void processBufferFFT() {
		executor.execute(task);
	}

	/**
	 * Adds the block length (300*160*1000/48000 = 1000 ms). Once that total passes
	 * resetDistributionPeaksOnMs, it turns the histogram into a device decision and clears it.
	 */
	private void analyseDistributionPeaks() {
		analyseDistributionPeaksDurationMs += ecgSmpsInBufferFFT * ecgShiftStepInAudio * 1000 / fsAudio;
		if (analyseDistributionPeaksDurationMs > resetDistributionPeaksOnMs) {
			distMaxLfInd = Util.getMaxInd(distPeakInds, lfLowestInd, lfHighestInd);
			distMaxLF = distPeakInds[distMaxLfInd];
			// Peak mass is the count at the most-voted index plus 4 bins on each side, 9 bins in
			// all.
			for (int ii = 1; ii <= 4; ii++) {
				distMaxLF += distPeakInds[distMaxLfInd + ii];
				distMaxLF += distPeakInds[distMaxLfInd - ii];
			}
			purityLF = Util.getSum(distPeakInds, lfLowestInd, lfHighestInd);
			// Purity is the peak mass as a percentage of the band's other votes, or 180 when every
			// vote lies in those 9 bins. Example: 120 of 150 votes gives 120*100/30 = 400.
			if (purityLF > distMaxLF) {
				purityLF = distMaxLF * 100 / (purityLF - distMaxLF);
			} else {
				purityLF = 180;
			}
			distMaxHfInd = Util.getMaxInd(distPeakInds, hfLowestInd, hfHighestInd);
			distMaxHF = distPeakInds[distMaxHfInd];
			for (int ii = 1; ii <= 4; ii++) {
				distMaxHF += distPeakInds[distMaxHfInd + ii];
				distMaxHF += distPeakInds[distMaxHfInd - ii];
			}
			purityHF = Util.getSum(distPeakInds, hfLowestInd, hfHighestInd);
			if (purityHF > distMaxHF) {
				purityHF = 100 * distMaxHF / (purityHF - distMaxHF);
			} else {
				purityHF = 180;
			}
			Log.d(CTB, "distMaxLfInd:" + distMaxLfInd + " freq: "
					+ (fsAudio >> 1) * distMaxLfInd / (acorrAnalysis ? nFFT : nFFThf) + "Hz distMaxLF:"
					+ Math.round(distMaxLF) + " purityLF:" + Math.round(purityLF) + " \r\ndistMaxHfInd:" + distMaxHfInd
					+ " freq: " + (fsAudio >> 1) * distMaxHfInd / (acorrAnalysis ? nFFT : nFFThf) + "Hz distMaxHF:"
					+ Math.round(distMaxHF) + " purityHF:" + Math.round(purityHF) + " \r\nmidPoint:"
					+ ((distMaxLfInd + distMaxHfInd) / 2) + " midFreq:"
					+ ((fsAudio >> 1) * (distMaxLfInd + distMaxHfInd) / 2 / (acorrAnalysis ? nFFT : nFFThf))
					+ "Hz totPnts:" + (analyseDistributionPeaksDurationMs * fsECG / 1000));

			// HF alone needs over 50 peak votes, a clear lead over LF (15 times the votes or 5
			// times the purity) and HF purity over 80. Both channels need the LF peak strictly
			// inside its band, HF purity over 90, and one band over 50 votes while the other
			// exceeds 150. Example: HF 200 votes with purity 300 against 10 LF votes gives
			// HIGH_FREQ_CHANNEL.
			if (distMaxHfInd >= hfLowestInd && distMaxHfInd <= hfHighestInd) {
				if (distMaxHF > 50 && (distMaxHF > distMaxLF * 15 || purityHF > purityLF * 5) && purityHF > 80) {
					deviceState = DeviceState.HIGH_FREQ_CHANNEL;
					Log.d(CTB, "I_DEVICE");
				} else if (distMaxLfInd > lfLowestInd && distMaxLfInd < lfHighestInd && purityHF > 90
						&& ((distMaxHF > 50 && distMaxLF > 150) || (distMaxLF > 50 && distMaxHF > 150))) {
					deviceState = DeviceState.BOTH_CHANNELS;
					Log.d(CTB, "II_DEVICE");
				} else {
					deviceState = DeviceState.NO_DEVICE;
					Log.d(CTB, "UNKNOWN_DEVICE");
				}
			} else {
				deviceState = DeviceState.NO_DEVICE;
				Log.d(CTB, "NO_DEVICE");
			}
			// Clears the histogram so the next decision rests only on later blocks.
			analyseDistributionPeaksDurationMs = 0;
			for (int distI = 0; distI < distPeakInds.length; distI++) {
				distPeakInds[distI] = 0;
			}
		}
	}

	/**
	 * Converts band limits from re indices to ecgFFT rows by subtracting the task's row offset,
	 * 256 by default: LF rows 48..120, HF rows 135..244. The constants 158 and 70 are the rows
	 * that candidate scores favour in each band.
	 */
	private void ecgDetect() {
		int halfFFTconst = (acorrAnalysis ? nFFT : nFFThf) / 2;
		int lfLowIdx = lfLowestInd - halfFFTconst;
		int lfHighIdx = lfHighestInd - halfFFTconst;
		int hfLowIdx = hfLowestInd - halfFFTconst;
		int hfHighIdx = hfHighestInd - halfFFTconst;

		if (deviceState == DeviceState.HIGH_FREQ_CHANNEL) {
			ecgDetectInRange(hfLowIdx, hfHighIdx, 158, ecgH);

		} else if (deviceState == DeviceState.BOTH_CHANNELS) {
			ecgDetectInRange(hfLowIdx, hfHighIdx, 158, ecgH);
			ecgDetectInRange(lfLowIdx, lfHighIdx, 70, ecgL);
		}
	}

	private void ecgDetectInRange(int lowInd, int highInd, int peakIndStatistics, double[] ecgOut) {
		double max;
		for (int i = 0; i < ecgSmpsInBufferFFT; i++) {
			// A frame with no qualifying local maximum keeps lowInd.
			int maxIdx = lowInd;
			max = Double.NEGATIVE_INFINITY;
			// A row qualifies only if it is at least as large as its 4 neighbours on each side;
			// with default bands, j-4 and j+4 stay inside the 256 rows.
			for (int j = lowInd; j < highInd; j++) {
				if (ecgFFT[j][i] >= ecgFFT[j - 1][i] && ecgFFT[j][i] >= ecgFFT[j - 2][i]
						&& ecgFFT[j][i] >= ecgFFT[j - 3][i] && ecgFFT[j][i] >= ecgFFT[j - 4][i]
						&& ecgFFT[j][i] >= ecgFFT[j + 1][i] && ecgFFT[j][i] >= ecgFFT[j + 2][i]
						&& ecgFFT[j][i] >= ecgFFT[j + 3][i] && ecgFFT[j][i] >= ecgFFT[j + 4][i]) {

					if (ecgFFT[j][i] > max) {
						max = ecgFFT[j][i];
						maxIdx = j;
					}
				}
			}
			ecgOut[i] = maxIdx;
		}
		System.out.println("before fixing");
		System.out.println(Util.logArrayRound(ecgOut, 0, 0, 1.0));
		// Find ERRORs in outlier detection
		errorIndexes.clear();
		if (ecgOutSmooth == null) {
			ecgOutSmooth = new double[ecgOut.length];
		}
		// Half window is 16. Pushing rows 16 down to 0 and then 0 up to 15 fills the 32-slot
		// window with a mirrored start; the first of those 33 values drops out.
		int maLH = maOutlierDet.getLen() >> 1;
		for (int idx = maLH; idx >= 0; idx--) {
			maOutlierDet.process(ecgOut[idx]);

		}
		for (int idx = 0; idx < maLH; idx++) {
			maOutlierDet.process(ecgOut[idx]);
		}

		// Output k is stored after value k+16 enters, so it averages about frames k-15..k+16.
		// Example: all rows 150 except one at 300 gives (31*150 + 300)/32 = 154 there, a
		// difference of 146 > 15, so that frame is flagged.
		for (int idx = maLH, outIdx = 0; idx < ecgOut.length; idx++, outIdx++) {
			ecgOutSmooth[outIdx] = maOutlierDet.process(ecgOut[idx]);
		}
		// The last 16 outputs come from feeding the tail in reverse, mirroring the end the same
		// way the start was mirrored.
		for (int idx = ecgOut.length - maLH, outIdx = ecgOut.length - 1; idx < ecgOut.length; idx++, outIdx--) {
			ecgOutSmooth[idx] = maOutlierDet.process(ecgOut[outIdx]);
		}
		System.out.println("smoothed");
		System.out.println(Util.logArrayRound(ecgOutSmooth, 0, 0, 1.0));

		for (int i = 0; i < ecgOut.length; i++) {
			if (Math.abs(ecgOut[i] - ecgOutSmooth[i]) > SMOOTHED_DIFF_TH) {
				errorIndexes.add(i);
			}
		}
		for (int i = 0; i < errorIndexes.size(); i++) {
			System.out.println("error:" + errorIndexes.get(i) + " " + ecgOut[errorIndexes.get(i)] + " "
					+ ecgOutSmooth[errorIndexes.get(i)] + " "
					+ Math.abs(ecgOut[errorIndexes.get(i)] - ecgOutSmooth[errorIndexes.get(i)]));
		}

		// Each run of error frames is replaced by the best-scoring chain of candidate peaks
		// between a start anchor and an end anchor that stay fixed.
		if (errorIndexes.size() > 0) {
			for (int i = 0; i < errorIndexes.size(); i++) {
				peaksForDijkstra.clear();
				int currErrOd = errorIndexes.get(i);
				// add position 0 if error at first index
				if (currErrOd == 0) {
					peaksForDijkstra.add(new PeakInSpectrum(1, (int) ecgOutSmooth[0], 0,peakIndStatistics));
				} else {
					peaksForDijkstra.add(new PeakInSpectrum(ecgFFT[(int) ecgOut[currErrOd - 1]][currErrOd - 1],
							(int) ecgOut[currErrOd - 1], currErrOd - 1,peakIndStatistics));
				}
				// Merges later errors less than 3 frames apart into the same run and advances i
				// past them. Example: errors 10, 11, 13, 20 give the run 10..13 with dok 14, and
				// 20 starts the next outer iteration.
				for (int j = i; j + 1 < errorIndexes.size(); j++) {
					if (errorIndexes.get(j + 1) - errorIndexes.get(j) < 3) {
						i = j + 1;
					} else {
						break;
					}
				}
				int od = currErrOd;
				int dok = errorIndexes.get(i) + 1;
				System.out.println("err od-dok:" + od + "-" + dok);
				for (int errI = od; errI < dok; errI++) {
					double max2frame = -1;
					/** find max value in the frame */
					for (int r = lowInd; r < highInd; r++) {
						if (ecgFFT[r][errI] > max2frame) {
							max2frame = ecgFFT[r][errI];
						}
					}
					/** normalize the frame */
					double scaleFactor = 1.0 / max2frame;
					currPeaksForDijkstraInFrame.clear();
					for (int r = lowInd; r < highInd; r++) {
						// A candidate must reach 1e-4 of the frame's band maximum and be at least
						// its 5 neighbours on each side. Its score is the normalized value divided
						// by 1 + distance to peakIndStatistics, e.g. 0.8 at row 162 with target
						// 158 gives 0.8/5 = 0.16.
						if (ecgFFT[r][errI] * scaleFactor > 0.0001 && ecgFFT[r][errI] >= ecgFFT[r - 1][errI]
								&& ecgFFT[r][errI] >= ecgFFT[r - 2][errI] && ecgFFT[r][errI] >= ecgFFT[r - 3][errI]
								&& ecgFFT[r][errI] >= ecgFFT[r - 4][errI] && ecgFFT[r][errI] >= ecgFFT[r - 5][errI]
								&& ecgFFT[r][errI] >= ecgFFT[r + 1][errI] && ecgFFT[r][errI] >= ecgFFT[r + 2][errI]
								&& ecgFFT[r][errI] >= ecgFFT[r + 3][errI] && ecgFFT[r][errI] >= ecgFFT[r + 4][errI]
								&& ecgFFT[r][errI] >= ecgFFT[r + 5][errI]) {

							currPeaksForDijkstraInFrame.add(new PeakInSpectrum(
									ecgFFT[r][errI] * scaleFactor / (1 + Math.abs(peakIndStatistics - r)), r, errI,peakIndStatistics));

							System.out.println("peak ecgOutSmooth[j]:" + ecgOutSmooth[r] + " vs peakIndStatistics:"
									+ peakIndStatistics);

						}

					}

					// compareTo orders by descending peakVal, so the first five kept are the
					// highest scores.
					Collections.sort(currPeaksForDijkstraInFrame);
					for (int ii = 0; ii < currPeaksForDijkstraInFrame.size(); ii++) {
						if(ii>=5){
							break;
						}
						peaksForDijkstra.add(currPeaksForDijkstraInFrame.get(ii));
					}
					double[] nx = new double[ecgFFT.length];
					for (int j = lowInd; j < highInd; j++) {
						nx[j] = ecgFFT[j][errI];
					}
				}

				// The end anchor is the frame after the run at its first-pass row; if the run
				// reaches the last frame, a synthetic anchor at the last smoothed row is used
				// instead.
				if (dok < ecgOut.length) {
					peaksForDijkstra.add(new PeakInSpectrum(ecgFFT[(int) ecgOut[dok]][dok], (int) ecgOut[dok]
							,dok,peakIndStatistics));
				} else {
					peaksForDijkstra.add(new PeakInSpectrum(1, (int) ecgOutSmooth[ecgOut.length - 1], ecgOut.length - 1
							,peakIndStatistics));
				}
				// find path in grid with Dijkstra

				int numV = peaksForDijkstra.size();

				// calculate adjacent matrix
				double[][] adjacentMatrix = new double[peaksForDijkstra.size()][peaksForDijkstra.size()];
				adjacentMatrix[0][0] = peaksForDijkstra.get(0).peakVal;
				// Edges go only to later-listed peaks exactly one frame later. Each is weighted by
				// the target's score over 1 + the squared row jump, e.g. score 0.5 with a 2-row
				// jump gives 0.5/5 = 0.1, so large jumps score poorly.
				for (int firstP = 0; firstP < peaksForDijkstra.size();) {
					PeakInSpectrum p1 = peaksForDijkstra.get(firstP++);
					for (int secondP = firstP; secondP < peaksForDijkstra.size(); secondP++) {
						if (peaksForDijkstra.get(secondP).indexInECG == p1.indexInECG + 1) {
							int differencePeaks = Math.abs(p1.indexInFFT - peaksForDijkstra.get(secondP).indexInFFT);
							adjacentMatrix[firstP - 1][secondP] = peaksForDijkstra.get(secondP).peakVal
									/ (1 + differencePeaks * differencePeaks);
						}
					}
				}

				for (int ii = 0; ii < adjacentMatrix.length; ii++) {
					for (int j = 0; j < adjacentMatrix.length; j++) {
						System.out.print("\t\t" + Math.round(adjacentMatrix[ii][j] * 10000));
					}
					System.out.println();
				}

				Boolean[] SPT = new Boolean[numV];

				double[] distances = new double[numV];

				// Initialize all distances as negative infinity and SPT[] as false
				for (int ii = 0; ii < numV; ii++) {
					distances[ii] = Double.NEGATIVE_INFINITY;
					SPT[ii] = false;
				}

				// Distance of source vertex from itself is always 0
				distances[0] = 0;

				// Find the path with maximal metric for all vertices
				int source = -1;
				// Longest-path relaxation in list order. The last vertex needs no round, because
				// no listed peak comes after it.
				for (int ii = 0; ii < numV - 1; ii++) {
					max = Double.NEGATIVE_INFINITY;

					// Pick the lowest-index vertex not yet processed. Edges point to
					// higher indices only, so index order is a topological order and
					// every path into the picked vertex is final. source is always
					// vertex 0 in first iteration.
					for (int jj = 0; jj < numV; jj++)
						if (!SPT[jj]) {
							max = distances[jj];
							source = jj;
							break;
						}

					// Mark the picked vertex as processed
					SPT[source] = true;

					// Update dist value of the adjacent vertices of the picked
					// vertex.
					for (int v = 0; v < numV; v++)

						// Update dist[v] only if is not in SPTset, there is an
						// edge from u to v, and total weight of path from src to
						// v through u is larger than current value of dist[v]
						if (!SPT[v] && adjacentMatrix[source][v] != 0
								&& distances[source] != Double.NEGATIVE_INFINITY
								&& distances[source] + adjacentMatrix[source][v] > distances[v]) {
							distances[v] = distances[source] + adjacentMatrix[source][v];
							peaksForDijkstra.get(v).setPreviousInPath(peaksForDijkstra.get(source));
						}
				}

				System.out.println("Vertex# \t Max metr. from Source");
				for (int ii = 0; ii < numV; ii++)
					System.out.println(ii + " \t\t " + distances[ii] + "\t\t\t\t\t" + peaksForDijkstra.get(ii));

				// for path set ecgOut with best indices in this interval
				PeakInSpectrum currElementInPath = peaksForDijkstra.get(peaksForDijkstra.size() - 1);
				while (currElementInPath != null) {
					try {
						ecgOut[currElementInPath.indexInECG] = currElementInPath.indexInFFT;
						currElementInPath = currElementInPath.previousInPath;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}

	/**
	 * The result is the window sum acc shifted right by lenTwoExp, which rounds toward negative
	 * infinity; the window holds 2^lenTwoExp samples.
	 */
	public static class MoovingAvgInt {
		boolean initiated = false;
		int buff[];
		int acc;
		int lenTwoExp;

		public MoovingAvgInt(int lenTwoExp) {
			buff = new int[1 << lenTwoExp];
			this.lenTwoExp = lenTwoExp;
		}

		public MoovingAvgInt(int lenTwoExp, int initVal) {
			buff = new int[1 << lenTwoExp];
			this.lenTwoExp = lenTwoExp;
			for (int ii = 0; ii < buff.length; ii++) {
				acc += initVal;
				buff[ii] = initVal;
			}
		}

		public int getLen() {
			return 1 << lenTwoExp;
		}

		/**
		 * Drops slot 0, shifts the window left in O(window) time and appends the new sample. Zeros
		 * from construction count until the window fills, e.g. window 32 with a first input of 64
		 * gives 64 >> 5 = 2.
		 */
		public int process(int smpIn) {
			acc -= buff[0];
			for (int ii = 0; ii < buff.length - 1; ii++) {
				buff[ii] = buff[ii + 1];
			}
			acc += smpIn;
			buff[buff.length - 1] = smpIn;
			return acc >> lenTwoExp;
		}

		/**
		 * Truncates toward zero first, e.g. 157.9 becomes 157.
		 */
		public int process(double smpIn) {
			return process((int) smpIn);
		}

		public boolean isInitiated() {
			return initiated;
		}

		public void setInitiated(boolean initiated) {
			this.initiated = initiated;
		}

		/**
		 * Fills every slot with currAvg and sets acc to currAvg times the window length, so the
		 * next output starts from that average.
		 */
		public void reset(int currAvg) {
			acc = currAvg << lenTwoExp;
			for (int ii = 0; ii < buff.length; ii++) {
				buff[ii] = currAvg;
			}
		}
	}

	/**
	 * Returns the live array the analysis task rewrites each block, not a copy.
	 */
	public double[][] getECGFFT() {
		return ecgFFT;
	}

	/**
	 * Static, so at most one capture thread exists at a time across instances.
	 */
	private static AudioCapturingThread audioCapturingThread = null;
	private boolean recordingLoop = false;

	/**
	 * Does nothing while a capture thread exists.
	 */
	public void startRecording() {
		if (audioCapturingThread != null) {
			return;
		}
		recordingLoop = true;
		audioCapturingThread = new AudioCapturingThread();
		audioCapturingThread.start();
		deviceState = DeviceState.NO_DEVICE;
	}

	/**
	 * Clearing recordingLoop lets the capture loop finish its current read and exit. join waits
	 * for that, so stop and release have run before the state resets.
	 */
	public void stopRecording() {
		if (audioCapturingThread == null) {
			return;
		}
		recordingLoop = false;
		try {
			if (audioCapturingThread.isAlive() && !audioCapturingThread.isInterrupted()) {
				audioCapturingThread.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		audioCapturingThread = null;
		deviceState = DeviceState.NO_DEVICE;
	}

	public boolean isRecording() {
		return recordingLoop && audioCapturingThread != null;
	}

	private class AudioCapturingThread extends Thread {
		public AudioCapturingThread() {
			super();
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			super.run();
			long recordingDuration = 0;
			int smpsRead = 0;
			long totalRecordedSmps = 0;

			AudioRecord audioRecord = null;
			int minimalBufferSize = AudioRecord.getMinBufferSize(fsAudio, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// getMinBufferSize reports bytes; four times that count is used as shorts per read,
			// and twice the short count is passed as the byte size. Example: 3840 bytes gives
			// 15360 shorts and a 30720-byte buffer.
			int recordBufferSizeInShorts = minimalBufferSize << 2;
			Log.d(CTB, "min buff in bytes:" + minimalBufferSize + " fs:" + fsAudio + " bufferSizeInShorts:"
					+ recordBufferSizeInShorts);

			// Without RECORD_AUDIO permission no recorder is created, and the thread exits at the
			// null check.
			if (ActivityCompat.checkSelfPermission(MainActivity.getContext(),
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

				// Tries VOICE_RECOGNITION, then DEFAULT, then MIC. The MIC attempt happens only if
				// DEFAULT throws IllegalArgumentException.
				try {
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, fsAudio,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							recordBufferSizeInShorts * 2);
					Log.d(CTB, "VOICE_RECOGNITION AudioRecorder created..");
				} catch (Exception e) {
					Log.w(CTB, "Error creating AudioRecorder: " + e.getMessage() + " try: AudioSource.DEF", e);
					try {
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, fsAudio,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
								recordBufferSizeInShorts * 2);
					} catch (IllegalArgumentException e1) {
						Log.w(CTB, "Error creating AudioRecorder AudioSource.DEF..: " + e1.getMessage(), e1);
						try {
							audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, fsAudio,
									AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
									recordBufferSizeInShorts * 2);
						} catch (Exception e2) {
							Log.w(CTB, "Error creating AudioRecorder AudioSource.MIC: " + e2.getMessage(), e2);
						}
					}
				}
			}

			if (audioRecord == null) {
				Log.w(CTB, "could not create AudioRecord");
				return;

			}
			audioRecord.startRecording();
			long recordingStartTime = 0;
			recordingStartTime = System.currentTimeMillis();
			short[] audioData = new short[recordBufferSizeInShorts];
			// Each chunk read here is analysed via processAudioSmps on this same thread until
			// stopRecording clears the flag.
			while (recordingLoop) {
				smpsRead = audioRecord.read(audioData, 0, recordBufferSizeInShorts);
				totalRecordedSmps += smpsRead;
				processAudioSmps(audioData, 0, smpsRead);
			}
			recordingDuration = System.currentTimeMillis() - recordingStartTime;
			if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				try {
					audioRecord.stop();
					audioRecord.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Estimated rate is samples per second of wall time, e.g. 480000 samples over 10000 ms
			// gives 48000.
			if (totalRecordedSmps > 0) {
				Log.d(CTB, "finished audio recording recordingDuration:" + recordingDuration + " totalRecordedSmps:"
						+ totalRecordedSmps + " fs:" + fsAudio + " estFs:"
						+ Math.round(totalRecordedSmps / (recordingDuration / 1000.0)));
			}
		}
	}

	/**
	 * Node of the peak-path graph: its score, its ecgFFT row, its frame index and the back-link
	 * set by the longest-path search.
	 */
	public static class PeakInSpectrum implements Comparable<PeakInSpectrum> {
		public double peakVal;
		public int indexInFFT;
		public int dist2PeakInStatistics;
		public int indexInECG;
		public PeakInSpectrum previousInPath;

		public PeakInSpectrum(double peakVal, int indexInFFT, int indexInECG, int peakIndStatistics) {
			this.peakVal = peakVal;
			this.indexInFFT = indexInFFT;
			this.indexInECG = indexInECG;
			this.dist2PeakInStatistics = Math.abs(indexInFFT - peakIndStatistics);
		}

		public PeakInSpectrum getPreviousInPath() {
			return previousInPath;
		}

		public void setPreviousInPath(PeakInSpectrum previousInPath) {
			this.previousInPath = previousInPath;
		}

		@Override
		public String toString() {
			return "PeakInSpectrum [peakVal=" + peakVal + ", indexInFFT=" + indexInFFT + ", dist2PeakInStatistics="
					+ dist2PeakInStatistics + ", indexInECG=" + indexInECG + ", previousInPath=" + previousInPath + "]";
		}

		@Override
		public int compareTo(PeakInSpectrum o) {
			// Reversed order, so sorting puts larger peakVal first; equal values compare as 0.
			return peakVal < o.peakVal ? 1 : (peakVal == o.peakVal ? 0 : -1);
		}
	}
}
