/*
 * Two local names, Environment and EnvironmentType, for the same enum.
 */
package environment

typealias Environment = env.EnvironmentType

typealias EnvironmentType = env.EnvironmentType
