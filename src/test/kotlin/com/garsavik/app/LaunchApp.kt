package com.garsavik.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.lifecycle.ViewModelProvider
import com.garsavik.app.ui.AppViewModel
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts MainActivity under Robolectric and writes what the screen shows to a PNG.
 * `mvn test -Dtest=LaunchApp -Dpng=target/screen.png [-Dserver=URL -Demail=.. -Dpassword=..]`;
 * with a server it signs in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("server")?.let { server ->
            val vm = ViewModelProvider(activity)[AppViewModel::class.java]
            var done = false
            MainScope().launch {
                println(vm.login(server, System.getProperty("email", ""), System.getProperty("password", "")) ?: "Signed in")
                done = true
            }
            while (!done) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        }
        // Let the screen load what it asks the server for.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File(System.getProperty("png", "target/screen.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${out.absolutePath}")
    }
}
