// Stand-in for the PAX terminal's device SDK: only the members that this library calls.
package com.pax.dal.exceptions

class CommException(message: String?, cause: Throwable? = null) : Exception(message, cause)
