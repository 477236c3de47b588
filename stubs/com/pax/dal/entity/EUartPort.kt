// Stand-in for the PAX terminal's device SDK: only the members that this library calls.
package com.pax.dal.entity

enum class EUartPort { USBDEV }
