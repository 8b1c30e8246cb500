/*
 * Shows an invitation code as text and as a QR code image in a title-less dialog, with buttons to
 * close it or to share the code as plain text. The code is set through newInstance before the
 * dialog is shown. It is saved into the instance state bundle and read back in onCreateView, so a
 * re-created dialog keeps it. onCreateView must bind the image and text views before
 * generateQRCode runs, because that method writes to both lateinit views.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.alretix.gui.R
import com.alretix.util.Strings

class ShowQRCodeFragment : DialogFragment() {
    private lateinit var ivQR : ImageView
    private lateinit var codeTV : AppCompatTextView
    /**
     * Starts empty and is filled by newInstance, or restored from saved state in onCreateView.
     */
    private var invitationCode = ""

    companion object {
        private const val KEY_INVITATION_CODE = "invitation_code"

        @JvmStatic
        fun newInstance(invitationCode: String): ShowQRCodeFragment {
            val showQRCodeFragment = ShowQRCodeFragment()
            showQRCodeFragment.setInvitationCode(invitationCode)
            return showQRCodeFragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_show_qrcode, container, false)

        with(view) {
            // on click listeners
            findViewById<AppCompatButton>(R.id.btn_qr_code_close).setOnClickListener {
                dismiss()
            }

            findViewById<AppCompatButton>(R.id.btn_qr_code_share).setOnClickListener {
                shareLink()
            }

            ivQR = findViewById(R.id.iv_qr_code)
            codeTV = findViewById(R.id.tv_broadcast_id_code)
        }
        // A fragment re-created by the system is built without newInstance, so the saved value
        // takes priority here.
        savedInstanceState?.getString(KEY_INVITATION_CODE)?.let { invitationCode = it }
        // This runs after the view lookups above, because calling it earlier would touch unset
        // lateinit views.
        generateQRCode(invitationCode)
        return view
    }

    private fun shareLink() {
        val lineSeparator = System.getProperty("line.separator")
        val firstLine = "${getString(R.string.invite_text_part_one)}$lineSeparator$lineSeparator$invitationCode"
        val clickMessage = getString(R.string.invite_text_part_two)
        val playstoreLink = Strings.generatePlaystoreLink()

        // The order is: first invite string, blank line, code, blank line, second invite string,
        // line break, store link.
        val textToSend = "$firstLine$lineSeparator$lineSeparator$clickMessage$lineSeparator$playstoreLink"

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend)
        // The chooser lets the user pick the target app, and its title comes from the share
        // string.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.action_compartir)))
    }


    /**
     * This only shows in the dialog if called before onCreateView, which is when the label and QR
     * image are produced.
     */
    fun setInvitationCode(invitationCode : String) {
        this.invitationCode = invitationCode
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This lets onCreateView restore the code after the fragment is re-created.
        outState.putString(KEY_INVITATION_CODE, invitationCode)
    }

    /**
     * Generates a qr code
     */
    private fun generateQRCode(userID : String) {
        codeTV.text = invitationCode
        val white = ContextCompat.getColor(requireContext(), android.R.color.white)
        val black = ContextCompat.getColor(requireContext(), android.R.color.black)
        val dimensionValue = resources.getDimensionPixelSize(R.dimen.qr_code_dimension)
        try {
            // This asks for a square QR matrix of the dimension resource's pixel size. The matrix
            // can come back larger when the code needs more room, so the bitmap below uses the
            // matrix's own width and height.
            val bitMatrix = MultiFormatWriter().encode(userID, BarcodeFormat.QR_CODE, dimensionValue, dimensionValue, null)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                // Pixels are stored row-major, so (x, y) is at y * width + x. For example, in a
                // 300-wide matrix, (2, 1) is index 302.
                val offset = y * width
                for (x in 0 until width) {
                    pixels[offset + x] = if (bitMatrix.get(x, y)) black else white
                }
            }
            val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The stride equals the width because the pixel array has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            ivQR.setImageBitmap(bitmap)

        } catch (e: Exception) {
            // An encoding failure is only logged. The label already shows the code, and the image
            // view keeps its previous content.
            e.printStackTrace()
        }
    }
}
