/*
 * A no-argument action that calls refresh on the held activity.
 */
package com.lanlero.schoolmanager

private class HomeRefreshAction(private val activity: StaffActivity) : () -> Unit {
    override fun invoke() { activity.refresh() }
}
