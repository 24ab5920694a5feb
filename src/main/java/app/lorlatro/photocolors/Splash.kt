/*
 * Shows the splash layout for three seconds, then starts MainActivity and finishes, so Back does
 * not return to the splash.
 */
package app.lorlatro.photocolors

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Splash : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A single scheduled thread performs the delayed hand-off off the main thread.
        val executor = Executors.newSingleThreadScheduledExecutor()
        executor.schedule({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 3, TimeUnit.SECONDS)
        // The delayed hand-off still runs; the thread ends after it.
        executor.shutdown()


    }
}
