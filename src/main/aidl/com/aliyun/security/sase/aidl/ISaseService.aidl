package com.aliyun.security.sase.aidl;

import com.aliyun.security.sase.aidl.ISaseListener;

interface ISaseService {
    void regiesterListener(ISaseListener listener);
    void unregiesterListener(ISaseListener listener);
    String getVersion();
    String getStatus();
    void enablePa(boolean enable);
    void enableGa(boolean enable);
    void setToken(String value);
    void setGaPolicy(String value);
    void setDnsGroup(String value);
    void setSamlServer(String value);
    void setTunnelServer(String tunnelServer);
    void stopService();
}
