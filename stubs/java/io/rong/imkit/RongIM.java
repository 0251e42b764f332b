/*
 * Stand-in for the IM kit (io.rong.*, not served by any registry): members the attachment
 * plugin calls. No IM server is connected here.
 */
package io.rong.imkit;

public class RongIM {
    private static final RongIM INSTANCE = new RongIM();
    private String currentUserId;

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /** The IM user connected; null while none is (here: always). */
    public String getCurrentUserId() {
        return currentUserId;
    }
}
