/*
 * Carries a node's JSON error message together with its HTTP status.
 */
package com.nortavel.app.net

class ApiException(val status: Int, message: String) : Exception(message)
