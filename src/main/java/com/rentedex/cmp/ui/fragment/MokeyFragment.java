package com.rentedex.cmp.ui.fragment;

/** 登录页签的一种；本应用的登录界面不提供，登录时只按类型区分。 */
public abstract class MokeyFragment extends LoginTabFragment {
}
