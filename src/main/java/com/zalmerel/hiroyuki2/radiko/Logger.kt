/*
 * Sends app log messages and exceptions to Crashlytics. The vararg methods join their arguments
 * into one string behind a fixed prefix through buildTag, and the Throwable methods pass the
 * exception on unchanged.
 */
package com.zalmerel.hiroyuki2.radiko

import com.crashlytics.android.Crashlytics
import timber.log.Timber

class Logger {
    // ------------------------------------------------------//
    // internal class
    // ------------------------------------------------------//
    class CrashReportTree : Timber.DebugTree()

    companion object {
        // ------------------------------------------------------//
        // external method
        // ------------------------------------------------------//
        @JvmStatic
        fun log(vararg args: Any?) {
            Crashlytics.log(buildTag(*args))
        }

        fun logException(vararg args: Any) {
            // Wraps the joined text in a new Throwable so that Crashlytics records it as a
            // non-fatal exception and not as a plain log line.
            Crashlytics.logException(Throwable(buildTag(*args)))
        }

        @JvmStatic
        fun recordThrowable(thr: Throwable) {
            Crashlytics.logException(thr)
        }

        @JvmStatic
        fun logThrowable(thr: Throwable) = recordThrowable(thr)

        @JvmStatic
        fun logMessage(vararg args: Any?) = log(*args)

        fun logValue(vararg args: Any?) = log(*args)

        /**
         * ORIGINAL_TAGの後に各要素を " :: " で区切って連結する
         */
        private fun buildTag(vararg tag: Any?): String {
            val defaultTag = "ORIGINAL_TAG"
            // An empty call gives just "ORIGINAL_TAG", while ("a", 1) gives "ORIGINAL_TAG :: a ::
            // 1".
            return if (tag.size <= 0) {
                defaultTag
            } else {
                val buf = StringBuilder(defaultTag)
                for (tagWord in tag) {
                    // A null element is written as "null", because Kotlin's toString on Any?
                    // handles null.
                    buf.append(" :: ").append(tagWord.toString())
                }

                buf.toString()
            }
        }
    }
}
