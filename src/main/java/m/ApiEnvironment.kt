/*
 * Gives network.ApiEnvironment a short name within package m.
 */
package m

typealias ApiEnvironment = network.ApiEnvironment
