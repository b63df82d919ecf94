/*
 * Captures the generic type List<ProCategoryParam> so Gson can deserialize such lists at runtime.
 */
package com.ixrario.smart.dev.ui

import com.ixrario.smart.dev.api.response.ProCategoryParam
import com.google.gson.reflect.TypeToken

class OnApiResponseSuccessTypeToken : TypeToken<List<ProCategoryParam>>()
