/*
 * Lists result codes: one success and two Bluetooth availability errors.
 */
package com.example.isw_smart_till.enums

enum class TillReturnCodes {
    TILL_SUCCESS,
    TILL_ERROR_BLUETOOTH_TURNED_OFF,
    TILL_ERROR_BLUETOOTH_NOT_SUPPORTED
}
