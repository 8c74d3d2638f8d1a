package app.firebase

import channels.ChannelPlugin

/** The Firebase Auth plugin: its open event streams (see ChannelPlugin) and cached credentials. */
class AuthPlugin : ChannelPlugin() {
    companion object {
        /** Credentials of earlier sign-in calls, by their id. */
        val cachedCredentials = HashMap<Int, Any?>()
    }
}
