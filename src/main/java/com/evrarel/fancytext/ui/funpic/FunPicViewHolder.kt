/*
 * Binds one fun-picture record to a RecyclerView card and handles taps on its cover and its
 * favourite icon. bind picks one of two loading paths by the Context type. Inside a BaseActivity
 * the favourite icon is shown and ImageUtils loads the cover. Otherwise the icon is hidden and
 * Glide loads a bitmap, which is kept in cover for sharing. onClick works on the record stored by
 * the latest bind. It persists favourite and "new" changes through FancyDBUtil and announces them
 * on EventBus, and two private runnables finish the delayed favourite animation and the delayed
 * share.
 */
package com.evrarel.fancytext.ui.funpic

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.bean.FunPicData
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.event.AddFavFunEvent
import com.evrarel.fancytext.event.RefreshFunPicNewEvent
import com.evrarel.fancytext.glide.GlideHelper
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.event.AddRecentFunPicEvent
import com.evrarel.fancytext.keyboard.helper.KeyboardHelper
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.ui.activity.HomeActivity
import com.evrarel.fancytext.ui.activity.ShareFunPicActivity
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.ImageUtils
import com.evrarel.fancytext.util.ShareUtils
import com.evrarel.fancytext.util.showToast
import org.greenrobot.eventbus.EventBus

/**
 * Keeps the Context it was created with because both bind and onClick branch on whether it is a
 * BaseActivity, and the share runnable starts activities from it.
 */
class FunPicViewHolder(private val context: Context, view: View):
        RecyclerView.ViewHolder(view),
        View.OnClickListener {

    private val itemCard: CardView = view.findViewById(R.id.item_card)
    private val coverImage: ImageView = view.findViewById(R.id.iv_fun_cover)
    private val addFavImage: ImageView = view.findViewById(R.id.iv_add_fav)
    private val hotImage: ImageView = view.findViewById(R.id.iv_hot)
    private val newImage: ImageView = view.findViewById(R.id.iv_new)

    /**
     * Stays null until the first bind; every onClick branch is wrapped in a let on it, so taps
     * before binding do nothing.
     */
    private var funPicData: FunPicData? = null
    // Cover bitmap kept when loaded outside an activity, used for sharing
    private var cover: Bitmap? = null

    init {
        coverImage.setOnClickListener(this)
        addFavImage.setOnClickListener(this)
    }

    fun bind(funPic: FunPicData) {
        funPicData = funPic

        // An activity context gets the full card; any other context takes the bitmap path below
        // and shares the cover instead of opening a share screen.
        if (context is BaseActivity) {
            ImageUtils.loadImage(coverImage, funPic.download)
            // Flags are strings, and only the exact value "1" counts as favourited; null or any
            // other value shows the normal icon.
            val resId = if (funPic.isFav == "1") R.drawable.icon_fav_select else R.drawable.icon_fav_normal
            addFavImage.setImageResource(resId)
        } else {
            addFavImage.visibility = View.GONE
            // A recycled card drops the previous picture's cover until this one has loaded.
            cover = null
            // The listener only records the bitmap, and returning false still lets Glide place it
            // into coverImage.
            GlideHelper.with(FTApplication.application)
                    .asBitmap()
                    .listener(object: RequestListener<Bitmap> {
                        override fun onResourceReady(bmp: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            cover = bmp
                            return false
                        }

                        // Returning false leaves failure handling to Glide; cover stays null.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    })
                    .load(funPic.download)
                    .skipMemoryCache(false)
                    .into(coverImage)
        }
        hotImage.visibility = if (funPic.hot == "1") View.VISIBLE else  View.GONE

        // The badge needs a non-null createTime as well as the new flag, so a record with null
        // createTime never shows it.
        if (funPic.createTime != null) {
            newImage.visibility = if (funPic.new) View.VISIBLE else View.GONE
        } else {
            newImage.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {

        when(v?.id) {
            R.id.iv_add_fav -> {

                funPicData?.let {
                    // Toggles "1" to "0", and anything else, including null, to "1".
                    it.isFav = if (it.isFav == "1") "0" else "1"
                    if (it.isFav == "1") {
                        // Swaps the icon's background to a one-shot animation. FavAnimRunnable
                        // stops it 650 ms later and sets the selected icon.
                        addFavImage.clearAnimation()
                        addFavImage.setBackgroundResource(R.drawable.anim_add_fav)
                        val drawable = addFavImage.background as AnimationDrawable
                        drawable.isOneShot = true
                        drawable.start()
                        addFavImage.postDelayed(FavAnimRunnable(drawable, this), 650)
                        AppUtils.logEvent("趣图_收藏", "图片ID", "${it.uuid}")
                    } else {
                        AppUtils.logEvent("趣图_取消收藏")
                        // Unfavouriting sets the normal icon immediately, without animation.
                        addFavImage.setImageResource(R.drawable.icon_fav_normal)
                    }
                    // The timestamp is refreshed on both adding and removing, in milliseconds as a
                    // string.
                    it.addFavTime = System.currentTimeMillis().toString()

                    FancyDBUtil.funPicDao.update(it)
                    showToast(if (it.isFav == "1") R.string.toast_add_fav else R.string.toast_remove_fav)
                    // Listeners receive only the uuid and the new state, after the database row is
                    // already updated.
                    EventBus.getDefault().post(AddFavFunEvent(it.uuid, it.isFav == "1"))
                }
            }
            R.id.iv_fun_cover -> {
                funPicData?.let {
                    // The new flag is cleared on the first tap only; later taps skip the update
                    // and the event.
                    if (it.new) {
                        it.new = false
                        FancyDBUtil.funPicDao.update(it)
                        newImage.visibility = View.GONE

                        // The event code tells which screen cleared the flag: 1 for HomeActivity,
                        // 2 for any other BaseActivity, 0 for a non-activity context.
                        val newEvent = if (context is BaseActivity) {
                            if (context is HomeActivity) {
                                RefreshFunPicNewEvent(it.uuid, 1)
                            } else {
                                RefreshFunPicNewEvent(it.uuid, 2)
                            }
                        } else {
                            RefreshFunPicNewEvent(it.uuid, 0)
                        }
                        EventBus.getDefault().post(newEvent)
                    }
                }

                funPicData?.download?.let {
                    // A null or empty download URL is not added to the recent list.
                    if (!TextUtils.isEmpty(it)) {
                        EventBus.getDefault().post(AddRecentFunPicEvent(it))
                    }
                }

                funPicData?.let {
                    if (context is BaseActivity) {
                        AppUtils.logEvent("趣图_点图", "图片ID", "${it.uuid}")
                        // When the keyboard service is ready, its window is hidden first and the
                        // share screen opens 500 ms later on the application handler; otherwise it
                        // opens at once.
                        if (KeyboardHelper.isServiceReady()) {
                            val service = FTKeyboardService.getInstance()
                            service?.hideWindow()

                            FTApplication.application.handler.postDelayed(ShareRunnable(it, this), 500)
                        } else {
                            val intent = Intent(context, ShareFunPicActivity::class.java)
                            intent.putExtra("KEY_FUN_PIC_DATA", it)
                            context.startActivity(intent)
                        }
                    } else {
                        AppUtils.logEvent("享图_发图", "图片ID", "${it.uuid}")
                        KeyboardHelper.setThemeInstalling(true)
                        val  service = FTKeyboardService.getInstance()
                        // Targets the package the keyboard service reports as current, but passes
                        // null when that package is this app itself.
                        val packageName = if (service?.currentPackageName != FTApplication.application.packageName)
                            FTKeyboardService.getInstance()?.currentPackageName else null
                        // cover is still null here if the Glide load has not finished or has
                        // failed.
                        ShareUtils.saveTempBitmap(packageName, cover)
                    }
                }
            }
        }

    }

    /**
     * Holds the holder to reach its private context when the delayed post runs.
     */
    private class ShareRunnable(private val funPic: FunPicData, private val holder: FunPicViewHolder): Runnable {
        override fun run() {
            val intent = Intent(holder.context, ShareFunPicActivity::class.java)
            intent.putExtra("KEY_FUN_PIC_DATA", funPic)
            holder.context.startActivity(intent)
        }
    }

    /**
     * Ends the favourite animation by stopping it and removing the animated background, so the
     * icon set by setImageResource shows again.
     */
    private class FavAnimRunnable(private val background: AnimationDrawable, private val holder: FunPicViewHolder): Runnable {
        override fun run() {
            background.stop()
            holder.addFavImage.background = null
            // The card may have been unfavourited or bound to another picture meanwhile.
            if (holder.funPicData?.isFav == "1") holder.addFavImage.setImageResource(R.drawable.icon_fav_select)
        }
    }

}
