/*
 * Routes events from producers to registered consumers through one shared instance: each callback
 * interface has its own Vector of listeners, an add method that appends a listener once, a remove
 * method, and one notify method per callback. A notify call runs the matching callback on every
 * registered listener, in the order they were added, synchronously on the caller's thread, before
 * it returns. Events are not stored, so a listener only receives notifications made after its add
 * call and before its remove call. Producers and consumers share no state beyond these lists,
 * which both reach through getInstance.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg;

import java.util.Vector;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.capturing.Audio2ECG;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data.Message;

/**
 * Groups twenty-three listener interfaces with one list each; every add, remove and notify method
 * touches exactly one of these Vectors, so event kinds never affect each other's registrations.
 */
public class Notifiers {
    /**
     * Created eagerly when the class is initialised; the JVM runs that initialisation once, so
     * every thread that calls getInstance sees this same object without extra locking.
     */
    private static Notifiers instance = new Notifiers();

    /**
     * Returns the shared hub every time, so a listener registered by one caller is reached by any
     * producer that notifies through getInstance.
     */
    public static Notifiers getInstance() {
        return instance;
    }

    /**
     * Each list is a Vector, whose individual methods are synchronized, so a single add, remove,
     * contains or copy from different threads does not corrupt it. Order in the list is the order
     * of successful add calls, which is also the order in which callbacks run.
     */
    Vector<HBPPGListener> listenersHB = new Vector<>();
    Vector<HRPPGListener> listenersHR = new Vector<>();
    Vector<FrameRateListener> listenersFrameRateListener = new Vector<>();
    Vector<StabileSignalListener> listenersStabileSignalListener = new Vector<>();
    Vector<StartedProcessingListener> listenersStartedProcessingListener = new Vector<>();
    Vector<StartedCapturingListener> listenersStartedCapturingListener = new Vector<>();
    Vector<InRedListener> listenersInRedNotifier = new Vector<>();
    Vector<ScreenSizeNotifier> listenersScreenSizeNotifier = new Vector<>();
    Vector<E4EDataUploarRespNotifier> listenersE4EDataUploarRespNotifier = new Vector<>();
    Vector<AnalysisDurationNotifier> listenersAnalysisDurationNotifier = new Vector<>();
    Vector<E4ECSMessageNotifier> listenersE4ECSMessageNotifier = new Vector<>();
    Vector<AddedReportToDbListenerI> listenersAddedReportToDbListenerI = new Vector<>();
    Vector<ScoringListenerI> listenersScoringListenerI = new Vector<>();
    Vector<BleHRVFoundListenerI> listenersBleHRVFoundListenerI = new Vector<>();
    Vector<CoherenceListenerI> listenersCoherenceListenerI = new Vector<>();
    Vector<HFListenerI> listenersHFListenerI = new Vector<>();
    Vector<SpectralDistributionListener> listenersSpectDistr = new Vector<>();
    Vector<ECGDataListener> listenersECGData = new Vector<>();
    Vector<ECG2ChRawDataListener> listenersECG2ChRawData = new Vector<>();
    Vector<DeviceDetectedListener> listenersDeviceDetected = new Vector<>();
    Vector<RecordingFinishedListenerI> listenersRecordingFinished = new Vector<>();
    Vector<RecordingstartedListenerI> listenersRecordingstarted = new Vector<>();
    Vector<BLENotifyI> listenersBLENotify = new Vector<>();

    /**
     * One registration receives both heartbeat timestamps and interval pairs, so an implementer
     * must provide both methods even if it only needs one of them.
     */
    public interface HBPPGListener {
        public void onHB(long timestamp);

        public void onRR(int rr, int rrSpAvg);
    }

    public interface HRPPGListener {
        public void onHR(int hr);
    }

    public interface FrameRateListener {
        public void onFPS(int fps);
    }

    /**
     * Each of its seven methods has its own notify method below. The no-argument and two-int
     * onStabileSignal overloads are reached by the matching overloads of
     * notifyAllStabileSignalListener, and the no-argument instability callback is spelled
     * onInStabileSignal while the two-int one is onInstabileSignal, so a rename must keep that
     * exact case.
     */
    public interface StabileSignalListener {
        public void onStabileSignal();
        public void onStabileSignalVar();
        public void onStabileSignal(int bInstabile, int instabileCount);
        public void onInstabileSignal(int bInstabile, int instabileCount);
        public void onInStabileSignal();
        public void onInstabileSignalVar();
        public void onUnexpectedPPGValue();
    }

    public interface StartedProcessingListener {
        public void startedProcessing();
    }

    public interface StartedCapturingListener {
        public void onStartedCapturing();
    }

    /**
     * onRed and onNotInRed share listenersInRedNotifier; nothing here tracks the current state, so
     * a listener sees only the sequence of calls producers make, repeats included.
     */
    public interface InRedListener {
        void onRed();
        void onNotInRed();
    }

    public interface ScreenSizeNotifier {
        void onSreenSizeDetected(int width, int height, int fpsIndex);
    }

    public interface E4EDataUploarRespNotifier {
        void onResponse(String response);
    }

    /**
     * Five separate callbacks share one list; this class does not make them arrive in increasing
     * order or only once, which is left to whoever calls the notify methods.
     */
    public interface AnalysisDurationNotifier {
        void on10s();
        void on15s();
        void on30s();
        void on60s();
        void on120s();
    }

    /**
     * Both the array form and the single-message form go to the same listeners, so one implementer
     * handles batches as well as single messages.
     */
    public interface E4ECSMessageNotifier {
        void onE4EMessages(Message[] msg);
        void onE4EMessage(Message msg);
    }

    public interface AddedReportToDbListenerI {
        void onAddedReportToDb(long id);
    }

    public interface ScoringListenerI {
        void onScore(int score, int countECG, int countEDA);
    }

    /**
     * Found, finished and capturing-started events share listenersBleHRVFoundListenerI, so adding
     * a listener once subscribes it to all three.
     */
    public interface BleHRVFoundListenerI {
        void onDeviceFound(String deviceAddress, String deviceName);
        void onDeviceFindingFinished(String deviceAddress);
        void onBLEHRVCapturingStarted();
    }

    public interface CoherenceListenerI {
        public void onCoherence(int searchDirection, double normCrossCoherence);
    }

    public interface HFListenerI {
        public void onHF(double corr, double coh);
    }

    /**
     * The arrays are handed to each listener as the same objects, not copies, so a listener that
     * writes into freq or power changes what later listeners in the same notification see.
     */
    public interface SpectralDistributionListener {
        void onSpectralDistribution(double[] freq, int[] power);
    }

    /**
     * length travels beside the array and nothing here checks it against amplitude.length;
     * listeners get both values exactly as the producer passed them.
     */
    public interface ECGDataListener {
        void onECG(double[] amplitude, int length);
    }

    /**
     * lefthand and righthand share a single length argument; as with ECGDataListener, both arrays
     * reach every listener as the producer's own objects.
     */
    public interface ECG2ChRawDataListener {
        void onECG(double[] lefthand, double[] righthand, int length);
    }

    public interface DeviceDetectedListener {
        /**
         * deviceState is the Audio2ECG.State value the producer passes, forwarded together with
         * deviceGen and deviceFreq unchanged.
         */
        void onDeviceDetected(Audio2ECG.State deviceState, int deviceGen, int deviceFreq);
    }

    public interface RecordingFinishedListenerI {
        public void onRecordingFinished();
    }

    public interface RecordingstartedListenerI {
        public void onRecordingStarted();
    }

    /**
     * Scan start and finish use listenersBLENotify, separate from listenersBleHRVFoundListenerI,
     * so a listener that wants found devices as well must register in both lists.
     */
    public interface BLENotifyI {
        public void onBLEScanStarted();
        public void onBLEScanFinished();
    }

	/* HB */

    public void addHBPPGListener(HBPPGListener l) {
        // contains compares with equals, so a listener equal to one already registered is ignored
        // rather than added twice, and a single remove then unregisters it. Every add method below
        // follows this same rule.
        if (!listenersHB.contains(l)) listenersHB.add(l);
    }

    public void removeHBPPGListener(HBPPGListener l) {
        // Vector.remove drops the first element equal to l, and changes nothing if l was never
        // added, so removing twice is harmless. A listener removed while a notification is running
        // still receives that notification if the loop had not reached it yet.
        listenersHB.remove(l);
    }

    public void notifyAllHBListeners(long timestamp) {
        // The loop walks a copy of the list taken when it starts. A listener added from inside a
        // callback is first called on the next notification, and one removed from inside a
        // callback does not make the later entries miss this one; neither case throws
        // ConcurrentModificationException. A listener that throws stops delivery to every listener
        // after it. Every notify method below loops the same way.
        for (HBPPGListener l : new Vector<>(listenersHB)) {
            l.onHB(timestamp);
        }
    }

    /**
     * onHB and onRR both go to listenersHB, so one registration receives both kinds of call.
     */
    public void notifyAllHBListenersRR(int rr, int rrSpAvg) {
        for (HBPPGListener l : new Vector<>(listenersHB)) {
            l.onRR(rr, rrSpAvg);
        }
    }

	/* HR */

    public void addHRPPGListener(HRPPGListener l) {
        if (!listenersHR.contains(l)) listenersHR.add(l);
    }

    public void removeHRPPGListener(HRPPGListener l) {
        listenersHR.remove(l);
    }

    /**
     * hr is forwarded unchanged; no range is checked here, so listeners see whatever value the
     * producer computed.
     */
    public void notifyAllHRListeners(int hr) {
        for (HRPPGListener l : new Vector<>(listenersHR)) {
            l.onHR(hr);
        }
    }

	/* FR */

    public void addFrameRateListener(FrameRateListener l) {
        if (!listenersFrameRateListener.contains(l)) listenersFrameRateListener.add(l);
    }

    public void removeFrameRateListener(FrameRateListener l) {
        listenersFrameRateListener.remove(l);
    }

    public void notifyAllFRListeners(int fps) {
        for (FrameRateListener l : new Vector<>(listenersFrameRateListener)) {
            l.onFPS(fps);
        }
    }

	/* SIG */

    public void addStabileSignalListener(StabileSignalListener l) {
        if (!listenersStabileSignalListener.contains(l)) listenersStabileSignalListener.add(l);
    }

    public void removeStabileSignalListener(StabileSignalListener l) {
        listenersStabileSignalListener.remove(l);
    }

    /**
     * Shares its name with the two-int overload below but calls onStabileSignal() with no
     * arguments; pick the overload that matches the callback the listeners expect.
     */
    public void notifyAllStabileSignalListener() {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onStabileSignal();
        }
    }

    /**
     * Calls onInStabileSignal, the capital-S method, not the two-int onInstabileSignal.
     */
    public void notifyAllInstabileSignalListener() {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onInStabileSignal();
        }
    }

    /**
     * Both ints are forwarded as given; nothing here relates instable to bInstabileSignal.
     */
    public void notifyAllStabileSignalListener(int bInstabileSignal, int instable) {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onStabileSignal(bInstabileSignal, instable);
        }
    }

    public void notifyAllInstabileSignalListener(int bInstabileSignal, int instable) {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onInstabileSignal(bInstabileSignal, instable);
        }
    }

    /**
     * Calls onInstabileSignalVar; the VAR variants are separate callbacks, so a listener reacting
     * to any kind of instability must handle onInStabileSignal, onInstabileSignal and
     * onInstabileSignalVar.
     */
    public void notifyAllInstabileSignalVARListener() {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onInstabileSignalVar();
        }
    }

    public void notifyAllStabileSignalVARListener() {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onStabileSignalVar();
        }
    }

    /**
     * Shares the stability list, so every StabileSignalListener gets this call too, even one that
     * only cares about stability changes.
     */
    public void notifyAllUnexpectedPPGValue() {
        for (StabileSignalListener l : new Vector<>(listenersStabileSignalListener)) {
            l.onUnexpectedPPGValue();
        }
    }

	/* STARTPRO */

    public void addStartedProcessingListener(StartedProcessingListener l) {
        if (!listenersStartedProcessingListener.contains(l)) listenersStartedProcessingListener.add(l);
    }

    public void removeStartedProcessingListener(StartedProcessingListener l) {
        listenersStartedProcessingListener.remove(l);
    }

    public void notifyAllStartedProcessing() {
        for (StartedProcessingListener l : new Vector<>(listenersStartedProcessingListener)) {
            l.startedProcessing();
        }
    }

	/* Capturing */

    public void addStartedCapturingListener(StartedCapturingListener l) {
        if (!listenersStartedCapturingListener.contains(l)) listenersStartedCapturingListener.add(l);
    }

    public void removeStartedCapturingListener(StartedCapturingListener l) {
        listenersStartedCapturingListener.remove(l);
    }

    public void notifyAllStartedCapturing() {
        for (StartedCapturingListener l : new Vector<>(listenersStartedCapturingListener)) {
            l.onStartedCapturing();
        }
    }

    public void addInRedNotifier(InRedListener l) {
        if (!listenersInRedNotifier.contains(l)) listenersInRedNotifier.add(l);
    }

    public void removeInRedNotifier(InRedListener l) {
        listenersInRedNotifier.remove(l);
    }

    public void notifyAllInRedNotifier() {
        for (InRedListener l : new Vector<>(listenersInRedNotifier)) {
            l.onRed();
        }
    }

    public void notifyAllNotInRedNotifier() {
        for (InRedListener l : new Vector<>(listenersInRedNotifier)) {
            l.onNotInRed();
        }
    }

    public void addScreenSizeNotifier(ScreenSizeNotifier l) {
        if (!listenersScreenSizeNotifier.contains(l)) listenersScreenSizeNotifier.add(l);
    }

    public void removeScreenSizeNotifier(ScreenSizeNotifier l) {
        listenersScreenSizeNotifier.remove(l);
    }

    public void notifyallScreenSizeNotifier(int width, int height, int fpsIndex) {
        for (ScreenSizeNotifier l : new Vector<>(listenersScreenSizeNotifier)) {
            l.onSreenSizeDetected(width, height, fpsIndex);
        }
    }

    public void addE4EDataUploarRespNotifier(E4EDataUploarRespNotifier l) {
        if (!listenersE4EDataUploarRespNotifier.contains(l)) listenersE4EDataUploarRespNotifier.add(l);
    }

    public void removeE4EDataUploarRespNotifier(E4EDataUploarRespNotifier l) {
        listenersE4EDataUploarRespNotifier.remove(l);
    }

    /**
     * response is passed as the same String to each listener; no parsing or checking happens here.
     */
    public void notifyAllE4EDataUploarRespNotifier(String response) {
        for (E4EDataUploarRespNotifier l : new Vector<>(listenersE4EDataUploarRespNotifier)) {
            l.onResponse(response);
        }
    }

    public void addAnalysisDurationNotifier(AnalysisDurationNotifier l) {
        if (!listenersAnalysisDurationNotifier.contains(l)) listenersAnalysisDurationNotifier.add(l);
    }

    public void removeAnalysisDurationNotifier(AnalysisDurationNotifier l) {
        listenersAnalysisDurationNotifier.remove(l);
    }

    /**
     * Each duration has its own notify method; calling the 60s one does not also fire the shorter
     * ones.
     */
    public void notifyAllAnalysisDurationNotifier10s() {
        for (AnalysisDurationNotifier l : new Vector<>(listenersAnalysisDurationNotifier)) {
            l.on10s();
        }
    }

    public void notifyAllAnalysisDurationNotifier15s() {
        for (AnalysisDurationNotifier l : new Vector<>(listenersAnalysisDurationNotifier)) {
            l.on15s();
        }
    }

    public void notifyAllAnalysisDurationNotifier30s() {
        for (AnalysisDurationNotifier l : new Vector<>(listenersAnalysisDurationNotifier)) {
            l.on30s();
        }
    }

    public void notifyAllAnalysisDurationNotifier60s() {
        for (AnalysisDurationNotifier l : new Vector<>(listenersAnalysisDurationNotifier)) {
            l.on60s();
        }
    }

    public void notifyAllAnalysisDurationNotifier120s() {
        for (AnalysisDurationNotifier l : new Vector<>(listenersAnalysisDurationNotifier)) {
            l.on120s();
        }
    }

    public void addE4ECSMessageNotifier(E4ECSMessageNotifier l) {
        if (!listenersE4ECSMessageNotifier.contains(l)) listenersE4ECSMessageNotifier.add(l);
    }

    public void removeE4ECSMessageNotifier(E4ECSMessageNotifier l) {
        listenersE4ECSMessageNotifier.remove(l);
    }

    /**
     * The array reaches every listener as one shared object, so a listener that changes its
     * elements changes what later listeners read.
     */
    public void NotifyAllE4ECSMessages(Message[] messages) {
        for (E4ECSMessageNotifier l : new Vector<>(listenersE4ECSMessageNotifier)) {
            l.onE4EMessages(messages);
        }
    }

    public void NotifyAllE4ECSMessage(Message msg) {
        for (E4ECSMessageNotifier l : new Vector<>(listenersE4ECSMessageNotifier)) {
            l.onE4EMessage(msg);
        }
    }

    public void addAddedReportToDbListener(AddedReportToDbListenerI l) {
        if (!listenersAddedReportToDbListenerI.contains(l)) listenersAddedReportToDbListenerI.add(l);
    }

    public void removeAddedReportToDbListener(AddedReportToDbListenerI l) {
        listenersAddedReportToDbListenerI.remove(l);
    }

    public void notifyAllAddedReportToDb(long id) {
        for (AddedReportToDbListenerI l : new Vector<>(listenersAddedReportToDbListenerI)) {
            l.onAddedReportToDb(id);
        }
    }

    public void addScoringListener(ScoringListenerI l) {
        if (!listenersScoringListenerI.contains(l)) listenersScoringListenerI.add(l);
    }

    public void removeScoringListener(ScoringListenerI l) {
        listenersScoringListenerI.remove(l);
    }

    public void notifyAllScoringListener(int score, int countECG, int countEDA) {
        for (ScoringListenerI l : new Vector<>(listenersScoringListenerI)) {
            l.onScore(score, countECG, countEDA);
        }
    }

    public void addBleHRVFoundListener(BleHRVFoundListenerI l) {
        if (!listenersBleHRVFoundListenerI.contains(l)) listenersBleHRVFoundListenerI.add(l);
    }

    public void removeBleHRVFoundListener(BleHRVFoundListenerI l) {
        listenersBleHRVFoundListenerI.remove(l);
    }

    /**
     * Each found device is one call with its address and name; repeated finds of the same address
     * are forwarded again, since nothing here remembers earlier calls.
     */
    public void notifyAllBleHRVFoundListener(String deviceAddress, String deviceName) {
        for (BleHRVFoundListenerI l : new Vector<>(listenersBleHRVFoundListenerI)) {
            l.onDeviceFound(deviceAddress, deviceName);
        }
    }

    public void notifyAllDeviceFindingFinished(String deviceAddress) {
        for (BleHRVFoundListenerI l : new Vector<>(listenersBleHRVFoundListenerI)) {
            l.onDeviceFindingFinished(deviceAddress);
        }
    }

    public void notifyAllBLEHRVCapturingStarted() {
        for (BleHRVFoundListenerI l : new Vector<>(listenersBleHRVFoundListenerI)) {
            l.onBLEHRVCapturingStarted();
        }
    }

    public void addCoherenceListener(CoherenceListenerI l) {
        if (!listenersCoherenceListenerI.contains(l)) listenersCoherenceListenerI.add(l);
    }

    public void removeCoherenceListener(CoherenceListenerI l) {
        listenersCoherenceListenerI.remove(l);
    }

    public void notifyAllCoherence(int searchDirection, double normCrossCoherence) {
        for (CoherenceListenerI l : new Vector<>(listenersCoherenceListenerI)) {
            l.onCoherence(searchDirection, normCrossCoherence);
        }
    }

    public void addHFListener(HFListenerI l) {
        if (!listenersHFListenerI.contains(l)) listenersHFListenerI.add(l);
    }

    public void removeHFListenerI(HFListenerI l) {
        listenersHFListenerI.remove(l);
    }

    public void notifyAllHF(double corr, double coh) {
        for (HFListenerI l : new Vector<>(listenersHFListenerI)) {
            l.onHF(corr, coh);
        }
    }

    public void addSpectralDistributionListener(SpectralDistributionListener l) {
        if (!listenersSpectDistr.contains(l)) listenersSpectDistr.add(l);
    }

    /**
     * Pairs with addSpectralDistributionListener despite the shorter name; both use
     * listenersSpectDistr.
     */
    public void removeSpectDistrListener(SpectralDistributionListener l) {
        listenersSpectDistr.remove(l);
    }

    public void notifyAllSpectralDistributionListener(double[] freq, int[] power) {
        for (SpectralDistributionListener l : new Vector<>(listenersSpectDistr)) {
            l.onSpectralDistribution(freq, power);
        }
    }

    public void addECGDataListener(ECGDataListener l) {
        if (!listenersECGData.contains(l)) listenersECGData.add(l);
    }

    public void removeECGDataListener(ECGDataListener l) {
        listenersECGData.remove(l);
    }

    /**
     * Delivers onECG(double[], int); the two-channel onECG belongs to ECG2ChRawDataListener and is
     * reached only through notifyAllECG2ChRawDataListenerListener.
     */
    public void notifyAllECGDataListenerListener(double[] amplitude, int length) {
        for (ECGDataListener l : new Vector<>(listenersECGData)) {
            l.onECG(amplitude, length);
        }
    }

    public void addECG2ChRawDataListener(ECG2ChRawDataListener l) {
        if (!listenersECG2ChRawData.contains(l)) listenersECG2ChRawData.add(l);
    }

    public void removeECG2ChRawDataListener(ECG2ChRawDataListener l) {
        listenersECG2ChRawData.remove(l);
    }

    /**
     * One call per buffer pair; a class implementing both ECG interfaces gets two distinct onECG
     * overloads and must register in each list separately to receive both.
     */
    public void notifyAllECG2ChRawDataListenerListener(double[] lefthand, double[] righthand, int length) {
        for (ECG2ChRawDataListener l : new Vector<>(listenersECG2ChRawData)) {
            l.onECG(lefthand, righthand, length);
        }
    }

    public void addDeviceDetectedListener(DeviceDetectedListener l) {
        if (!listenersDeviceDetected.contains(l)) listenersDeviceDetected.add(l);
    }

    public void removeDeviceDetectedListener(DeviceDetectedListener l) {
        listenersDeviceDetected.remove(l);
    }

    public void notifyAllDeviceDetected(Audio2ECG.State deviceState, int deviceGen, int deviceFreq) {
        for (DeviceDetectedListener l : new Vector<>(listenersDeviceDetected)) {
            l.onDeviceDetected(deviceState, deviceGen, deviceFreq);
        }
    }

    public void addRecordingFinishedListener(RecordingFinishedListenerI l) {
        if (!listenersRecordingFinished.contains(l)) listenersRecordingFinished.add(l);
    }

    public void removeRecordingFinishedListener(RecordingFinishedListenerI l) {
        listenersRecordingFinished.remove(l);
    }

    /**
     * Independent of notifyAllStartedRecording: nothing here requires that a start notification
     * came first.
     */
    public void notifyAllFinishedRecording() {
        for (RecordingFinishedListenerI l : new Vector<>(listenersRecordingFinished)) {
            l.onRecordingFinished();
        }
    }

    public void addRecordingstartedListener(RecordingstartedListenerI l) {
        if (!listenersRecordingstarted.contains(l)) listenersRecordingstarted.add(l);
    }

    public void removeRecordingstartedListener(RecordingstartedListenerI l) {
        listenersRecordingstarted.remove(l);
    }

    public void notifyAllStartedRecording() {
        for (RecordingstartedListenerI l : new Vector<>(listenersRecordingstarted)) {
            l.onRecordingStarted();
        }
    }

    public void addBLENotify(BLENotifyI l) {
        if (!listenersBLENotify.contains(l)) listenersBLENotify.add(l);
    }

    public void removeBLENotify(BLENotifyI l) {
        listenersBLENotify.remove(l);
    }

    /**
     * Only listenersBLENotify is walked; BleHRVFoundListenerI listeners are not told about scan
     * start or finish.
     */
    public void notifyAllStartedBLEScan() {
        for (BLENotifyI l : new Vector<>(listenersBLENotify)) {
            l.onBLEScanStarted();
        }
    }

    public void notifyAllFinishedBLEScan() {
        for (BLENotifyI l : new Vector<>(listenersBLENotify)) {
            l.onBLEScanFinished();
        }
    }

}
