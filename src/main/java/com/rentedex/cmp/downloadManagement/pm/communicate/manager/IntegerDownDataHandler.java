/*
 * Parses a reply body as trimmed UTF-8 decimal text; subclasses supply handle.
 */
package com.rentedex.cmp.downloadManagement.pm.communicate.manager;

import java.nio.charset.Charset;

/**
 * 服务器的数字回复（如注册结果，1为成功），以十进制文本传输
 */
public abstract class IntegerDownDataHandler implements DownDataHandler<Integer> {

    @Override
    public Integer decode(byte[] data) {
        try {
            return Integer.valueOf(new String(data, Charset.forName("utf8")).trim());
        } catch (NumberFormatException e) {
            // Non-numeric or empty text, e.g. "ok", becomes -1.
            return -1;
        }
    }
}
