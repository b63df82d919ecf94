/*
 * Captures HashMap<Int, String> as a runtime generic type for Gson deserialization.
 */
package com.ixrario.smart.dev.ui

import com.google.gson.reflect.TypeToken

class ShowParamListTypeToken : TypeToken<HashMap<Int, String>>()
