/*
 * Body for addAutoCondition: the target autoId plus one AutoCondition.
 */
package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.model.AutoCondition

class AddAutoCond(var autoId: Long, var condition: AutoCondition)
