/*
 * Shows the signed-in user's contact card and lets the user share it in three ways: as a link, as
 * a .vcf file, or as a PNG snapshot of the card layout. onCreate fills the views from the session,
 * loads the photo, draws a QR code that holds vCard text, and wires the share buttons. It also
 * deletes any share files left from earlier. If there is no session, the activity backs out at
 * once and no buttons are wired. Each share action reads the session again, writes a file where
 * one is needed, and hands it to a system chooser through a FileProvider URI.
 */
package com.alretix.gui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.percentlayout.widget.PercentRelativeLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.UserModel
import com.alretix.gui.R
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.AppUtil
import com.alretix.util.Strings

import java.io.FileWriter

class VCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v_card)

        setSupportActionBar(findViewById<Toolbar>(com.braintreepayments.api.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Everything below depends on a session being present; with no session the run branch
        // calls onBackPressed and the listeners are never set.
        Logic.get(this).session?.also { me ->

            findViewById<MaterialTextView>(R.id.tv_v_card_subtitle)
                    .text = AppUtil.formatAnnex(me.extension)

            findViewById<AppCompatTextView>(R.id.tv_v_card_title)
                    .text = "${me.firstName} ${me.lastName}"

            findViewById<MaterialTextView>(R.id.tv_v_card_phone)
                    .text = "+${me.prefix}${me.phoneNumber}"

            findViewById<MaterialTextView>(R.id.tv_v_card_email)
                    .text = me.email

            // When the website, Instagram or LinkedIn field is empty, the view shows "-" and the
            // formatter is not called.
            findViewById<MaterialTextView>(R.id.tv_v_card_website)
                    .text = if (me.website.isNotEmpty()) Strings.formatUrlWebsiteProfile(me.website) else "-"

            findViewById<MaterialButton>(R.id.btn_v_card_instagram)
                    .text = if (me.instagram.isNotEmpty()) Strings.formatUrlInstagram(me.instagram) else "-"

            findViewById<MaterialButton>(R.id.btn_v_card_linkedin)
                    .text = if (me.linkedIn.isNotEmpty()) Strings.formatUrlLinkedIn(me.linkedIn) else "-"

            // Perform photo loading
            if (me.photo.isNotEmpty()) {
                ImageLoaderManager(applicationContext)
                        .setSource(me.photo)
                        .loadImageAsyncRounded(object : ImageLoaderManager.OnImageLoaded {
                            // The view is updated only when a bitmap arrives; a failed load leaves
                            // the layout's default image in place.
                            override fun onLoaded(bitmap: Bitmap?) {
                                if (bitmap != null) {
                                    findViewById<SquareImageView>(R.id.iv_v_card_photo)
                                            .setImageBitmap(bitmap)
                                }
                            }
                        })
            } else {
                findViewById<SquareImageView>(R.id.iv_v_card_photo)
                        .setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_person))
            }

            // Generate QR Data
            generateQrData(parseUserAsCsv(me))

            findViewById<FloatingActionButton>(R.id.fab_v_card_share)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            actionExecuteGenerateLinkAndShare()
                        }
                    })

            // Listener for button "Generate vCard"
            findViewById<MaterialButton>(R.id.btn_v_card_generate_vcf)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            actionExecuteGenerateFileAndShare()
                        }
                    })

            // Listener for button "Download image"
            findViewById<MaterialButton>(R.id.btn_v_card_download_image)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            actionExecuteGenerateImageAndShare()
                        }
                    })

            // Check for temp files and delete
            GenericFileManager().also { fileUtil ->
                fileUtil.deleteFile("AlreTix Images", "vCard", ".png")
                // These names match the ones the share actions write: the image "vCard" and the
                // file "vCard-<extension>". Any copies left from an earlier visit are removed.
                fileUtil.deleteFile("AlreTix Files", "vCard-${me.extension}", ".vcf")
            }

        } ?: run {
            // No session informed, there is something wrong... Kill the activity...
            onBackPressed()
        }

    }

    /**
     * Renders the card container to a bitmap, saves it as a file, and shares it as image/png. It
     * needs a file because FileProvider can only produce a content URI for a file.
     */
    private fun actionExecuteGenerateImageAndShare() {

        // Snapshot the Layout
        findViewById<PercentRelativeLayout>(R.id.layout_v_card_container)
                .isDrawingCacheEnabled = true

        // The bitmap is read from the drawing cache before the next statement turns the cache off.
        val bitmap = Bitmap
        // Fetching bitmap from the drawing cache
                .createBitmap(findViewById<PercentRelativeLayout>(R.id.layout_v_card_container).drawingCache)

        // Disable DrawingCache
        findViewById<PercentRelativeLayout>(R.id.layout_v_card_container)
                .isDrawingCacheEnabled = false

        bitmap?.also { mapshot ->

            // Need to save to file for proper convertion to URI
            FilesManager.images("")
                    .also { mngrImages ->

                        // Save Bitmap to file
                        mngrImages.saveBitmap(mapshot, "vCard")

                        // Get File
                        val imageFile = mngrImages.getFile("vCard")

                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"

                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP

                            // getUriForFile throws IllegalArgumentException unless this authority
                            // and the file's folder match a provider declared for the app.
                            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    this@VCardActivity,
                                    "com.alretix.fileprovider",
                                    imageFile))
                        }

                        startActivity(Intent.createChooser(share, getString(R.string.choose_generic)))

                    }

        }

    }

    private fun actionExecuteGenerateLinkAndShare() {

        // Throws if the session has been cleared since onCreate. This listener is only set when a
        // session existed at that time.
        val me: UserModel = Logic.get(this).session!!

        // Generate link and share
        Strings.generateLinkECard(me.userId).also {

            // Logs the generated share URL at debug level.
            Log.d("#Dev", "url is $it")

            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, it)
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.action_compartir))
            startActivity(shareIntent)
        }

    }

    /**
     * Writes a vCard 3.0 file and shares it with the text/x-vcard type. Unlike the QR text, it
     * also adds PHOTO, ORG and TITLE lines.
     */
    private fun actionExecuteGenerateFileAndShare() {

        val me: UserModel = Logic.get(this).session!!

        GenericFileManager()
                .createFile("AlreTix Files", "vCard-${me.extension}", ".vcf", true)
                .also { vFile ->

                    FileWriter(vFile).also { writer ->

                        writer.write("BEGIN:VCARD\r\n")
                        writer.write("VERSION:3.0\r\n")
                        // N lists the family name first, separated by ";", and FN is the display
                        // form. For example, firstName "A" and lastName "B" give "N:B;A" and "FN:A
                        // B".
                        writer.write("N:${me.lastName};${me.firstName}\r\n")
                        writer.write("FN:${me.firstName} ${me.lastName}\r\n")

                        // If there's a photo, reference its URI.
                        if (me.photo.isNotEmpty()) {
                            // The photo is referenced by its URL, not embedded in the file.
                            writer.write("PHOTO;VALUE=URI;TYPE=PNG:${me.photo}\r\n")
                        }

                        writer.write("ORG:${getString(R.string.app_name)}\r\n")
                        writer.write("TITLE:${me.extension}\r\n")
                        writer.write("TEL;TYPE=WORK,VOICE:+${me.prefix}${me.phoneNumber}\r\n")
                        writer.write("TEL;TYPE=ALRETIX,VOICE:${me.extension}\r\n")
                        writer.write("EMAIL;TYPE=PREF,INTERNET:${me.email}\r\n")
                        writer.write("END:VCARD\r\n")
                        // The writer must be closed before sharing, so all the text is flushed to
                        // the file that the receiving app reads.
                        writer.close()

                        // Create Intent for shareing the newly generated file
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/x-vcard"

                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP

                            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    this@VCardActivity,
                                    "com.alretix.fileprovider",
                                    vFile))
                        }

                        startActivity(Intent.createChooser(share, getString(R.string.choose_generic)))

                    }

                }

    }

    /**
     * Returns vCard 3.0 text, not CSV. Each line ends in CRLF and the fields are in the same order
     * as the .vcf file, minus the photo, organisation and title lines.
     */
    private fun parseUserAsCsv(me : UserModel) : String {
        return "BEGIN:VCARD\r\n" +
                "VERSION:3.0\r\n" +
                "N:${me.lastName};${me.firstName}\r\n" +
                "FN:${me.firstName} ${me.lastName}\r\n" +
                "TEL;TYPE=WORK,VOICE:+${me.prefix}${me.phoneNumber}\r\n" +
                "TEL;TYPE=ALRETIX,VOICE:${me.extension}\r\n" +
                "EMAIL;TYPE=PREF,INTERNET:${me.email}\r\n" +
                "END:VCARD\r\n"
    }

    /**
     * Encodes the text as a square QR matrix sized by qr_code_dimension and shows it in
     * iv_v_card_qr. If encoding fails, the method returns and the QR view is left unchanged.
     */
    private fun generateQrData(data: String) {

        val color = ContextCompat.getColor(this, android.R.color.black)
        val colorWhite = ContextCompat.getColor(this, android.R.color.white)
        val dimension = resources.getDimensionPixelSize(R.dimen.qr_code_dimension)

        try {
            var bitMatrix: BitMatrix

            try {
                bitMatrix = MultiFormatWriter().encode(
                        data,
                        BarcodeFormat.QR_CODE,
                        dimension, dimension,
                        null)

            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            val bitMatrixWidth: Int = bitMatrix.width
            val bitMatrixHeight: Int = bitMatrix.height
            // The pixel array is row-major: the pixel at (x, y) is at y*width+x. For example, with
            // width 300, point (5, 2) is at index 605.
            val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)

            for (y in 0 until bitMatrixHeight) {
                val offset: Int = y * bitMatrixWidth

                for (x in 0 until bitMatrixWidth) {
                    // Set modules are drawn black and every other pixel white, so the code stays
                    // readable on any background.
                    pixels[offset + x] = if (bitMatrix.get(x, y)) color else colorWhite
                }
            }

            val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888)
            // The stride equals the width because the rows in the array are tightly packed.
            bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)

            findViewById<SquareImageView>(R.id.iv_v_card_qr)
                    .setImageBitmap(bitmap)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        // Home is handled by going back, but the method still returns the superclass result rather
        // than true.
        return super.onOptionsItemSelected(item)
    }

}
