// Stand-in for Firebase Dynamic Links, a Google-hosted service that can't be reached here. A link
// is built in its long form, <prefix>/?link=<link>, as shortening is the server's work.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink() = DynamicLink.Builder()

    /** The intent's own link parameter, or null data when it carries none. */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> =
        Tasks.forResult(intent.data?.getQueryParameter("link")?.let { PendingDynamicLinkData(Uri.parse(it)) })

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDynamicLinks()
    }
}

class DynamicLink {
    class Builder {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDomainUriPrefix(prefix: String) = apply { domainUriPrefix = prefix }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> =
            Tasks.forResult(ShortDynamicLink(Uri.parse("$domainUriPrefix/?link=" + Uri.encode(link.toString()))))
    }
}

class ShortDynamicLink(val shortLink: Uri)

class PendingDynamicLinkData(val link: Uri?)
