package srb.ctb.pulse.heartrate.camera.ecg4everybody.util.data;

/**
 * One float array with its fs and descr, the float sibling of DataIntArray. The array is kept by
 * reference, not copied.
 */
public class DataFloatArray {
    protected Data data;
    protected float[] array;
    protected int fs;
    protected String descr;

    public DataFloatArray(Data data, float[] array, int fs, String descr) {
        this.data = data;
        this.array = array;
        this.fs = fs;
        this.descr = descr;
    }
}
