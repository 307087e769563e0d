/*
 * Holds constant event names, parameter keys and parameter values for app event reporting. As
 * interface fields they are implicitly public, static and final, so callers read them directly,
 * for example NgAppEventConstants.EVENT_LOGIN. The first group holds three extra events, five
 * extra parameters and four values; the general events and parameters follow further down.
 */
package com.dorrevik;

/**
 * NG归因 AppEvent定义的额外事件和参数
 * <p>
 * Every event and parameter key here starts with ng_, while the VALUE_ constants do not.
 */
public interface NgAppEventConstants {

    //额外事件(3个)
    String EVENT_AD_CLICK = "ng_ad_click";
    String EVENT_AD_SHOW = "ng_ad_show";
    String EVENT_TUTORIAL_COMPLETE = "ng_tutorial_complete";

    //额外参数(5个)
    String PARAM_PAYMENT_CHANNEL = "ng_payment_channel";
    String PARAM_CURRENCY = "ng_currency";
    String PARAM_CONTENT_TYPE = "ng_content_type";
    String PARAM_CONTENT = "ng_content";
    String PARAM_IS_SUCCESS = "ng_is_success";

    /**
     * 1 （成功 true）或者 0（失败 false）
     */
    String VALUE_YES = "1";
    String VALUE_NO = "0";
    String VALUE_TYPE_REWARD_VIDEO = "rewarded_video";
    String VALUE_TYPE_PRODUCT = "product";

    // 事件
    String EVENT_REGISTER = "ng_register";
    String EVENT_LOGIN = "ng_login";
    String EVENT_CREATE_ROLE = "ng_create_role";
    String EVENT_LEVEL_ACHIEVED = "ng_level_achieved";
    String EVENT_SHARE = "ng_share";
    String EVENT_INVITE = "ng_invite";
    String EVENT_PURCHASE_START = "ng_purchase_start";
    String EVENT_PURCHASE_COMPLETE = "ng_purchase_complete";
    String EVENT_BONUS_RECEIVED = "ng_bonus_received";

    //参数
    String PARAM_REGISTER_METHOD = "ng_register_method";
    String PARAM_ORDER_ID = "ng_order_id";
    String PARAM_CURRENCY_AMOUNT = "ng_currency_amount";
    String PARAM_CONTENT_ID = "ng_content_id";
    String PARAM_CONTENT_NUM = "ng_content_num";
    String PARAM_CONTENT_NAME = "ng_content_name";

}
