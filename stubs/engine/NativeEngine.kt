package de.garvenor.handy

object NativeEngine {
    fun abiInfo(): String = TODO()
}
