// Stand-in for part of com.jcodecraeer:xrecyclerview, which no registry here serves. Written from
// its callers: the progress styles passed to XRecyclerView.setLoadingMoreProgressStyle.
package com.jcodecraeer.xrecyclerview;

public class ProgressStyle {
    public static final int SysProgress = -1;
    public static final int BallSpinFadeLoader = 22;
}
