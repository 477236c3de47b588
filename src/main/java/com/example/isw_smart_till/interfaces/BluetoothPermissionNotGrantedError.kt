/*
 * A plain Exception subclass that adds nothing beyond its message.
 */
package com.example.isw_smart_till.interfaces

class BluetoothPermissionNotGrantedError(message: String) : Exception(message)
