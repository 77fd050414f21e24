/*
 * File extensions that create a directory tree or an empty file only when nothing exists there.
 */
@file:JvmName("StorageHelperKt")

package com.zenrino.seal.Helper

import java.io.File
import java.io.IOException

fun File.mkdirsIfNotExist() {
    if (!exists()) {
        mkdirs()
    }
}

@Throws(IOException::class)
fun File.createNewFileIfNotExist() {
    if (!exists()) {
        createNewFile()
    }
}
