/*
 * Drives one card in the theme list: it shows the cover and badges, and on a tap it re-applies,
 * downloads, unpacks or installs that card's theme. bind must run before onClick, because it sets
 * the lateinit themeData that every other method reads. On a tap the flow goes to downloadTheme,
 * which only saves the zip, or to unzipAndApplyTheme or installClassicTheme, which unpack into the
 * temp theme directory on a background task. After unpacking, keyboard updates and events go
 * through the application handler. The shared flag ThemeSettings.isLocked blocks taps while an
 * apply is running, and each changed needReDownload is saved through themeDao.
 */
package com.evrarel.fancytext.ui.funpic

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.evrarel.fancytext.FTApplication
import com.evrarel.fancytext.R
import com.evrarel.fancytext.db.FancyDBUtil
import com.evrarel.fancytext.bean.ThemeData
import com.evrarel.fancytext.download.DownloadService
import com.evrarel.fancytext.download.callback.DownloadCallback
import com.evrarel.fancytext.download.model.DownloadData
import com.evrarel.fancytext.util2.AdLoader
import com.evrarel.fancytext.event.DownloadThemeEvent
import com.evrarel.fancytext.event.ThemeChangeEvent
import com.evrarel.fancytext.event.ThemeChangeSuccessEvent
import com.evrarel.fancytext.keyboard.FTKeyboardService
import com.evrarel.fancytext.keyboard.skin.ThemeSettings
import com.evrarel.fancytext.task.TaskExecutor
import com.evrarel.fancytext.ui.activity.BaseActivity
import com.evrarel.fancytext.ui.view.CircleProgressBar
import com.evrarel.fancytext.util.AppUtils
import com.evrarel.fancytext.util.FileOpUtils
import com.evrarel.fancytext.util.ImageUtils
import com.evrarel.fancytext.util.PrefsUtils
import com.evrarel.fancytext.util.showToast
import com.evrarel.fancytext.util.ZipUtils

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class ThemeViewHolder(private val activity: BaseActivity, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
	private val statusIcon: ImageView = itemView.findViewById(R.id.iv_status)
	private val coverImage: ImageView = itemView.findViewById(R.id.iv_theme_cover)
	private val stateBoard: ImageView = itemView.findViewById(R.id.iv_state_board)
	private val progressBar: CircleProgressBar = itemView.findViewById(R.id.progressBar)
	private val downloadIcon: ImageView = itemView.findViewById(R.id.iv_download)
	private val hotIcon: ImageView = itemView.findViewById(R.id.iv_hot)
	private val dateFormat by lazy { SimpleDateFormat("yyyyMMddHHmm", Locale.US) }
	/**
	 * Set only by bind, so reading it before the first bind throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var themeData: ThemeData
	private val newIcon: ImageView = itemView.findViewById(R.id.iv_new)

	init {
		coverImage.setOnClickListener(this)
	}

	fun bind(themeData:ThemeData){
		this.themeData = themeData
		ImageUtils.loadImageWithPlaceholder(coverImage, themeData.pic, R.drawable.banner_loading)

		// Names are compared ignoring case, so a current theme of "classic" still marks a card
		// named "Classic" as selected.
		statusIcon.setVisibility(if (ThemeSettings.getCurrentTheme().equals(themeData.name, ignoreCase = true)) View.VISIBLE else View.GONE)
		stateBoard.setBackgroundResource(if (ThemeSettings.getCurrentTheme().equals(themeData.name, ignoreCase = true)) R.drawable.banner_sel else R.drawable.banner_nor)
		val name = themeData.name + ".zip"
		val zipPath = FileOpUtils.getThemeDir() + File.separator + name
		// Classic and the current theme are installed, so they show no download icon.
		if (!"Classic".equals(themeData.name, ignoreCase = true) && !ThemeSettings.getCurrentTheme().equals(themeData.name, ignoreCase = true)) {
			// The icon stays visible when the zip is on disk but needReDownload is true, so a
			// failed unpack shows as not downloaded.
			val exists = File(zipPath).exists() && !themeData.needReDownload
			downloadIcon.visibility = if (exists) View.GONE else View.VISIBLE
		} else {
			downloadIcon.visibility = View.GONE
		}
		// Only the exact string "1" counts as hot.
		hotIcon.setVisibility(if (themeData.hot == "1") View.VISIBLE else View.GONE)

		// A new flag with no createTime shows no badge.
		if (themeData.createTime != null) {
			newIcon.setVisibility(if (themeData.new) View.VISIBLE else View.GONE)
		} else {
			newIcon.setVisibility(View.GONE)
		}
	}

	private fun selectCurrentTheme() {
		// With a null name nothing changes and no event is posted.
		val name = themeData.name ?: return
		ThemeSettings.setCurrentTheme(name)
		EventBus.getDefault().post(ThemeChangeEvent(name))
	}

	/**
	 * Unpacks the bundled classic.zip asset into the temp theme directory. Unlike
	 * unzipAndApplyTheme, it does not clear that directory first.
	 */
	private fun installClassicTheme(currentTheme: String) {

		TaskExecutor.runInBackground {
			val save = FileOpUtils.getTempThemeDir()
			val dir = File(save)
			// The lock is held during the unpack and released at the end, whether the unpack
			// succeeds or fails.
			ThemeSettings.isLocked = true
			dir.mkdirs()
			val ins = FTApplication.application.assets.open("theme/" + "classic" + ".zip")
			val ok = ZipUtils.unzip(ins, save)
			if (ok) {
				ThemeSettings.setCurrentTheme("Classic")
				if (themeData.name.equals("Classic", ignoreCase = true)) {
					themeData.needReDownload = false
					FancyDBUtil.themeDao.update(themeData)
				}
				FTApplication.application.handler.postDelayed({
					val ftkb = FTKeyboardService.getInstance()
					if (ftkb != null) {
						// The flag is true unless the previous theme was exactly "Classic". This
						// comparison is case-sensitive, unlike the ones in bind and onClick.
						ftkb.keyboardContainer?.updateKeyboardLayout(currentTheme != "Classic")
					}
					FTApplication.application.handler.post {
						activity.hideLoading()
					}
					EventBus.getDefault().post(ThemeChangeEvent("Classic"))
					EventBus.getDefault().post(ThemeChangeSuccessEvent("Classic"))
				}, 0)
			}
			ThemeSettings.isLocked = false
		}
	}

	/**
	 * Runs the storage permission check first; a refusal restores the previous theme through
	 * applyFallbackTheme.
	 */
	private fun unzipAndApplyTheme(zipPath: String, currentTheme: String) {
		AdLoader.getInstance().checkStoragePermission(FTApplication.application, object : AdLoader.AdCallback {
			override fun onResult(allowGo: Boolean) {
				if (allowGo) {
					TaskExecutor.runInBackground {
						ThemeSettings.isLocked = true
						val save = FileOpUtils.getTempThemeDir()
						// Clears the directory first, so files from the last theme cannot mix with
						// the new one.
						FileOpUtils.clearDirectory(save)
						val dir = File(save)
						dir.mkdirs()
						val ok = ZipUtils.unzip(zipPath, save)
						if (ok) {
							themeData.needReDownload = false
							FancyDBUtil.themeDao.update(themeData)
							FTApplication.application.handler.postDelayed({
								val ftkb = FTKeyboardService.getInstance()
								if (ftkb != null) {
									ftkb.keyboardContainer?.updateKeyboardLayout(currentTheme != themeData.name)
								}
								FTApplication.application.handler.post {
									activity.hideLoading()
								}
								EventBus.getDefault().post(ThemeChangeSuccessEvent(themeData.name))
								// Runs after the success event; it stores the new current theme
								// and posts ThemeChangeEvent.
								selectCurrentTheme()
							}, 0)
						} else {
							// Marks the theme for re-download, so bind shows the download icon and
							// the next tap downloads it again.
							themeData.needReDownload = true
							FancyDBUtil.themeDao.update(themeData)
							ThemeSettings.setCurrentTheme("Classic")
							EventBus.getDefault().post(ThemeChangeEvent("Classic"))
							FTApplication.application.handler.postDelayed({
								activity.hideLoading()
								showToast(R.string.toast_load_fail)
							}, 0)
							// This starts its own background task, so Classic is unpacked after
							// the fallback events already posted above.
							installClassicTheme(currentTheme)
						}
						// After a failed unpack the Classic install releases the lock when it is done.
						if (ok) ThemeSettings.isLocked = false
					}
				} else {
					applyFallbackTheme(currentTheme)
				}
			}
		})
	}

	/**
	 * Returns what checkStoragePermission returns; onClick ignores it. A finished download only
	 * saves the zip, and a later tap unpacks and applies it.
	 */
	private fun downloadTheme(
		context: Context?,
		url: String,
		zipName: String,
		zipPath: String,
		currentTheme: String
	): Boolean = AdLoader.getInstance().checkStoragePermission(
		context,
		object : AdLoader.AdCallback {
			override fun onResult(allowGo: Boolean) {
				if (allowGo) {
					progressBar.visibility = View.VISIBLE
					val saveDir = FileOpUtils.getThemeDir()
					// With a null context no download is started.
					context?.also {
						DownloadService.start(
							it,
							zipName,
							url,
							saveDir,
							object : DownloadCallback {
								override fun onPause(downloadData: DownloadData) {
									progressBar.visibility = View.VISIBLE
								}

								override fun onError(downloadData: DownloadData, exception: Exception?) {
									// Restores the theme that was current before the tap and
									// releases the lock.
									applyFallbackTheme(currentTheme)
									progressBar.visibility = View.GONE
									showToast(R.string.toast_load_fail)
								}

								override fun onStart(downloadData: DownloadData) {
									// Progress is set only when the download starts, from the
									// percentage reported then.
									progressBar.setProgress(downloadData.percentage)
									progressBar.visibility = View.VISIBLE
								}

								// A finished theme releases the lock, hides the download icon and
								// clears the stored re-download flag.
								override fun onComplete(downloadData: DownloadData) {
									ThemeSettings.isLocked = false
									progressBar.visibility = View.GONE
									downloadIcon.visibility = View.GONE
									themeData.needReDownload = false
									FancyDBUtil.themeDao.update(themeData)
									if (!PrefsUtils.getBoolean("KEY_FIRST_DOWNLOAD", false)) {
										AppUtils.logEvent("首页_下完皮肤")
										PrefsUtils.putValue("KEY_FIRST_DOWNLOAD", true)
									}
									// The theme list refreshes on this event
									EventBus.getDefault().post(DownloadThemeEvent(themeData.name))
								}

								override fun onCancel(downloadData: DownloadData) {
									progressBar.visibility = View.GONE
								}

								override fun onWait(downloadData: DownloadData) {
									progressBar.visibility = View.VISIBLE
								}
							}
						)
					}


				} else {
					applyFallbackTheme(currentTheme)
				}
			}
		}
	)

	/**
	 * Makes currentTheme current again at once. Hiding the loader, posting the event, the toast
	 * and releasing the lock all run later on the handler.
	 */
	private fun applyFallbackTheme(currentTheme: String) {
		ThemeSettings.setCurrentTheme(currentTheme)
		FTApplication.application.handler.post{
			activity.hideLoading()
			EventBus.getDefault().post(ThemeChangeEvent(currentTheme))
			showToast(R.string.toast_load_fail)
			ThemeSettings.isLocked = false
		}
	}

	override fun onClick(view: View?) {
		val themeDir = FileOpUtils.getTempThemeDir()
		val themeTempDir = File(themeDir)
		// 临时皮肤目录不存在或为空时，需要重新应用皮肤
		val needUpdateApply: Boolean = if (!themeTempDir.exists() || !themeTempDir.isDirectory) {
			true
		} else {
			themeTempDir.listFiles().isEmpty()
		}

		// While another apply holds the lock, the tap only re-posts the current theme.
		if (ThemeSettings.isLocked) {
			EventBus.getDefault().post(ThemeChangeEvent(ThemeSettings.getCurrentTheme()))
			EventBus.getDefault().post(ThemeChangeSuccessEvent(ThemeSettings.getCurrentTheme()))
			return
		}
		// Tapping the current theme with files already unpacked just re-posts the events.
		if (!needUpdateApply && ThemeSettings.getCurrentTheme().equals(themeData.name, ignoreCase = true)) {
			EventBus.getDefault().post(ThemeChangeEvent(ThemeSettings.getCurrentTheme()))
			EventBus.getDefault().post(ThemeChangeSuccessEvent(ThemeSettings.getCurrentTheme()))
			return
		}
		// A min_version that is not numeric becomes null and skips this check.
		val minVersion: Int? = themeData.min_version?.toIntOrNull()
		// The toast shows only when the theme also needs re-downloading and its min_version is
		// above this constant.
		if ((minVersion != null) && themeData.needReDownload && minVersion > 2018071102) {
			showToast(R.string.toast_update_app)
			return
		}
		// The new badge is cleared and saved on the first tap.
		if (themeData.new) {
			themeData.new = false
			FancyDBUtil.themeDao.update(themeData)
			newIcon.setVisibility(View.GONE)
		}
		activity.logEvent("首页_选皮肤", "皮肤ID", themeData.name)
		val currentTheme = ThemeSettings.getCurrentTheme()
		val ftkb = FTKeyboardService.getInstance()
		// The keyboard window and its preview are hidden before the theme changes.
		ftkb?.hideWindow()
		val service = FTKeyboardService.getInstance()
		if (service != null) {
			val container = service.keyboardContainer
			container?.hidePreview()
		}
		val zipName = themeData.name + ".zip"
		val zipPath = FileOpUtils.getThemeDir() + File.separator + zipName

		val context: Context? = view?.context
		val download = themeData.download
		// Classic uses a downloaded zip if there is one, otherwise the bundled asset.
		if ("Classic".equals(themeData.name, ignoreCase = true)) {
			if (File(zipPath).exists()) {
				unzipAndApplyTheme(zipPath, currentTheme)
			} else {
				installClassicTheme(currentTheme)
			}
		} else {
			if (download != null) {
				var needDownload = true
				// For example, a zip on disk with needReDownload false skips the download and goes
				// straight to unpacking.
				if (File(zipPath).exists() && !themeData.needReDownload) {
					needDownload = false
				}
				if (needDownload) {

					downloadTheme(context, download, zipName, zipPath, currentTheme)
				} else {

					// unzipAndApplyTheme still waits for its permission callback and then starts
					// its own background task.
					TaskExecutor.runInBackground {
						unzipAndApplyTheme(zipPath, currentTheme)
					}
				}
			} else {
				// A theme with no download URL keeps the previous theme.
				applyFallbackTheme(currentTheme)
			}
		}
	}
}
