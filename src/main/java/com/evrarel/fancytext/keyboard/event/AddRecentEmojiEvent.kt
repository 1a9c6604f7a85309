package com.evrarel.fancytext.keyboard.event

/**
 * 更新最近表情的事件
 */

data class AddRecentEmojiEvent(var emoji: String)
