/*
 * Formats each log line as timestamp, bracketed level and message, except that messages tagged
 * "flutter" pass through unformatted, with a null message becoming empty.
 */
package cn.bravedor.android.bravedor.logUtil

import com.elvishew.xlog.flattener.PatternFlattener

private const val DEFAULT_PATTERN = "{d yyyy-MM-dd HH:mm:ss Z} [{l}] {m}"

class GooseLogFlattener: PatternFlattener(
    DEFAULT_PATTERN
) {
    override fun flatten(
        timeMillis: Long,
        level: Int,
        tag: String?,
        message: String?
    ): CharSequence {
        if(tag == "flutter") return message ?: ""
        return super.flatten(timeMillis, level, tag, message)
    }
}
