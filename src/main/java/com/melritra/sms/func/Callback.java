package com.melritra.sms.func;

import java.util.List;

/**
 * The callback gets whether to adjust channel time and the failed channels.
 */
@FunctionalInterface
public interface Callback {

    /**
     * accept
     *
     * @param isMarkTime     是否调整渠道时间
     * @param sendFailList 发送失败的渠道
     */
    void accept(boolean isMarkTime, List<String> sendFailList);
}
