/*
 * Holds one heart-rate measurement record: its RR intervals, heart rate, RMSSD, user notes,
 * crowdsourcing ids and, optionally, two ECG lead arrays with their sampling rate and start time.
 * The RR intervals are held as a long[] but stored as bytes through Java object serialization.
 * Constructors that take byte[] deserialize them, and getHRArrByteArr serializes them back. Each
 * constructor fills a different subset of fields, and the rest stay 0 or null. addECGData merges
 * the ECG part of a record built by the six-argument ECG constructor into a heart-rate record.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class HRDataDb {

	/**
	 * Pattern gives day.month.year with a trailing dot, then 24-hour time with seconds; one shared
	 * instance serves every record.
	 */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");

	private long id;
	private long[] rrsRaw;
	private long timestamp;
	/**
	 * Both getRMSSD/setRMSSD and getRmssd/setRmssd read and write this one field.
	 */
	private int hr, rmssd;
	private String activity, note;
	private int happynes;
	private String name;
	private String csDataId;
	private String guestAdditionalData;
	private int cwdIndicator;
	private double[] ecgI;
	private double[] ecgII;
	private int ecgFs;
	private String ecg_additional_note;
	private long ecgStartTs;

	public long getId() {
		return id;
	}

	public long[] getRRsRaw() {
		return rrsRaw;
	}

	public void setRRsRaw(long[] rrsRaw) {
		this.rrsRaw = rrsRaw;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getHr() {
		return hr;
	}

	public void setHr(int hr) {
		this.hr = hr;
	}

	public int getRMSSD() {
		return rmssd;
	}

	public void setRMSSD(int rmssd) {
		this.rmssd = rmssd;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCwdIndicator() {
		return cwdIndicator;
	}

	public void setCwdIndicator(int cwdIndicator) {
		this.cwdIndicator = cwdIndicator;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public int getRmssd() {
		return rmssd;
	}

	public void setRmssd(int rmssd) {
		this.rmssd = rmssd;
	}

	public int getHappynes() {
		return happynes;
	}

	public void setHappynes(int happynes) {
		this.happynes = happynes;
	}

	public String getCsDataId() {
		return csDataId;
	}

	public void setCsDataId(String csDataId) {
		this.csDataId = csDataId;
	}

	public String getGuestAdditionalData() {
		return guestAdditionalData;
	}

	public void setGuestAdditionalData(String guestAdditionalData) {
		this.guestAdditionalData = guestAdditionalData;
	}

	public double[] getEcgI() {
		return ecgI;
	}

	public void setEcgI(double[] ecgI) {
		this.ecgI = ecgI;
	}

	public double[] getEcgII() {
		return ecgII;
	}

	public void setEcgII(double[] ecgII) {
		this.ecgII = ecgII;
	}

	public int getEcgFs() {
		return ecgFs;
	}

	public void setEcgFs(int ecgFs) {
		this.ecgFs = ecgFs;
	}

	public long getEcgStartTs() {
		return ecgStartTs;
	}

	public void setEcgStartTs(long d) {
		this.ecgStartTs = d;
	}

	public String getEcg_additional_note() {
		return ecg_additional_note;
	}

	public void setEcg_additional_note(String ecg_additional_note) {
		this.ecg_additional_note = ecg_additional_note;
	}

	/**
	 * Bytes that are null, unreadable, or not a serialized long[] leave rrsRaw null; cwdIndicator
	 * and all ECG fields stay at their defaults.
	 */
	public HRDataDb(long id, byte[] hrArr, long timestamp, int hr, int rmssd, String name, String activity, String note,
			int happynes, String csdataId, String guestAdditionalData) {
		super();
		this.id = id;
		this.rrsRaw = deserializeLongArray(hrArr);
		this.timestamp = timestamp;
		this.hr = hr;
		this.rmssd = rmssd;
		this.name = name;
		this.happynes = happynes;
		this.activity = activity;
		this.note = note;
		this.csDataId = csdataId;
		this.guestAdditionalData = guestAdditionalData;
	}

	/**
	 * Same as the previous constructor, but it also sets cwdIndicator and ecgFs, while ECG lead
	 * arrays and start time stay unset.
	 */
	public HRDataDb(long id, byte[] hrArr, long timestamp, int hr, int rmssd, String name, String activity, String note,
	                int happynes, String csdataId, String guestAdditionalData, int cwdIndicator, int ecgFs) {
		super();
		this.id = id;
		this.rrsRaw = deserializeLongArray(hrArr);
		this.timestamp = timestamp;
		this.hr = hr;
		this.rmssd = rmssd;
		this.name = name;
		this.happynes = happynes;
		this.activity = activity;
		this.note = note;
		this.csDataId = csdataId;
		this.guestAdditionalData = guestAdditionalData;
		this.cwdIndicator = cwdIndicator;
		this.ecgFs = ecgFs;
	}

	/**
	 * Keeps the caller's array reference as given, so later changes to that array show up in this
	 * record.
	 */
	public HRDataDb(long id, long[] hrArr, long timestamp, int hr, int rmssd, String name, String activity, String note,
			int happynes, String csdataId, String guestAdditionalData, int cwdIndicator) {
		super();
		this.id = id;
		this.rrsRaw = hrArr;
		this.timestamp = timestamp;
		this.hr = hr;
		this.rmssd = rmssd;
		this.name = name;
		this.happynes = happynes;
		this.activity = activity;
		this.note = note;
		this.csDataId = csdataId;
		this.guestAdditionalData = guestAdditionalData;
		this.cwdIndicator = cwdIndicator;
	}

	/**
	 * No id is passed, so id stays 0 and csDataId and cwdIndicator stay at their defaults.
	 */
	public HRDataDb(long[] hrArr, long timestamp, int hr, int rmssd, String name, String activity, String note,
			int happynes, String guestAdditionalData) {
		super();
		this.rrsRaw = hrArr;
		this.timestamp = timestamp;
		this.hr = hr;
		this.rmssd = rmssd;
		this.name = name;
		this.happynes = happynes;
		this.activity = activity;
		this.note = note;
		this.guestAdditionalData = guestAdditionalData;
	}

	/**
	 * Builds an ECG-only record: RR data, heart rate and timestamp stay at their defaults, and the
	 * object is meant as input to addECGData.
	 */
	public HRDataDb(long id, long ecgStartTs, int fs, String note, double[] ecg1, double[] ecg2) {
		this.id = id;
		this.ecgStartTs = ecgStartTs;
		this.ecg_additional_note = note;
		this.ecgFs = fs;
		this.ecgI = ecg1;
		this.ecgII = ecg2;
	}

	/**
	 * Returns null when rrsRaw is null or serialization fails.
	 */
	public byte[] getHRArrByteArr() {
		return serializeLongArray(rrsRaw);
	}


	@Override
	public String toString() {
		return "HRDataDb [id=" + id + ", hrArr=" + Arrays.toString(rrsRaw) + ", timestamp=" + timestamp + " - "
				+ getTimestampFormated() + ", hr=" + hr + ", rmssd=" + rmssd + ", activity=" + activity + ", happynes="
				+ happynes + ", id=" + id + ", name=" + name + ", note=" + note + ", csId=" + csDataId
				+ ", guestAdditionalData=" + guestAdditionalData + ", cwdIndicator: " + cwdIndicator + "ecgFs=" + ecgFs
				+ " ecgI=" + ecgI + " ecgI=" + ecgII + " ecgStartTs=" + ecgStartTs + "]";
	}

	/**
	 * Copies only the note and the two lead arrays, by reference; this record keeps its own ecgFs
	 * and ecgStartTs.
	 */
	public void addECGData(HRDataDb dm) {
		this.ecg_additional_note = dm.getEcg_additional_note();
		this.ecgI = dm.getEcgI();
		this.ecgII = dm.getEcgII();
	}


	/**
	 * The bytes are a full Java serialization stream with a header, so only an ObjectInputStream
	 * reading a long[] can read them back.
	 */
	private byte[] serializeLongArray(long[] obj) {
		if (obj == null) {
			return null;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(b);
			os.writeObject(obj);
			return b.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// Close errors are ignored because the byte array has already been taken.
				if (os != null) os.close();
			} catch (Exception x) {
			}
		}
	}

	private int[] deserializeIntArray(byte[] b) {
		if (b == null) {
			return null;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(bis);
			Object obj = in.readObject();
			// An object of any other type, including a long[], yields null rather than a
			// conversion.
			if (obj instanceof int[]) {
				return (int[]) obj;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	private long[] deserializeLongArray(byte[] b) {
		if (b == null) {
			return null;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(bis);
			Object obj = in.readObject();
			// Stored bytes holding an int[] or any other type give null, not a converted array.
			if (obj instanceof long[]) {
				return (long[]) obj;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	public String getTimestampFormated() {
		// Formats through DateFormat.format(Object), which reads the boxed long as milliseconds
		// since the epoch.
		return DATE_FORMATTER.format(timestamp);
	}


}
