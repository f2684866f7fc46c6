/*
 * Names xlog files by the record's day in the default time zone; since the name can change, a new
 * day starts a new file.
 */
package cn.bravedor.android.bravedor.logUtil

import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One log file a day, named by its date, e.g. "2026-12-16.log".
 */
class LogFileNameGenerator : FileNameGenerator {
    override fun isFileNameChangeable(): Boolean = true

    override fun generateFileName(logLevel: Int, timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp)) + ".log"
    }
}
