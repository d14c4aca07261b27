// The start command's host: runs MainActivity under Robolectric (the Android host here) against the
// API stand-in, prints the texts of the screen it shows and saves it as target/screen.png.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.landavio.vpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class], qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        // Started before the rule launches MainActivity, whose ApiClient reads api.base.
        val stub = ApiStub(listOf(StubAccount("demo@landavio.test", "demo1234", "演示用户")),
            listOf(StubNode("hk", "香港 01", "localhost", "203.0.113.10"), StubNode("jp", "日本 02", "localhost", "203.0.113.20")))
            .also { System.setProperty("api.base", it.base) }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        rule.onRoot(useUnmergedTree = true).printToString().lines().filter { "Text = '" in it && "''" !in it }
            .forEach { println("screen: " + it.substringAfter("= ")) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: saved target/screen.png")
        stub.close()
    }
}
