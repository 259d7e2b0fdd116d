/*
 * Opens the back camera on a surface view and scans for a QR code. When a code is decoded, it
 * returns the text to the calling activity as a RESULT_OK intent whose action is ACTION_RESULT and
 * whose ACTION_RESULT_VALUE extra holds the text, then closes. The reader is built once in
 * onCreate, started in onResume and released in onPause, so scanning runs only while the screen is
 * in the foreground.
 */
package it.onit.servizisanita

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceView
import github.nisrulz.qreader.QRDataListener
import github.nisrulz.qreader.QREader

class QRCodeReaderActivity : AppCompatActivity() {
    private lateinit var mQrReader: QREader
    private lateinit var mSurfaceView: SurfaceView

    companion object {
        /**
         * Callers read the result with these keys: one is the intent action and the other is the
         * name of the extra holding the decoded string.
         */
        var ACTION_RESULT: String? = "it.onit.servizisanita.QRCodeReaderActivity.ACTION_RESULT"
        var ACTION_RESULT_VALUE: String? = "it.onit.servizisanita.QRCodeReaderActivity.ACTION_RESULT_VALUE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_reader)
        mSurfaceView = findViewById(R.id.camera_view)

        mQrReader = QREader.Builder(this, mSurfaceView, QRDataListener { result ->
            val resultIntent = Intent(ACTION_RESULT)
            resultIntent.putExtra(ACTION_RESULT_VALUE, result)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }).facing(QREader.BACK_CAM)
                .enableAutofocus(true)
                .height(mSurfaceView.height)
                .width(mSurfaceView.width)
                .build()
    }

    override fun onResume() {
        super.onResume()
        mQrReader.initAndStart(mSurfaceView)
    }

    override fun onPause() {
        // Released when the activity leaves the foreground, so the camera is free for others.
        mQrReader.releaseAndCleanup()
        super.onPause()
    }
}
