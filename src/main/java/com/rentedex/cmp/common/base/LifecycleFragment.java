package com.rentedex.cmp.common.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.rentedex.cmp.common.utils.KeyboardShowListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's page fragments. The hosting screen hands the page its intent and a notifier
 * for removing the page; the page tells whether it handled the back key, its title for
 * screenshots, its fake status bar, and gets keyboard and visibility changes.
 */
public class LifecycleFragment extends Fragment {

    /** Told when the page asks to be removed from its host. */
    public interface OnRootRemoveNotifier {
        void onRemove(int root, int stackCount, Boolean isFinish);
    }

    /** Told when the page becomes visible (true) or stops being visible (false). */
    public interface OnVisibleListener {
        void onVisible(boolean visible);
    }

    /** The view that stands in for the status bar at the top of a page. */
    public static class FakeStatusHolder {
        public final View view;

        public FakeStatusHolder(View view) {
            this.view = view;
        }
    }

    private Intent intent;
    private OnRootRemoveNotifier onRootRemoveNotifier;
    private final List<OnVisibleListener> onVisibleListeners = new ArrayList<>();

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public OnRootRemoveNotifier getOnRootRemoveNotifier() {
        return onRootRemoveNotifier;
    }

    public void setOnRootRemoveNotifier(OnRootRemoveNotifier onRootRemoveNotifier) {
        this.onRootRemoveNotifier = onRootRemoveNotifier;
    }

    public void addOnVisibleListener(OnVisibleListener listener) {
        onVisibleListeners.add(listener);
    }

    public FakeStatusHolder getFakeStatus() {
        return null;
    }

    /** The soft keyboard was shown or hidden. */
    public void onKeyBoardChange(boolean isShow, int keyboardHeight) {
    }

    /** The title of the page in screenshots; null for none. */
    public String getScreenShotPageTitle() {
        return null;
    }

    /** True when the page handled the back key itself. */
    public boolean handlePhysicalBack() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardShowListener.assistRoot(view).setListener(this::onKeyBoardChange);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            notifyVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            notifyVisible(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            notifyVisible(!hidden);
        }
    }

    private void notifyVisible(boolean visible) {
        for (OnVisibleListener listener : new ArrayList<>(onVisibleListeners)) {
            listener.onVisible(visible);
        }
    }
}
