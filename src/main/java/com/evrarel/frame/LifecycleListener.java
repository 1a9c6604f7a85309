/*
 * Declares two no-argument callbacks that implementers supply: onStart and onStop.
 */
package com.evrarel.frame;

/**
 * app组件生命周期回调接口
 */
public interface LifecycleListener {
    public void onStart();
    public void onStop();
}
