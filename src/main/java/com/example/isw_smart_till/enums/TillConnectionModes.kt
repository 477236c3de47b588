/*
 * Lists connection modes. TillManager builds its Bluetooth transport for WIFI too.
 */
package com.example.isw_smart_till.enums

enum class TillConnectionModes {
    BLUETOOTH,
    USB,
    WIFI
}
