/*
 * A custom Android View that draws a scrolling ECG of 1, 3 or 6 leads over a pink paper-style
 * grid. Callers push raw samples of lead I (and optionally II) through addECG. Each sample is run
 * through a per-lead IIR filter, one in every dcm samples is kept, a running mean is subtracted
 * and the result is scaled. The kept points are written to the tail of the screenData array after
 * older slots are shifted left, then postInvalidate schedules onDraw. screenData is only allocated
 * in onDraw's first pass, so addECG calls made before the view has drawn once throw inside their
 * try block and write nothing.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.ppg.Filters;
import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

/**
 * Electro-cardio graph view
 *
 */
public class ECGViewAnimated6Ch extends View implements View.OnClickListener {

    /**
     * Log tag shared by the onDraw error and size messages.
     */
    private static final String CTB = "CTB";
    private String message;
    private Paint paintECG;
    private Paint paintMessage;
    private Paint paintEcgGrid = new Paint();
    private Paint paintEcgLabel;
    /**
     * View width
     */
    private int W = 0;
    /**
     * View height
     */
    private int H = 0;
    /**
     * Evaluated at construction while W is still 0, so it starts at 0; onDraw and setChNum assign
     * the real row height.
     */
    int hStep = W / 6;
    /**
     * Y pixel of the centre of each trace row, (2k-1)/2 row heights from the top; for example H
     * 600 with 6 channels gives hStep 100, h1 50 and h6 550.
     */
    int h1, h2, h3, h4, h5, h6;
    /**
     * Pixels per dp in X direction
     */
    private int dpiX = 0;
    /**
     * Pixels per dp in Y direction
     */
    private int dpiY = 0;
    /**
     * Grid background, rendered once into a bitmap and blitted on every draw instead of redrawing
     * hundreds of lines each frame.
     */
    private Bitmap ecgGrid;
    /**
     * Labels are drawn this far right of the edge and this far above their row centre.
     */
    private float ECG_LABEL_OFFSET;
    /**
     * These defaults are overwritten in init with dp-scaled values.
     */
    private float TEXT_Y_OFFS = 17;
    private float TEXT_X_OFFS = 5;
    /**
     * Samples in the second long signal
     */
    int fs = 100;// - i.e. sampling frequency
    /**
     * Samples per small grid square
     */
    int nsInQ = 5;
    /**
     * Channel number, 6 for 6-channels are default
     */
    private int sigNo = 6;
    /**
     * ECG Data, screen data, depends on screen resolution
     */
    ECGData[] screenData = null;
    /**
     * Current position in array
     */
    int currInScreenArray = 0;
    /**
     * Accumulated raw values, used to compute the DC mean for the baseline
     */
    private double IavgAcc;
    /**
     * Raw lead II running sum; it pairs with IavgAcc and is cleared each time the means are
     * refreshed.
     */
    private double IIavgAcc;
    // Calc avg

    private double avgI;
    /**
     * Baseline subtracted from filtered lead II; while it is 0 the two-lead addECG writes no new
     * points.
     */
    private double avgII;
    /**
     * Raw samples accumulated since the last mean refresh; a refresh happens once it exceeds 1000.
     */
    private int avgCnt = 0;
    private Filters.IIRDb dcm4I = new Filters.IIRDb(
            new double[]{1, -2.9754221, 3.8060181, -2.5452529,
                    0.8811301, -0.1254306},
            new double[]{0.0012825810, 0.0064129050, 0.0128258100,
                    0.0128258100, 0.0064129050, 0.0012825810});
    /**
     * Same coefficients as dcm4I, but a separate instance for lead II.
     */
    private Filters.IIRDb dcm4II = new Filters.IIRDb(
            new double[]{1, -2.9754221, 3.8060181, -2.5452529,
                    0.8811301, -0.1254306},
            new double[]{0.0012825810, 0.0064129050, 0.0128258100,
                    0.0128258100, 0.0064129050, 0.0012825810});
    /**
     * Decimation coefficient.
     */
    int dcm = 4;

    public ECGViewAnimated6Ch(Context context) {
        super(context);
        init();
    }

    public ECGViewAnimated6Ch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Only stores the text; it appears on the next draw, which is requested here only when
     * postInvalidate is true.
     */
    public void setMessage(String message, boolean postInvalidate) {
        this.message = message;
        if (postInvalidate)
            this.postInvalidate();
    }

    private void init() {
        paintMessage = new Paint();
        paintMessage.setColor(Color.DKGRAY);
        paintMessage.setTextSize(Util.dpToPxX(getContext(), 15));

        paintEcgLabel = new Paint();
        paintEcgLabel.setColor(Color.DKGRAY);
        paintEcgLabel.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paintEcgLabel.setTextSize(Util.dpToPxX(getContext(), 12));

        // Paint for ECG signal
        paintECG = new Paint();
        // Message baseline and left offset, converted from dp so the text sits in the same place
        // on any screen density.
        TEXT_Y_OFFS = Util.dpToPxX(getContext(), 25);
        TEXT_X_OFFS = Util.dpToPxX(getContext(), 15);
        ECG_LABEL_OFFSET = Math.round(Util.dpToPxX(getContext(), 4.5f));

        paintECG.setColor(Color.BLUE);
        paintECG.setStyle(Paint.Style.STROKE);
        paintECG.setStrokeWidth(Util.dpToPxX(getContext(), 1.5f));

        // Calc average
        avgII = 0.;
        avgI = 0.;
    }

    /**
     * Set number of channels, recalculate row positions and reset averages
     *
     * @param sigNo
     */
    public void setChNum(int sigNo) {
        // Row centres can only be recomputed once the view has a size and the channel count
        // actually changes; otherwise onDraw's first pass computes them from sigNo.
        if (this.W > 0 && this.H > 0 && this.sigNo != sigNo) {
            this.hStep = this.H / sigNo;
            // The grid bitmap is not rebuilt here, so it keeps the spacing chosen in onDraw.
            this.nsInQ = 5;
            this.h1 = hStep / 2;
            this.h2 = hStep * 3 / 2;
            this.h3 = hStep * 5 / 2;
            this.h4 = hStep * 7 / 2;
            this.h5 = hStep * 9 / 2;
            this.h6 = hStep * 11 / 2;
        }
        this.sigNo = sigNo;
        // Zeroing the means stops addECG from writing new points until another block of more than
        // 1000 samples has produced a fresh mean; the sample accumulators are left as they are.
        this.avgII = 0.;
        this.avgI = 0.;
    }

    /**
     * Flattens every trace to the row centre and blanks the message. It does not request a redraw
     * itself.
     */
    public void clearScreen() {
        if (this.screenData != null) {
            for (int i = 0; i < this.screenData.length; i++) {
                this.screenData[i].setSameValue(0);
            }
        }
        this.message = "";
    }

    @Override
    public void onDraw(Canvas canvas) {
        /**
         * Draw image into canvas
         */

        try {
            // One-time setup on the first draw that sees a zero size; after that W and H stay
            // fixed, so a later size change does not resize the array or the grid.
            if (W == 0 || H == 0) {
                W = this.getWidth();
                H = this.getHeight();

                // Rounded up so one dp is at least one whole pixel; this sets the horizontal step
                // between slots and the vertical scale per unit of signal.
                this.dpiX = (int) Math.ceil(Util.dpToPxX(getContext(), 1));
                this.dpiY = (int) Math.ceil(Util.dpToPxY(getContext(), 1));
                this.hStep = this.H / this.sigNo;

                // 40 ms worth of samples at fs; with fs 100 this is 4 samples per small grid
                // square.
                nsInQ = (int) (this.fs * 0.04);
                this.h1 = hStep / 2;
                this.h2 = hStep * 3 / 2;
                this.h3 = hStep * 5 / 2;
                this.h4 = hStep * 7 / 2;
                this.h5 = hStep * 9 / 2;
                this.h6 = hStep * 11 / 2;
                Log.d(CTB, "WxH: " + W + "x" + H + " dpiX:" + dpiX + " "
                        + Util.dpToPxX(getContext(), 1) + " nsInQ:"
                        + this.nsInQ + " fs:" + this.fs);

                if (ecgGrid == null) {
                    ecgGrid = drawECGGrid(W, H, dpiX, nsInQ);
                }
                // Create screen data
                this.screenData = new ECGData[W / this.dpiX];
                for (int i = 0; i < this.screenData.length; i++) {
                    this.screenData[i] = new ECGData();
                }

            }
        } catch (Exception e) {
            // A setup failure skips the rest of this frame.
            Log.e(CTB, "ERROR in onDraw", e);
            return;
        }
        try {
            /*
             * Draw EGC grid
			 */
            canvas.drawBitmap(ecgGrid, 0, 0, paintEcgGrid);
            // setMessage may store null, so the null check is needed before drawing the text.
            if (message != null)
                canvas.drawText(this.message, this.TEXT_X_OFFS, this.TEXT_Y_OFFS,
                        this.paintMessage);
            /*
             * Draw ECG signal
			 */
            if (this.screenData != null && this.screenData[0] != null) {
			    /*
			     * Draws ECG labels
				 */
                switch (this.sigNo) {
                    // Each label is drawn ECG_LABEL_OFFSET above its row centre. Any other sigNo
                    // draws no labels and no traces.
                    case 1:
                        canvas.drawText("I", this.ECG_LABEL_OFFSET, this.h1
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        break;
                    case 3: {
                        canvas.drawText("I", this.ECG_LABEL_OFFSET, this.h1
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("II", this.ECG_LABEL_OFFSET, this.h2
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("III", this.ECG_LABEL_OFFSET, this.h3
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        break;
                    }
                    case 6: {
                        canvas.drawText("I", this.ECG_LABEL_OFFSET, this.h1
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("II", this.ECG_LABEL_OFFSET, this.h2
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("III", this.ECG_LABEL_OFFSET, this.h3
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("aVR", this.ECG_LABEL_OFFSET, this.h4
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("aVL", this.ECG_LABEL_OFFSET, this.h5
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                        canvas.drawText("aVF", this.ECG_LABEL_OFFSET, this.h6
                                - this.ECG_LABEL_OFFSET, paintEcgLabel);
                    }
                    break;
                }
                // Each step joins slot i to slot i+1 with a line segment dpiX pixels wide.
                for (int i = 0; (i + 1) * this.dpiX < W; i++) {
                    switch (this.sigNo) {
                        case 1: {
                            // Screen y grows downward, so a value is subtracted from the row
                            // centre and positive values are drawn upward; value 10 with dpiY 3
                            // and h1 50 is drawn at y 20.
                            canvas.drawLine(i * this.dpiX, (int) (this.h1 - this.dpiY
                                            * this.screenData[i].I), (i + 1)
                                            * this.dpiX, (int) (this.h1 - this.dpiY
                                            * screenData[i + 1].I), paintECG);
                            break;
                        }
                        case 3: {

                            // With three channels hStep is H/3, so only h1 to h3 fall inside the
                            // view.
                            canvas.drawLine(i * this.dpiX, (int) (this.h1 - this.dpiY
                                            * this.screenData[i].I), (i + 1)
                                            * this.dpiX, (int) (this.h1 - this.dpiY
                                            * screenData[i + 1].I), paintECG);

                            canvas.drawLine(i * this.dpiX, (int) (this.h2 - this.dpiY
                                            * this.screenData[i].II), (i + 1)
                                            * this.dpiX, (int) (this.h2 - this.dpiY
                                            * screenData[i + 1].II), paintECG);
                            canvas.drawLine(i * this.dpiX, (int) (this.h3
                                            - this.dpiY * this.screenData[i].III),
                                    (i + 1) * this.dpiX, (int) (this.h3 - this.dpiY
                                            * screenData[i + 1].III), paintECG);
                            break;
                        }
                        case 6: {
                            /**
                             * I-channel
                             */
                            canvas.drawLine(i * this.dpiX, (int) (this.h1 - this.dpiY
                                            * this.screenData[i].I), (i + 1)
                                            * this.dpiX, (int) (this.h1 - this.dpiY
                                            * screenData[i + 1].I), paintECG);
                            /**
                             * II-channel
                             */
                            canvas.drawLine(i * this.dpiX, (int) (this.h2 - this.dpiY
                                            * this.screenData[i].II), (i + 1)
                                            * this.dpiX, (int) (this.h2 - this.dpiY
                                            * screenData[i + 1].II), paintECG);
                            /**
                             * III-channel
                             */
                            canvas.drawLine(i * this.dpiX, (int) (this.h3 - this.dpiY
                                            * this.screenData[i].III), (i + 1)
                                            * this.dpiX, (int) (this.h3 - this.dpiY
                                            * screenData[i + 1].III), paintECG);
                            /**
                             * aVR-channel
                             */
                            canvas.drawLine(i * this.dpiX, (int) (this.h4 - this.dpiY
                                            * this.screenData[i].aVR), (i + 1)
                                            * this.dpiX, (int) (this.h4 - this.dpiY
                                            * screenData[i + 1].aVR), paintECG);
                            /**
                             * aVL-channel
                             */
                            canvas.drawLine(i * this.dpiX, (int) (this.h5 - this.dpiY
                                            * this.screenData[i].aVL), (i + 1)
                                            * this.dpiX, (int) (this.h5 - this.dpiY
                                            * this.screenData[i + 1].aVL), paintECG);
                            /**
                             * aVF-channel
                             */
                            canvas.drawLine(i * this.dpiX, (int) (this.h6 - this.dpiY
                                            * this.screenData[i].aVF), (i + 1)
                                            * this.dpiX, (int) (this.h6 - this.dpiY
                                            * screenData[i + 1].aVF), paintECG);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CTB, "ERROR in onDraw", e);
        }
    }

    /**
     * Get RAW screen data.
     * <p/>
     * The array has one entry per dpiX pixels of screen width
     *
     * @return
     */
    public ECGData[] getScreenData() {
        return screenData;
    }

    /**
     * Add ECG data into screen data array
     *
     * @param dataI
     * @param dataII
     * @param size
     * @param zoomCoeff
     */
    public void addECG(double[] dataI, double[] dataII, int size,
                       float zoomCoeff) {
        try {
            // Decimated points added per call: size 40 with dcm 4 gives 10 slots, size 41 gives 11
            // (i = 0, 4, ..., 40). The write loop below fills one slot per dcm inputs, starting at
            // screenData.length - beginCnt.
            int beginCnt = (size + this.dcm - 1) / this.dcm;
            // Make place for new data in the end of buffer
            for (int i = 0; i < this.screenData.length
                    - beginCnt; i++) {
                // Shifts each slot left by beginCnt, oldest first so no source is overwritten
                // before it is copied; the last beginCnt slots keep their old contents until they
                // are overwritten below.
                this.screenData[i].setValues(this.screenData[i
                        + beginCnt]);
            }
            int shiftCounter = 0;
            double VI, VII;
            // The filter is called for every input sample, not only the kept ones.
            for (int i = 0; i < size; i++) {
                VI = dcm4I.process(dataI[i]);
                VII = dcm4II.process(dataII[i]);
                // Keeps samples 0, dcm, 2·dcm and so on. No point is written until both means have
                // been computed, so until then the tail slots keep whatever they held.
                if (i % this.dcm == 0
                        && this.avgI != 0
                        && this.avgII != 0) { // Filter and decimate by dcm
                    // shiftCounter runs from 0 to beginCnt-1, which fills exactly the freed tail,
                    // because the number of kept indices equals ceil(size/dcm).
                    ECGData data = this.screenData[this.screenData.length
                            - beginCnt + shiftCounter++];
                    data.setValues(
                            zoomCoeff * (VI - this.avgI),
                            zoomCoeff * ((VII - this.avgII)));
                }
                // The mean uses raw, unfiltered input, and it is subtracted from the filtered
                // values above.
                this.IavgAcc += dataI[i];
                this.IIavgAcc += dataII[i];
            }
            this.avgCnt += size;
            // The first refresh takes the block mean directly. Later refreshes average the block
            // mean with the old mean; for example an old mean of 100 and a block mean of 110 give
            // 105.
            if (this.avgCnt > 1000) {
                if (this.avgI == 0) {
                    this.avgI = this.IavgAcc / avgCnt;
                    this.avgII = this.IIavgAcc / avgCnt;
                } else {
                    this.avgI = (this.IavgAcc / avgCnt + this.avgI) / 2;
                    this.avgII = (this.IIavgAcc / avgCnt + this.avgII) / 2;
                }
                // The counter and sums are reset so the next block starts fresh.
                avgCnt = 0;
                this.IavgAcc = this.IIavgAcc = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so a frame is requested for every call.
        postInvalidate();
    }

    /**
     * Add ECG data into screen data array
     *
     * @param dataI
     * @param size
     * @param zoomCoeff
     */
    public void addECG(double[] dataI, int size, double zoomCoeff) {
        try {
            // Same decimation count as the two-lead version; for example size 10 with dcm 4 keeps
            // indices 0, 4 and 8, which gives 3 slots.
            int beginCnt = (size + this.dcm - 1) / this.dcm;
            // Make place for new data in the end of buffer
            for (int i = 0; i < this.screenData.length
                    - beginCnt; i++) {
                this.screenData[i].setValues(this.screenData[i
                        + beginCnt]);
            }
            int shiftCounter = 0;
            double VI;
            for (int i = 0; i < size; i++) {
                VI = dcm4I.process(dataI[i]);
                if (i % this.dcm == 0
                        && this.avgI != 0) { // Filter and decimate by dcm
                    ECGData data = this.screenData[this.screenData.length
                            - beginCnt + shiftCounter++];
                    data.setI(zoomCoeff * (VI - this.avgI));
                }
                this.IavgAcc += dataI[i];
            }
            this.avgCnt += size;
            if (this.avgCnt > 1000) {
                if (this.avgI == 0) {
                    this.avgI = this.IavgAcc / avgCnt;

                } else {
                    this.avgI = (this.IavgAcc / avgCnt + this.avgI) / 2;

                }
                avgCnt = 0;
                this.IavgAcc = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        postInvalidate();
    }

    /**
     * Renders the background grid once: white fill, a light line every stepX pixels, and a darker
     * line every fifth step.
     */
    private Bitmap drawECGGrid(int W, int H, int dpiX, int nsInQ) {
        try {
            // Side of a small square in pixels; for example dpiX 3 and nsInQ 4 give 12 px squares
            // and 60 px large squares.
            int stepX = dpiX * nsInQ;
            Bitmap bgImage = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bgImage);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            paint.setStyle(Paint.Style.STROKE);
            // x = 0 is always a major line, so the light colour is set there before any minor line
            // is drawn; until then the paint is still white from the fill.
            for (int x = 0; x < W; x += stepX) {
                if (x % (stepX * 5) == 0) {
                    paint.setColor(Color.rgb(200, 180, 180));
                    canvas.drawLine(x, 0, x, H, paint);
                    paint.setColor(Color.rgb(250, 200, 200));
                } else {
                    canvas.drawLine(x, 0, x, H, paint);
                }
            }
            // The horizontal lines use the same stepX as the vertical ones, so the squares are
            // square.
            for (int y = 0; y < H; y += stepX) {
                if (y % (stepX * 5) == 0) {
                    paint.setColor(Color.rgb(200, 180, 180));
                    canvas.drawLine(0, y, W, y, paint);
                    paint.setColor(Color.rgb(250, 200, 200));
                } else {
                    canvas.drawLine(0, y, W, y, paint);
                }
            }
            return bgImage;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller receives null and the grid stays unset.
            return null;
        }
    }

    /**
     * Values of all six leads at one screen slot. Public fields are read directly by onDraw.
     */
    public static class ECGData {
        public ECGData() {
        }

        public enum ECG_TYPE {
            I_CH, II_CH, THREE_SIX_CH, TWELVE_CH
        }

        ;

        public ECGData(double I, double II) {
            this.I = I;
            this.II = II;
            this.III = II - I;
            this.aVR = this.III / 2 - II;
            this.aVL = this.II / 2 - this.III;
            this.aVF = (this.III + this.II) / 2;
            this.type = ECG_TYPE.THREE_SIX_CH;
        }

        /**
         * Stores d in II only for II_CH; every other type, and null, stores it in I. The type
         * field is not set here, so it stays I_CH.
         */
        public ECGData(double d, ECG_TYPE type) {
            if (type == null)
                this.I = d;
            else
                switch (type) {
                    case I_CH:
                        this.I = d;
                        break;
                    case II_CH:
                        this.II = d;
                        break;
                    case THREE_SIX_CH:
                        this.I = d;
                        break;
                    case TWELVE_CH:
                        this.I = d;
                        break;
                }
        }

        /**
         * Only the two-lead constructor changes this default; the copy constructor and the setters
         * leave it alone.
         */
        private ECG_TYPE type = ECG_TYPE.I_CH;
        public double I;
        public double II;
        public double III;
        public double aVR;
        public double aVL;
        public double aVF;

        /**
         * Copies the six lead values but not the type.
         */
        public ECGData(ECGData in) {
            this.I = in.I;
            this.II = in.II;
            this.III = in.III;
            this.aVF = in.aVF;
            this.aVL = in.aVL;
            this.aVR = in.aVR;
        }

        /**
         * Divides in place and returns this so calls can be chained; a scale of 0 yields
         * infinities or NaN under double arithmetic.
         */
        public ECGData scaleDiv(double scale) {
            this.I = this.I / scale;
            this.II = this.II / scale;
            this.III = this.III / scale;
            this.aVF = this.aVF / scale;
            this.aVL = this.aVL / scale;
            this.aVR = this.aVR / scale;
            return this;
        }

        /**
         * Used by addECG to shift slots; it copies values between existing objects, so the array
         * slots themselves never change identity.
         */
        public ECGData setValues(ECGData dt) {
            this.I = dt.I;
            this.II = dt.II;
            this.III = dt.III;
            this.aVF = dt.aVF;
            this.aVL = dt.aVL;
            this.aVR = dt.aVR;
            return this;

        }

        /**
         * Same lead derivation as the two-lead constructor, applied to an existing object.
         */
        public ECGData setValues(double I, double II) {
            this.I = I;
            this.II = II;
            this.III = II - I;
            this.aVR = this.III / 2 - II;
            this.aVL = this.II / 2 - this.III;
            this.aVF = (this.III + this.II) / 2;
            return this;
        }

        /**
         * Same value for a-la straight line
         *
         * @param sameAll
         * @return
         */
        public ECGData setSameValue(int sameAll) {
            // Gives every lead the same value; with 0 each trace lies flat on its row centre.
            this.I = this.II = this.III = this.aVF = this.aVL = this.aVR = sameAll;
            return this;
        }

        public ECG_TYPE getTypeECGData() {
            return type;
        }

        @Override
        public String toString() {
            // Tab-separated in the order I, II, III, aVR, aVL, aVF.
            return this.I + "\t" + this.II + "\t" + this.III + "\t"
                    + this.aVR + "\t" + this.aVL + "\t" + this.aVF;
        }

        public String toStringIII() {
            return this.I + " \t" + this.II + " \t" + this.III;
        }

        public double getI() {
            return I;
        }

        public double getII() {
            return II;
        }

        public double getIII() {
            return III;
        }

        public double getaVR() {
            return aVR;
        }

        public double getaVL() {
            return aVL;
        }

        public double getaVF() {
            return aVF;
        }

        public void setI(double i) {
            I = i;
        }

        public void setII(double ii) {
            II = ii;
        }

        public void setIII(double iii) {
            III = iii;
        }

        public void setaVR(double aVR) {
            this.aVR = aVR;
        }

        public void setaVL(double aVL) {
            this.aVL = aVL;
        }

        public void setaVF(double aVF) {
            this.aVF = aVF;
        }

    }


    /**
     * Required by View.OnClickListener; a click has no effect.
     */
    @Override
    public void onClick(View v) {

    }
}
