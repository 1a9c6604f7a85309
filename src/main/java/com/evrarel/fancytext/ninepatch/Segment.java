package com.evrarel.fancytext.ninepatch;

/**
 * A run of black marker pixels along one edge of a nine-patch bitmap,
 * measured without the one-pixel border.
 */
public class Segment {
    /**
     * Offset of the first marked pixel, counted from the first pixel inside the border.
     */
    public int start;
    /**
     * Offset just past the last marked pixel, so end minus start is the run length.
     */
    public int end;
}
