package com.bradelor.app.ui.modules

// Lazy-list item key for a member's profile.
internal object ProfileKeyFormatter : (String) -> Any {
    /**
     * Prefixed so these keys differ from other items' keys: "a" gives "profile-a".
     */
    override fun invoke(member: String): Any = "profile-$member"
}
