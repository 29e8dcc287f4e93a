/*
 * Reads the running app's own signing certificate from the package manager and returns it either
 * as single-line Base64 or as a hex SHA-1 digest. Both methods repeat the lookup independently,
 * use only the first signer, and log and return null when no signer exists or an exception is
 * thrown.
 */
package com.service.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import com.service.sdk.common.SDKLogger
import java.security.MessageDigest

class CertificateLogGetter {
    fun getCertificateBodyBase64(context: Context): String? {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // signingInfo may be null, and the safe call turns that into a null array, which is
            // handled below like an empty one.
            val signatures: Array<Signature>? = packageInfo.signingInfo?.apkContentsSigners

            if (signatures.isNullOrEmpty()) {
                SDKLogger.appLogger.e("No signatures found")
                return null
            }
            
            // NO_WRAP keeps the Base64 output on one line with no trailing newline.
            return Base64.encodeToString(signatures.first().toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            SDKLogger.appLogger.e("Error getting certificate: ${e.message}")
            return null
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun getCertificateSHA1(context: Context): String? {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signatures: Array<Signature>? = packageInfo.signingInfo?.apkContentsSigners
            
            if (signatures.isNullOrEmpty()) {
                SDKLogger.appLogger.e("No signatures found")
                return null
            }

            val certificate = signatures.first()

            val md = MessageDigest.getInstance("SHA-1")
            md.update(certificate.toByteArray())
            val sha1Hash = md.digest()

            // The 20-byte digest becomes 40 lowercase hex characters with no separators.
            return sha1Hash.toHexString()
        } catch (e: Exception) {
            SDKLogger.appLogger.e("Error getting certificate: ${e.message}")
            return null
        }
    }
}
