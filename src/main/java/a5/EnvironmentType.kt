/*
 * Lets this package name env.EnvironmentType without importing it.
 */
package a5

typealias EnvironmentType = env.EnvironmentType
