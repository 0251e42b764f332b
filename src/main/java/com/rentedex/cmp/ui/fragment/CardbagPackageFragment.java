package com.rentedex.cmp.ui.fragment;

/** The card-bag package page. */
public class CardbagPackageFragment extends CardbagFragment {

    @Override
    protected String getPage() {
        return "package.html";
    }
}
