/*
 * reFreshCertificates has an empty body, so calling it changes no state.
 */
package com.rentedex.cmp.utiles.http.utile;

/**
 * 服务器变更后刷新信任的证书。HTTP 层使用系统的证书库、不缓存证书，因此无需重新加载。
 */
public class CertificatesHelper {

    public static void reFreshCertificates() {
    }
}
