package cn.net.calladex.edi.web;

import cn.net.calladex.edi.api.cmd.GetEncryptInfoResponse;

import java.util.HashMap;
import java.util.Map;

public class EncryptInfoCache {

    private static Map<String, GetEncryptInfoResponse.EncryptInfo> cache = new HashMap<String, GetEncryptInfoResponse.EncryptInfo>();

    public static GetEncryptInfoResponse.EncryptInfo get(String loginUser) {
        return cache.get(loginUser);
    }

    public static void put(String loginUser, GetEncryptInfoResponse.EncryptInfo encryptInfo) {
        cache.put(loginUser, encryptInfo);

    }

}
