/*
 * Reads node names and outline entries out of the reading control's string results. isExistNode
 * scans the control's JSON node array for a matching "n" value. getPDFChapters asks the control
 * for its outline as XML and passes it to getOFDChapters, which splits the text at each
 * OutlineElem and pulls a title and page from every piece with the two patterns.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import com.dianju.showpdf.DJContentView;
import com.rentedex.cmp.downloadManagement.pm.model.PMChapter;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 阅读控件数据的解析：节点、目录
 */
public class PMDataUtils {

    private static final Pattern TITLE = Pattern.compile("Title=\"([^\"]*)\"");
    /**
     * Matches Page or PageID with a decimal value; only the first match in a piece is used.
     */
    private static final Pattern PAGE = Pattern.compile("Page(?:ID)?=\"(\\d+)\"");

    /** Whether the control still holds a node of that name. */
    public static boolean isExistNode(DJContentView view, String node) {
        try {
            JSONArray nodes = new JSONArray(view.getNodesEx(-1, null));
            for (int i = 0; i < nodes.length(); i++) {
                if (node.equals(nodes.getJSONObject(i).optString("n"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no nodes
        }
        return false;
    }

    public static List<PMChapter> getPDFChapters(DJContentView view) {
        String xml = view.getValueEx("SAVE_OUTLINELIST_TO_XML", 2, "", 0, "");
        // A null result or an "errorcode" reply gives an empty list rather than parsing the error
        // text.
        if (xml == null || xml.startsWith("errorcode")) {
            return new ArrayList<>();
        }
        return getOFDChapters(xml);
    }

    /** The outline's elements (Title and Page or PageID attributes) in document order. */
    public static List<PMChapter> getOFDChapters(String xml) {
        List<PMChapter> chapters = new ArrayList<>();
        // Piece 0 is the text before the first OutlineElem, so the loop starts at 1: two elements
        // give three pieces and two chapters. A piece without a Title is skipped, and one without
        // a page gets page 0.
        String[] elements = xml.split("OutlineElem\\b");
        for (int i = 1; i < elements.length; i++) {
            Matcher title = TITLE.matcher(elements[i]);
            Matcher page = PAGE.matcher(elements[i]);
            if (title.find()) {
                chapters.add(new PMChapter(title.group(1), page.find() ? Integer.parseInt(page.group(1)) : 0));
            }
        }
        return chapters;
    }
}
