package coroutine.context

typealias ContinuationInterceptor = kotlin.coroutines.ContinuationInterceptor
