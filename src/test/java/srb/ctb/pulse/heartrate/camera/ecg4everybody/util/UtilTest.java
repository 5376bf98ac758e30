/*
 * Checks Util's numeric helpers on small arrays with worked values: range sums, minimum and
 * maximum indices, peaks, in-place centring and scaling, dispersions, powers of two and the
 * relative difference of two values. It also parses an IP geolocation answer and a sync answer
 * into an HRDataDb record.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.junit.Test;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.db_hist.HRDataDb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class UtilTest {
    private static final double E = 1e-9;

    @Test
    public void rangeIsHalfOpenAndEndZeroMeansWholeArray() {
        double[] a = {1, 5, 2, 8, 3};
        int[] n = {1, 5, 2, 8, 3};
        // An end of 0 means the whole array, so the sum is 1+5+2+8+3 = 19; the end is excluded, so
        // [1,3) sums 5+2 = 7 and [2,0) sums 2+8+3 = 13.
        assertEquals(19, Util.getSum(a, 0, 0), E);
        assertEquals(7, Util.getSum(a, 1, 3), E);
        assertEquals(13, Util.getSum(n, 2, 0), E);
        assertEquals(2, Util.getMin(a, 1, 3), E);
        assertEquals(3, Util.getMaxInd(a, 0, 0));
        assertEquals(1, Util.getMaxInd(n, 0, 3));
        assertEquals("1, 5, 2, 8, 3", Util.logArrayRound(n, 0, 0, 1));
        // Values are scaled by the last argument: elements 1 and 2 of {1,5,2}, times 10, give "50,
        // 20".
        assertEquals("50, 20", Util.logArrayRound(new float[]{1, 5, 2}, 1, 3, 10));
    }

    @Test
    public void maxPeakIsTheHighestPositiveLocalMaximumOrMinusOne() {
        double[] a = {0, 3, 1, 9, 2, 7, 10};
        // In {0,3,1,9,2,7,10} the local maxima are 3 at index 1 and 9 at index 3; the last 10 has
        // no right neighbour, so it is no peak; flat or only rising arrays give -1.
        assertEquals(3, Util.getMaxPeakInd(a, 0, 0));
        assertEquals(1, Util.getMaxPeakInd(a, 0, 3));
        assertEquals(2, Util.getMaxPeakInd(new int[]{0, 1, 4, 1, 0}, 1, 4));
        assertEquals(-1, Util.getMaxPeakInd(new int[]{0, 0, 0, 0}, 0, 0));
        assertEquals(-1, Util.getMaxPeakInd(new double[]{1, 2, 3, 4}, 0, 0));
    }

    @Test
    public void inPlaceHelpersChangeOnlyTheRange() {
        double[] a = {2, 4, 6, 100};
        // removeAvg on [0,3) subtracts the mean 4, giving -2, 0, 2, and index 3 keeps 100;
        // scaleLinear then maps -2 to .001 and 2 to 1, so 0 becomes .001 + 0.5 × .999 = .5005.
        Util.removeAvg(a, 0, 3);
        assertArrayEquals(new double[]{-2, 0, 2, 100}, a, E);
        Util.scaleLinear(a, 0, 3, .001, 1);
        assertArrayEquals(new double[]{.001, .5005, 1, 100}, a, E);
        double[] b = {2, 4, 6};
        Util.remAvg(b, 0, 0);
        Util.scaleLinear(b, 0, 0, -1, 1);
        assertArrayEquals(new double[]{-1, 0, 1}, b, E);
        double[] flat = {5, 5};
        // A constant range maps every element to the lower bound rather than to NaN.
        Util.scaleLinear(flat, 0, 0, .001, 1);
        assertArrayEquals(new double[]{.001, .001}, flat, E);
        double[] c = {-4, 2};
        // Division is by the largest absolute value, 4: -4 becomes -1 and 2 becomes .5.
        Util.scaleMax(c, 0, 0, 1);
        assertArrayEquals(new double[]{-1, .5}, c, E);
    }

    @Test
    public void dispersionsAndPowersOfTwo() {
        assertEquals(1, Util.getVar(new float[]{1, 3, 1, 3}), E);
        // getVar of {1,3,1,3} averages the squared deviations from 2, giving 1; getVarLike from
        // index 1 sums them without dividing: {1,3,0} around 4/3 gives 1/9 + 25/9 + 16/9 = 14/3.
        assertEquals(14 / 3.0, Util.getVarLike(new double[]{0, 1, 3, 0}, 1, 0), E);
        assertEquals(2, Util.nextPowerOf2(2));
        assertEquals(4, Util.nextPowerOf2(3));
        assertEquals(512, Util.nextPowerOf2(512));
        assertEquals(1024, Util.nextPowerOf2(513));
    }

    @Test
    public void relDifIsASymmetricPercentOfTheSmaller() {
        // The difference is a percent of the smaller value: 200 of 800 is 25 in either order; a
        // zero or negative value must not yield anything below 55.
        assertEquals(25, Util.relDif(800, 1000), E);
        assertEquals(25, Util.relDif(1000, 800), E);
        assertEquals(0, Util.relDif(700, 700), E);
        assertFalse(Util.relDif(-1, 800) < 55);
        assertFalse(Util.relDif(0, 800) < 55);
    }

    @Test
    public void removeAvgGain2IntCentresScalesAndRounds() {
        // The mean 2 is removed and the rest multiplied by 100, so 0.5 becomes -150; in {0, 0.014}
        // the mean .007 leaves ±0.7, which rounds to ±1.
        assertArrayEquals(new int[]{-150, 0, 150}, Util.removeAvgGain2Int(new double[]{0.5, 2, 3.5}, 100));
        assertArrayEquals(new int[]{-1, 1}, Util.removeAvgGain2Int(new double[]{0, 0.014}, 100));
    }

    @Test
    public void serverAnswersParse() throws JSONException {
        Util.Geo g = new Util.Geo("{\"status\":\"success\",\"country\":\"Serbia\",\"countryCode\":\"RS\","
                + "\"city\":\"Belgrade\",\"lat\":44.8,\"lon\":20.47}");
        // toString joins country code, country, city and lat,lon; any status other than success
        // makes the constructor throw JSONException.
        assertEquals("RS Serbia Belgrade 44.8,20.47", g.toString());
        try {
            new Util.Geo("{\"status\":\"fail\"}");
            fail();
        } catch (JSONException expected) {
        }
        HRDataDb r = new Gson().fromJson("{\"records\":[{\"id\":12,\"ts\":5,\"hr\":60,\"rmssd\":40,\"activity\":5,"
                + "\"heartbeats_timestamps\":[1000,1800]}]}", Util.SyncResponse.class).records[0].toDbData();
        // toDbData keeps server id 12 as the string "12" and maps activity code 5 to
        // "Post-Exercising".
        assertEquals("12", r.getCsDataId());
        assertEquals("Post-Exercising", r.getActivity());
        assertEquals(60, r.getHr());
    }
}
