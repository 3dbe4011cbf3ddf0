/*
 * Global settings read by ArichatAPI; local and port decide the base that getAgnaiEndpoint
 * returns.
 */
package zenriria.arichat.config

/**
 * Settings a caller sets before ArichatAPI.startAutomations().
 */
object ArichatConfig {
    // Talk to a local agnai at 127.0.0.1 instead of agnai.chat.
    var local: Boolean = false
    // The local agnai's port.
    var port: Int = 3001
    var headless: Boolean = true
}
