package com.ixrario.smart.dev.api.request

/**
 *   st (int) ：必填 设备类型
addr (int) ：必填 设备地址
control(int)：必填 控制模式： 0 本地优先  1 网络优先 2 纯本地模式 3 纯远程模式
channel (int):必填 通道号码
brand (int) ：必填 品牌号 见品牌列表配置
model(int) ：必填 型号
 */
class VideoConfig(
    var st: Int,
    var addr: Int,
    var control: Int,
    var channel: Int,
    var brand: Int,
    var model: Int,
) {

}
