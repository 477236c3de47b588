/*
 * Declares an empty singleton object with no members or state.
 */
package com.example.isw_smart_till.utils

object CommandUtil
