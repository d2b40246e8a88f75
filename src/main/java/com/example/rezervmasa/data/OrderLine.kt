/*
 * One order line: item name, integer quantity, Double price and free-text comment.
 */
package com.example.rezervmasa.data

data class OrderLine(val name: String, val qty: Int, val price: Double, val comment: String)
