/*
 * Points this card-bag fragment at the upFileList.html page.
 */
package com.rentedex.cmp.ui.fragment;

/** The card-bag upFileList page. */
public class CardbagUpFileListFragment extends CardbagFragment {

    @Override
    protected String getPage() {
        return "upFileList.html";
    }
}
