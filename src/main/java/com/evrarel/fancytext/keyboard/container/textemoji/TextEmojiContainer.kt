/*
 * Keyboard panel that pages through text-emoji categories with a tab strip, a recently-used page,
 * and back, delete and share buttons. onFinishInflate parses the category list from a raw JSON
 * resource and builds one TextEmojiRecyclerContainer per category into mEmojiPagerViews. The
 * recent page always comes first in that list, which is shared with EmojiPagerAdapter and bound to
 * the TabLayout, whose tabs then get custom icon views. Each AddRecentEmojiEvent from EventBus
 * updates the recent list, saves it as JSON in preferences, where every constructor reads it back,
 * and refreshes page 0.
 */
package com.evrarel.fancytext.keyboard.container.textemoji

import android.content.Context
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.bean.TextEmojiCategoryData
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.event.AddRecentEmojiEvent
import com.evrarel.fancytext.keyboard.helper.CharSequenceChecker
import com.evrarel.fancytext.keyboard.skin.KeyImageHelper
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.FileUtils
import com.evrarel.fancytext.util.PrefsUtils
import com.evrarel.frame.util.Logger
import com.google.gson.Gson

import kotlinx.android.synthetic.main.container_text_emoji.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TextEmojiContainer: ConstraintLayout,
		TabLayout.OnTabSelectedListener,
		ViewPager.OnPageChangeListener,
		View.OnClickListener {

	companion object

	/**
	 * Set by the first ensureRecentPage call, so the recent page is inserted only once.
	 */
	private var initialized = false
	private var pagerAdapter: EmojiPagerAdapter? = null
	/**
	 * Created in onFinishInflate; the adapter holds this same list, so insertions here show up
	 * after notifyDataSetChanged.
	 */
	private lateinit var mEmojiPagerViews: MutableList<TextEmojiRecyclerContainer>
	private var selectBackground = KeyImageHelper.getDrawable("btn_select_bg")
	/**
	 * This same object is handed to the recent page and changed in place by
	 * notifyAddRecentEmojiEvent.
	 */
	private var recentCategoryData: TextEmojiCategoryData

	/**
	 * An empty stored string gives a recent category with null content. Parsed data gets its title
	 * forced to "recent" so updateTabIcon picks btn_recent for it.
	 */
	constructor(context: Context?): super(context) {
		val json = PrefsUtils.getString("KEY_RECENT_USE_EMOJI")
		recentCategoryData = if (TextUtils.isEmpty(json)) {
			TextEmojiCategoryData("recent", null)
		} else {
			val data = Gson().fromJson<TextEmojiCategoryData>(json, EmojiTypeToken().type)
			data.title = "recent"
			data
		}
	}
	constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
		val json = PrefsUtils.getString("KEY_RECENT_USE_EMOJI")
		recentCategoryData = if (TextUtils.isEmpty(json)) {
			TextEmojiCategoryData("recent", null)
		} else {
			val data = Gson().fromJson<TextEmojiCategoryData>(json, EmojiTypeToken().type)
			data.title = "recent"
			data
		}
	}
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
		val json = PrefsUtils.getString("KEY_RECENT_USE_EMOJI")
		recentCategoryData = if (TextUtils.isEmpty(json)) {
			TextEmojiCategoryData("recent", null)
		} else {
			val data = Gson().fromJson<TextEmojiCategoryData>(json, EmojiTypeToken().type)
			data.title = "recent"
			data
		}
	}

	/**
	 * An unmatched title returns before any icon is drawn, leaving the ImageView as it was.
	 */
	private fun updateTabIcon(pos: Int, iv: ImageView) {
		val title = mEmojiPagerViews[pos].textEmojiCategoryData?.title ?: return
		val iconName = when(title) {
			"recent" -> "btn_recent"
			"people" -> "btn_emoji_people"
			"animal" -> "btn_emoji_animal"
			"food" -> "btn_emoji_food"
			"travel" -> "btn_emoji_travel"
			"sports" -> "btn_emoji_sports"
			"symbol" -> "btn_emoji_symbol"
			"goods" -> "btn_emoji_goods"
			"flag" -> "btn_emoji_flag"
			else -> return
		}

		KeyImageHelper.showImage(iconName, iv)
	}

	private fun updateTabs(includeIcon: Boolean) {
		for (i in 0 until mEmojiPagerViews.size) {
			// Tabs without the inflated custom view are skipped.
			val iv = tl_emoji_root.getTabAt(i)?.customView?.findViewById<ImageView>(R.id.iv_theme_item) ?: continue
			tl_emoji_root.getTabAt(i)?.let { tab ->
				tab.customView?.findViewById<LinearLayout>(R.id.ll_tab_root)?.apply {
					// Only the selected tab gets the skin's selection drawable; every other tab's
					// background is cleared.
					background = if (tab.isSelected) selectBackground else null
				}

				if (includeIcon) {
					updateTabIcon(i, iv)
				}
			}
		}
	}

	private fun ensureRecentPage() {
		if (!initialized) {
			// The page height is copied from the pager's layout params at creation time.
			mEmojiPagerViews.add(0, TextEmojiRecyclerContainer(context, recentCategoryData, view_pager.layoutParams.height))
			initialized = true
			// Adapter is still null during the call from onFinishInflate, so this only matters if
			// the first call comes later.
			pagerAdapter?.notifyDataSetChanged()
			mEmojiPagerViews[0].refresh()
			// Tab custom views are rebuilt because inserting at index 0 shifts every tab's
			// position.
			setupTabs()
		} else {
			mEmojiPagerViews[0].refresh()
		}
	}

	private fun refreshBackground() {
		background = KeyImageHelper.getDrawable("emoji_bg")

		KeyImageHelper.showImage("btn_back_abc", iv_back)

		KeyImageHelper.showImage("btn_del", iv_del)

	}

	private fun setupTabs() {
		for (i in 0 until mEmojiPagerViews.size) {
			val customView = LayoutInflater.from(context).inflate(R.layout.item_text_emoji_tab, null, false)
			val tab = tl_emoji_root.getTabAt(i)
			// Replaces whatever view the tab had, so this must run after setupWithViewPager has
			// created the tabs.
			tab?.customView = customView

			tab?.let {
				it.customView?.findViewById<LinearLayout>(R.id.ll_tab_root)?.apply {
					background = if (it.isSelected) selectBackground else null
				}

				val iv = it.customView!!.findViewById<ImageView>(R.id.iv_theme_item)
				updateTabIcon(i, iv)
			}

		}
	}

	fun refresh() {
		// Re-fetched so a skin change is picked up before the tabs are repainted.
		selectBackground = KeyImageHelper.getDrawable("btn_select_bg")
		refreshBackground()
		for (container in mEmojiPagerViews) {
			container.refresh()
		}
		updateTabs(true)
		tl_emoji_root.postInvalidate()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun notifyAddRecentEmojiEvent(event: AddRecentEmojiEvent) {
		// Content is null when nothing was stored yet.
		if (recentCategoryData.content == null) {
			recentCategoryData.content = ArrayList(20)
		}
		// Move-to-front with a cap of 20: with 20 entries and a new emoji, inserting at 0 makes 21
		// and removeAt(20) drops the oldest. A repeated emoji is removed first, so it moves to the
		// front without growing the list.
		recentCategoryData.content!!.apply {
			if (contains(event.emoji)) {
				remove(event.emoji)
			}

			add(0, event.emoji)
			while (size > 20) {
				removeAt(20)
			}
		}

		val json = Gson().toJson(recentCategoryData)
		PrefsUtils.putValue("KEY_RECENT_USE_EMOJI", json)

		// Persisted before the page refresh, so the list survives even if the panel is not shown
		// again.
		ensureRecentPage()
	}

	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.iv_back -> {
				FTKeyboardService.getInstance()?.keyboardContainer?.postInvalidate()
				FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboardState()
			}
			R.id.iv_del -> {
				// When the keyboard is over this app itself, text is deleted from the container's
				// own edit field. Otherwise it goes through the current InputConnection.
				if (FTKeyboardService.getInstance()?.currentPackageName == FTApplication.application.packageName) {
					val edit = FTKeyboardService.getInstance()?.keyboardContainer?.mKeyboardEdit
					try {
						if (edit != null && edit.selectionStart > 0) {
							val allContentLength = edit.text.length
							if (allContentLength > 1) {
								// the two characters before the cursor may form a single emoji
								val lastTwoCharacters = edit.text.subSequence((edit.selectionStart - 2).coerceAtLeast(0), edit.selectionStart).toString()
								// Deletes one character and skips the reset when the pair fails
								// the check or the cursor is at position 1.
								if (!CharSequenceChecker.check(lastTwoCharacters) || edit.selectionStart <= 1) {
									edit.text.delete(edit.selectionStart - 1, edit.selectionStart)
									return
								}
								edit.text.delete(edit.selectionStart - 2, edit.selectionStart)
								// The keyboard is reset only when the field is now empty. For
								// example, with length 2 and both characters removed, control
								// reaches resetKeyboard.
								if (allContentLength != 2) {
									return
								}
							} else {
								// A one-character field becomes empty here, so control falls
								// through to resetKeyboard.
								edit.text.delete(edit.selectionStart - 1, edit.selectionStart)
							}

							FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboard()
						}
					} catch (e: Exception) {
						Logger.info(e)
					}
				} else {
					val ic = FTKeyboardService.getInstance()?.currentInputConnection ?: return
					var lastTwoCharacters: CharSequence = ""
					try {
						// If this throws, the empty default is passed to the check.
						lastTwoCharacters = ic.getTextBeforeCursor(2, 0)
					} catch (e: Exception) {
						// falls back to an empty sequence
					}
					if (CharSequenceChecker.check(lastTwoCharacters)) {
						ic.deleteSurroundingText(2, 0)
					} else {
						ic.deleteSurroundingText(1, 0)
					}
					// Up to 1000 characters each side are read to decide whether the target field
					// is now empty.
					val textBefore = ic.getTextBeforeCursor(1000, 0)
					val textAfter = ic.getTextAfterCursor(1000, 0)
					if (TextUtils.isEmpty(textBefore) && TextUtils.isEmpty(textAfter)) {
						FTKeyboardService.getInstance()?.keyboardContainer?.resetKeyboard()
					}
				}
			}
			R.id.iv_send -> {
				AppUtils.shareKeyboardCapture()
			}
		}
	}

	class EmojiPagerAdapter(data: List<TextEmojiRecyclerContainer>): PagerAdapter() {
		/**
		 * Same list instance as mEmojiPagerViews, not a copy.
		 */
		private val containers = data

		override fun getCount(): Int = containers.size

		/**
		 * Each page object is the view itself, so identity comparison is enough.
		 */
		override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

		override fun getPageTitle(position: Int): CharSequence = ""

		/**
		 * POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so the pages
		 * shift correctly when the recent page is inserted at 0.
		 */
		override fun getItemPosition(`object`: Any): Int = POSITION_NONE

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val view = containers[position]

			// A reused page view may still be attached to an old parent, and addView would fail in
			// that case. removeAllViews also clears any other children of that parent.
			view.parent?.apply {
				(this as ViewGroup).removeAllViews()
			}

			container.addView(view)
			return view
		}

		override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
			container.removeView(view as View)
		}

	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		// Devices at API level 23 or below get a separate emoji set.
		val mEmojiStr = FileUtils.readRawResource(if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) R.raw.text_emoji_below_v23 else R.raw.text_emoji)

		iv_back.setOnClickListener(this)
		iv_del.setOnClickListener(this)
		iv_send.setOnClickListener(this)

		mEmojiPagerViews = mutableListOf()
		// Runs before the categories are added, which puts the recent page at index 0.
		ensureRecentPage()

		val type = EmojiListTypeToken().type
		val categories = Gson().fromJson<ArrayList<TextEmojiCategoryData>>(mEmojiStr, type)
		categories.forEach {
			mEmojiPagerViews.add(TextEmojiRecyclerContainer(context, it, view_pager.layoutParams.height))
		}
		pagerAdapter = EmojiPagerAdapter(mEmojiPagerViews)
		view_pager?.adapter = pagerAdapter
		view_pager.addOnPageChangeListener(this)

		// setupWithViewPager creates the tabs from the adapter, and setupTabs afterwards swaps in
		// the custom icon views.
		tl_emoji_root.setupWithViewPager(view_pager)
		tl_emoji_root.addOnTabSelectedListener(this)
		refreshBackground()
		setupTabs()

		// Index 1 is the first category from the resource, so the panel opens past the recent
		// page.
		view_pager?.currentItem = 1

		// Registered only after the pages exist, because the event handler refreshes page 0.
		EventBus.getDefault().register(this)
	}

	// The panel leaves its window only with the whole keyboard view, which is not shown again.
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		EventBus.getDefault().unregister(this)
	}

	override fun onTabReselected(tab: TabLayout.Tab?) {
	}

	override fun onTabUnselected(tab: TabLayout.Tab?) {
	}

	override fun onTabSelected(tab: TabLayout.Tab?) {
		// Only the backgrounds change on selection. Icons stay as they are.
		updateTabs(false)
	}

	override fun onPageScrollStateChanged(state: Int) {

	}

	override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

	}

	override fun onPageSelected(position: Int) {
		// Sends the selected page index as a string with an analytics event.
		AppUtils.logEvent("表情键_点分类", "分类", "$position")
	}

}
