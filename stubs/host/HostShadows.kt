// Stand-in for the parts of Android that Robolectric's shadows leave out (see README).
package me.elrerex.app

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowLauncherApps

/** What Robolectric's DevicePolicyManager leaves out: installExistingPackage and the personal-to-work filters. */
@Implements(DevicePolicyManager::class)
class HostDevicePolicyManager : ShadowDevicePolicyManager() {
    var installExisting = false
    val installedExisting = mutableListOf<String>()
    val forwardingFilters = mutableListOf<IntentFilter>()

    @Implementation
    fun installExistingPackage(admin: ComponentName, packageName: String): Boolean {
        // Unlike DevicePolicyManager, this stub checks neither the admin nor the package and
        // installs nothing: it records the name and returns the installExisting flag.
        if (installExisting) installedExisting += packageName
        return installExisting
    }

    @Implementation
    fun addCrossProfileIntentFilter(admin: ComponentName, filter: IntentFilter, flags: Int) {
        if (flags == DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED) forwardingFilters += filter
    }

    @Implementation
    fun clearCrossProfileIntentFilters(admin: ComponentName) = forwardingFilters.clear()
}

/** Records the activities that LauncherApps starts in another profile. */
@Implements(LauncherApps::class)
class HostLauncherApps : ShadowLauncherApps() {
    val started = mutableListOf<Pair<ComponentName, UserHandle>>()

    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        started += component to user
    }
}
