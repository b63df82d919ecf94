package com.ixrario.smart.dev.model

/**
 * One entry of the home hub's menu grid: an icon resource and its label.
 */
class HomeMenu(val iconRes: Int, val name: String)
