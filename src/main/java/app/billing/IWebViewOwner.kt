package app.billing

/** Marks the activity that owns the [BridgeWebView] and answers its pickers. */
interface IWebViewOwner
