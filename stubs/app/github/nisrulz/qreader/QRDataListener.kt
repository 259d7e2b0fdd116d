// Stand-in for the QR code reader library, which no registry here serves.
package github.nisrulz.qreader

fun interface QRDataListener {
    fun onDetected(data: String)
}
