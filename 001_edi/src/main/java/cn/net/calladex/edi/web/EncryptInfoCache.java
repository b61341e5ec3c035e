/*
 * Keeps each user's encrypt info in one static map shared by all responses, so drmClient is
 * queried only on a user's first encrypted download. Entries are never removed; ConcurrentHashMap
 * rejects null keys and values.
 */
package cn.net.calladex.edi.web;

import cn.net.calladex.edi.api.cmd.GetEncryptInfoResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EncryptInfoCache {

    private static Map<String, GetEncryptInfoResponse.EncryptInfo> cache = new ConcurrentHashMap<String, GetEncryptInfoResponse.EncryptInfo>();

    public static GetEncryptInfoResponse.EncryptInfo get(String loginUser) {
        return cache.get(loginUser);
    }

    public static void put(String loginUser, GetEncryptInfoResponse.EncryptInfo encryptInfo) {
        cache.put(loginUser, encryptInfo);

    }

}
