/*
 * Service alert with id, type, message and age text; other fields default to empty strings.
 */
package com.example.rezervmasa.data

data class ServiceAlert(
    val id: Int,
    val type: String,
    val message: String,
    val ago: String,
    val payment: String = "",
    val note: String = "",
    val room: String = "",
    val table: String = "",
)
