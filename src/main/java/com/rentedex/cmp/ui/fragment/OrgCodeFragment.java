/*
 * A login tab type whose subclasses supply the organization code the user entered.
 */
package com.rentedex.cmp.ui.fragment;

/** 组织码登录页签；本应用的登录界面不提供，登录时只按类型区分。 */
public abstract class OrgCodeFragment extends LoginTabFragment {

    public abstract String getOrgCode();
}
