/*
 * Shows a styled dialog by adding its own inflated view as a panel window on the activity's
 * WindowManager. initialize inflates the layout, sizes the card from the smallest screen side,
 * loads the animations and window parameters, and then applies a style. show posts a runnable that
 * attaches the view and plays the appear animation. Dismissal posts a runnable that plays the
 * disappear animation, and the animation listener then removes the view and runs the stored button
 * listener. The animating, dismissPending and pendingListener fields carry state between these
 * posted steps.
 */
package com.evrarel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrarel.frame.animation.AnimationListenerAdapter;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;
import com.evrarel.res.R;

public class CustomDialog implements View.OnClickListener, View.OnKeyListener {

    /**
     * Zero until resolved from the theme in initialize; zero or less means no style has been
     * chosen yet.
     */
    private int styleResId;

    private boolean dimBackground = true;
    /**
     * Set only when the hide animation starts and cleared when any animation ends, so it blocks
     * repeated dismissal only while the hide animation runs.
     */
    private boolean animating = false;
    /**
     * Records a dismiss request made before the view was attached, so that request can be replayed
     * once the appear animation finishes; show clears it.
     */
    private boolean dismissPending = false;
    /**
     * False by default; when false, taps on the dim area around the card do nothing.
     */
    private boolean cancelOnTouchOutside = false;

    public View parentPanel;
    private View topPanel;
    public TextView titleView;
    private ImageView iconView;
    public TextView messageView;
    private ListView listView;
    public LinearLayout middlePanel;
    public ScrollView scrollView;
    private View animView;
    private View panelLayout;
    public CardView cardView;

    private TextView neutralButton;
    private TextView negativeButton;
    private TextView positiveButton;

    private Animation showAnimation;
    private Animation fadeInAnimation;
    private Animation hideAnimation;

    private PopupWindow.OnDismissListener dismissListener;
    private View.OnClickListener neutralListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;
    private boolean cancelable;

    private View dialogView;
    private View decorView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;

    private AnimationListenerAdapter animationListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The show animation does not set this flag, so a dismiss during the appear animation
            // still starts the hide animation at once.
            if (animation == hideAnimation)
                animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            if (animation == showAnimation) {
                // The dim backdrop is only applied after the card has finished appearing, and it
                // fades in over 300 ms.
                if (dimBackground) {
                    panelLayout.setBackgroundResource(R.drawable.dim_dialog_background_holo_light);
                    panelLayout.startAnimation(fadeInAnimation);
                    cardView.invalidate();
                }
                // Covers show() followed by dismiss() before showRunnable ran: dismissDelayed
                // returned early because nothing was attached yet, so the dismiss is carried out
                // now.
                if (dismissPending) {
                    dismiss();
                }
            } else if (animation == hideAnimation) {
                // Removal is posted rather than done inside the animation callback. The button
                // listener runs right after that post, so it may run before the view has actually
                // been removed.
                removeView();
                if (pendingListener != null)
                    pendingListener.onClick(null);
                pendingListener = null;
            }
        }
    };

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Checked again because the activity can start finishing between the post in show
                // and this run; exceptions from addView are swallowed.
                if (activity != null && activity.isFinishing())
                    return;
                if (decorView == null) return;
                windowManager.addView(dialogView, windowParams);
                animView.startAnimation(showAnimation);
            } catch (Exception ex) {
            }
        }
    };

    private Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Makes a second removal a no-op. The dismiss listener is only notified after
                // removeView has returned.
                if (!isAttached()) return;
                windowManager.removeView(dialogView);
                if (dismissListener != null)
                    dismissListener.onDismiss();
            } catch (Exception ex) {
            }
        }
    };

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the dim background at the moment the card starts to disappear, instead of
            // waiting for the animation to end.
            animView.startAnimation(hideAnimation);
            panelLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    /**
     * Listener of the button that closed the dialog; it is held until the hide animation ends and
     * then cleared.
     */
    private View.OnClickListener pendingListener;
    private Activity activity;

    private View findView(int id) {
        return dialogView.findViewById(id);
    }

    public CustomDialog(Activity activity) {
        this.activity = activity;
        initialize();
    }

    private void removeView() {
        dialogView.post(removeRunnable);
    }

    private boolean isAttached() {
        return (dialogView != null && dialogView.getParent() != null);
    }

    /**
     * Replaces anything in the middle panel with the given view, giving it weight 1 and zero
     * height so it fills the leftover space. With clearStyle, the card loses its color, corners
     * and elevation. With wrap, the card width computed in initialize is replaced by WRAP_CONTENT.
     * Returns this so calls can be chained.
     */
    public CustomDialog setContent(View view, boolean wrap, boolean clearStyle) {
        if (clearStyle) {
            cardView.setBackgroundColor(Color.TRANSPARENT);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setPreventCornerOverlap(false);
            cardView.setCardElevation(0f);
            cardView.setRadius(0f);
        }
        middlePanel.removeAllViews();
        middlePanel.setVisibility(View.VISIBLE);
        middlePanel.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        ((LinearLayout.LayoutParams) middlePanel.getLayoutParams()).weight = 1.0f;

        if (wrap) {
            ViewGroup.LayoutParams params = cardView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cardView.setLayoutParams(params);
        }
        return this;
    }

    /**
     * Inflates a new view tree and replaces every view field, so any content or listeners set
     * earlier are lost when this runs again.
     */
    public void initialize() {
        Resources res = getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Smallest screen side in pixels, converted to dp and rounded up: 1080 px at density 3
        // gives 360 dp.
        float sw = Math.min(dm.widthPixels, dm.heightPixels);
        int swdp = (int) Math.ceil((sw / dm.density));

        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_holo, null);
        animView = findView(R.id.custom_dialog_animView);
        panelLayout = findView(R.id.custom_dialog_panelLayout);
        cardView = (CardView) findView(R.id.custom_dialog_cardview);

        parentPanel = findView(R.id.custom_dialog_parentPanel);
        topPanel = findView(R.id.custom_dialog_topPanel);
        iconView = (ImageView) findView(R.id.custom_dialog_icon);
        titleView = (TextView) findView(R.id.custom_dialog_title);

        // dialog width depends on the smallest screen side in dp
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        // Example with 360 dp: the card spans 1080 px minus its side margins. From 381 to 500 dp
        // it takes the fixed max-width dimension. At 600 dp (1200 px, density 2) it takes
        // ceil(1200 × 0.7) = 840 px.
        float w = sw - layout.leftMargin - layout.rightMargin;
        if (swdp > 380 && swdp <= 500) {
            w = res.getDimensionPixelSize(R.dimen.custom_dialog_max_width);
        } else if (swdp > 500) {
            w = (float) Math.ceil(sw * .7f);
        }
        layout.width = (int) w;

        listView = (ListView) findView(R.id.custom_dialog_list);
        messageView = (TextView) findView(R.id.custom_dialog_message);
        scrollView = (ScrollView) findView(R.id.custom_dialog_scrollView);

        middlePanel = (LinearLayout) findView(R.id.custom_dialog_middlePanel);

        positiveButton = (TextView) findView(R.id.custom_dialog_ok);
        neutralButton = (TextView) findView(R.id.custom_dialog_mid_button);
        negativeButton = (TextView) findView(R.id.custom_dialog_cancel);
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // The view has to hold focus for onKey to receive the back key.
        dialogView.setFocusableInTouchMode(true);
        dialogView.setFocusable(true);
        dialogView.requestFocus();

        // Registering a click listener makes the card clickable, so taps on it are absorbed by the
        // card. They fall through every branch of onClick and never reach the dialogView
        // outside-tap case.
        cardView.setOnClickListener(this);
        dialogView.setOnClickListener(this);
        dialogView.setOnKeyListener(this);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeInAnimation.setDuration(300);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_dialog_appear);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_dialog_disappear);
        showAnimation.setAnimationListener(animationListener);
        hideAnimation.setAnimationListener(animationListener);

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // This assignment replaces the RGBA_8888 format set two lines above.
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.CENTER;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        // When no theme attribute is found the resolved resourceId is 0, and the built-in light
        // style is used as the fallback.
        if (styleResId <= 0) {
            try {
                TypedValue value = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.customDialogStyle, value, true);
                styleResId = value.resourceId;
            } catch (Exception ex) {
            }
        }
        applyStyle(styleResId > 0 ? styleResId : R.style.custom_dialog_holo_light);
    }

    /**
     * A resid of 0 leaves the current look unchanged. Every attribute missing from the style falls
     * back to the default shown next to it, and the TypedArray is recycled once all values have
     * been read.
     */
    public void applyStyle(int resid) {
        if (resid == 0) return;
        Resources res = getContext().getResources();
        TypedArray a = getContext().obtainStyledAttributes(resid, R.styleable.CustomDialog);
        cardView.setCardBackgroundColor(a.getColor(R.styleable.CustomDialog_dialogFullBackgroundColor, ResourcesCompat.getColor(res, R.color.cardview_light_background, null)));
        cardView.setCardElevation(a.getDimension(R.styleable.CustomDialog_dialogCardViewElevation, res.getDimension(R.dimen.cardview_default_elevation)));

        titleView.setTextColor(a.getColor(R.styleable.CustomDialog_dialogTitleTextColor, ResourcesCompat.getColor(res, R.color.material_deep_teal_500, null)));
        titleView.setShadowLayer(1f, 0f, 1f, a.getColor(R.styleable.CustomDialog_dialogTitleShadowColor, ResourcesCompat.getColor(res, R.color.material_deep_teal_500, null)));

        messageView.setTextColor(a.getColor(R.styleable.CustomDialog_dialogMessageTextColor, Color.BLACK));

        negativeButton.setTextColor(a.getColor(R.styleable.CustomDialog_dialogLeftButtonTextColor, Color.BLACK));
        LollipopDrawablesCompat.setBackground(negativeButton, a.getResourceId(R.styleable.CustomDialog_dialogLeftButtonBackground, R.drawable.background_button_flat), null);

        neutralButton.setTextColor(a.getColor(R.styleable.CustomDialog_dialogMiddleButtonTextColor, Color.BLACK));
        LollipopDrawablesCompat.setBackground(neutralButton, a.getResourceId(R.styleable.CustomDialog_dialogMiddleButtonBackground, R.drawable.background_button_flat), null);

        positiveButton.setTextColor(a.getColor(R.styleable.CustomDialog_dialogRightButtonTextColor, Color.BLACK));
        LollipopDrawablesCompat.setBackground(positiveButton, a.getResourceId(R.styleable.CustomDialog_dialogRightButtonBackground, R.drawable.background_button_flat), null);

        a.recycle();
    }

    /**
     * The request is always recorded, but nothing is scheduled when the view is not attached or is
     * already hiding. The delay only postpones the start of the hide animation, so removal comes
     * after the delay plus the animation's length.
     */
    public void dismissDelayed(long delayMillis) {
        dismissPending = true;
        if (windowManager == null || !isShowing() || animating) {
            return;
        }

        dialogView.postDelayed(hideRunnable, delayMillis);
    }

    /**
     * Runs initialize only when no window manager was obtained. The view is attached later from a
     * posted runnable, so isShowing stays false until that runnable runs.
     */
    public synchronized CustomDialog show() {
        dismissPending = false;
        if (decorView == null) {
            decorView = activity.getWindow().getDecorView();
        }
        if (activity != null && activity.isFinishing())
            return this;
        if (decorView == null) {
            return this;
        }

        if (windowManager == null) {
            initialize();
        }

        if (isShowing()) {
            return this;
        }

        decorView.post(showRunnable);
        return this;
    }

    public void dismiss() {
        dismissDelayed(0);
    }

    /**
     * Uses the activity when there is one, and otherwise the decor view's context.
     */
    public Context getContext() {
        return activity == null ? decorView.getContext() : activity;
    }

    /**
     * True once the view has been added to the window manager, and false again after it has been
     * removed.
     */
    public boolean isShowing() {
        return dialogView != null && dialogView.getParent() != null;
    }

    @Override
    public void onClick(View v) {
        // The listener is assigned after dismiss() because the hide animation starts from a posted
        // runnable, so the assignment always lands before the animation end reads it. A click
        // during hiding replaces the listener the running animation will call.
        if (v == positiveButton) {
            dismiss();
            pendingListener = positiveListener;
        } else if (v == negativeButton) {
            dismiss();
            pendingListener = negativeListener;
        } else if (v == neutralButton) {
            dismiss();
            pendingListener = neutralListener;
        } else if (v == dialogView && cancelOnTouchOutside) {
            dismiss();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the first ACTION_DOWN of the back key is consumed, and only when cancelable is
        // true; other keys are passed on by returning false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0 && cancelable) {
                dismiss();
                return true;
            }
        }

        return false;
    }
}
