/*
 * Points this card-bag fragment at the schedule.html page.
 */
package com.rentedex.cmp.ui.fragment;

/** The card-bag schedule page. */
public class CardbagScheduleFragment extends CardbagFragment {

    @Override
    protected String getPage() {
        return "schedule.html";
    }
}
