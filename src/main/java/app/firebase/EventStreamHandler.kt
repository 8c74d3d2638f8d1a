/*
 * Bridges several listener APIs to event streams: one handler type serves many sources, and the
 * integer kind fixed at construction picks which branch of onListen and onCancel runs. onListen
 * builds a listener around the EventEmitter for that kind, registers it with target and stores it
 * in listener. onCancel reads that same object back, unregisters it from target and clears the
 * field, so a cancel only has something to detach after its onListen. Kinds 4 and 5 keep the
 * emitter itself, which sendEvent uses to push maps, and kind 5 first replays the buffer held in
 * target.
 */
package app.firebase

import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import components.SinkRunnable
import core.StoreClient
import events.EventEmitter
import events.EventStream
import events.StreamListener
import functions.CallSettings
import functions.FunctionsClient
import functions.FunctionsErrorCode
import functions.FunctionsStreamException
import functions.StreamPublisher
import interop.EmulatorAddress
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import options.AppCheckOptions
import reference.CallableReference
import store.SyncEventListener
import store.SyncListenerRegistration
import streaming.StreamSubscriber
import sync.ClientListenerTask
import sync.QueuedEventListener
import tokens.TokenSinkListener
import appcheck.AppCheckManager
import authstate.AuthStateNotifier
import idtoken.IdTokenNotifier
import util.CallbackExecutors
import util.TaskQueue

/**
 * Stream handler whose behaviour is selected by [kind]. It forwards auth, Firestore,
 * Functions and App Check events to the attached [EventEmitter].
 * For kind 5, events queued in [target] are flushed when a listener attaches.
 */
class EventStreamHandler : StreamListener {
    /**
     * Fixed for the life of the instance; 0 is auth state, 1 is ID token, 2 is Firestore, 3 is a
     * Functions stream, 4 and 5 hold only the emitter, and any other value takes the App Check
     * branch.
     */
    val kind: Int
    /**
     * Source object for the kind; kind 5 keeps its event buffer here.
     */
    var target: Any? = null
    /**
     * Holds whatever onListen attached, so onCancel can detach it; kinds 4 and 5 keep the emitter
     * itself.
     */
    var listener: Any? = null

    /**
     * target must already have the type that the chosen kind casts it to in onListen and onCancel,
     * or those casts throw ClassCastException.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Only kind 5 gets a target here, an empty buffer that onListen drains; every other kind keeps
     * target null, which suits only branches that never read it.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> {
                target = ArrayList<Map<*, *>>()
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Always kind 4, with the stream kept in target; setHandler is called inside the constructor,
     * so the stream receives this object before construction has returned.
     */
    constructor(stream: EventStream) {
        this.kind = 4
        this.target = stream
        stream.setHandler(this)
    }

    /**
     * Called when the stream is closed. This is useful to clean up any resources that were set up for the stream.
     */
    override fun onCancel(arguments: Any?) {
        // Branches 0, 1, 2 and the App Check branch do nothing when listener is null and clear it
        // after detaching, so for them a second cancel changes nothing.
        when (kind){
            0 -> {
                listener?.let {
                    val authStateListener = it as AuthStateEventListener
                    val firebaseAuth = target as FirebaseAuth
                    // Removes the very object onListen added to firebaseAuth.c; kind 1 does the
                    // same with firebaseAuth.b.
                    firebaseAuth.c.remove(authStateListener)
                    listener = null
                }
            }

            1 -> {
                listener?.let {
                    val idTokenListener = it as IdTokenEventListener
                    val firebaseAuth = target as FirebaseAuth
                    firebaseAuth.b.remove(idTokenListener)
                    listener = null
                }
            }

            2 ->{
                (listener as SyncListenerRegistration?)?.let {
                    it.remove()
                    listener = null
                }
            }
            3 -> {
                // The subscription's publisher is shared by its subscribers, so all changes happen
                // under its lock: a CANCELLED FunctionsStreamException goes to notifyError, every
                // pair whose first element is this owner is dropped, and the network call is
                // touched only when no pairs remain.
                val subscriber = listener as StreamSubscriber
                val subscription = subscriber.subscription
                if (subscription != null) {
                    val publisher = subscription.publisher as StreamPublisher
                    val owner = subscription.subscriber as StreamSubscriber
                    synchronized(publisher) {
                        publisher.notifyError(
                            FunctionsStreamException("Stream was canceled", FunctionsErrorCode.CANCELLED, null)
                        )
                        // Removal goes through the iterator so the collection is not changed
                        // behind the running loop.
                        val iterator = publisher.subscribers.iterator()
                        while (iterator.hasNext()) {
                            if ((iterator.next() as Pair<*, *>).first == owner) {
                                iterator.remove()
                            }
                        }
                        // For example, with two subscribed owners, cancelling one leaves one pair
                        // and the call keeps running; cancelling the other empties the collection
                        // and cancels call if one was set.
                        if (publisher.subscribers.isEmpty()) {
                            val call: Call? = publisher.call
                            call?.cancel()
                            publisher.notifyError(
                                FunctionsStreamException("Stream was canceled", FunctionsErrorCode.CANCELLED, null)
                            )
                        }
                    }
                }
            }
            // These kinds hold only the emitter, so dropping the reference is enough; sendEvent
            // then sends nothing.
            4, 5 -> listener = null
            else -> (listener as TokenSinkListener?)?.let { tokenListener ->
                val appCheck = target as AppCheckManager
                // After removal the combined size of tokenListeners and listeners is reported;
                // with one entry in tokenListeners and this one removed, the count passed is 1.
                appCheck.listeners.remove(tokenListener)
                appCheck.refreshManager.onListenerCountChanged(appCheck.tokenListeners.size + appCheck.listeners.size)
                listener = null
            }
        }
    }

    /**
     * Called when the stream is opened.
     *
     * @param arguments The arguments passed to the stream.
     * @param events The event sink to be used to report errors and to send data to.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onListen(arguments: Any?, events: EventEmitter) {
        when (kind){
            0 -> {
                val params = HashMap<String, Any>()
                val firebaseAuth: FirebaseAuth = target as FirebaseAuth
                val app = firebaseAuth.a
                // checkNotDeleted runs before the listener is created or registered, so if it
                // throws nothing is left attached.
                app.checkNotDeleted()
                params["appName"] = app.name
                val isExecuted = AtomicBoolean(true)

                val authStateListener = AuthStateEventListener(
                    isExecuted,
                    params,
                    events
                )
                // Stored before registration and before the notifier is executed, so a later
                // onCancel finds the same object.
                listener = authStateListener
                firebaseAuth.c.add(authStateListener)
                // An AuthStateNotifier for this listener is executed on firebaseAuth.A after
                // registration; kind 1 repeats the same sequence with IdTokenEventListener,
                // firebaseAuth.b and IdTokenNotifier.
                firebaseAuth.A.execute(AuthStateNotifier(firebaseAuth, authStateListener))
            }

            1 ->{
                val params = HashMap<String, Any>()
                val firebaseAuth: FirebaseAuth = target as FirebaseAuth
                val app = firebaseAuth.a
                app.checkNotDeleted()
                params["appName"] = app.name
                val isExecuted = AtomicBoolean(true)

                val idTokenListener = IdTokenEventListener(
                    isExecuted,
                    params,
                    events
                )
                listener = idTokenListener
                firebaseAuth.b.add(idTokenListener)
                firebaseAuth.A.execute(IdTokenNotifier(firebaseAuth, idTokenListener))
            }

            2 -> {
                // Firestore events reach the emitter through SinkRunnable, wrapped by
                // SyncEventListener and then by QueuedEventListener, which gets
                // CallbackExecutors.DEFAULT as its executor.
                val runnable = SinkRunnable(events, 2)
                val firestore = target as FirebaseFirestore
                val userExecutor: Executor = CallbackExecutors.DEFAULT
                val eventListener = SyncEventListener(runnable)
                val asyncListener = QueuedEventListener(userExecutor, eventListener)
                val clientProvider = firestore.k_3
                // Configure, verify and enqueue all run under the provider's lock; the resulting
                // registration becomes listener for onCancel.
                listener = synchronized(clientProvider) {
                    clientProvider.ensureClientConfigured()
                    val client = clientProvider.client as StoreClient
                    client.verifyNotTerminated()
                    (client.asyncQueue as TaskQueue).enqueue(ClientListenerTask(2, client, asyncListener))
                    SyncListenerRegistration(asyncListener, client)
                }
            }
            3 -> {
                // The cast sits outside the try, so a non-map arguments value throws
                // ClassCastException out of onListen instead of going to events.error.
                val args = arguments as Map<String, Any?>
                val functions: FunctionsClient = target as FunctionsClient
                // Every failure in this block, including a missing or non-boolean
                // limitedUseAppCheckToken, goes to events.error with code firebase_functions
                // rather than being thrown.
                try {
                    val name: String? = args["functionName"] as String?
                    val uriString: String? = args["functionUri"] as String?
                    val emulatorOrigin: String? = args["origin"] as String?
                    val timeout: Int? = args["timeout"] as Int?
                    val data: Any? = args["parameters"]
                    val limitedUseAppCheckTokens = args["limitedUseAppCheckToken"] as Boolean?
                    val options = CallSettings(
                        AppCheckOptions(limitedUseAppCheckTokens!!)
                    )
                    if (emulatorOrigin != null) {
                        val parsedOrigin: Uri = Uri.parse(emulatorOrigin)
                        val host: String? = parsedOrigin.host
                        val port: Int = parsedOrigin.port
                        functions.emulatorSettings = EmulatorAddress(
                            host!!,
                            port,
                            4,
                        )
                    }
                    val callable: CallableReference
                    val task: StreamPublisher
                    // functionName wins when both are given.
                    if (name != null) {
                        callable = CallableReference(functions, name, options)
                        task = callable.stream(data)
                    } else if (uriString != null) {
                        val url = URL(uriString)
                        callable = CallableReference(functions, url, options)
                        task = callable.stream(data)
                    } else {
                        // Caught below like any other failure, so the caller sees it as an error
                        // event.
                        throw IllegalArgumentException("Either functionName or functionUri must be set")
                    }

                    // The value is read as milliseconds: a timeout of 5000 becomes 5000L with
                    // TimeUnit.MILLISECONDS in the callable's CallSettings.
                    if (timeout != null) {
                        val callSettings = callable.options as CallSettings
                        callSettings.timeout = timeout.toLong()
                        callSettings.timeUnit = TimeUnit.MILLISECONDS
                    }
                    val subscriber = StreamSubscriber(events)
                    // Stored before subscribe, so onCancel for kind 3 can reach the subscriber's
                    // subscription.
                    this.listener = subscriber
                    task.subscribe(subscriber)
                } catch (e: Exception) {
                    // e.message may be null, which is passed through as the error message.
                    events.error("firebase_functions",  e.message, null)
                }
            }
            // Kind 4 only remembers the emitter; data then flows in through sendEvent.
            4 -> listener = events

            5 -> {
                // Buffered maps are replayed in insertion order, then cleared so they are never
                // sent twice; listener is set only after the replay.
                val buffered = target as ArrayList<Map<String?, Any?>>
                for (event in buffered) {
                    events.success(event)
                }
                buffered.clear()
                listener = events
            }

            else -> {
                // Registers the sink, reports the new combined listener count, and when a valid
                // token is cached sends it at once as a map with the single key token.
                val tokenListener = TokenSinkListener(events)
                listener = tokenListener
                val appCheck = target as AppCheckManager
                appCheck.listeners.add(tokenListener)
                appCheck.refreshManager.onListenerCountChanged(appCheck.tokenListeners.size + appCheck.listeners.size)
                if (appCheck.hasValidToken()) {
                    val cachedToken = appCheck.cachedToken
                    val result: HashMap<String,Any?> = HashMap<String,Any?>()
                    result["token"] = cachedToken.token
                    events.success(result)
                }
            }
        }
    }

    /**
     * Works only when listener holds an EventEmitter, which onListen stores for kinds 4 and 5; for
     * other kinds the cast throws, and with no listener nothing is sent.
     */
    fun sendEvent(event: String, params: HashMap<String, Any?>) {
        listener?.let {
            val eventSink = it as EventEmitter
            val pair = Pair("event", event)
            // Empty params give a one-entry map; otherwise a copy of params gets the key event,
            // overwriting any existing one, so {a=1} with event x becomes {a=1, event=x} while
            // params itself is left unchanged.
            val map = if (params.isEmpty()) {
                mapOf(pair)
            } else {
                LinkedHashMap(params).apply { put("event", event) }
            }
            eventSink.success(map)
        }
    }

}
