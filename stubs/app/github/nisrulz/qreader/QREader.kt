// Stand-in for the QR code reader library, which no registry here serves. The camera is a device:
// its frame is the image file that the system property qreader.frame names, and ZXing decodes it.
package github.nisrulz.qreader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import javax.imageio.ImageIO

class QREader private constructor(private val listener: QRDataListener) {

    /**
     * Opens the camera and hands a QR code in the frame to the listener on the main thread; no
     * code, no call. A camera that another reader holds and has not released can't be opened.
     */
    fun initAndStart(surfaceView: SurfaceView) {
        if (camera != null && camera !== this) return
        camera = this
        val frame = File(System.getProperty("qreader.frame") ?: return)
        if (!frame.isFile) return
        val image = ImageIO.read(frame) ?: return
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        try {
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
                    RGBLuminanceSource(image.width, image.height, pixels))))
            Handler(Looper.getMainLooper()).post { listener.onDetected(result.text) }
        } catch (e: ReaderException) {
            // no QR code in view
        }
    }

    /** Stops reading and releases the camera. */
    fun releaseAndCleanup() {
        if (camera === this) camera = null
    }

    class Builder(context: Context, surfaceView: SurfaceView, private val listener: QRDataListener) {
        fun facing(facing: Int) = this
        fun enableAutofocus(autofocus: Boolean) = this
        fun height(height: Int) = this
        fun width(width: Int) = this
        fun build() = QREader(listener)
    }

    companion object {
        const val BACK_CAM = 0
        private var camera: QREader? = null
    }
}
