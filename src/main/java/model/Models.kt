package model

/** The answer of the SDK config API. */
class SdkConfigResponse : JsonModel()

/** The body of an events batch: "events" and "sdkContext". */
class EventBatchPayload : JsonModel()

typealias AnalyticsEvent = analytics.AnalyticsEvent
