package com.alvolor.viewmodel

/** Whether a data folder is set, its name, and when data was last saved. */
data class FolderStatus(
    val hasFolder: Boolean,
    val folderName: String?,
    val lastSavedAt: Long
)
