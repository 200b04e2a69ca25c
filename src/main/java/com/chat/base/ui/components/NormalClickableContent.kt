package com.chat.base.ui.components

/**
 * What a [ColorClickableSpan] stands for; the span hands it back through getContent.
 */
class NormalClickableContent
