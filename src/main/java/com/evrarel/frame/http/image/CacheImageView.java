/*
 * ImageView that defers loading its ImageRequest until it is drawn. setImage links the request
 * back to the view, clears the loaded flag and invalidates. On the next onDraw, drawImage sizes
 * the request from the canvas when its scale mode depends on the view. It then hands the request
 * to the manager from ImageRequestManager.getInstance and marks it loaded so later draws do not
 * reload it. The static helpers accept any ImageTarget, so other views can share the same flow.
 */
package com.evrarel.frame.http.image;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrarel.frame.util.Logger;

/**
 * 支持cache的ImageView实现
 */
public class CacheImageView extends ImageView implements ImageTarget {
    private ImageRequest image;
    private boolean imageLoaded;

    public CacheImageView(Context context) {
        super(context);
    }

    public CacheImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CacheImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Re-queues the target's current request without resizing it or touching the loaded flag.
     */
    public static void loadImage(ImageTarget target){
        ImageRequestManager.getInstance(target.getAppContext()).load(target.getImage());
    }

    public static void drawImage(ImageTarget target, Canvas canvas){
        // The loaded flag makes this a one-shot per request; setImage resets it.
        if(target.getImage() != null && !target.isImageLoaded()){
            switch (target.getImage().scaleMode) {
                case EXACT:
                    break;
                case ORIGINAL:
                    break;
                case LIMIT_HEIGHT:
                case LIMIT_WIDTH:
                case WRAP_VIEW:
                    // Only the view-dependent modes take the canvas size; EXACT and ORIGINAL keep
                    // whatever size the request already holds.
                    target.getImage().setWidth(canvas.getWidth()).setHeight(canvas.getHeight());
                    break;
                default:
                    break;
            }

            ImageRequestManager.getInstance(target.getAppContext()).load(target.getImage());
            Logger.debug(target.getImage().toString());
            target.setImageLoaded(true);
        }
    }

    @Override
    public boolean isValid() {
        // A target counts as valid only while the view is attached to a window.
        return isAttachedToWindow();
    }

    @Override
    public boolean isImageLoaded(){
        return imageLoaded;
    }

    @Override
    public Context getAppContext() {
        return super.getContext().getApplicationContext();
    }

    @Override
    public ImageRequest getImage() {
        return image;
    }

    /**
     * Hands a request to this view; the next draw loads it.
     */
    public void setImage(ImageRequest image) {
        this.image = image;
        // The request must be non-null; it keeps this view as its target.
        image.target = this;
        imageLoaded = false;
        invalidate();
    }

    @Override
    public ImageView getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawImage(this, canvas);

        // If the superclass draw throws a RuntimeException, the request is loaded again and any
        // failure of that retry is ignored, so the draw pass does not propagate the error.
        try {
            super.onDraw(canvas);
        }catch (RuntimeException e){
            try{
                loadImage(this);
            }catch (Exception ex){

            }
        }
    }

    @Override
    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }
}
