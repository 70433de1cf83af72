package com.game.crown.app

object TrackingConfig {
    // Endpoints
    const val BASE = "https://visit-gateway.example"
    const val PATH = "/nzyxEOQX"

    // Query params
    const val CLOAK_PARAM_KEY = "nzyxEOQX"
    const val CLOAK_PARAM_VALUE = "1"

    // Event endpoint params
    const val EVENT_PARAM = "event"
    const val EVENT_UNIQ_VISIT = "uniq_visit"
    const val EVENT_PUSH_SUBSCRIBE = "push_subscribe"
    const val EVENT_PUSH_OPEN_BROWSER = "push_open_browser"
    const val EVENT_PUSH_OPEN_WEBVIEW = "push_open_webview"
    const val EVENT_WEBVIEW_OPEN = "webview_open"

    // Param keys
    const val P_IDFA = "idfa"
    const val P_APPSFLYER_ID = "appsflyer_id"
    const val P_TIMESTAMP_UID = "timestamp_user_id"
    const val P_IDFV = "idfv"
    const val P_CUSTOM_USER_ID = "custom_user_id"
    const val P_PUSH = "push"
    const val P_ONESIGNAL_ID = "onesignal_id"
    const val P_SUB_ID_1 = "sub1"
    const val P_SUB_ID_2 = "sub2"
    const val P_SUB_ID_3 = "sub3"
    const val P_SUB_ID_4 = "sub4"
    const val P_SUB_ID_5 = "sub5"
    const val P_SUB_ID_6 = "sub6"
    const val P_SUB_ID_9 = "sub9"
    const val P_SUB_ID_10 = "sub10"
    const val P_SUB7 = "sub7"
    const val P_SUB8 = "sub8"
}
