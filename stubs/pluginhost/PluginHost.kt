// Stand-in for a Flutter Firebase plugin (name as the code uses it): removeListeners cancels its open
// streams.
package pluginhost

import channels.ChannelPlugin

class PluginHost : ChannelPlugin() {
    fun removeListeners() = removeEventListeners()
}
