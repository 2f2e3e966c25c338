/*
 * Packages the home screen's lifecycle observation as a function object for a disposable effect.
 * It keeps the lifecycle owner, coroutine scope, context, scanner and the loading, profile and app
 * list states as fields. Each run hands all of them to observeLifecycle.
 */
package me.elrerex.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import me.elrerex.app.core.AppScanner
import me.elrerex.app.core.models.AppInfo

/** Disposable effect of the home screen, bound to the lifecycle owner. */
class HomeScreenLifecycleEffect(
    val lifecycleOwner: LifecycleOwner,
    val coroutineScope: CoroutineScope,
    val context: Context,
    val appScanner: AppScanner,
    val isLoading: MutableState<Boolean>,
    val isProfileReady: MutableState<Boolean>,
    val appList: MutableState<List<AppInfo>>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Adds the effect scope to the stored fields and returns observeLifecycle's result unchanged,
     * so any disposal behavior comes from observeLifecycle.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        observeLifecycle(
            lifecycleOwner,
            coroutineScope,
            context,
            appScanner,
            isLoading,
            isProfileReady,
            appList,
            scope,
        )
}
