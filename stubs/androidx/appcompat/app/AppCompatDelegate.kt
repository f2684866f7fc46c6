// Stand-in for AndroidX AppCompat's AppCompatDelegate, as AndroidX is not on Maven Central: it
// keeps the app's default night mode.
package androidx.appcompat.app

object AppCompatDelegate {
    const val MODE_NIGHT_FOLLOW_SYSTEM = -1
    const val MODE_NIGHT_NO = 1
    const val MODE_NIGHT_YES = 2

    private var defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM

    /**
     * Stores any mode; AppCompat ignores unknown modes.
     */
    fun setDefaultNightMode(mode: Int) {
        defaultNightMode = mode
    }

    fun getDefaultNightMode(): Int = defaultNightMode
}
