/*
 * Builds a JSON connection payload and turns any text into a QR code grid with ZXing, so callers
 * can draw the dark modules themselves.
 */
package pl.valnevo.gemmaserver.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrEncoder {
    /**
     * Produces one line of JSON with the keys base_url, token and model, in that order.
     */
    fun configPayload(baseUrl: String, token: String, model: String): String =
        """{"base_url":"$baseUrl","token":"$token","model":"$model"}"""

    /** Encode [content] into a Boolean matrix (true = dark module), indexed [y][x]. */
    fun matrix(content: String, size: Int = 512): Array<BooleanArray> {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        val bits = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // BitMatrix is read as bits[x, y], so each row is built per y to give the [y][x] layout,
        // and its sizes come from the encoder's result.
        return Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    }
}
