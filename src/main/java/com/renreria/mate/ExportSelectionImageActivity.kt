/*
 * Shows an image passed in as PNG bytes and lets the user save it to the shared Pictures
 * collection or send it to another app. onCreate decodes the byte array extra once, and both click
 * handlers capture that bitmap and the filename extra. Saving goes through saveMediaToStorage, and
 * sharing writes a copy through getUriForShare and puts the resulting content Uri into a send
 * intent. The save only runs after the storage permission flow reports a grant, and the activity
 * finishes once a write stream was opened and written.
 */
package com.renreria.mate

import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.renreria.mate.intent.FileProvider
import com.renreria.mate.permissions.PermissionGrantedListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.util.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class ExportSelectionImageActivity : BaseActivity() {
    private val TAG = ExportSelectionImageActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.export_selection_image_view)

        // Either extra may be absent. A null filename or bitmap makes the save button do nothing
        // and leaves the share intent without a stream.
        val imageFileName = intent.getStringExtra("extraImageFilename")
        val screenByteArray = intent.getByteArrayExtra("extraScreenshotByteArray")
        // decodeByteArray returns null for bytes it cannot decode, so the bitmap can be null even
        // when the extra is present.
        val blackboardBitmap = if (screenByteArray != null) {
            BitmapFactory.decodeByteArray(screenByteArray, 0, screenByteArray.size)
        } else {
            null
        }
        val btnSaveImage = findViewById<ImageView>(R.id.btn_save_image_view)
        val btnShareImage = findViewById<ImageView>(R.id.btn_share_image_view)
        findViewById<ImageView>(R.id.btn_close).setOnClickListener { finish() }

        // Only the icons change here. The click listeners below are set on the separate views
        // btn_save and btn_share, not on these image views.
        if (Utils.isMontblancVariant()) {
            btnSaveImage.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.btn_save_screenshot_mb)
            )
            btnShareImage.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.btn_export_screenshot_mb)
            )
        }

        val imageView = findViewById<ImageView>(R.id.selection_image)
        imageView.setImageBitmap(blackboardBitmap)
        // in landscape, collapse the preview height when the image is taller than it is wide
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Intrinsic sizes follow the bitmap's proportions. A 600 by 900 image counts as taller
            // than wide and collapses, while a square or wide one keeps its height.
            if (imageView.drawable.intrinsicHeight > imageView.drawable.intrinsicWidth) {
                imageView.layoutParams.height = 0
            }
        }
        findViewById<View>(R.id.btn_save).setOnClickListener {
            // Both values are captured once from onCreate, so every later tap saves the same
            // bitmap under the same name.
            if (blackboardBitmap != null && imageFileName != null) {
                saveMediaToStorage(blackboardBitmap, imageFileName)
            }
        }
        findViewById<View>(R.id.btn_share).setOnClickListener {
            // The PNG is written synchronously on the main thread when the button is tapped. If
            // writing fails, getUriForShare returns null and EXTRA_STREAM is put as null.
            val share = Intent(Intent.ACTION_SEND).apply {
                if (imageFileName != null) {
                    putExtra(
                        Intent.EXTRA_STREAM,
                        blackboardBitmap?.let { getUriForShare(it, imageFileName) }
                    )
                }
                // This lets the receiving app read the content Uri without holding its own storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "image/png"
            }
            startActivity(share)
        }
    }


    /**
     * Writes the bitmap into a "share" folder under the app's external files directory, replacing
     * any earlier file of the same name. It then asks the imported FileProvider for a Uri using
     * the authority string from resources. The method returns null when an IOException is thrown
     * anywhere in the try block.
     */
    private fun getUriForShare(image: Bitmap, imageFileName: String): Uri? {
        var imageUri: Uri? = null
        val fileDir = File(cacheDir, TEMP_FILE_DIR)

        try {
            fileDir.mkdirs()
            val root = File(getExternalFilesDir(null), "/share")
            if (!root.exists()) {
                root.mkdirs()
            }
            val sdImageMainDirectory = File(root, imageFileName)
            val outputStream: OutputStream = FileOutputStream(sdImageMainDirectory)
            // PNG is lossless, so the quality value of 100 does not change the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()

            imageUri = FileProvider.getUriForFile(
                this,
                getString(R.string.file_provider_authority), sdImageMainDirectory
            )

        } catch (e: IOException) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.message)
        }
        return imageUri
    }

    /**
     * The write happens only inside onGranted, after Permissions.storage reports a grant. On
     * Android Q and later it inserts a MediaStore row under Pictures and writes through that row's
     * stream, so no file path is used. Older versions write a file directly into the public
     * Pictures directory.
     */
    private fun saveMediaToStorage(bitmap: Bitmap, imageFileName: String) {
        val permissionGrantedListener = object : PermissionGrantedListener {
            override fun onGranted() {
                // Output stream
                var fos: OutputStream? = null

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentResolver?.also {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES
                            )
                        }

                        // Inserting the contentValues to
                        // contentResolver and getting the Uri
                        val imageUri: Uri? = it.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            contentValues
                        )

                        // Opening an outputstream with the Uri that we got
                        fos = imageUri?.let { uri ->
                            it.openOutputStream(uri)
                        }
                    }
                } else {
                    // These for devices running on android < Q
                    val imagesDir: String =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            .toString()
                    val image = File(imagesDir, imageFileName)
                    // FileOutputStream reports an unopenable path as FileNotFoundException, which
                    // is an IOException, so the catch turns it into a null stream.
                    fos = try {
                        FileOutputStream(image)
                    } catch (e: IOException) {
                        Log.d(TAG, "IOException while trying to open file for saving: " + e.message)
                        null
                    }
                }

                // use closes the stream even if compress throws. When fos is null, because the
                // insert or the open failed, nothing is written, no toast appears and the activity
                // stays open.
                fos?.use {
                    // Finally writing the bitmap to the output stream that we opened
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    Toast.makeText(
                        this@ExportSelectionImageActivity,
                        getString(R.string.screenshot_selection_saved_message),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }
        }

        // The cast requires this activity to implement PermissionHandler. Otherwise it throws
        // ClassCastException before any permission is requested.
        Permissions.storage(this as PermissionHandler, permissionGrantedListener).startAction(this)
    }

    companion object {
        /**
         * Name of the cache subfolder that getUriForShare creates.
         */
        private const val TEMP_FILE_DIR = "tmpDir"
    }
}
