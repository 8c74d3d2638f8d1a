// Stand-ins for Cloud Functions' client and call settings (names as the code uses them): the
// project, region and emulator that a function's URL is built from, and one call's options.
package functions

import interop.EmulatorAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import options.AppCheckOptions

class FunctionsClient(val projectId: String, val region: String = "us-central1") {
    var emulatorSettings: EmulatorAddress? = null

    fun urlOf(name: String): URL = emulatorSettings?.let { URL("http://${it.host}:${it.port}/$projectId/$region/$name") }
        ?: URL("https://$region-$projectId.cloudfunctions.net/$name")
}

class CallSettings(val appCheckOptions: AppCheckOptions) {
    var timeout = 70L
    var timeUnit = TimeUnit.SECONDS
}
