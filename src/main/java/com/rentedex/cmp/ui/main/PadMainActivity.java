package com.rentedex.cmp.ui.main;

/** 平板的主页面。 */
public class PadMainActivity extends MainActivity {
}
