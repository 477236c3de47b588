/*
 * Lists till account types, each holding its lowercase xmlName value.
 */
package com.example.isw_smart_till.enums

enum class TillAccountTypes(val xmlName: String) {
    SAVINGS("savings"),
    CURRENT("current"),
    DEFAULT("default")

}
