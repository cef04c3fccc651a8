package app.billing

/** Called once, when the start page first finishes loading. */
interface PageLoadedCallback : () -> Unit
