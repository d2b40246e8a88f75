/*
 * Holds the fixed ARGB palette constants that the theme maps onto Material 3 color roles, so one
 * edit restyles every role using it.
 */
package com.example.rezervmasa.ui.theme

import androidx.compose.ui.graphics.Color

val Brand = Color(0xFF2C6E49)
val BrandDark = Color(0xFF1B4332)
val BrandSoft = Color(0xFFE7F5EE)
val Sand = Color(0xFFF3F6F4)
val Ink = Color(0xFF122018)
val Muted = Color(0xFF5D7266)
val Line = Color(0x14000000)
val Bill = Color(0xFF8A5A12)
val Danger = Color(0xFF8A2B12)
val White = Color(0xFFFFFFFF)
val Success = Color(0xFF2E7D32)
