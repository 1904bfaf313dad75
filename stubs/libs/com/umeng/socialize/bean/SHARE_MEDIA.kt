// Stand-in for umeng share's platform enum (com.umeng.socialize.bean.SHARE_MEDIA): the platforms the
// app offers.
package com.umeng.socialize.bean

/**
 * Umeng's enum lists many more platforms.
 */
enum class SHARE_MEDIA {
    WEIXIN,
    WEIXIN_FAVORITE,
    QQ
}
