// Stand-in for the Flutter connectivity plugin's broadcaster: the sink of the connection types
// and the holder of the ConnectivityManager.
package connectivity

import plugin.ValueSink

class ConnectivityBroadcaster(@JvmField val sink: ValueSink, @JvmField val connectivity: Connectivity) {
    class Connectivity(@JvmField val manager: Any?)
}
