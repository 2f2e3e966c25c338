/*
 * Stores the set of package names marked as cloned as one string set in private SharedPreferences.
 * Adding, removing and replacing each write a whole new set back, and the other methods only read
 * it. Several members are aliases for the same operations.
 */
package me.elrerex.app.core

import android.content.Context
import android.content.SharedPreferences

object ClonedAppsRegistry {
    private const val PREFS_NAME = "elrerex_cloned_apps_prefs"
    private const val KEY_CLONED_PACKAGES = "cloned_packages"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getClonedPackages(context: Context): Set<String> {
        // The elvis covers a null from getStringSet. The returned set comes straight from
        // preferences, and callers must not modify it.
        return getPrefs(context).getStringSet(KEY_CLONED_PACKAGES, emptySet()) ?: emptySet()
    }

    fun markCloned(context: Context, packageName: String) {
        val prefs = getPrefs(context)
        // The set is copied into a new mutable set because the one returned by getStringSet must
        // not be edited. apply writes asynchronously, and adding a name that is already present
        // leaves the contents unchanged.
        val set = prefs.getStringSet(KEY_CLONED_PACKAGES, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(packageName)
        prefs.edit().putStringSet(KEY_CLONED_PACKAGES, set).apply()
    }

    fun unmarkCloned(context: Context, packageName: String) {
        val prefs = getPrefs(context)
        val set = prefs.getStringSet(KEY_CLONED_PACKAGES, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Removing a name that is not stored just rewrites the same contents.
        set.remove(packageName)
        prefs.edit().putStringSet(KEY_CLONED_PACKAGES, set).apply()
    }

    fun isCloned(context: Context, packageName: String): Boolean {
        return getClonedPackages(context).contains(packageName)
    }
    
    fun isAppCloned(context: Context, packageName: String): Boolean = isCloned(context, packageName)

    fun addClonedPackage(context: Context, packageName: String) = markCloned(context, packageName)
    fun removeClonedPackage(context: Context, packageName: String) = unmarkCloned(context, packageName)
    /**
     * This replaces the whole set, so passing an empty set clears every mark.
     */
    fun setClonedPackages(context: Context, packages: Set<String>) {
        getPrefs(context).edit().putStringSet(KEY_CLONED_PACKAGES, packages).apply()
    }
}
