/*
 * Labels a paper as its name and maximum, e.g. "Essay /20".
 */
package com.lanlero.schoolmanager

private object PaperLabel : (PaperInfo) -> CharSequence {
    override fun invoke(it: PaperInfo): CharSequence = "${it.name} /${it.outOf.toString().removeSuffix(".0")}"
}
