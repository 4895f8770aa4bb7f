package com.lornelia.gyyjks.util;

public interface myCallBack {
    /**
     * 操作失败时返回错误码。
     * @param errCode   错误标识码
     */
    void fail(int errCode);
}
