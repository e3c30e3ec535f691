/*
 * Reads and writes a single string value, and write reports success as a Boolean.
 */
package com.zalvato.threeendapp.core

interface ThreeEndSimulationKeyValueStore {
    fun read(): String?
    fun write(value: String): Boolean
}
