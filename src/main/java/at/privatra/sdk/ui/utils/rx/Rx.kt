package at.privatra.sdk.ui.utils.rx

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Subscribes at once and delivers [onNext] on the main thread. Its sources are hot (relays, the
 * event bus), so subscribing later on the IO scheduler would lose what they emit meanwhile.
 */
fun <T> Observable<T>.subscribeIO(onNext: (T) -> Unit): Disposable =
    observeOn(AndroidSchedulers.mainThread()).subscribe { onNext(it) }
