/*
 * Holds one aligned pair of source and target segment arrays, stored by setSegments and returned
 * as the same array references.
 */
package com.fentanix.wkalign;

import com.fentanix.alignment.AlignedSeg;
import com.fentanix.alignment.Segment;

public class WKAlignedSeg implements AlignedSeg {

    Segment srcSegs[];
    Segment tgtSegs[];

    /**
     * Both fields start null, so setSegments must run before either count is read.
     */
    public int getNumSrcSegs()
    {
        return srcSegs.length;
    }

    public int getNumTgtSegs()
    {
        return tgtSegs.length;
    }

    public void setSegments(Segment sources[], Segment targets[])
    {
        srcSegs = sources;
        tgtSegs = targets;
    }

    public Segment[] getSrcSegments()
    {
        return srcSegs;
    }

    public Segment[] getTgtSegments()
    {
        return tgtSegs;
    }
}
