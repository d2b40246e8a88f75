/*
 * Pairs an alert kind string with its message text, compared by value.
 */
package com.example.rezervmasa.data

data class FreshAlert(val kind: String, val message: String)
