package http

typealias HttpCalls = api.ApiClient
