/*
 * Pairs one short sample array with an fs value, a descr text and an optional reference back to
 * its parent Data record. Its getters and setters store and return the given references unchanged.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data;

public class DataShortArray {
    protected Data data;
    protected short[] array;
    protected int fs;
    protected String descr;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }


    public short[] getArray() {
        return array;
    }

    public void setArray(short[] array) {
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

    public DataShortArray(Data data, short[] array, int fs,
                          String descr) {
        this.data = data;
        this.array = array;
        this.fs = fs;
        this.descr = descr;
    }

    /**
     * Leaves data null, since Data.addShortArray does not set it; call setData to link the parent
     * record.
     */
    public DataShortArray(short[] array, int fs,
                          String descr) {
        this.array = array;
        this.fs = fs;
        this.descr = descr;
    }

    public DataShortArray() {
    }
}
