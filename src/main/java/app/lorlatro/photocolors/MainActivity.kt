/*
 * Lets the user pick a gallery photo or take a camera photo, tint the preview with one of seven
 * colour buttons, and then opens flip with the photo's URI, its source flag and a colour string.
 * The bandera field records which source was launched last (0 gallery, 1 camera). onActivityResult
 * reads it to choose how to build the hand-off, or whether to delete an unused camera row. bandera
 * and imageUri are saved in onSaveInstanceState and read back in onCreate under the same keys.
 * Banner and interstitial ads are requested in onCreate.
 */
package app.lorlatro.photocolors

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.tappx.sdk.android.TappxInterstitial

open class MainActivity : AppCompatActivity() {
    /**
     * MediaStore row created just before the camera starts; the camera writes the picture there,
     * and the result path reads this field instead of the returned intent.
     */
    private var imageUri: Uri? = null
    /**
     * 0 after the gallery button, 1 after the camera button; set right after launching, which is
     * safe because the result always arrives later.
     */
    private var bandera = 0
    lateinit var mAdView : AdView
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Request code for the gallery; the camera uses 122, but onActivityResult branches on bandera,
     * not on the request code.
     */
    private val SELECT_FILE = 1
    /**
     * Colour string sent to flip; it is paired with, but differs from, the ARGB value used to tint
     * the preview (red: filter #ffcc0000, sent "#EA0C0C").
     */
    private var color_envio = "#EA0C0C"






    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Restored when the process was killed while the camera or gallery was open.
        bandera = savedInstanceState?.getInt("bandera") ?: 0
        imageUri = savedInstanceState?.getParcelable("imageUri")



        // Asked up front so the camera button usually finds the permission already granted.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1)
        }



        // Inicializar Anuncios
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adViewP1)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest);


        // Para abrir anuncios
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // Each time an interstitial is closed a fresh one is requested, so the next display has
        // one loaded.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }

        findViewById<Button>(R.id.button2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent ()
                intent.setType ("image/*")
                intent.setAction (Intent.ACTION_GET_CONTENT)
                startActivityForResult (Intent.createChooser (intent, "Select picture"), SELECT_FILE)
                bandera = 0
            }
        })


        findViewById<Button>(R.id.button3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without the permission this tap only asks for it; the user has to tap again
                // after granting it.
                if (ContextCompat.checkSelfPermission(this@MainActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this@MainActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1)
                }
                else{
                    // Create a new image
                    val values = ContentValues ()
                    values.put (MediaStore.Images.Media.TITLE, "MyPicture")
                    values.put (MediaStore.Images.Media.DESCRIPTION, ("Photo taken on "
                            + System.currentTimeMillis()) )
                    // The empty row is inserted first so the camera gets a destination URI through
                    // EXTRA_OUTPUT.
                    imageUri = getContentResolver ().insert (
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                    // Go to camera
                    val intent_camara = Intent (MediaStore.ACTION_IMAGE_CAPTURE)
                    intent_camara.putExtra (MediaStore.EXTRA_OUTPUT, imageUri)
                    startActivityForResult (intent_camara, 122)
                    // Marks that a row now exists, which lets a cancelled result find and delete
                    // it.
                    bandera = 1

                }

            }
        })

        // Every colour button follows the same pattern. It sets a MULTIPLY filter, so each preview
        // channel is scaled by the filter's channel over 255, and it stores a separate colour
        // string. With red, green and blue are multiplied by 0 and vanish, leaving only the red
        // channel at about 80%.
        val ButtonRed: ImageButton =findViewById(R.id.ButtonRed)
        ButtonRed.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ffcc0000");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#EA0C0C"
            }
        })

        val GreenButton: ImageButton =findViewById(R.id.GreenButton)
        GreenButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ff99cc00");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#089C3E"
            }
        })

        val BlueButton: ImageButton =findViewById(R.id.BlueButton)
        BlueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ff0099cc");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#0D63B4"
            }
        })

        val PurpleButton: ImageButton =findViewById(R.id.PurpleButton)
        PurpleButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ffaa66cc");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#7F27E3"
            }
        })

        val YellowButton: ImageButton =findViewById(R.id.YellowButton)
        YellowButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ffffbb33");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#FAD608"
            }
        })

        val CyanButton: ImageButton =findViewById(R.id.CyanButton)
        CyanButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ff00ddff");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#08FAEC"
            }
        })


        // A #ffffffff multiply scales every channel by 1, so the preview looks untinted, yet
        // "#C1BABF" is what gets sent.
        val WhiteButton: ImageButton =findViewById(R.id.WhiteButton)
        WhiteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val colorfiltro: Int = Color.parseColor("#ffffffff");
                findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
                color_envio = "#C1BABF"
            }
        })

    }

    /**
     * The request code is ignored. bandera alone decides whether the result is treated as a camera
     * shot or a gallery pick, so it must match the last launched source.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode ==  Activity.RESULT_OK) {

            // Camera success: the photo is already stored at imageUri, so its string form is
            // passed on with bandera as the String "1".
            if (bandera == 1) {
                val intent = Intent(this, flip::class.java)
                intent.putExtra("imagen_id", imageUri.toString());
                intent.putExtra("bandera", "1")
                intent.putExtra("color_envio", color_envio)
                startActivity(intent)
            }
            // A result without a URI starts nothing, so flip never gets the text "null".
            if (bandera == 0 && data?.getData() != null) {
                // The chosen image is shown in the preview before flip is started.
                val selectedImageUri: Uri? = data?.getData()
                findViewById<ImageView>(R.id.imageView).setImageURI(selectedImageUri)

                val intent = Intent(this, flip::class.java)
                intent.putExtra("imagen_id", selectedImageUri.toString());
                // Same extras as the camera path, except bandera is sent as the String "0".
                intent.putExtra("bandera", "0")
                intent.putExtra("color_envio", color_envio)
                startActivity(intent)
            }



        } else if (bandera == 1) {
            // A cancelled capture leaves its MediaStore row empty, so it is removed.
            imageUri?.let { getContentResolver().delete(it, null, null) }
        }
    }

    /**
     * Keys must match the ones onCreate reads; otherwise a recreated activity falls back to
     * bandera 0 and a null imageUri.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("bandera", bandera)
        outState.putParcelable("imageUri", imageUri)
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////Para activar anuncios tapx
    var tappxInterstitial: TappxInterstitial? = null
    /**
     * Builds a Tappx interstitial that shows itself as soon as it loads. The reference is kept in
     * the field so onDestroy can release it.
     */
    fun anuncios_tapxx() {
        val idInt = "YOUR_TAPPX_APP_KEY"
        tappxInterstitial = TappxInterstitial(this, idInt)
        tappxInterstitial!!.setAutoShowWhenReady(true)
        tappxInterstitial!!.loadAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null-safe, so it is a no-op when anuncios_tapxx was never called.
        tappxInterstitial?.destroy()
    }





    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////// Resume onResume()
    override fun onResume() {

        // Runs on every return to this screen, including back from flip, the picker or the camera.
        // It restores the red filter, the matching "#EA0C0C" colour and the bwl placeholder image,
        // so the preview and color_envio start out paired again.
        val colorfiltro: Int = Color.parseColor("#ffcc0000");
        findViewById<ImageView>(R.id.imageView).setColorFilter(colorfiltro, PorterDuff.Mode.MULTIPLY);
        color_envio = "#EA0C0C"
        findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.bwl)
        super.onResume()
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////// Menu
    override fun onCreateOptionsMenu(menu: Menu?):Boolean {
        menuInflater.inflate(R.menu.menuarriba,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // menu1 and menu4 open store pages with ACTION_VIEW; any other item id only reaches the
        // superclass.
        when (item.getItemId()) {
            R.id.menu1 -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.vezk.photocolors"))
                startActivity(intent)
            }
            R.id.menu4 -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio"))
                startActivity(intent)
            }
        }

        // Reached for every item, including the two handled above, so the return value comes from
        // the superclass.
        return super.onOptionsItemSelected(item)
    }



}
