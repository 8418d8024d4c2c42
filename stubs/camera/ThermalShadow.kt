// Stand-in for the device's thermal service under Robolectric: its PowerManager shadow serves only
// addThermalStatusListener(listener); the form with an executor, which MainActivity.watchHeat uses,
// is joined to it here. Tests set the status with ShadowPowerManager.setCurrentThermalStatus.
package de.garvenor.handy

import android.os.PowerManager
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

@Implements(PowerManager::class)
class ThermalShadow : ShadowPowerManager() {
    @Implementation(minSdk = 29)
    protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) =
        addThermalStatusListener(listener)
}
