/*
 * Carries a non-2xx HTTP status code and the raw response body.
 */
package com.landavio.vpn.net

class ApiException(val code: Int, val raw: String) : RuntimeException("API $code: $raw")
