/*
 * Robolectric tests that drive Splash, MainActivity and flip the way a user would, then check the
 * intents, MediaStore rows, files, dialogs and pixels that result. Pictures come from the content
 * resolver, either as a PNG stream registered for a fixed document URI or as a MediaStore row
 * written before use. started() pops the application shadow's queue of started intents, so each
 * call consumes exactly one intent and the order of calls within a test matters. Tests that call
 * grant() before main() avoid the permission request at start, so the next intent taken from the
 * queue is the one under test.
 */
package app.lorlatro.photocolors

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * NATIVE graphics mode gives real Bitmap encoding, decoding and getPixel, which the PNG fixtures,
 * the JPEG header checks and the colour arithmetic depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoColorsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    /**
     * Action of the intent Robolectric records when an activity requests runtime permissions;
     * denyAsked and the start-up check compare against it.
     */
    private val askPermission = "android.content.pm.action.REQUEST_PERMISSIONS"
    private val picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1")
    /**
     * Suffix expected after the guardar or guardada string in the save dialog's message, double
     * slash included.
     */
    private val savedIn = "//Android/data/app.lorlatro.photocolors/files/Pictures/images/"

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Returns null once the queue is empty, which is how the tests prove that nothing else was
     * started.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /** The permission dialog, answered No. */
    private fun denyAsked(activity: Activity) {
        // The !! fails the test when no permission request was queued.
        val asked = started()!!
        assertEquals(askPermission, asked.action)
        // A cancelled result with null data is the No answer; in the permission test, later clicks
        // ask again rather than remembering it.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
    }

    /**
     * 4 × 4 = 16 pixels of one colour, PNG at quality 100, so every decoded pixel keeps the exact
     * colour.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(IntArray(16) { color }, 4, 4, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The documents picker's picture, all of rgb(200, 100, 50). */
    private fun pick(): Uri {
        val bytes = png(Color.rgb(200, 100, 50))
        // The supplier builds a fresh stream on each open, so the same picture can be read more
        // than once.
        shadowOf(resolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes) }
        return picked
    }

    /** A MediaStore row holding a picture, as the camera leaves it. */
    private fun cameraPicture(): Uri {
        // An empty ContentValues is enough to create the row; the PNG bytes are written through
        // the returned URI.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        resolver.openOutputStream(uri)!!.use { it.write(png(Color.WHITE)) }
        return uri
    }

    /**
     * The row count is 1 while the picture exists and 0 once it has been deleted.
     */
    private fun rows(uri: Uri) = resolver.query(uri, null, null, null, null)!!.use { it.count }

    private fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Fills the three extras flip reads; bandera defaults to "0" and the colour to "#089C3E".
     */
    private fun flip(uri: Uri, bandera: String = "0", color: String = "#089C3E"): ActivityController<flip> =
        Robolectric.buildActivity(flip::class.java, Intent(app, flip::class.java)
            .putExtra("imagen_id", uri.toString()).putExtra("bandera", bandera).putExtra("color_envio", color)).setup()

    /** Picks the picture in the gallery and returns the intent that opens flip. */
    private fun pickFromGallery(main: MainActivity): Intent? {
        main.findViewById<Button>(R.id.button2).performClick()
        // The started() inside receiveResult consumes the chooser, so the started() on the next
        // line returns the intent that opens flip.
        shadowOf(main).receiveResult(started(), Activity.RESULT_OK, Intent().setData(pick()))
        return started()
    }

    private fun assertOpensFlip(picture: Uri, bandera: String, colour: String) {
        val open = started()!!
        assertEquals(flip::class.java.name, open.component!!.className)
        assertEquals(picture.toString(), open.getStringExtra("imagen_id"))
        assertEquals(bandera, open.getStringExtra("bandera"))
        assertEquals(colour, open.getStringExtra("color_envio"))
    }

    private fun message(): String? {
        // Idles the main looper so any dialog posted there is showing before it is read; the
        // result is null when no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    private fun filterOf(activity: Activity) = activity.findViewById<ImageView>(R.id.imageView).colorFilter

    /**
     * PorterDuffColorFilter equality compares colour and mode, so assertEquals can check the
     * filter on the preview directly.
     */
    private fun multiply(color: String) = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)

    /**
     * listFiles gives null when the images folder does not exist, so orEmpty turns that into a
     * size of 0.
     */
    private fun savedFiles() = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "images").listFiles().orEmpty()

    private fun withSdk(sdk: Int, run: () -> Unit) {
        val was = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        // The finally block restores SDK_INT even when an assertion throws, so later tests in the
        // same sandbox see the original level.
        try { run() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", was) }
    }

    @Test
    fun launcherSplashOpensMainActivityAfterThreeSeconds() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Splash::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(Splash::class.java, launch).setup().get()
        assertNull(started())
        // Waits past three seconds in real time and then drains the main looper, so the hand-over
        // to MainActivity has run before the queue is checked.
        Thread.sleep(3300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenShowsRedPreviewBannerAndMenuAndAsksForPermission() {
        val main = main().get()
        // Without grant() the first started intent is the permission request.
        assertEquals(askPermission, started()!!.action)
        val preview = main.findViewById<ImageView>(R.id.imageView)
        assertEquals(R.drawable.bwl, shadowOf(preview.drawable).createdFromResId)
        assertEquals(multiply("#ffcc0000"), preview.colorFilter)
        // The banner's background is set only by its loadAd call, so a non-null background shows a
        // banner load was requested.
        assertNotNull(main.findViewById<AdView>(R.id.adViewP1).background)
        val menu = RoboMenu(main)
        assertTrue(main.onCreateOptionsMenu(menu))
        assertNotNull(menu.findItem(R.id.menu1))
        assertNotNull(menu.findItem(R.id.menu4))
    }

    @Test
    fun colourButtonsSetFilterAndColourSentToFlipAndResumeResetsRed() {
        grant()
        val controller = main()
        val main = controller.get()
        // Each triple holds the button, the preview's filter colour and the colour sent to flip;
        // the two colours differ, for example Green shows #ff99cc00 but sends #089C3E.
        for ((button, filter, sent) in listOf(
            Triple(R.id.GreenButton, "#ff99cc00", "#089C3E"), Triple(R.id.BlueButton, "#ff0099cc", "#0D63B4"),
            Triple(R.id.PurpleButton, "#ffaa66cc", "#7F27E3"), Triple(R.id.YellowButton, "#ffffbb33", "#FAD608"),
            Triple(R.id.CyanButton, "#ff00ddff", "#08FAEC"), Triple(R.id.WhiteButton, "#ffffffff", "#C1BABF"),
            Triple(R.id.ButtonRed, "#ffcc0000", "#EA0C0C"))) {
            main.findViewById<ImageButton>(button).performClick()
            assertEquals(multiply(filter), filterOf(main))
            assertEquals(sent, pickFromGallery(main)!!.getStringExtra("color_envio"))
        }
        main.findViewById<ImageButton>(R.id.BlueButton).performClick()
        // After pause and resume, both the preview filter and the colour sent return to red, even
        // though Blue was the last colour chosen.
        controller.pause().resume()
        assertEquals(multiply("#ffcc0000"), filterOf(main))
        assertEquals("#EA0C0C", pickFromGallery(main)!!.getStringExtra("color_envio"))
    }

    @Test
    fun galleryPickIsShownAndOpensFlip() {
        grant()
        val main = main().get()
        main.findViewById<Button>(R.id.button2).performClick()
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val get = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, get.action)
        assertEquals("image/*", get.type)
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pick()))
        // A width of 4 shows that the preview is the decoded 4 × 4 picked picture.
        assertEquals(4, (main.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.width)
        // With no colour pressed, gallery picks send bandera "0" and the red colour #EA0C0C.
        assertOpensFlip(picked, "0", "#EA0C0C")
    }

    @Test
    fun cameraWritesIntoNewMediaStoreRowAndOpensFlipAlsoAfterProcessDeath() {
        grant()
        val controller = main()
        val main = controller.get()
        main.findViewById<ImageButton>(R.id.GreenButton).performClick()
        main.findViewById<Button>(R.id.button3).performClick()
        val capture = started()!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output row already exists when the capture intent is started, before the camera
        // returns.
        assertEquals(1, rows(output))
        // The camera result carries no data, so the URI flip receives must be the one MainActivity
        // kept from before the capture.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        assertOpensFlip(output, "1", "#089C3E")

        main.findViewById<Button>(R.id.button3).performClick()
        val again = started()!!
        // State is saved while the second capture is pending, and the result is delivered to a new
        // instance rebuilt from that bundle. The output URI survives the rebuild, but the colour
        // falls back to #EA0C0C although Green was chosen.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        shadowOf(restored).receiveResult(again, Activity.RESULT_OK, null)
        assertOpensFlip(again.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!, "1", "#EA0C0C")
    }

    @Test
    fun cancelledPickOrCaptureStartsNothing() {
        grant()
        val main = main().get()
        for (button in listOf(R.id.button2, R.id.button3)) {
            main.findViewById<Button>(button).performClick()
            // The started() inside receiveResult consumes the chooser or capture intent, so a null
            // afterwards means a cancelled result started nothing.
            shadowOf(main).receiveResult(started(), Activity.RESULT_CANCELED, null)
            assertNull(started())
        }
    }

    @Test
    fun menuOpensStorePages() {
        grant()
        val main = main().get()
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        for ((item, page) in listOf(
            R.id.menu1 to "https://play.google.com/store/apps/details?id=app.vezk.photocolors",
            R.id.menu4 to "https://play.google.com/store/apps/developer?id=ExampleStudio")) {
            main.onOptionsItemSelected(menu.findItem(item))
            val view = started()!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(page, view.dataString)
        }
    }

    @Test
    fun flipMultipliesGreyPictureByColourAndGoesUpToMain() {
        // Every source pixel is rgb(200, 100, 50).
        val flip = flip(pick(), color = "#089C3E").get()
        val pixel = (flip.findViewById<ImageView>(R.id.imageViewx1).drawable as BitmapDrawable).bitmap.getPixel(1, 1)
        // 0.213 × 200 + 0.715 × 100 + 0.072 × 50 = 117.7; multiplying by #089C3E gives about 3.7,
        // 72.0 and 28.6, and the 1.0 delta absorbs rounding.
        val grey = 0.213 * 200 + 0.715 * 100 + 0.072 * 50
        assertEquals(grey * 0x08 / 255, Color.red(pixel).toDouble(), 1.0)
        assertEquals(grey * 0x9C / 255, Color.green(pixel).toDouble(), 1.0)
        assertEquals(grey * 0x3E / 255, Color.blue(pixel).toDouble(), 1.0)
        assertTrue(flip.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(MainActivity::class.java.name, flip.supportParentActivityIntent!!.component!!.className)
        // clickMenuItem returns true only when flip handles the home item.
        assertTrue(shadowOf(flip).clickMenuItem(android.R.id.home))
    }

    @Test
    fun banderaOneDeletesTheCamerasPictureAndZeroKeepsIt() {
        // Each pair is a bandera value and the number of rows expected to remain: "1" removes the
        // camera's row and "0" keeps it.
        for ((bandera, left) in listOf("1" to 0, "0" to 1)) {
            val uri = cameraPicture()
            // Building flip through setup is enough; no click is needed before the row count is
            // checked.
            flip(uri, bandera)
            assertEquals(left, rows(uri))
        }
    }

    @Test
    fun saveWritesJpegOnceAndSecondPressSaysItIsSaved() {
        grant()
        val flip = flip(pick()).get()
        val save = flip.findViewById<ImageButton>(R.id.imageButtonSave)
        save.performClick()
        val files = savedFiles()
        assertEquals(1, files.size)
        assertTrue(files[0].name.matches(Regex("\\d+\\.jpg")))
        // FF D8 is the JPEG start-of-image marker, so the saved file is a JPEG.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), files[0].readBytes().copyOf(2))
        assertEquals(flip.getString(R.string.guardar) + savedIn, message())
        // A second press gives the guardada message and writes no second file.
        save.performClick()
        assertEquals(flip.getString(R.string.guardada) + savedIn, message())
        assertEquals(1, savedFiles().size)
    }

    @Test
    fun shareBelowQWritesMediaStoreRecordOpensChooserAndErasesItOnResume() = withSdk(Build.VERSION_CODES.P) {
        grant()
        val controller = flip(pick())
        val share = controller.get().findViewById<ImageButton>(R.id.imageButtonShared2)
        assertEquals(View.VISIBLE, share.visibility)
        share.performClick()
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share:", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Photo Colors\nhttps://play.google.com/store/apps/details?id=app.vezk.photocolors",
            send.getStringExtra(Intent.EXTRA_TEXT))
        val record = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), resolver.openInputStream(record)!!.use { it.readNBytes(2) })
        // A second press deletes the previous record, and the new chooser carries a new record
        // with one row.
        share.performClick()
        assertEquals(0, rows(record))
        val next = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(1, rows(next))
        // Resuming erases the latest record, so no shared picture is left behind.
        controller.pause().resume()
        assertEquals(0, rows(next))
    }

    @Test
    fun shareOnQAndLaterIsHiddenAndSaysNoCompatible() {
        grant()
        val share = flip(pick()).get().findViewById<ImageButton>(R.id.imageButtonShared2)
        assertEquals(View.GONE, share.visibility)
        share.performClick()
        assertEquals("NO COMPATIBLE", message())
        assertNull(started())
    }

    @Test
    fun withoutPermissionCameraSaveAndShareOnlyAskForIt() {
        val main = main().get()
        // Consumes the request MainActivity makes at start; the camera press then asks again and
        // starts nothing else.
        denyAsked(main)
        main.findViewById<Button>(R.id.button3).performClick()
        denyAsked(main)
        assertNull(started())
        val flip = flip(pick()).get()
        for (button in listOf(R.id.imageButtonSave, R.id.imageButtonShared2)) {
            flip.findViewById<ImageButton>(button).performClick()
            denyAsked(flip)
        }
        assertNull(started())
        // A null message means no dialog appeared, so neither the save nor the share button
        // reported anything without permission.
        assertNull(message())
        assertEquals(0, savedFiles().size)
    }

    @Test
    fun adsLoadAndTheNextInterstitialLoadsAfterEachClose() {
        grant()
        val controller = main()
        controller.get().anuncios_tapxx()
        assertNotNull(controller.get().tappxInterstitial)
        controller.destroy()
        val flip = flip(pick()).get()
        assertNotNull(flip.findViewById<AdView>(R.id.adViewP2).background)
        flip.findViewById<ImageButton>(R.id.imageButtonSave).performClick()
        // InterstitialAd.show clears isLoaded and calls onAdClosed right away, so isLoaded being
        // true after a save press means the close callback loaded a new ad.
        assertTrue(ReflectionHelpers.getField<InterstitialAd>(flip, "mInterstitialAd").isLoaded)
    }
}
