package com.jason.traveltaiwan.utility

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File

/*
* 取得 Uri 的絕對路徑 (File)
*
* @param context activity 中的 context
* @param uri 要轉換的 Uri
*
* @return Uri 的絕對路徑
* */
fun ContentResolver.getFileFromUri(context: Context, uri: Uri?): File? {
    if (uri == null) return null

    var filePath: String? = null

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
        when(uri.authority) {
            "com.android.externalstorage.documents" -> { // 外部儲存
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:DCIM/a.jpg" splits into volume "primary" and path
                // "DCIM/a.jpg".
                val split = docId.split(":")
                if (split.first() == "primary") {
                    filePath = "${Environment.getExternalStorageDirectory().absolutePath}/${split.last()}"
                } else {
                    filePath = "/storage/${split.first()}/${split.last()}"
                }
            }
            "com.android.providers.downloads.documents" -> { // 內部下載資料夾
                val docId = DocumentsContract.getDocumentId(uri)
                // Ids prefixed with "raw:" already hold the file path, so the prefix is stripped
                // and no query is made. Ids that are not a plain number (such as "msf:12" on newer
                // Android) are no rows of public_downloads, and give no path.
                if (docId.startsWith("raw:")) {
                    filePath = docId.replaceFirst("raw:".toRegex(), "")
                } else {
                    docId.toLongOrNull()?.let {
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), it
                        )
                        filePath = queryAbsolutePath(contentUri)
                    }
                }
            }
            "com.android.providers.media.documents" -> { // 媒體檔案
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                // Media ids look like "image:42", where the type picks the MediaStore table and
                // the number is the row id.
                val contentUri: Uri? = when(split.first()) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> null
                }
                contentUri?.let {
                    filePath = queryAbsolutePath(ContentUris.withAppendedId(it, split[1].toLong()))
                }
            }
            else -> return null
        }
    } else {
        when(uri.scheme) {
            "content" -> filePath = queryAbsolutePath(uri)
            "file" -> filePath = uri.path
        }
    }

    // Returns null whenever no branch produced a path.
    filePath?.let {
        return File(filePath)
    }

    return null
}

/*
* 查詢 Uri 的絕對路徑
*
* @param uri 要查詢絕對路徑的 Uri
*
* @return 該 Uri 的絕對路徑
* */
fun ContentResolver.queryAbsolutePath(uri: Uri?): String? {
    val cursor = query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
    cursor?.use {
        // No row, or no data column, gives no path; the cursor is closed either way.
        val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        if (cursor.moveToFirst() && index >= 0) {
            return cursor.getString(index)
        }
    }

    return null
}
