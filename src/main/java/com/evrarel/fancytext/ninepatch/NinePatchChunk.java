/*
 * Holds the padding and stretch segments of a nine-patch and writes them as a byte chunk. The
 * chunk is a header with the segment and color counts, the padding, each segment's start and end,
 * then one int per color. toByteArray sizes the buffer from the segment lists, so the lists and
 * the padding must be filled before it is called.
 */
package com.evrarel.fancytext.ninepatch;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Stretch regions and padding of a nine-patch, serialized into the chunk format
 * that {@link android.graphics.drawable.NinePatchDrawable} accepts.
 */
public class NinePatchChunk {

    public Rect padding = new Rect();

    public ArrayList<Segment> horizontalSegments = new ArrayList<>();

    public ArrayList<Segment> verticalSegments = new ArrayList<>();


    /**
     * Number of color ints written after the segments. Example: 2 and 1 segments are swapped to
     * v=2, h=1, giving 9 + 6 = 15; 2 and 2 give 15 + (6 + 4) = 25; two empty lists work out to 1.
     */
    private int computeColorCount(int v, int h) {
        if (v == 1 && h == 1) {
            return 9;
        }
        if (v < h) {
            int t = h;
            h = v;
            v = t;
        }
        int res = 9 + (v - 1) * 6;
        if (h == 1) {
            return res;
        }
        res += (h - 1) * (6 + 4 * (v - 1));
        return res;
    }

    public byte[] toByteArray() {
        int size = computeColorCount(horizontalSegments.size(), verticalSegments.size());
        // 4 header bytes followed by 7 ints, then the segments and one int per color
        ByteBuffer rt = ByteBuffer.allocate(32 + 4 * horizontalSegments.size() * 2 + 4 * verticalSegments.size() * 2 + 4 * size);
        rt.order(ByteOrder.nativeOrder());
        rt.put(Integer.valueOf(1).byteValue());
        rt.put(Integer.valueOf(horizontalSegments.size() * 2).byteValue());
        rt.put(Integer.valueOf(verticalSegments.size() * 2).byteValue());
        rt.put(Integer.valueOf(size).byteValue());
        rt.putInt(0);
        rt.putInt(0);
        rt.putInt(padding.left);
        rt.putInt(padding.right);
        rt.putInt(padding.top);
        rt.putInt(padding.bottom);
        rt.putInt(0);
        for (Segment seg : horizontalSegments) {
            rt.putInt(seg.start);
            rt.putInt(seg.end);
        }
        for (Segment seg : verticalSegments) {
            rt.putInt(seg.start);
            rt.putInt(seg.end);
        }
        for (int i = 0; i < size; i++) {
            rt.putInt(1);
        }
        return rt.array();
    }
}
