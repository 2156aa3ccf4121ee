/*
 * Returns the SharedPreferences file with the fixed name below, opened through the Android Context
 * held by Koin; parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SharedPreferencesDefinition : Function2<Scope, ParametersHolder, SharedPreferences> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SharedPreferences {
        // MODE_PRIVATE keeps the file readable only by this app. Android caches preferences by
        // name, so repeated calls return the same object.
        return scope.androidContext().getSharedPreferences("at.privatra.sdk.ui.BCUiSharedPreferences", Context.MODE_PRIVATE)
    }
    companion object { val Instance = SharedPreferencesDefinition() }
}
