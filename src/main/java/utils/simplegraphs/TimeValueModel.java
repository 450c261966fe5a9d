package utils.simplegraphs;

/**
 * A fixed-size ring buffer of time/value pairs.
 */
public class TimeValueModel {

    /**
     * currentIndex is the next slot to write; total climbs to the capacity and then stays there.
     */
    private long[] times = new long[0];
    private double[] values = new double[0];
    private int currentIndex = 0;
    private int total = 0;

    // use of a primitive set of arrays like this should be faster than an array of objects
    // and better for GC, though caution if using large datasets
    // -1 switches overwriting of close entries off
    long overwriteEntriesWithinMS = -1;

    boolean ignoreNaN = false;

    /**
     * Make subsequent entries within this timespan overwrite existing data points.
     * Use case: when input points arrive closer together than needed, but you still want to
     * capture the shape, close input point samples can be compressed into one point
     * (the larger value is kept).
     * @param ms default = -1 = switch off
     */
    public void setOverwriteEntriesWithinMS(long ms){
        overwriteEntriesWithinMS = ms;
    }

    /**
     * Ignore any double data points that are NaN (not a number) or infinite
     * @param b true to ignore such points
     */
    public void setIgnoreNaNorInfinity(boolean b) {
        this.ignoreNaN = b;
    }

    /**
     * Capacity must be at least 1; with 0 the first stored point throws.
     */
    public TimeValueModel(int maxSize){
        times = new long[maxSize];
        values = new double[maxSize];
        currentIndex = 0;
    }

    public void addData(long time, double value){
        if(ignoreNaN) {
            if(Double.isNaN(value))return;
            if(Double.isInfinite(value))return;
        }
        // Times earlier than the last one also count as within the window. A merged point keeps
        // the earlier timestamp.
        if(overwriteEntriesWithinMS != -1 && time-getLastTime() < overwriteEntriesWithinMS) {
            // within the timespan: keep the larger value in the last entry
            int lastIndex = (currentIndex + values.length - 1) % values.length;
            if(total > 0 && !Double.isNaN(value) && (value > values[lastIndex] || Double.isNaN(values[lastIndex])))
                values[lastIndex] = value;
            return;
        }
        times[currentIndex] = time;
        values[currentIndex] = value;
        // Example: capacity 3 after 5 adds, currentIndex is 2 and slot 2 holds the oldest point.
        if(total<times.length)total++;
        currentIndex = (currentIndex+1)%times.length;
    }

    public int getSize(){
        return total;
    }

    /**
     * Index 0 is the oldest point. Once the buffer is full, that point sits at currentIndex.
     */
    public long getTime(int index){
        if(total<times.length) {
            return times[index];
        } else {
            int localIndex = (currentIndex + index) % times.length;
            return times[localIndex];
        }
    }

    public double getValue(int index){
        if(total<values.length) {
            return values[index];
        } else {
            int localIndex = (currentIndex + index) % times.length;
            return values[localIndex];
        }
    }

    public long getLastTime(){
        // currentIndex 0 with data present means the last write went to the final slot.
        if(currentIndex == 0) {
            if(total == 0){
                return 0;
            } else {
                return times[times.length-1];
            }
        }
        return times[currentIndex-1];
    }
    public double getLastValue(){
        if(currentIndex == 0) {
            if(total == 0){
                // Empty gives NaN here but 0 from getLastTime.
                return Double.NaN;
            } else {
                return values[values.length-1];
            }
        }
        return values[currentIndex-1];
    }
}
