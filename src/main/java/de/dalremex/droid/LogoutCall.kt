package de.dalremex.droid

/** Abmelden (eigener Thread). */
suspend fun LogoutCall(activity: MainActivity) {
    // Nothing is returned, so callers cannot tell whether logout succeeded.
    Api.logout(activity)
}
