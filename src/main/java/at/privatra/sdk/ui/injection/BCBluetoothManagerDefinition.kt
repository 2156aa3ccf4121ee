/*
 * Koin definition that ignores its scope and parameters and returns the object held by
 * BCBluetoothManager.Instance instead of building a new one.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.bluetooth.BCBluetoothManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class BCBluetoothManagerDefinition : Function2<Scope, ParametersHolder, BCBluetoothManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCBluetoothManager {
        return BCBluetoothManager.Instance.get()
    }
    /**
     * One shared instance is enough, since invoke keeps no state between calls.
     */
    companion object { val Instance = BCBluetoothManagerDefinition() }
}
