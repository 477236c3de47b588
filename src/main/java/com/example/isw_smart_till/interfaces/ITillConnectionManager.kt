/*
 * Extends ITillManager with a single operation for switching connection mode.
 */
package com.example.isw_smart_till.interfaces

import com.example.isw_smart_till.enums.TillConnectionModes

interface ITillConnectionManager : ITillManager {
    fun changeTillMode(mode: TillConnectionModes)
}
