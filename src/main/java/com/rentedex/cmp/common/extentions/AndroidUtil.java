/*
 * Main-thread helpers for Java callers. They offer delayed runs on the main looper, optionally
 * skipped once an activity is closing. There is also a repeating RxJava tick that carries a
 * counter until the caller's judge returns true. The callback interface hands out the Disposable
 * so a caller can stop the tick early.
 */
package com.rentedex.cmp.common.extentions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

/** Java 侧调用的界面工具（Kotlin 侧见 ViewExtentions.kt）。 */
public class AndroidUtil {
    /**
     * Bound to the main looper, so posts from any thread run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 计数任务：onSubscribe 交出 Disposable，onJudge 为 true 时停止。 */
    public interface CountDisposableJudgeCallback {
        void onSubscribe(Disposable d);

        boolean onJudge(int time);
    }

    public static void toastShort(String text) {
        ViewExtentionsKt.toastShort(text);
    }

    public static void throttleFirstClick(View view, View.OnClickListener listener) {
        ViewExtentionsKt.throttleFirstClick(view, listener);
    }

    public static void delayThenRunOnUiThread(long delay, Runnable runnable) {
        MAIN.postDelayed(runnable, delay);
    }

    /** 延时后在主线程执行，owner 已关闭时不执行 */
    public static void delayThenRunOnUiThread(long delay, Activity owner, Runnable runnable) {
        MAIN.postDelayed(() -> {
            // Checked when the delay ends, not when posting, so a closed owner skips the run.
            if (!owner.isFinishing() && !owner.isDestroyed()) {
                runnable.run();
            }
        }, delay);
    }

    /**
     * 每 period 毫秒在主线程执行一次 tick（参数为上次的返回值，从 0 开始），直到 callback.onJudge
     * 为 true 或 owner 关闭。startNow 为 true 时立即执行第一次。
     */
    public static void intervalUntilSuccessOnMain(long period, boolean startNow, Activity owner,
                                                  Function<Integer, Integer> tick, CountDisposableJudgeCallback callback) {
        AtomicInteger count = new AtomicInteger(0);
        // The first value comes after period ms, or at once with startNow. observeOn moves tick
        // and onJudge onto the main thread.
        Observable.interval(startNow ? 0 : period, period, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Long>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                        callback.onSubscribe(d);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // A closing owner ends the loop before tick runs.
                        if (owner.isFinishing() || owner.isDestroyed()) {
                            disposable.dispose();
                            return;
                        }
                        try {
                            // Each tick gets the last result. With tick n -> n+1 and onJudge true
                            // at 3, the runs give 1, 2 and 3, and the third run stops the loop.
                            count.set(tick.apply(count.get()));
                        } catch (Exception e) {
                            // A throwing tick ends the loop without reporting the error.
                            disposable.dispose();
                            return;
                        }
                        if (callback.onJudge(count.get())) {
                            disposable.dispose();
                        }
                    }

                    // interval never completes, so the loop ends only through dispose.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
