/*
 * Lets client code name netclient.NetworkClientProvider as its own.
 */
package client

typealias NetworkClientProvider = netclient.NetworkClientProvider
