/*
 * Turns permission requests from a view model's stream into system prompts for the fragment. A set
 * that is already fully granted is answered true at once; any other set is launched through an
 * activity-result launcher registered at construction. The request waiting for an answer sits in
 * pending until the launcher's callback reports whether all were granted.
 */
package at.privatra.sdk.ui.presentation.viewservices.permission

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Runtime permissions a view model needs; [onResult] learns whether all were granted.
 */
internal class PermissionRequest(val permissions: Array<String>, val onResult: (Boolean) -> Unit)

internal interface PermissionService : Disposable {
    fun subscribePermissionRequest(request: ViewRequest<PermissionRequest>)
}

internal class PermissionServiceImpl(private val fragment: Fragment) : PermissionService {
    private val disposables = CompositeDisposable()
    private var pending: PermissionRequest? = null
    /**
     * registerForActivityResult has to be called before the fragment is created, so this service
     * must be constructed early. all over an empty result map is true.
     */
    private val launcher = fragment.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        pending?.onResult?.invoke(result.values.all { it })
        // Cleared after answering, so a later result finds no request to notify.
        pending = null
    }

    override fun subscribePermissionRequest(request: ViewRequest<PermissionRequest>) {
        disposables.add(request.requests.observeOn(AndroidSchedulers.mainThread()).subscribe { permissionRequest ->
            val context = fragment.requireContext()
            // With every permission already granted, no prompt appears and onResult(true) runs
            // straight away on the main thread.
            if (permissionRequest.permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                permissionRequest.onResult(true)
            } else {
                // Kept for the launcher callback; a second launch before the answer replaces it.
                pending = permissionRequest
                launcher.launch(permissionRequest.permissions)
            }
        })
    }

    override fun dispose() {
        // With pending cleared, a result that arrives after dispose reaches no onResult.
        pending = null
        disposables.dispose()
    }

    override fun isDisposed() = disposables.isDisposed
}
