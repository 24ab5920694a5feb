/*
 * Shows a picture passed by URI as a grey copy tinted with a passed colour, and lets the user
 * share or save that tinted bitmap. onCreate decodes the image and renders it through toGrayscale
 * into the ImageView, and both buttons later read the bitmap back from that view. Sharing writes a
 * JPEG into MediaStore below Android Q and keeps its URI in UriGlobal. ErasePic deletes that
 * record before each new share or save and in every onResume, so the shared copy lasts only until
 * the user returns. Saving writes a JPEG into the app's external Pictures/images folder once per
 * activity, tracked by Guardado.
 */
package app.lorlatro.photocolors

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

@Suppress("DEPRECATION")
class flip : AppCompatActivity() {
    /**
     * MediaStore record written by the last share; it is never reset to null, so later ErasePic
     * calls target the same URI again.
     */
    var UriGlobal: Uri? = null
    /**
     * Stays 0 until a save has run, then 1; after that the Save button only shows the
     * already-saved dialog.
     */
    var Guardado = 0
    lateinit var mAdView : AdView
    /**
     * Shown on Save and reloaded whenever it closes, so a later Save finds one ready.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flip)
        // The "bandera" extra may be absent; "imagen_id" and "color_envio" are required, and the
        // !! throws if either is missing.
        val Kill = intent.getStringExtra("bandera")
        val imagenid : String = intent.getStringExtra("imagen_id")!!
        val imagenUri = Uri.parse(imagenid)
        val color_name_pic = intent.getStringExtra("color_envio")!!
        // The stream must decode to a non-null bitmap, because toGrayscale reads its width without
        // a null check.
        val ins = contentResolver.openInputStream(imagenUri)
        val yourSelectedImage = BitmapFactory.decodeStream(ins)
        ins?.close()
        val imview = findViewById<ImageView>(R.id.imageViewx1)
        // toGrayscale returns a new bitmap, so deleting the source record below leaves what is
        // displayed intact.
        imview.setImageBitmap(toGrayscale(yourSelectedImage, color_name_pic))
        // Runs only after decoding, because the picture is read from this same URI.
        if (Kill=="1") {
            contentResolver.delete(imagenUri, null, null)
        }
        // From Android Q on, the share button is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            val BsharedP2 = findViewById<ImageButton>(R.id.imageButtonShared2)
            BsharedP2.visibility = View.GONE
        } else {
            val BsharedP2 = findViewById<ImageButton>(R.id.imageButtonShared2)
            BsharedP2.visibility = View.VISIBLE
        }
        //ADD
        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(initializationStatus: InitializationStatus?) {}
        })
        // Banner ad, loaded independently of the interstitial.
        mAdView = findViewById(R.id.adViewP2)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        //Fin ADD
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val Bshared= findViewById<ImageButton>(R.id.imageButtonShared2)
        Bshared.setOnClickListener() {
            // Without the permission the click only asks for it and writes nothing, so the user
            // has to tap again once it is granted.
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            } else {
                ///AQUI ES LA ACCION
                ErasePic()
                // The ErasePic call just above deletes the previous share's record first, so
                // repeated shares don't pile up Shared.jpg entries from this activity.
                val imv= findViewById<ImageView>(R.id.imageViewx1)
                // This is the tinted bitmap from onCreate, so the shared image is the tinted
                // picture rather than the original.
                val bitmap = (imv.drawable as BitmapDrawable).bitmap
                val path =
                    Environment.DIRECTORY_PICTURES + File.pathSeparator
                var fos: OutputStream? = null
                var imageUri: Uri? = null
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "Shared.jpg")
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // RELATIVE_PATH exists only from Android Q, so older versions rely on
                    // MediaStore's default location.
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, path)
                }

                contentResolver.also { resolver ->
                    var uri: Uri? = null

                    // On Q and later the listener only shows a dialog and writes nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val dlgAlert = AlertDialog.Builder(this)
                        dlgAlert.setMessage("NO COMPATIBLE")
                        dlgAlert.setNeutralButton("OK", null)
                        val alert11 = dlgAlert.create()
                        alert11.show()
                    } else {
                        imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        try {
                            // A null result is turned into an IOException so that the catch below
                            // handles it with the other failures.
                            uri = resolver.insert(imageUri, values)
                            if (uri == null) {
                                throw IOException("Failed to create new MediaStore record.")
                            }
                            val cursor = resolver.query(uri, null, null, null, null)
                            // Logs the new row's columns.
                            DatabaseUtils.dumpCursor(cursor)
                            cursor!!.close()
                            fos = resolver.openOutputStream(uri)
                            // Stored before writing, so the next ErasePic or onResume removes this
                            // record after the chooser returns.
                            UriGlobal = uri

                            if (fos == null) {
                                throw IOException("Failed to get output stream.")
                            }
                            // Writes a JPEG at quality 50.
                            if (!bitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
                                throw IOException("Failed to save bitmap.")
                            }
                            val shareIntent = Intent.createChooser(Intent(Intent.ACTION_SEND)
                                .apply {
                                    type = "image/jpg"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    putExtra(
                                        Intent.EXTRA_TEXT,
                                        getString(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=app.vezk.photocolors"
                                    )
                                }, getString(R.string.shared) + ":")
                            // The chooser gets the MediaStore URI as EXTRA_STREAM together with a
                            // text line that starts with the app name.
                            startActivity(shareIntent)
                        } catch (e: IOException) {
                            // Drop the half-written MediaStore record
                            if (uri != null) {
                                resolver.delete(uri, null, null)
                            }
                            // Not rethrown: an exception from this click listener would crash the
                            // app, so a failed write shares nothing.
                        } finally {
                            // Runs on success and on failure; on success this happens after
                            // startActivity has returned.
                            fos?.close()
                        }
                    }
                }
            }
        }
        val Bsave= findViewById<ImageButton>(R.id.imageButtonSave)
        Bsave.setOnClickListener() {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            } else {
                ///AQUI ES LA ACCION

                if (Guardado==0) {
                    // If no interstitial has loaded, the click does nothing and Guardado stays 0,
                    // so a later click tries again.
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                        ErasePic()
                        val imv= findViewById<ImageView>(R.id.imageViewx1)
                        val bitmap = (imv.drawable as BitmapDrawable).bitmap
                        val f = File(
                            getExternalFilesDir(Environment.DIRECTORY_PICTURES), "images"
                        )
                        // The directory is created on first use; guardarBitmap only runs if it
                        // exists afterwards, because it opens a file inside it.
                        if (!f.exists()) {
                            f.mkdirs()
                        }
                        if (f.exists()) {
                            guardarBitmap(bitmap, "images")
                        }
                        // Set even if guardarBitmap wrote nothing because the folder could not be
                        // created.
                        Guardado=1
                        val dlgAlert = AlertDialog.Builder(this,R.style.AlertDialog)
                        dlgAlert.setTitle(getString(R.string.app_name))
                        dlgAlert.setMessage(getString(R.string.guardar) +
                                "//Android/data/app.lorlatro.photocolors/files/Pictures/images/")
                        dlgAlert.setIcon(R.mipmap.ic_launcher_round)
                        dlgAlert.setNeutralButton("OK", null)
                        val alert11 = dlgAlert.create()
                        alert11.show()
                    }
                } else {
                    // Reached on every Save after the first; it writes nothing and only shows the
                    // save location again.
                    val dlgAlert = AlertDialog.Builder(this, R.style.AlertDialog)
                    dlgAlert.setMessage(getString(R.string.guardada) +
                            "//Android/data/app.lorlatro.photocolors/files/Pictures/images/")
                    dlgAlert.setTitle(getString(R.string.app_name))
                    dlgAlert.setIcon(R.mipmap.ic_launcher_round)
                    dlgAlert.setNeutralButton("OK", null)
                    val alert11 = dlgAlert.create()
                    alert11.show()

                }
            }
        }
    }
    //SAVE ALBUM PHOTO COLORS
    private fun guardarBitmap(bmp: Bitmap, dirimage: String,) {
        // Builds <external Pictures>/<dirimage>/<seconds>.jpg; for example, 12345678 ms gives
        // "12345.jpg". Two saves within the same second would use the same name, but Guardado
        // allows only one save per activity.
        val externalF = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
        val nombre = "${(System.currentTimeMillis() / 1000)}.jpg"
        val path_img = externalF + File.separator + dirimage +
                File.separator + nombre
        val f= File(path_img)
        val out = FileOutputStream(f)
        // Quality 50, the same as the share path.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, out)
        out.flush()
        out.close()
    }
    //ELIMINAR IMAGEN DE CONTENT
    private fun ErasePic() {
        if (UriGlobal != null) {
            // Deletes whatever record UriGlobal still points to.
            contentResolver.delete(UriGlobal!!,null,null)
        }
    }
    //CODIGO F. BLANCO Y NEGRO
    private fun toGrayscale(bmpOriginal: Bitmap, color_inf: String): Bitmap {
        // The result is a new ARGB_8888 bitmap of the same size, so the original is left
        // untouched.
        val width: Int = bmpOriginal.width
        val height: Int = bmpOriginal.height
        val bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmpGrayscale)
        val paint = Paint()
        val cm = ColorMatrix()
        val saturation = 0.0f
        cm.setSaturation(saturation)
        // parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name and throws
        // IllegalArgumentException on anything else, which would end onCreate.
        val ink_color_one=Color.parseColor(color_inf)
        // The saturation matrix draws the picture in grey, which MULTIPLY then tints.
        paint.colorFilter = ColorMatrixColorFilter(cm)
        c.drawBitmap(bmpOriginal, 0f, 0f, paint)
        // MULTIPLY scales each channel by colour/255. A grey 128 pixel tinted with #FF8000 becomes
        // about R 128, G 64, B 0, so white turns into the ink colour and black stays black.
        c.drawColor(ink_color_one, PorterDuff.Mode.MULTIPLY)
        return bmpGrayscale
    }
    /**
     * Runs on every return to the activity, including the one after the share chooser, so the
     * shared MediaStore record is deleted there; on the first resume UriGlobal is still null and
     * nothing is deleted.
     */
    override fun onResume() {
        ErasePic()
        super.onResume()
    }
}
