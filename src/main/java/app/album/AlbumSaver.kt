package app.album

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicReference

/**
 * 保存图片和视频到本地相册
 * 将视频或图片的本地文件保存到系统相册
 */
class AlbumSaver(context: Context, private val albumName: String?, private val filePath: String?) {

    private val contextRef: AtomicReference<Context?> = AtomicReference()

    class SaveResult {
        val error: Exception?
        val albumPath: String?
        val isSuccess: Boolean

        constructor(error: Exception) {
            isSuccess = false
            this.error = error
            this.albumPath = null
        }

        constructor(albumPath: String) {
            isSuccess = true
            this.albumPath = albumPath
            this.error = null
        }
    }

    init {
        contextRef.set(context)
    }

    /**
     * Copy inputStream to outputStream
     */
    private fun copyStream(inputStream: FileInputStream, outputStream: OutputStream) {
        val buf = ByteArray(1024 * 4)
        var n: Int
        while (inputStream.read(buf).also { n = it } != -1) {
            outputStream.write(buf, 0, n)
        }
        outputStream.flush()
    }

    private fun getMimeType(path: String): String {
        val fileNameMap = URLConnection.getFileNameMap()
        val contentTypeFor = fileNameMap.getContentTypeFor(path)
        return contentTypeFor ?: ""
    }

    private fun findExistingByMimeAndName(
        resolver: ContentResolver,
        contentUri: Uri,
        mimeType: String,
        displayName: String,
        relativePath: String,
        size: Long
    ): String? {
        val selection = MediaStore.MediaColumns.MIME_TYPE + " == ? and " +
                MediaStore.MediaColumns.DISPLAY_NAME + " == ? and " +
                MediaStore.MediaColumns.RELATIVE_PATH + " == ? and " +
                MediaStore.MediaColumns.SIZE + " == ?"
        resolver.query(
            contentUri,
            arrayOf(MediaStore.MediaColumns._ID),
            selection,
            arrayOf(mimeType, displayName, relativePath, size.toString()),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val id = cursor.getInt(idx)
                return contentUri.buildUpon().appendPath(id.toString()).build().toString()
            }
        }
        return null
    }

    private fun findExistingByPath(
        resolver: ContentResolver,
        contentUri: Uri,
        destPath: String
    ): String? {
        resolver.query(
            contentUri,
            arrayOf(MediaStore.MediaColumns._ID),
            MediaStore.MediaColumns.DATA + " == ?",
            arrayOf(destPath),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                val id = cursor.getInt(idx)
                return contentUri.buildUpon().appendPath(id.toString()).build().toString()
            }
        }
        return null
    }

    fun saveToAlbum(): SaveResult? {
        return try {
            requireNotNull(albumName) { "albumName is not null" }
            requireNotNull(filePath) { "filePath is not null" }
            val context = contextRef.get() ?: return null

            val fileName =
                filePath.substring(filePath.lastIndexOf(File.separatorChar).plus(1))
            val fileType = getMimeType(fileName)

            val contentResolver = context.contentResolver
            var albumPath: String? = null
            val exception: Exception?

            val contentUri = if (fileType.contains("video")) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if (fileType.contains("image")) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                // Only videos and images can be saved to the album
                return SaveResult(Exception(context.getString(R.string.unsupported_file_type)))
            }

            val cv = ContentValues()
            cv.put(MediaStore.MediaColumns.TITLE, fileName)
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            cv.put(MediaStore.MediaColumns.MIME_TYPE, fileType)
            cv.put(MediaStore.MediaColumns.SIZE, File(filePath).length())

            // Android 10+ scoped storage: use RELATIVE_PATH and avoid DATA; ensure no duplicates
            if (Build.VERSION.SDK_INT >= 29) {
                val relativePath = Environment.DIRECTORY_DCIM + File.separator + albumName + File.separator
                // Return existing URI if a media file with same MIME, DISPLAY_NAME, album and size exists
                val existingByName: String? = findExistingByMimeAndName(
                    contentResolver, contentUri, fileType, fileName, relativePath, File(filePath).length()
                )
                existingByName?.let {
                    return SaveResult(it)
                }
                cv.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    relativePath
                )
            } else {
                // Legacy storage: compute public DCIM path and check for existing file by DATA
                val dcimDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val albumDir = File(dcimDir.absolutePath + File.separator + albumName)
                if (!albumDir.exists()) {
                    albumDir.mkdirs()
                }
                val destPath = albumDir.absolutePath + File.separator + fileName

                val uri = findExistingByPath(contentResolver, contentUri, destPath)
                if (uri != null) {
                    return SaveResult(uri)
                } else {
                    cv.put(MediaStore.MediaColumns.DATA, destPath)
                }
            }

            // Insert the new media entry and write stream
            val insertUri = contentResolver.insert(contentUri, cv)
            if (insertUri == null) {
                exception = Exception(context.getString(R.string.insert_failed))
            } else {
                try {
                    val outputStream = contentResolver.openOutputStream(insertUri)
                    if (outputStream == null) {
                        exception = Exception(context.getString(R.string.open_output_stream_failed))
                    } else {
                        outputStream.use { out ->
                            FileInputStream(filePath).use { copyStream(it, out) }
                        }
                        albumPath = insertUri.toString()
                        // Ask the media scanner to pick up the new entry
                        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri)
                        context.sendBroadcast(scanIntent)
                        exception = null
                    }
                } finally {
                    // Remove the entry again when nothing was written into it
                    if (albumPath == null) contentResolver.delete(insertUri, null, null)
                }
            }

            if (albumPath == null) {
                SaveResult(exception ?: Exception(context.getString(R.string.save_failed)))
            } else {
                SaveResult(albumPath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            SaveResult(e)
        }

    }
}
