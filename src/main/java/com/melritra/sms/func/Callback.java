package com.melritra.sms.func;

import java.util.List;

/**
 * The callback gets whether the send succeeded and the numbers of the request, those over the daily limit left out.
 */
@FunctionalInterface
public interface Callback {

    /**
     * accept
     *
     * @param success 是否发送成功
     * @param mobiles 请求的手机号
     */
    void accept(boolean success, List<String> mobiles);
}
