/*
 * Outline entry pairing a title with a page number, both set only by the constructor; the outline
 * parser and the page strip build these.
 */
package com.rentedex.cmp.downloadManagement.pm.model;

/**
 * 文档目录的一项
 */
public class PMChapter {

    private String title;
    private int page; // 从0开始的页码

    public PMChapter(String title, int page) {
        this.title = title;
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }
}
