package com.game.crown.app

object PrefKeys {
    const val PREFS = "ghjvtuyg"

    // Saved link and cloak flag
    const val K_SAVED_LINK = "uyiguiyg"
    const val K_CLOAK_DONE = "yuigyuoyu"

    // Timestamp user id
    const val K_TIMESTAMP_UID = "ouygouhg"

    // Push single-shot + state
    const val K_PUSH_ONE_TIME = "yuguiygiyu"
    const val K_PUSH_CLICK_URL = "uygyuiighj"
    const val K_PUSH_PENDING_TYPE = "hjoguyogu"
    const val K_PUSH_SUB_SENT = "hjkguioyyg" // подписка уже отправлялась

    // Incoming AppsFlyer params
    const val AF_SITEID = "yugiuyg"
    const val AF_AD = "yuigviuygy"
    const val AF_MEDIA_SOURCE = "yugyuigyui"
    const val AF_CHANNEL = "vhjkvkyu"
    const val AF_CAMPAIGN = "hjgvuityig"
}
