// Stand-in for the QR code reader library, which no registry here serves: the calls
// QRCodeReaderActivity makes, with no camera behind them yet.
package github.nisrulz.qreader

import android.content.Context
import android.view.SurfaceView

class QREader private constructor(private val listener: QRDataListener) {

    fun initAndStart(surfaceView: SurfaceView) {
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
    }
}
