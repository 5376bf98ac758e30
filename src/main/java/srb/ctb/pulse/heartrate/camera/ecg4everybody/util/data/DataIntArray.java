/*
 * Pairs one int sample array with an fs value, a descr text and a reference to its parent Data
 * record. Its getters and setters keep the given array itself rather than a copy.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data;

public class DataIntArray {
    protected Data data;
    protected int[] array;
    protected int fs;
    protected String descr;

    /**
     * Leaves every field unset: array, descr and data null, fs 0.
     */
    public DataIntArray() {
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public int[] getArray() {
        return array;
    }

    public void setArray(int[] array) {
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

    public DataIntArray(Data data, int[] array, int fs,
                        String descr) {
        this.data = data;
        this.array = array;
        this.fs = fs;
        this.descr = descr;
    }
}
