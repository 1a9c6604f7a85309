package com.evrarel.frame.http.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * 图片显示目标，提供ImageView
 */
public interface ImageTarget {

	/** 目标是否还有效 */
	public boolean isValid();
	/** 获取Context对象 */
	public Context getAppContext();
	/** 获取当前请求 */
	public ImageRequest getImage();
	/** 获取当前的显示View对象{@link ImageView} */
	public ImageView getView();
	/** 图片是否已加载 */
	public boolean isImageLoaded();
	/** 设置图片是否已加载 */
	public void setImageLoaded(boolean imageLoaded);
}
