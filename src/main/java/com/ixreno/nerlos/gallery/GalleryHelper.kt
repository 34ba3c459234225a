/*
 * Checks for and opens the phone's gallery app; both methods build the same intent, so isOpenable
 * tells whether openGallery's start will find an activity.
 */
package com.ixreno.nerlos.gallery

import android.content.Context
import android.content.Intent

object GalleryHelper {
    private fun galleryIntent(): Intent {
        return Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_APP_GALLERY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun isOpenable(context: Context): Boolean {
        return galleryIntent().resolveActivity(context.packageManager) != null
    }

    fun openGallery(context: Context) {
        context.startActivity(galleryIntent())
    }
}
