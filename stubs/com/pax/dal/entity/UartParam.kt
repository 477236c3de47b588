// Stand-in for the PAX terminal's device SDK: only the members that this library calls.
package com.pax.dal.entity

class UartParam {
    var port: EUartPort? = null
    var attr: String? = null
}
