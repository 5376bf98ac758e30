/*
 * Holds one record: scalar fields for a user, a note, a picture URL, an app id, hr, a time and a
 * verified flag, plus four lists of sample-array holders in byte, short, int and float form. Each
 * list starts null and is filled in one of two ways: a constructor or setter stores the caller's
 * list itself, while the add methods create the list on first use. Getters hand back the stored
 * lists and Date directly, so changes made through them alter this record.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data;

import java.util.ArrayList;
import java.util.Date;

public class Data {
    /**
     * Boxed so it can be null; no constructor or method here assigns it, so getId returns null for
     * a record built through this class.
     */
    private Long id;
    protected long userId;
    protected String pictureURL, html, app_uuid, firebaseId, note;
    protected long mobileAppId;
    protected int hr;
    protected Date time;
    protected boolean verified;

    /**
     * These four lists stay null until a constructor, setter or add method supplies one, so
     * readers must check for null before iterating.
     */
    protected ArrayList<DataIntArray> intArrays;
    protected ArrayList<DataFloatArray> floatArrays;
    protected ArrayList<DataByteArray> byteArrays;
    protected ArrayList<DataShortArray> shortArrays;

    /**
     * Leaves every reference null, the numbers at 0 and verified false.
     */
    public Data() {

    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setShortArrays(ArrayList<DataShortArray> shortArrays) {
        this.shortArrays = shortArrays;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    /**
     * Returns the stored list itself, or null if none was set or added; adding to it changes this
     * record.
     */
    public ArrayList<DataIntArray> getIntArrays() {
        return intArrays;
    }

    public void setIntArrays(ArrayList<DataIntArray> intArrays) {
        this.intArrays = intArrays;
    }

    public ArrayList<DataFloatArray> getFloatArrays() {
        return floatArrays;
    }

    public void setFloatArrays(ArrayList<DataFloatArray> floatArrays) {
        this.floatArrays = floatArrays;
    }

    public ArrayList<DataByteArray> getByteArrays() {
        return byteArrays;
    }

    public void setByteArrays(ArrayList<DataByteArray> byteArrays) {
        this.byteArrays = byteArrays;
    }

    public ArrayList<DataShortArray> getShortArrays() {
        return shortArrays;
    }

    /**
     * Same effect as setShortArrays: replaces the list reference outright, dropping any arrays
     * added before.
     */
    public void setshortArrays(ArrayList<DataShortArray> shortArrays) {
        this.shortArrays = shortArrays;
    }

    public long getMobileAppId() {
        return mobileAppId;
    }

    public void setMobileAppId(long mobileAppId) {
        this.mobileAppId = mobileAppId;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setAppUUID() {

    }

    public Long getId() {
        return id;
    }

    public String getApp_uuid() {
        return this.app_uuid;
    }

    public void setApp_uuid(String app_uuid) {
        this.app_uuid = app_uuid;
    }

    public String getFirebaseId() {
        return this.firebaseId;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public String getHtml() {
        return this.html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    /**
     * Creates the list on the first call, so a fresh record given two addIntArray calls ends with
     * a list of size 2 in call order. The element's own data field is not set here, and a null
     * element is stored as is.
     */
    public void addIntArray(DataIntArray intArray) {
        if (this.intArrays == null) {
            this.intArrays = new ArrayList<DataIntArray>();
        }
        this.intArrays.add(intArray);
    }

    /**
     * Same lazy creation as addIntArray, for the float list.
     */
    public void addFloatArray(DataFloatArray floatArray) {
        if (this.floatArrays == null) {
            this.floatArrays = new ArrayList<DataFloatArray>();
        }
        this.floatArrays.add(floatArray);
    }

    public void addByteArray(DataByteArray byteArray) {
        if (this.byteArrays == null) {
            this.byteArrays = new ArrayList<DataByteArray>();
        }
        this.byteArrays.add(byteArray);
    }

    public void addShortArray(DataShortArray shortArray) {
        if (this.shortArrays == null) {
            this.shortArrays = new ArrayList<DataShortArray>();
        }
        this.shortArrays.add(shortArray);
    }

    /**
     * Stores the given lists themselves, not copies, so the caller and this record share them; a
     * null list stays null until an add method creates one. id, html, app_uuid and firebaseId stay
     * null and verified stays false.
     */
    public Data(long userId, String note, String pictureURL, ArrayList<DataByteArray> byteArrays, ArrayList<DataShortArray> shortArrays, ArrayList<DataIntArray> intArrays, ArrayList<DataFloatArray> floatArrays, long mobileAppId, int hr, Date time) {
        this.userId = userId;
        this.note = note;
        this.pictureURL = pictureURL;
        this.intArrays = intArrays;
        this.floatArrays = floatArrays;
        this.byteArrays = byteArrays;
        this.shortArrays = shortArrays;
        this.mobileAppId = mobileAppId;
        this.hr = hr;
        this.time = time;
    }

    /**
     * Leaves all four lists null and verified false; arrays can be attached afterwards with the
     * add methods.
     */
    public Data(long userId, String note, String pictureURL, long mobileAppId, int hr, Date time) {
        this.userId = userId;
        this.note = note;
        this.pictureURL = pictureURL;
        this.mobileAppId = mobileAppId;
        this.hr = hr;
        this.time = time;
    }

    /**
     * Like the six-argument constructor, but also sets verified.
     */
    public Data(long userId, String note, String pictureURL, long mobileAppId, int hr, Date time, boolean verified) {
        this.userId = userId;
        this.note = note;
        this.pictureURL = pictureURL;
        this.mobileAppId = mobileAppId;
        this.hr = hr;
        this.time = time;
        this.verified = verified;
    }
}
