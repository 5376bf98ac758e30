/*
 * Pairs one byte sample array with an fs value, a descr text and an optional reference back to its
 * parent Data record. Its getters and setters store and return the given references unchanged.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data;

public class DataByteArray {
    protected Data data;
    protected byte[] array;
    protected int fs;
    protected String descr;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }


    public byte[] getArray() {
        return array;
    }

    public void setArray(byte[] array) {
        this.array = array;
    }

    public int getFs() {
        return fs;
    }

    public void setFs(int fs) {
        this.fs = fs;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public DataByteArray(Data data, byte[] array, int fs,
                         String descr) {
        this.data = data;
        this.array = array;
        this.fs = fs;
        this.descr = descr;
    }

    /**
     * Leaves data null; Data.addByteArray does not fill it in, so call setData if the
     * back-reference is needed.
     */
    public DataByteArray(byte[] array, int fs,
                         String descr) {
        this.array = array;
        this.fs = fs;
        this.descr = descr;
    }

    public DataByteArray() {
    }
}
