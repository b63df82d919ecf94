/*
 * Plain holder of a name, a value and a unit, all mutable strings.
 */
package com.ixrario.smart.dev.model

class AmBean(var name: String, var value: String, var unit: String)
