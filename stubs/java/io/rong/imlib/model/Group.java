/*
 * Stand-in for the IM kit (io.rong.*, not served by any registry): members the attachment
 * plugin calls. No IM server is connected here.
 */
package io.rong.imlib.model;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
