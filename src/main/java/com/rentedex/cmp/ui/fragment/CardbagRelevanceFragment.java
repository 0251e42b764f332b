/*
 * Points this card-bag fragment at the relevance.html page.
 */
package com.rentedex.cmp.ui.fragment;

/** The card-bag relevance page. */
public class CardbagRelevanceFragment extends CardbagFragment {

    @Override
    protected String getPage() {
        return "relevance.html";
    }
}
