package com.evrarel.fancytext

/**
 * The view ids and styleables of this app's R, reached through one table.
 */
object AppResources {

    object ViewIds {
        val atv_switch = R.id.atv_switch
        val atv_tip = R.id.atv_tip
        val bt_try = R.id.bt_try
        val btn_back_keyboard = R.id.btn_back_keyboard
        val et_keyboard_input = R.id.et_keyboard_input
        val fl_preview_bg = R.id.fl_preview_bg
        val ftKeyboardCover = R.id.ftKeyboardCover
        val ftTextPreview = R.id.ftTextPreview
        val ft_keyboard = R.id.ft_keyboard
        val funpic_viewPager = R.id.funpic_viewPager
        val head_recyclerView = R.id.head_recyclerView
        val head_space = R.id.head_space
        val item_card = R.id.item_card
        val iv_add_fav = R.id.iv_add_fav
        val iv_back = R.id.iv_back
        val iv_clear = R.id.iv_clear
        val iv_del = R.id.iv_del
        val iv_diy_pic = R.id.iv_diy_pic
        val iv_download = R.id.iv_download
        val iv_emoji = R.id.iv_emoji
        val iv_fun = R.id.iv_fun
        val iv_fun_cover = R.id.iv_fun_cover
        val iv_hide = R.id.iv_hide
        val iv_hide_02 = R.id.iv_hide_02
        val iv_hot = R.id.iv_hot
        val iv_logo = R.id.iv_logo
        val iv_new = R.id.iv_new
        val iv_send = R.id.iv_send
        val iv_state_board = R.id.iv_state_board
        val iv_status = R.id.iv_status
        val iv_switch = R.id.iv_switch
        val iv_theme = R.id.iv_theme
        val iv_theme_cover = R.id.iv_theme_cover
        val iv_theme_item = R.id.iv_theme_item
        val ll_Feedback = R.id.ll_Feedback
        val ll_about = R.id.ll_about
        val ll_rate = R.id.ll_rate
        val ll_share = R.id.ll_share
        val ll_tab_root = R.id.ll_tab_root
        val ll_toolbar_fun = R.id.ll_toolbar_fun
        val ll_toolbar_normal = R.id.ll_toolbar_normal
        val progressBar = R.id.progressBar
        val rl_edit = R.id.rl_edit
        val rl_keyboard_container = R.id.rl_keyboard_container
        val stub_fancy_emoji = R.id.stub_fancy_emoji
        val stub_keyboard_funPic = R.id.stub_keyboard_funPic
        val stub_text_emoji = R.id.stub_text_emoji
        val swipe_refresh = R.id.swipe_refresh
        val tl_emoji_root = R.id.tl_emoji_root
        val tl_keyboard_funPic = R.id.tl_keyboard_funPic
        val tv_count_down = R.id.tv_count_down
        val tv_emoji = R.id.tv_emoji
        val tv_empty = R.id.tv_empty
        val tv_head_recommend = R.id.tv_head_recommend
        val tv_toast = R.id.tv_toast
        val view_pager = R.id.view_pager
        val xRecyclerView = R.id.xRecyclerView
    }

    object Styleables {
        val SwipeDeleteLayout: IntArray = R.styleable.SwipeDeleteLayout
    }
}
