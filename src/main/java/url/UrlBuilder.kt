/*
 * Lets url code name PaymentMappingHelper as UrlBuilder.
 */
package url

typealias UrlBuilder = M2.PaymentMappingHelper
