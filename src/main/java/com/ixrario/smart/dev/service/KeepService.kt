/*
 * Keeps a bound link between app clients and a home's gateway host over two channels: MQTT through
 * EmqClient, and a LAN path of UDP discovery, handle registration and datagrams received on port
 * 11252. Incoming MQ messages and host datagrams are parsed with Gson. They may update stored
 * device state through DeviceEntityDao, and are put on callbackQueue as type/value pairs.
 * CallBackThread drains that queue into notifyCallBack, which broadcasts to every IServiceCallback
 * registered through the binder. A 10-second timer drives the handler, which heartbeats or
 * re-registers with a known host, drops it after 2 minutes of silence, or otherwise keeps MQ
 * subscribed; clients must post "mq_topic" first, since host adoption and device updates need the
 * home it sets.
 */
package com.ixrario.smart.dev.service

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.text.TextUtils
import com.ixrario.host.ssdp.HostIpSn
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.dev.IServiceCallback
import com.ixrario.smart.dev.IServiceInput
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.VideoConfig
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.model.UdpDownDTO
import com.ixrario.smart.dev.service.mq.BackValue
import com.ixrario.smart.dev.service.mq.BasePayload
import com.ixrario.smart.dev.service.mq.EmqClient
import com.ixrario.smart.dev.service.mq.LocationValue
import com.ixrario.smart.dev.service.mq.MQPayload
import com.ixrario.smart.dev.service.mq.ParamStateBack
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.service.mq.ZigeeValue
import com.ixrario.smart.dev.service.tcp.TcpPayload
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SendDataUtils
import com.ixrario.smart.dev.utils.UdpDiscoveryUtils
import com.ixrario.source.mqtt.MqttStatus
import com.ixrario.source.mqtt.OnMqttMsgListener
import com.ixrario.source.mqtt.OnMqttStatusChangeListener
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import kotlin.math.abs

/**
 * Runs as a bound Service; onCreate starts the timer, the queue-draining thread, the MQ connection
 * and the UDP listener, and onDestroy tears each of them down.
 */
class KeepService : Service() {
    /**
     * Set in onCreate before the MQ connection is started, so MQ handlers that reach
     * updateDeviceState find it initialised.
     */
    private lateinit var deviceDao: DeviceEntityDao

    /**
     * Set only by the "mq_topic" input. Until then host adoption finds no match and
     * updateDeviceState returns false. registerHandle reads it directly, but is only reached once
     * a host was adopted, which itself needs home.
     */
    private lateinit var home: HomeBean

    /**
     * True between an MQ SUCCESS status and the next FAILURE or LOST; the timer tick uses it to
     * choose between resubscribing and reconnecting.
     */
    private var isMqConnected = false

    /**
     * Loop flag for startUDPListener: it stops a second concurrent start, and is cleared by
     * stopUDPListener and when the loop exits.
     */
    private var isRead = false

    /**
     * Milliseconds of the last datagram from the adopted host, or of the adoption itself; the tick
     * drops the host when this is more than 2 minutes old.
     */
    private var lastResponse: Long = 0
    /**
     * Delay before the first tick and the period between ticks, 10 000 ms.
     */
    private val reconnectInterval = 10 * 1000L

    /** 连接emqx，并开始订阅mq **/
    private val emqClient: EmqClient = EmqClient()

    private var gson = Gson()
    /**
     * Gson TypeTokens keep the generic arguments that erasure removes, so each MQ or UDP payload
     * parses into its declared element type rather than into plain maps.
     */
    private val type: Type = object : TypeToken<MQPayload<ParamStateBack?>?>() {}.type
    private val lt: Type = object : TypeToken<MQPayload<LocationValue?>?>() {}.type
    private val bt: Type = object : TypeToken<MQPayload<BackValue?>?>() {}.type
    private val zigee: Type = object : TypeToken<MQPayload<ArrayList<ZigeeValue?>?>?>() {}.type
    private val back: Type = object : TypeToken<MQPayload<String?>?>() {}.type
    private val videoT: Type = object : TypeToken<MQPayload<VideoConfig?>?>() {}.type
    private val baseT: Type = object : TypeToken<BasePayload<JsonElement?>?>() {}.type
    /**
     * The Timer's own thread only posts to handler, so the tick logic runs on the handler's
     * looper.
     */
    private val timer = Timer()
    /**
     * RemoteCallbackList tracks client callbacks across processes and drops those whose process
     * dies.
     */
    private val mCallBacks = RemoteCallbackList<IServiceCallback>()

    //临时处理回调数据
    private val cachedThreadPool = Executors.newCachedThreadPool()
    /**
     * Every producer in this class enqueues at ConfigData.LEVEL_HIGH, and entries leave in the
     * order PriorityQueueModel's ordering gives. 11 is only the starting capacity; the queue grows
     * without bound.
     */
    private val callbackQueue = PriorityBlockingQueue<PriorityQueueModel>(11)
    /**
     * False only while notifyCallBack is broadcasting; CallBackThread takes the next entry only
     * when it is true.
     */
    @Volatile
    var isIdle = true
    private var datagramSocket: DatagramSocket? = null

    /**
     * IP of the adopted host, or empty when there is none. It is volatile because several threads
     * read it and clear it.
     */
    @Volatile
    private var hostIp = ""
    /**
     * Random 8-digit id fixed for this service instance: random in [0,1) gives a factor in [1,10),
     * which is multiplied by 10 000 000, e.g. 0.5 → 5.5 → "55000000".
     */
    private var clientId = ((Math.random() * 9 + 1) * 10000000).toInt().toString()
    /**
     * Handle from the host's "1001" reply; empty means not registered. A host counts as usable
     * only when both hostIp and udpToken are non-empty.
     */
    @Volatile
    private var udpToken = ""


    private val ut: Type = object : TypeToken<TcpPayload<Map<String, Any?>?>?>() {}.type
    private val controlType: Type = object : TypeToken<ArrayList<ControlBean?>?>() {}.type
    private val controlType2: Type = object : TypeToken<ArrayList<ParamValue?>?>() {}.type
    private val sceneType: Type = object : TypeToken<Map<String, Int?>?>() {}.type
    /**
     * Local port the listener binds; the host's replies to registration and commands are read
     * here.
     */
    private val udpPort = 11252
    /**
     * A Handler built with the no-argument constructor is bound to the looper of the thread
     * constructing the service; each message is one timer tick, and its what is ignored.
     */
    private var handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            var isInternet = true
            // Decision on each tick: a known host that answered within 2 minutes gets a heartbeat
            // if registered, or a new registration if not. A silent host is dropped. Without a
            // host, the MQ channel is kept alive instead.
            if (hostIp.isNotEmpty()) {
                val overTime = 2 * 60 * 1000
                // abs() keeps a clock set backwards from making the gap negative. E.g. a last
                // datagram 150 000 ms ago exceeds the 120 000 ms limit, so the host is dropped and
                // the next tick takes the MQ branch.
                val compareTime = abs(System.currentTimeMillis() - lastResponse)
                if (compareTime > overTime) {
                    //2分钟没有链接就重新获取
                    hostIp = ""
                    udpToken = ""
                } else {
                    if (udpToken.isNotEmpty()) {
                        heartBeat()
                        // Only a registered, recently heard host reports "intranet"; dropping a
                        // host or re-registering still reports "internet" for this tick.
                        isInternet = false
                    } else {
                        registerHandle()
                    }
                }
            } else {
                if (isMqConnected) {
                    emqClient.subTopic()
                } else {
                    // Reconnection is attempted only while this app's activity is on top; in the
                    // background the link stays down until a later tick finds it in front.
                    if (isRunningForeground(applicationContext)) {
                        emqClient.connectMqServer(applicationContext, mqCallback, mqActionListener)
                    }
                }
                isInternet = true
            }
            // Queued every tick, so clients hear the current channel about every 10 seconds even
            // when nothing changed.
            callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, "net_type", if (isInternet) "internet" else "intranet"))
        }
    }
    private val binder: IServiceInput.Stub = object : IServiceInput.Stub() {
        override fun unregisterCallBack(callback: IServiceCallback) {
            mCallBacks.unregister(callback)
        }

        @Throws(RemoteException::class)
        override fun registerCallBack(callback: IServiceCallback) {
            // A client joining while the host is registered is told "intranet" at once, on the
            // calling binder thread, instead of waiting up to 10 seconds for the next tick.
            if (hostIp.isNotEmpty() && udpToken.isNotEmpty()) {
                callback.onResponse("net_type", "intranet")
            }
            mCallBacks.register(callback)
        }

        // Called by clients through the binder. type selects the action and value carries its JSON
        // argument, and unknown types are ignored. Every "udp_*" control and "down_*" action first
        // passes checkHostState, which queues a "true" or "false" reply under the same type.
        override fun inputService(type: String, value: String) {
            when (type) {
                "udp_discovery" -> {
                    // A registered host is re-reported; otherwise the LAN is searched, and the
                    // result comes back as "IP" (an ip or "未发现").
                    if (hostIp.isNotEmpty() && udpToken.isNotEmpty()) {
                        uploadHostIp(hostIp)
                    } else {
                        discoveryHost()
                    }
                }

                "udp_lost" -> {
                    // Forgetting host and handle sends the next tick down the MQ branch, and
                    // discovery must run again before LAN commands are accepted.
                    hostIp = ""
                    udpToken = ""
                    notifyCallBack("net_type", "internet")

                }

                "udp_control" -> {
                    if (checkHostState(type)) {
                        val controls = gson.fromJson<ArrayList<ControlBean>>(value, controlType)
                        udpControlDev(controls)
                    }
                }

                "udp_control2" -> {
                    if (checkHostState(type)) {
                        val controls = gson.fromJson<ArrayList<ParamValue>>(value, controlType2)
                        udpControl(controls)
                    }
                }

                "udp_scene_host" -> {
                    if (checkHostState(type)) {
                        val controls = gson.fromJson<Map<String, Int>>(value, sceneType)
                        // The same scene map is sent under command "3002" for host scenes and
                        // "3006" for panel scenes; nothing else differs between the two cases.
                        sceneControl("3002", controls)
                    }
                }

                "udp_scene_panel" -> {
                    if (checkHostState(type)) {
                        val controls = gson.fromJson<Map<String, Int>>(value, sceneType)
                        sceneControl("3006", controls)
                    }
                }

                //下发配置
                "down_profile" -> {
                    // The three "down_*" inputs all send command "1003", wrapping value under
                    // "profile", "panels" or "scenes"; the host's "1003" reply is reported as
                    // "config_code" success or error by dealUdpPayload.
                    if (checkHostState(type)) {
                        val map = mapOf("profile" to value)
                        cmdControl("1003", map)
                    }
                }

                "down_panel" -> {
                    if (checkHostState(type)) {
                        val map = mapOf("panels" to value)
                        cmdControl("1003", map)
                    }
                }

                "down_scene" -> {
                    if (checkHostState(type)) {
                        val map = mapOf("scenes" to value)
                        cmdControl("1003", map)
                    }
                }

                "udp_normal" -> {
                    if (checkHostState(type)) {
                        // Parsed with an inline TypeToken so the payload stays a JsonObject;
                        // sendUpdControlDown then uses the type and qid it carries.
                        val dto: UdpDownDTO<JsonObject> =
                            gson.fromJson(value,
                                object : TypeToken<UdpDownDTO<JsonObject>?>() {}.type)
                        sendUpdControlDown(dto)
                    }
                }

                "mq_topic" -> {
                    val posted = gson.fromJson(value, HomeBean::class.java)
                    // A host is kept only for its own home: another home's drops it as "udp_lost" does.
                    if (this@KeepService::home.isInitialized && posted.deviceSn != home.deviceSn) inputService("udp_lost", "")
                    home = posted
                    // The topic prefix is built from the home's serial; the MQ callback below
                    // matches only on the code after "UPLOAD/".
                    val topic = "FMQ/SH-COMPANY/${home.deviceSn}/UPLOAD/"
                    emqClient.subTopic(topic)
                }
            }
        }
    }

    //mq连接监听
    private val mqActionListener: OnMqttStatusChangeListener =
        OnMqttStatusChangeListener { action, tr ->
            if (action === MqttStatus.SUCCESS) {
                // On success the subscription is renewed at once rather than waiting for a tick.
                isMqConnected = true
                emqClient.subTopic()
                LogUtils.error("MQ连接成功")
            } else if (action === MqttStatus.FAILURE) {
                // Failure and loss both mark MQ as disconnected, so the next tick reconnects
                // instead of only resubscribing.
                isMqConnected = false
                emqClient.subscribe = false
                LogUtils.error("MQ连接失败${tr?.message}")
            } else if (action == MqttStatus.LOST) {
                isMqConnected = false
                emqClient.subscribe = false
                LogUtils.error("MQ", "连接丢失")
            }
        }

    //Mq消息接收
    private val mqCallback: OnMqttMsgListener = object : OnMqttMsgListener {
        override fun onSubMessage(topic: String, message: String) {
            // Dispatch is by topic suffix alone. Parse errors from the 7002 and 2007 handlers are
            // not caught here. The other handlers log topic, message and exception, and drop the
            // message.
            if (topic.endsWith("/UPLOAD/7002")) {
                videoConfigBack(message)
            } else {
                if (topic.endsWith("/UPLOAD/2007")) {
                    //json配置下发返回
                    dealGatewayBack(message)
                } else if (topic.endsWith("/UPLOAD/2006")) {
                    try {
                        dealUploadDevice(message)
                    } catch (e: Exception) {
                        LogUtils.error(topic)
                        LogUtils.error(gson.toJson(message))
                        LogUtils.error(e)
                    }
                } else if (topic.endsWith("/UPLOAD/2002")) {
                    //上传状态
                    try {
                        dealMqPayload(message)
                    } catch (e: Exception) {
                        LogUtils.error(topic)
                        LogUtils.error(gson.toJson(message))
                        LogUtils.error(e)
                    }
                } else if (topic.endsWith("/UPLOAD/1008")) {
                    //uwb数据上传
                    try {
                        dealLocationPayload(message)
                    } catch (e: Exception) {
                        LogUtils.error(topic)
                        LogUtils.error(gson.toJson(message))
                        LogUtils.error(e)
                    }
                } else if (topic.endsWith("/UPLOAD/1004")) {
                    //历史轨迹上传
                    try {
                        dealBackPayload(message)
                    } catch (e: Exception) {
                        LogUtils.error(topic)
                        LogUtils.error(gson.toJson(message))
                        LogUtils.error(e)
                    }
                } else if (topic.endsWith("/UPLOAD/5000")) {
                    try {
                        dealBasePayload(message)
                    } catch (e: Exception) {
                        LogUtils.error(topic)
                        LogUtils.error(gson.toJson(message))
                        LogUtils.error(e)
                    }
                }
            }
        }

        override fun onPubMessage(complete: Boolean, payload: String) {
        }
    }

    /**
     * The host's reply string is forwarded unchanged as "ZigeeBack"; a missing payload enqueues
     * nothing.
     */
    private fun dealGatewayBack(payload: String) {
        val back: MQPayload<String?>? = gson.fromJson(payload, back)
        if (back?.payload != null) {
            callbackQueue.add(
                PriorityQueueModel(ConfigData.LEVEL_HIGH,
                    "ZigeeBack",
                    back.payload!!))
        }
    }

    /**
     * The payload is re-serialised so clients receive only the inner config, not the envelope.
     */
    private fun videoConfigBack(payload: String) {
        val back: MQPayload<VideoConfig?>? = gson.fromJson(payload, videoT)
        if (back?.payload != null) {
            LogUtils.error(gson.toJson(back.payload))
            callbackQueue.add(
                PriorityQueueModel(ConfigData.LEVEL_HIGH,
                    "VideoConfig",
                    gson.toJson(back.payload)))
        }
    }

    /**
     * The device list is forwarded whole as "Zigee"; nothing is stored.
     */
    private fun dealUploadDevice(payload: String) {
        val back: MQPayload<ArrayList<ZigeeValue?>?>? = gson.fromJson(payload, zigee)
        if (back?.payload != null) {
            callbackQueue.add(
                PriorityQueueModel(ConfigData.LEVEL_HIGH, "Zigee", gson.toJson(back.payload)))
        }
    }

    private fun dealBackPayload(string: String) {
        LogUtils.error(string)
        val back: MQPayload<BackValue?>? = gson.fromJson(string, bt)
        if (back?.payload != null) {
            callbackQueue.add(
                PriorityQueueModel(ConfigData.LEVEL_HIGH,
                    "Back",
                    gson.toJson(back.payload)))
        }
    }

    /**
     * Only "wireless-single" messages are acted on, and only by logging; nothing from this topic
     * reaches clients.
     */
    private fun dealBasePayload(string: String) {
        val back: BasePayload<JsonElement?>? = gson.fromJson(string, baseT)
        if (back != null) {
            val type = back.type
            when (type) {
                "wireless-single" -> {
                    LogUtils.error(back.payload.toString())
                }
            }
        }
    }

    /**
     * Routing of a state report: st 98 goes to clients as "sensor_data" without touching the
     * database, and type 2 is dropped. Anything else updates matching devices and, when
     * updateDeviceState returns true, is queued under "st-si", e.g. st 20001 and si 3 give the key
     * "20001-3".
     */
    private fun dealMqPayload(payload: String) {
        LogUtils.error(payload)
        val paramError: MQPayload<ParamStateBack?>? = gson.fromJson(payload, type)
        if (paramError?.payload != null) {
            if (paramError.payload!!.st == 98) {
                callbackQueue.add(
                    PriorityQueueModel(ConfigData.LEVEL_HIGH,
                        "sensor_data",
                        gson.toJson(paramError.payload!!)))
                return
            }
            if (paramError.payload!!.type == 2) {
                return
            }
            if (updateDeviceState(paramError.payload!!)) {
                val key = "${paramError.payload!!.st}-${paramError.payload!!.si}"
                callbackQueue.add(
                    PriorityQueueModel(ConfigData.LEVEL_HIGH,
                        key,
                        gson.toJson(paramError.payload!!)))
            }
        }
    }

    private fun dealLocationPayload(payload: String) {
        val back: MQPayload<LocationValue?>? = gson.fromJson(payload, lt)
        if (back?.payload != null) {
            callbackQueue.add(
                PriorityQueueModel(ConfigData.LEVEL_HIGH,
                    "Location",
                    gson.toJson(back.payload)))
        }

    }

    /**
     * The acknowledgement is queued before the command is built, so a client hears "true" or
     * "false" under its own input type even if parsing or sending fails afterwards.
     */
    private fun checkHostState(type: String): Boolean {
        if (hostIp.isNotEmpty() && udpToken.isNotEmpty()) {
            callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, type, "true"))
            return true
        }
        callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, type, "false"))
        return false
    }

    /**
     * Merges one function/value report into every stored device with this home, st and si, then
     * saves them in one transaction. paramJson is a JSON map from function number to value, and
     * the reported fn overwrites its entry, e.g. {"1":0} with fn 1, fv 1 gives {"1":1}.
     */
    private fun updateDeviceState(paramError: ParamStateBack): Boolean {
        var result = false
        if (!this::home.isInitialized) {
            return false
        }
        val queryBuilder = deviceDao.queryBuilder()
        queryBuilder.where(DeviceEntityDao.Properties.HomeId.eq(home.homeId),
            DeviceEntityDao.Properties.St.eq(paramError.st),
            DeviceEntityDao.Properties.Si.eq(paramError.si))
        val list = queryBuilder.list()
        if (null != list) {
            for (item in list) {
                val lastParam: HashMap<Int, Int> = if (TextUtils.isEmpty(item.paramJson)) {
                    HashMap()
                } else {
                    gson.fromJson(item.paramJson, ConfigData.paramType)
                }
                lastParam[paramError.fn] = paramError.fv
                item.paramJson = gson.toJson(lastParam)
                // Power follows function 2 for st 20000–29999 and 10200–10399, as on/off from any
                // positive value (fv 30 → 1, fv 0 → 0). For other devices with a power param,
                // function 1 is copied as-is. Devices in 20000–29999 never take power from
                // function 1. Each change queues "power" once per matching device.
                when {
                    paramError.fn == 2 -> {
                        if (20000 <= item.st && 29999 >= item.st || 10200 <= item.st && 10399 >= item.st) {
                            item.power = if (paramError.fv > 0) {
                                1
                            } else {
                                0
                            }

                            callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, "power", gson.toJson(paramError)))
                        }
                    }
                    DeviceUtils.hasPowerParam(item) && paramError.fn == 1 -> {
                        if (item.st < 20000 || item.st > 29999) {
                            item.power = paramError.fv
                            callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, "power", gson.toJson(paramError)))
                        }
                    }
                }
            }
            // Rows are saved even when no power rule applied, since paramJson changed.
            deviceDao.saveInTx(list)
            // Several rows for the same home, st and si are logged, but all of them were updated.
            if (list.size > 1) {
                val msg = "设备重复：${gson.toJson(list)}"
                LogUtils.error(msg)
            }
            // A non-null list returns true even when empty, so callers still forward the report
            // when no device matches.
            result = true
        } else {

            LogUtils.error("设备不存在")
        }
        return result
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Order: the timer comes first, with its first tick 10 s later. The drain thread starts before
     * any producer. The DAO is set before the MQ connection whose handlers use it. The UDP
     * listener runs on a pool thread because receive blocks.
     */
    override fun onCreate() {
        super.onCreate()
        startCountDown()
        cachedThreadPool.execute(CallBackThread())
        val daoSession = DbManager.getDaoSession(this)
        deviceDao = daoSession.deviceEntityDao
        emqClient.connectMqServer(applicationContext, mqCallback, mqActionListener)
        cachedThreadPool.execute { startUDPListener() }
    }

    /**
     * The TimerTask only posts an empty message, moving the tick off the Timer's thread onto the
     * handler's.
     */
    private fun startCountDown() {
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(0)
            }
        }
        timer.schedule(task, reconnectInterval, reconnectInterval)
    }

    /**
     * Closing the socket makes the blocked receive throw, so startUDPListener leaves its loop;
     * shutdownNow interrupts pool threads, which ends CallBackThread out of take().
     */
    override fun onDestroy() {
        timer.cancel()
        handler.removeCallbacksAndMessages(null)
        // The UDP port is released too: a listener left open would take the host's replies from
        // the next service's.
        stopUDPListener()
        emqClient.closeMq()
        mCallBacks.kill()
        cachedThreadPool.shutdownNow()
        super.onDestroy()
    }

    // Synchronized: callers on several threads would otherwise begin a broadcast inside another.
    @Synchronized
    fun notifyCallBack(type: String, response: String) {
        // isIdle pauses CallBackThread's taking for the length of the broadcast. A RemoteException
        // from one client is printed, and the remaining clients still get the message.
        isIdle = false
        // 把所有注册的回调广播给远程调用
        val N = mCallBacks.beginBroadcast()
        for (i in 0 until N) {
            try {
                mCallBacks.getBroadcastItem(i).onResponse(type, response)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        mCallBacks.finishBroadcast()
        isIdle = true
    }

    /**
     * Compares the package of the top task's activity with this app's; no task or an empty package
     * gives false.
     */
    private fun isRunningForeground(context: Context): Boolean {
        //判断当前界面是否在前台并显示
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        //获取要任务栈最前端的activity信息
        val cn = activityManager.getRunningTasks(1).firstOrNull()?.topActivity
        val packageName = cn?.packageName
        //判断packageName是否为activity所在包名
        return !TextUtils.isEmpty(packageName) && packageName == this.packageName
    }

    //发现网关
    private fun discoveryHost() {
        // The outcome arrives later in udpListener, which either adopts a host or reports that
        // none was found.
        saveLogInfo("搜索小主机")
        UdpDiscoveryUtils().discoveryHost(udpListener)
    }

    private val udpListener: UdpDiscoveryUtils.MultiDiscoveryListener =
        object : UdpDiscoveryUtils.MultiDiscoveryListener {
            // The whole list is written to the log file. The first entry whose sn matches the home
            // is adopted and registered, and the rest are ignored. Before a home is posted, no
            // entry can match.
            override fun discoveryComplete(hostList: MutableList<HostIpSn>) {
                if (hostList.isNotEmpty()) {
                    externalCacheDir?.let { LogUtils.saveLogInfo(it, gson.toJson(hostList)) }
                    for (item in hostList) {
                        if (this@KeepService::home.isInitialized && item.sn == home.deviceSn) {
                            hostIp = item.ip
                            // The 2-minute silence check counts from adoption, not from an older host.
                            lastResponse = System.currentTimeMillis()
                            saveLogInfo("发现主机IP:${item.ip}")
                            uploadHostIp(item.ip)
                            // Registration follows setting hostIp, because registerHandle sends to
                            // hostIp and the listener only accepts the reply from that address.
                            registerHandle()
                            return
                        }
                    }
                }
                saveLogInfo("未发现主机")
                // A result with no host of the home's serial is reported to clients as the IP "未发现".
                uploadHostIp("未发现")
            }
        }

    private fun uploadHostIp(ip: String) {
        // Queued rather than broadcast directly, so the "IP" result goes out on the drain thread
        // like other results.
        callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, "IP", ip))
    }

    //从机注册到主机
    private fun registerHandle() {
        // Sent with handle "0000", since no handle is held yet. The host answers with type "1001"
        // on the UDP listener, and a code of 0 there sets udpToken. Ticks repeat this while hostIp
        // is set but no handle is held.
        saveLogInfo("注册句柄")
        val data = mapOf("sn" to home.deviceSn,
            "password" to "BOX_CONNECT",
            "clientId" to clientId
        )
        val payload = TcpPayload("0000", "1001", "" + System.currentTimeMillis(), data)
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
    }

    //开启监听搜索小主机
    private fun startUDPListener() {
        // A second start returns at once while a loop is running.
        if (isRead) {
            return
        }
        isRead = true
        saveLogInfo("开启UDP监听")
        // DatagramPacket truncates datagrams longer than this 1024-byte buffer.
        val buf = ByteArray(1024)
        try {
            //指定本地端口
            datagramSocket?.close()
            datagramSocket = null
            if (datagramSocket == null) {
                // Created unbound so reuseAddress can be set, which must happen before bind.
                datagramSocket = DatagramSocket(null)
                datagramSocket?.reuseAddress = true
                datagramSocket?.bind(InetSocketAddress(udpPort))
            }
            //创建接收方的数据包
            val packet = DatagramPacket(buf, buf.size)
            while (isRead) {
                // 如果没有数据则运行到此处程序会阻塞
                if (datagramSocket!!.isClosed) {
                    return
                }
                datagramSocket!!.receive(packet)
                // Datagrams from any other address are skipped without refreshing lastResponse;
                // with no adopted host, every datagram is skipped.
                if (!isFromHost(packet)) {
                    continue
                }
                val length = packet.length
                val realBy = ByteArray(length)
                System.arraycopy(packet.data, 0, realBy, 0, length)
                lastResponse = System.currentTimeMillis()
                // The host sends UTF-8 JSON (Chinese text in messages); malformed bytes become
                // U+FFFD, so decoding never fails.
                val receiveText = String(realBy, StandardCharsets.UTF_8)
                // Runtime errors from a bad payload are logged and the loop continues; I/O errors
                // end it.
                try {
                    dealUdpPayload(receiveText)
                } catch (e: RuntimeException) {
                    LogUtils.error("UDP:${e.message}")
                }
            }
        } catch (e: SocketException) {
            // Closing the socket from stopUDPListener lands here as SocketException. Either way
            // the finally block clears the flag and the socket, and only onCreate starts the
            // listener again.
            LogUtils.error("USE:${e.message}")
        } catch (e: IOException) {
            LogUtils.error("IOE:${e.message}")
        } finally {
            isRead = false
            stopUDPListener()
        }
    }

    private fun isFromHost(packet: DatagramPacket): Boolean {
        // hostIp is read once, so the emptiness check and the comparison use the same value while
        // other threads may clear it.
        val currentHost = hostIp
        return currentHost.isNotEmpty() && packet.address?.hostAddress == currentHost
    }

    /**
     * Gson reads JSON numbers inside Map<String, Any?> as Double, so codes are compared with 0.0;
     * e.g. {"code":0} yields 0.0 and matches.
     */
    private fun dealUdpPayload(payload: String) {
        val upl: TcpPayload<Map<String, Any?>?>? = gson.fromJson(payload, ut)
        if (upl != null && !upl.type.isNullOrEmpty()) {
            when (upl.type) {
                "1001" -> {
                    saveLogInfo(payload)
                    if (upl.payload?.get("code") == 0.0) {
                        udpToken = upl.payload?.get("handle") as String
                        saveLogInfo("句柄已获取")
                        notifyCallBack("net_type", "intranet")
                    }
                }
                "1002" -> {
                    saveLogInfo(payload)
                    // A "release_handle" command from the host forgets it as the "udp_lost" input
                    // does.
                    if (upl.payload?.get("cmd") == "release_handle") {
                        hostIp = ""
                        udpToken = ""
                        notifyCallBack("net_type", "internet")
                    }
                }
                "1003" -> {
                    if (upl.payload?.get("code") == 0.0) {
                        notifyCallBack("config_code", "success")
                    } else {
                        notifyCallBack("config_code", "error")
                    }
                }
                "1004" -> {
                    // The map payload is turned back into a JSON tree and parsed into the typed
                    // classes the MQ path uses, so clients get the same "Back" and "Location"
                    // forms from either channel.
                    val back: BackValue = gson.fromJson(gson.toJsonTree(upl.payload), BackValue::class.java)
                    callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, "Back", gson.toJson(back)))
                }
                "1008" -> {
                    val back: LocationValue = gson.fromJson(gson.toJsonTree(upl.payload), LocationValue::class.java)
                    callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, "Location", gson.toJson(back)))
                }
                "2002" -> {
                    // Same handling as the MQ "2002" path, except that st 98 is not split off as
                    // sensor data here.
                    val paramError: ParamStateBack = gson.fromJson(gson.toJsonTree(upl.payload), ParamStateBack::class.java)
                    if (paramError.type == 2) {
                        return
                    }
                    if (updateDeviceState(paramError)) {
                        val key = "${paramError.st}-${paramError.si}"
                        callbackQueue.add(PriorityQueueModel(ConfigData.LEVEL_HIGH, key, gson.toJson(paramError)))
                    }
                }
            }
        }
    }

    /**
     * Clears the loop flag and closes the socket only if it is still open, so a second call after
     * the loop's finally block changes nothing further.
     */
    private fun stopUDPListener() {
        LogUtils.error("结束监听")
        isRead = false
        if (datagramSocket != null && !datagramSocket!!.isClosed) {
            datagramSocket!!.close()
            datagramSocket = null
        }
    }

    private fun heartBeat() {
        // Type "1005" carries the handle and no payload; it is sent on ticks while the host is
        // registered and recently heard.
        val payload = TcpPayload<Any?>(udpToken, "1005", "" + System.currentTimeMillis())
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
    }

    private fun udpControlDev(controls: ArrayList<ControlBean>) {
        // Command "2004" carries ControlBean lists and "2001" ParamValue lists; each send goes
        // through SendDataUtils on the pool to hostIp.
        val payload = TcpPayload(udpToken, "2004", "" + System.currentTimeMillis(), controls)
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
    }

    private fun udpControl(controls: ArrayList<ParamValue>) {
        val payload = TcpPayload(udpToken, "2001", "" + System.currentTimeMillis(), controls)
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
    }

    private fun sceneControl(cmd: String, controls: Map<String, Int>) {
        val payload = TcpPayload(udpToken, cmd, "" + System.currentTimeMillis(), controls)
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
    }

    private fun cmdControl(cmd: String, controls: Map<String, String>) {
        val payload = TcpPayload(udpToken, cmd, "" + System.currentTimeMillis(), controls)
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
    }

    private fun sendUpdControlDown(dto: UdpDownDTO<JsonObject>?) {
        if (dto == null) return
        // dto.type is used as the command, so the client chooses it. Success under dto.qid is
        // broadcast directly, not through the queue, as soon as the send is handed to
        // SendDataUtils; no host reply is awaited.
        val payload = TcpPayload(udpToken, dto.type, "" + System.currentTimeMillis(), dto.payload)
        SendDataUtils.sendData(cachedThreadPool, hostIp, gson.toJson(payload))
        notifyCallBack(dto.qid, "success")
    }

    /**
     * Drains the callback queue one entry at a time on a pool thread. take() blocks while the
     * queue is empty. An interrupt is logged and ends the loop.
     */
    inner class CallBackThread : Runnable {
        override fun run() {
            while (true) {
                try {
                    // While a broadcast runs, the loop goes round again without blocking;
                    // otherwise take() blocks until an entry arrives.
                    if (isIdle) {
                        val responseBean = callbackQueue.take()
                        notifyCallBack(responseBean.type, responseBean.value)
                    }
                } catch (e: InterruptedException) {
                    LogUtils.error("CALL BACK:" + e.message)
                    return
                }
            }
        }
    }

    //helper
    private fun saveLogInfo(info: String) {
        // Nothing is written when externalCacheDir is null, as when external storage is
        // unavailable.
        externalCacheDir?.let { LogUtils.saveLogInfo(it, info) }
    }
}
