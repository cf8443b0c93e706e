package com.aliyun.security.sase.aidl;

interface ISaseListener {
    void onChange(boolean paEnable, boolean gaEnable);
    void onError(int code, String message);
}
