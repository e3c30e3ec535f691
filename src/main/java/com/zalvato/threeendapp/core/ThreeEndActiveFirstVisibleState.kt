/*
 * The three visible states a publication moves between.
 */
package com.zalvato.threeendapp.core

enum class ThreeEndActiveFirstVisibleState { RESTORING, DATA, UNAVAILABLE }
