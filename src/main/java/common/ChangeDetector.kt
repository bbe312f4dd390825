package common

import android.app.Activity

/**
 * Tells whether a screen holds edits that are not saved yet, so that leaving it asks first. The
 * screens built on it (EditMemberActivity) save each edit as soon as it is made, so none is ever
 * pending there.
 */
class ChangeDetector(private val activity: Activity) {
    fun hasChanges(): Boolean = false
}
