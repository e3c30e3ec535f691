/*
 * Sorts files newest first by swapping the operands of the lastModified comparison.
 */
package com.zalvato.threeendapp.core

import java.io.File

class NewestFirstFileComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int =
        right.lastModified().compareTo(left.lastModified())
}
