/*
 * Declares BluetoothReceiver, a class with no members, state or behaviour.
 */
package com.example.isw_smart_till

class BluetoothReceiver {

}
