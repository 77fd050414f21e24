/*
 * Builds the file paths the app reads and writes. Workout data files live in app-specific external
 * storage and are named after the swim time and sync time, in Logs, Seal or CSV folders. Videos go
 * to the shared Movies/Seal tree, and temporary files go to the cache directory. Each workout and
 * video helper creates its folder before returning, but never the file itself. A one-time
 * migration copies the older shared Zenrino/Seal tree into app-specific storage.
 */
package com.zenrino.seal.Helper

import android.content.Context
import android.os.Environment
import java.io.File

class StorageHelper {
    companion object {
        @JvmStatic
        fun migrateToScopedStorage(context: Context) {
            // When app-specific external storage is unavailable, the directory is null and the
            // migration is silently skipped.
            val rootFolder = context.getExternalFilesDir(null) ?: return
            val legacyFile = File("${Environment.getExternalStorageDirectory()}${File.separator}Zenrino${File.separator}Seal${File.separator}")
            val fileNames = rootFolder.list()
            // An existing Logs folder marks the migration as done. Any run that has already
            // created Logs, whether by copying or through datFile or jsonFile, is never copied
            // again.
            if (fileNames != null && fileNames.contains("Logs")) {
                return
            }
            if (legacyFile.isDirectory && legacyFile.exists()) {
                // With overwrite = false, a file that an earlier run already copied is kept and
                // skipped instead of replaced.
                legacyFile.copyRecursively(rootFolder, overwrite = false) { _, e ->
                    if (e is FileAlreadyExistsException) OnErrorAction.SKIP else throw e
                }
            }
        }

        @JvmStatic
        fun videoDir(context: Context, subDir: String?): File {
            // A non-null subDir gives Movies/Seal/<subDir>, for example "cam1" gives
            // Movies/Seal/cam1. A null subDir gives Movies/Seal.
            val subDirFile = subDir?.run {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Seal").run {
                    File(this, subDir).apply {
                        mkdirsIfNotExist()
                    }
                }
            } ?: run {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Seal").apply {
                    mkdirsIfNotExist()
                }
            }
            return subDirFile
        }

        @JvmStatic
        fun videoFile(context: Context, startTime: Long, endTime: Long, copiedFrom: String?): File {
            val videoFileFolder = videoDir(context, copiedFrom)
            // For example, startTime 100, endTime 250 and a null copiedFrom give
            // Movies/Seal/100_250.mp4.
            return File(videoFileFolder, "${startTime}_${endTime}.mp4")
        }

        @JvmStatic
        fun datFile(context: Context, swimTime: Long, syncTime: Long): File {
            val datFileFolder = File(context.getExternalFilesDir(null), "Logs").apply {
                mkdirsIfNotExist()
            }
            // The same swimTime and syncTime always map to the same name, which lets a later
            // re-upload find the file. The JSON files share this Logs folder with a different
            // extension.
            return File(datFileFolder, "${swimTime}_${syncTime}.dat")
        }

        @JvmStatic
        fun jsonFile(context: Context, swimTime: Long, syncTime: Long): File {
            val jsonFileFolder = File(context.getExternalFilesDir(null), "Logs").apply {
                mkdirsIfNotExist()
            }
            return File(jsonFileFolder, "${swimTime}_${syncTime}.json")
        }

        @JvmStatic
        fun sealFile(context: Context, swimTime: Long, syncTime: Long): File {
            val sealFileFolder = File(context.getExternalFilesDir(null), "Seal").apply {
                mkdirsIfNotExist()
            }
            return File(sealFileFolder, "${swimTime}_${syncTime}.seal")
        }

        @JvmStatic
        fun csvFile(context: Context, swimTime: Long, syncTime: Long): File {
            val csvFileFolder = File(context.getExternalFilesDir(null), "CSV").apply {
                mkdirsIfNotExist()
            }
            return File(csvFileFolder, "${swimTime}_${syncTime}.csv")
        }

        @JvmStatic
        fun tmpFile(context: Context, name: String): File {
            // The name is used as given, and no folder is created.
            return File(context.cacheDir, name)
        }
    }
}
