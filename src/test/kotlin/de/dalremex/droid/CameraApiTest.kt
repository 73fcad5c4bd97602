package de.dalremex.droid

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraApiTest : AppCase() {
    private fun event(): String = Api.postEvent(app, "sound", 0.5f, ByteArray(0)).json!!.getString("id")

    private fun file(bytes: ByteArray) = File.createTempFile("cam", ".bin").apply { writeBytes(bytes); deleteOnExit() }

    private fun jpeg(): ByteArray {
        val bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)
        val rnd = Random(7)
        for (x in 0 until 120) for (y in 0 until 90) bmp.setPixel(x, y, rnd.nextInt() or (0xFF shl 24))
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    @Test fun cameraUnlockChecksThePin() {
        signedIn()
        server.setPin(email, "2580")
        assertEquals("invalid_credentials", Api.cameraUnlock(app, "0000").error)
        assertTrue(Api.cameraUnlock(app, "2580").ok)
    }

    @Test fun eventKeepsItsAudioWithoutSnapshot() {
        signedIn()
        Prefs.setCam(app, "cam7", "Hall")
        val wav = "RIFF".toByteArray() + Random(1).nextBytes(2000)
        val r = Api.postEvent(app, "sound", 0.75f, wav, snapOk = false)
        val e = server.events.getValue(r.json!!.getString("id"))
        assertArrayEquals(wav, e.audio)
        assertEquals(listOf("sound", "0.75", "cam7"), listOf(e.kind, e.level, e.cam))
        assertFalse(e.snap)
    }

    @Test fun videoInPartsArrivesWhole() {
        signedIn()
        val id = event()
        val video = Random(2).nextBytes(100_000)
        assertNull(Api.postEventVideo(app, id, file(video)))
        assertArrayEquals(video, server.events.getValue(id).video)
    }

    @Test fun hqPhotoArrivesWholeAndIsFetchedAsBitmap() {
        signedIn()
        val id = event()
        val photo = jpeg()
        assertNull(Api.postHqPhoto(app, server.requestHq(id), file(photo)))
        assertArrayEquals(photo, server.events.getValue(id).photo)
        val bmp = Api.fetchEventPhoto(app, id)!!
        assertEquals(120 to 90, bmp.width to bmp.height)
        assertNull(Api.fetchEventPhoto(app, "e404"))
    }

    @Test fun withoutSessionOrUsableFileNothingIsSent() {
        val video = file(ByteArray(5000))
        assertEquals("no_session", Api.postEvent(app, "sound", 1f, null).error)
        assertEquals("no session", Api.postEventVideo(app, "e1", video))
        assertEquals("no session", Api.postHqPhoto(app, "q1", video))
        assertNull(Api.fetchEventPhoto(app, "e1"))
        signedIn()
        val id = event()
        assertEquals("File empty", Api.postEventVideo(app, id, file(ByteArray(0))))
        assertEquals("File empty", Api.postHqPhoto(app, server.requestHq(id), file(ByteArray(1023))))
        assertEquals("File not readable", Api.postEventVideo(app, id, File("/nonexistent/video.mp4")))
        assertNull(server.events.getValue(id).video)
    }

    @Test fun videoPartsAreRetriedFailForGoodOrFallBackToTheWholeFile() {
        signedIn()
        val id = event()
        val video = Random(3).nextBytes(90_000)
        server.failNext("&i=1&", 503, "busy")
        assertNull(Api.postEventVideo(app, id, file(video)))
        assertArrayEquals(video, server.events.getValue(id).video)

        server.failNext("&i=2&", 400, "bad_part")
        assertEquals("Part 3/3: bad_part", Api.postEventVideo(app, event(), file(video)))

        val old = event()
        server.failNext("/video/chunk", 404, "not_found")
        assertNull(Api.postEventVideo(app, old, file(video)))
        assertArrayEquals(video, server.events.getValue(old).video)
    }

    @Test fun hqPhotoGoesInPartsWhenWholeFailsAndReportsTheFirstFailedPart() {
        signedIn()
        val id = event()
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + Random(4).nextBytes(130_000)
        val req = server.requestHq(id)
        server.failNext("/hq/$req", 413, "too_large")
        assertNull(Api.postHqPhoto(app, req, file(photo)))
        assertArrayEquals(photo, server.events.getValue(id).photo)

        val next = server.requestHq(id)
        server.failNext("/hq/$next", 413, "too_large")
        server.failNext("&i=3&", 400, "bad_part")
        server.failNext("&i=1&", 400, "bad_part")
        assertEquals("Part 2/4: bad_part", Api.postHqPhoto(app, next, file(photo)))
        assertEquals("not_found", Api.postHqPhoto(app, "q404", file(photo)))
    }
}
