/*
 * Open subclass of WechatCallbackActivity with no members, so that subclasses can extend it.
 */
package com.fenvotor.fitness.wxapi

import io.github.v7lin.wechat_kit.WechatCallbackActivity

open class WXEntryActivity : WechatCallbackActivity()
