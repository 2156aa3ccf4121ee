package at.privatra.sdk.ui.presentation.binding

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value that lives as long as the fragment's view: it is created by [initializer] on first read
 * (or assigned), and dropped when the view is destroyed, after [onDestroy] has run with it.
 */
fun <T> Fragment.viewLifecycleLazy(onDestroy: () -> Unit, initializer: () -> T): ReadWriteProperty<Fragment, T> =
    object : ReadWriteProperty<Fragment, T>, DefaultLifecycleObserver {
        private var value: T? = null

        init {
            viewLifecycleOwnerLiveData.observeForever { owner -> owner?.lifecycle?.addObserver(this) }
        }

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
            value ?: initializer().also { value = it }

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            this.value = value
        }

        override fun onDestroy(owner: LifecycleOwner) {
            if (value != null) onDestroy()
            value = null
        }
    }
