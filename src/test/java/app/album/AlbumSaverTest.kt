/*
 * Robolectric tests that drive AlbumSaver.saveToAlbum against the emulated MediaStore and check
 * both its result and what it leaves behind. Each test creates temp files and saves them through
 * the save helper. It then checks the result's success flag, albumPath or error, counts rows in
 * the image collection, reads stored bytes back or inspects broadcasts. Together they fix routing
 * by file type, the DCIM/<album>/ location, reuse of an existing entry and refusal of bad input.
 */
package app.album

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AlbumSaverTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Each call makes a fresh temp directory, so files with the same name never collide; the
     * content defaults to the name's bytes, which later reads compare against.
     */
    private fun file(name: String, bytes: ByteArray = name.toByteArray()): File =
        File(Files.createTempDirectory("album").toFile(), name).apply { writeBytes(bytes) }

    /**
     * The !! means saveToAlbum must return a result object even when the save fails; the album
     * defaults to "Trips".
     */
    private fun save(path: String?, album: String? = "Trips") = AlbumSaver(context, album, path).saveToAlbum()!!

    private fun rows(uri: Uri) = context.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    private fun readBack(uri: String) = context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    @Test
    fun savesImageIntoAlbum() {
        val bytes = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // Only the path is built here, so the file does not exist on disk until its bytes are
        // written below.
        val image = File(Files.createTempDirectory("album").toFile(), "beach.jpg")
        // a save that fails after the insert leaves no entry behind
        assertFalse(save(image.path).isSuccess)
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        image.writeBytes(bytes)
        val result = save(image.path)

        assertTrue(result.isSuccess)
        val uri = result.albumPath!!
        assertTrue(uri, uri.matches(Regex("content://media/external/images/media/\\d+")))
        assertArrayEquals(bytes, readBack(uri))
        context.contentResolver.query(Uri.parse(uri), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("DCIM/Trips/", it.getString(0))
        }
        // single() requires exactly one broadcast, so the earlier failed save must not have sent
        // one.
        val scan = shadowOf(context).broadcastIntents.single()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(uri, scan.data.toString())
    }

    @Test
    fun savesVideoIntoAlbum() {
        val result = save(file("clip.mp4").path)

        assertTrue(result.albumPath!!.startsWith("content://media/external/video/media/"))
        assertArrayEquals("clip.mp4".toByteArray(), readBack(result.albumPath!!))
    }

    @Test
    fun savingSameFileTwiceReturnsFirstEntry() {
        val path = file("sunset.png").path
        val first = save(path).albumPath

        // The same path and album give back the first URI and add no second row.
        assertEquals(first, save(path).albumPath)
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        // another file, or another album, under the same name is saved anew
        assertNotEquals(first, save(file("sunset.png", byteArrayOf(1)).path).albumPath)
        assertNotEquals(first, save(path, album = "Home").albumPath)
        assertEquals(3, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }

    @Test
    fun refusesFileThatIsNoImageOrVideo() {
        val result = save(file("notes.txt").path)

        assertFalse(result.isSuccess)
        assertEquals(context.getString(R.string.unsupported_file_type), result.error!!.message)
    }

    @Test
    fun refusesMissingAlbumNameOrFilePath() {
        for (result in listOf(save(file("a.jpg").path, album = null), save(null))) {
            assertFalse(result.isSuccess)
            assertTrue(result.error is IllegalArgumentException)
        }
        // Neither refused call may insert a row, even though the first one pointed at a real image
        // file.
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }
}
