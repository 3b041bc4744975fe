package torn.editor.common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

/**
 * A small pool of reusable <code>Segment</code>s for reading document text
 * without allocating a new segment on every call.
 */
public final class SegmentCache {

    private static final List<Segment> freeSegments = new ArrayList<Segment>();

    private SegmentCache() {
    }

    /**
     * Returns a free segment from the pool, or a new one when none is free.
     */
    public static synchronized Segment getSegment() {
        int size = freeSegments.size();
        return size > 0 ? freeSegments.remove(size - 1) : new Segment();
    }

    /**
     * Clears the segment and returns it to the pool.
     */
    public static synchronized void releaseSegment(Segment segment) {
        segment.array = null;
        segment.offset = 0;
        segment.count = 0;
        freeSegments.add(segment);
    }
}
