/*
 * Describes an hour slot: label, start text, free flag and its SlotGuest entries.
 */
package com.example.rezervmasa.data

data class HourSlot(val label: String, val start: String, val free: Boolean, val reservations: List<SlotGuest>)
