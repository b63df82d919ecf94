package com.ixrario.smart.dev.api.request

/**
 *
 * "homeId":"0",        必填         长整型    家ID
"city":"",    string    城市名称
"longitude":"",    必填         double    经度
"latitude":"",           必填     double   纬度
"address":"",    string    地址

 */
class UpdateHomeGps(var homeId:Long,var city: String, var longitude:Double,var latitude:Double,var address:String ) {
}
