/*
 * Tracks which parts of an integer interval are still unmarked, as a list of ranges that shrink,
 * split or vanish as marked ranges are cut out of them; ReorderableJList uses it to find the
 * vertical bands that no drawn row covered.
 */
package utils.swing.components.animated.jlist;

import java.util.ArrayList;

/**
 * Class that remembers ranges between a minimum and a maximum, and keeps track of unmarked ones.
 */
public class Range1D
{
    /**
     * A span from start up to end, with end excluded: it counts as empty once start is no longer
     * below end.
     */
    class Range
    {
        int start;
        int end;

        public Range( int start , int end )
        {
            this.start = start;
            this.end = end;
        }

        public String toString()
        {
            return start + " -> " + end;
        }

        public boolean isEmpty()
        {
            return start >= end;
        }
    }

    /**
     * Holds Range objects in ascending order without overlaps; the single starting range is only
     * ever trimmed, removed or split in place, which keeps that order.
     */
    private ArrayList unmarkedRanges = new ArrayList();

    public Range1D( int min , int max )
    {
        unmarkedRanges.add( new Range( min , max ) );
    }

    /**
     * Returns a new array of the current ranges, so later marking does not change the array's
     * length or order.
     */
    public Range[] getUnmarkedRanges()
    {
        Range[] result = new Range[unmarkedRanges.size()];
        unmarkedRanges.toArray( result );
        return result;
    }

    /**
     * Cuts [start, end) out of every unmarked range it meets: a range that strictly contains it is
     * split in two, a range it does not reach is left alone, and any other range is trimmed on the
     * overlapping side and dropped once empty.
     */
    public void markRange( int start , int end )
    {
        for (int i = 0; i < this.unmarkedRanges.size(); i++) {
            Range unmarked = (Range) unmarkedRanges.get( i );
            if (unmarked.start < start && unmarked.end > end) {
                Range left = new Range( unmarked.start , start );
                Range right = new Range( end , unmarked.end );
                unmarkedRanges.remove( i );
                if ( !left.isEmpty() )
                    unmarkedRanges.add( i++ , left );
                if ( !right.isEmpty() )
                    unmarkedRanges.add( i++ , right );
                // Steps back one so that the loop's increment lands just after the inserted
                // pieces, which already lie outside the marked span.
                i--;
            } else if (unmarked.end < start || end < unmarked.start) {
                //out
            } else {
                // A range beginning before the marked span keeps its left part; otherwise it keeps
                // whatever lies after end, which leaves it empty when end reaches its end.
                if (unmarked.start < start)
                    unmarked.end = start;
                else
                    unmarked.start = end;

                if ( unmarked.isEmpty() )
                {
                    unmarkedRanges.remove( i );
                    i--;
                }

            }
        }
    }

    /**
     * Trace: [-50,50] becomes [-40,50], stays so for 100..200, becomes [-40,40], then splits into
     * [-40,0] and [10,40].
     */
    static public void main( String[] args )
    {
        Range1D range = new Range1D( -50 , 50 );
        System.out.println( range.unmarkedRanges );
        range.markRange( -60 , -40 );
        System.out.println( range.unmarkedRanges );
        range.markRange( 100 , 200 );
        System.out.println( range.unmarkedRanges );
        range.markRange( 40 , 60 );
        System.out.println( range.unmarkedRanges );
        range.markRange( 0 , 10 );
        System.out.println( range.unmarkedRanges );
    }
    
}
