/*
 * A single class implements many unrelated interfaces and uses the constructor's kind value to
 * pick behaviour in getInstance and test. Its companion builds environment-specific API URLs and
 * creates a byte buffer pool with a clamped size. The two suspend functions run in sequence: a
 * remote mapping id is fetched through startAppComm, then a local id stored under a key built from
 * it is returned, or created and saved the first time. Most other overrides report a null success,
 * return the current time, do nothing, rethrow their argument or turn a failed task into a
 * PlatformException.
 */
package M2

import B6.ConfigurationSource
import C0.ErrorHandler
import C0.ResumeCallback
import C0.WrappedThrowable
import G1.StateListener
import I3.LegacyRecord
import K3.FlagHolder
import L3.ValueListener
import L3.ValueProvider
import R5.ByteBufferPool
import D6.ByteArrayPool
import T0.LifecycleObserver
import U4.MethodResultSink
import android.view.View
import app.sdk.core.ComponentContainer
import app.sdk.core.getEnvironment
import app.sdk.core.isTrustedSigner
import app.sdk.core.startAppComm
import a5.EnvironmentType
import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import l.ConfigReader
import l.ConfigResult
import m.ApiEnvironment
import m3.ResultSource
import q.ComponentListenerRegistrar
import r.SharedPrefsComponent
import r0.CharSequenceWrapper
import u5.MethodCall
import u5.MethodCallHandler
import u5.MethodResult
import z3.PlatformException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.suspendCoroutine

class PaymentMappingHelper(kind: Int) : ConfigurationSource, ErrorHandler, StateListener, ValueListener, ValueProvider,
    LifecycleObserver, ResultSource, MethodCallHandler, Continuation<Any?, Task<Void?>> {
    // Selects the behaviour of the shared interface methods below.
    @JvmField
    val kind: Int = kind

    /**
     * The view is ignored and kind is fixed at 22, which falls into the else branches of
     * getInstance and test.
     */
    constructor(view: View) : this(22)

    /**
     * Every call completes with a null success, whatever its method or arguments.
     */
    override fun onMethodCall(call: MethodCall?, result: MethodResult?) {
        val sink = result as MethodResultSink
        sink.success(null)
    }

    companion object {
        @JvmField
        val DEFAULT = PaymentMappingHelper(1)

        /**
         * The when has no else branch, so it must cover every EnvironmentType. For production and
         * stage a null apiPath is inserted as the text "null". With production, apiPath "/v1" and
         * endpoint "/pay", the result is the production base URL followed by "/v1/pay".
         */
        @JvmStatic
        fun buildUrl(objectFactory: ComponentContainer, apiPath: String?, endpoint: String): String {
            // Simulator environments always use the sandbox path instead of the given one.
            val baseUrl = when (getEnvironment(objectFactory)) {
                EnvironmentType.PRODUCTION -> "${ApiEnvironment.API_PRODUCTION.baseUrl}$apiPath"
                EnvironmentType.SIMULATOR_UAT -> "${ApiEnvironment.SIMULATOR_UAT.baseUrl}/apis/pg-sandbox"
                EnvironmentType.STAGE -> "${ApiEnvironment.API_STAGE.baseUrl}$apiPath"
                EnvironmentType.SIMULATOR_STAGE -> "${ApiEnvironment.SIMULATOR_STAGE.baseUrl}/apis/pg-sandbox"
            }
            return baseUrl + endpoint
        }

        @JvmStatic
        fun createBufferPool(size: Int): ByteBufferPool {
            // The size is clamped to the range 4096 to 1048576: 100 becomes 4096, 8192 stays 8192
            // and 2000000 becomes 1048576.
            val atLeastMin = Math.max(4096, size)
            val bufferSize = Math.min(1048576, atLeastMin)
            val arrayPool = ByteArrayPool()
            return ByteBufferPool(arrayPool, bufferSize)
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        return when (kind) {
            // Kind 18 yields a KeyFactory and any other kind yields a Signature; a null provider
            // uses the default provider lookup.
            18 -> if (provider == null) KeyFactory.getInstance(algorithm) else KeyFactory.getInstance(algorithm, provider)
            else -> if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    override fun getTime(): Long {
        return System.currentTimeMillis()
    }

    override fun onCleared() {}

    override fun onValueChanged(position: Int, value: Any?) {}

    override fun rethrowSilently(throwable: WrappedThrowable): Any? {
        // The argument itself is thrown, so this never returns normally.
        throw throwable
    }

    fun isWrapped(sequence: CharSequence?): Boolean {
        // Null and plain strings give false.
        return sequence is CharSequenceWrapper
    }

    override fun millis(): Long {
        return System.currentTimeMillis()
    }

    override fun test(value: Any?): Boolean {
        return when (kind) {
            // Kind 6 casts only to check the type: a value that is not a LegacyRecord throws
            // ClassCastException, otherwise the result is true. Kind 7 throws on null or on any
            // non-Boolean value.
            6 -> {
                value as LegacyRecord
                true
            }
            7 -> value as Boolean
            else -> (value as FlagHolder).enabled
        }
    }

    /**
     * On success the task's result is discarded. On failure the exception message, or an empty
     * string when there is no exception, is passed to zzac.zzb and wrapped with code
     * INTERNAL_ERROR.
     */
    override fun then(task: Task<Any?>): Task<Void?> {
        if (task.isSuccessful) {
            return Tasks.forResult(null)
        }
        val exception = task.exception
        val message = if (exception != null) exception.message else ""
        return Tasks.forException(PlatformException("INTERNAL_ERROR", zzac.zzb(message)))
    }

    suspend fun fetchRemoteMappingId(container: ComponentContainer): String? {
        val registrar = ComponentListenerRegistrar(container)

        // Suspends until the callback delivers the raw response.
        val response = suspendCoroutine<Any?> { continuation ->
            startAppComm(container, registrar, ResumeCallback(continuation, 2))
        }
        // A response that is not a String throws ClassCastException, and a null config gives a
        // null id.
        val config = ConfigReader.read(response as String?, container, ConfigResult::class.java)
        return if (config != null) config.get("mappingId") as String? else null
    }

    suspend fun getOrCreateMappingId(container: ComponentContainer): Any? {
        // Trusted signers skip the remote fetch and the stored id entirely.
        if (isTrustedSigner(container)) {
            return ComponentContainer.DEFAULT_RESULT
        } else {
            val remoteId = this.fetchRemoteMappingId(container)
            if (remoteId != null) {
                // A null or blank remote id is returned unchanged without touching preferences.
                if (!remoteId.isBlank()) {
                    val prefs = container.get(SharedPrefsComponent::class.java)
                    // The key "mappingId" plus the remote id gives each remote id its own stored
                    // value.
                    val key = "mappingId".plus(remoteId)
                    if (prefs.sharedPreferences().contains(key)) {
                        return prefs.sharedPreferences().getString(key, "")
                    } else {
                        // Generate a new id and remember it for this remote id.
                        var newMappingId = UUID.randomUUID().toString()
                        newMappingId = newMappingId.replace("-", "")
                        val locale = Locale.getDefault()
                        newMappingId = newMappingId.uppercase(locale)
                        // The 36-character UUID loses its 4 dashes and becomes 32 uppercase
                        // characters, so the id is "SIMP" plus 32 characters, 36 in all.
                        newMappingId = "SIMP".plus(newMappingId)
                        // Because the id is saved before returning, the next call with the same
                        // remote id returns it through the contains branch.
                        prefs.set(key, newMappingId)
                        return newMappingId
                    }
                }
            }
            return remoteId
        }
    }


}
