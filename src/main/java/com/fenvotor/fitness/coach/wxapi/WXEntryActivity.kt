/*
 * Subclass of the shared WXEntryActivity that inherits everything and adds nothing.
 */
package com.fenvotor.fitness.coach.wxapi

class WXEntryActivity : com.fenvotor.fitness.wxapi.WXEntryActivity() {
}
