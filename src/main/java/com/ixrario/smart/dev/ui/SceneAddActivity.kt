/*
 * Screen for creating a scene: the user sets a name, icon, room, timers, device actions and a hex
 * address and channel, then confirms. On confirm the input is checked and posted to the scene API,
 * and the returned scene is cached in the local database before the screen closes. A room can be
 * preset from the intent key "extra", either as a room id in setLayout or as a parcelable RoomBean
 * in showInitData, and devices can be preset under "devices". Each sub-screen reports back through
 * onActivityResult, matched by the request codes below.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.bumptech.glide.Glide
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.RoomEntityDao
import com.ixrario.smart.db.dao.SceneEntityDao
import com.ixrario.smart.db.entity.SceneEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.request.SceneInfo
import com.ixrario.smart.dev.api.response.IconItem
import com.ixrario.smart.dev.api.response.RoomBean
import com.ixrario.smart.dev.model.SceneDevice
import com.ixrario.smart.dev.model.TimerItem
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.HomeDbUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_scene_add.*
import kotlinx.android.synthetic.main.layout_nav.*
import kotlin.math.roundToLong

class SceneAddActivity : BaseActivity() {

	/**
	 * Both DAOs are set in setLayout and are used later for room lookups and for caching the saved
	 * scene.
	 */
	private lateinit var sceneEntityDao: SceneEntityDao
	private lateinit var roomEntityDao: RoomEntityDao
	/**
	 * Stays uninitialized until a room is chosen, so the save branch checks isInitialized before
	 * reading it.
	 */
	lateinit var room: RoomBean
	lateinit var home: HomeBean

	var timerData = ArrayList<TimerItem>()
	var deviceData = ArrayList<SceneDevice>()
	/**
	 * Remains an empty string when no icon is picked, and is sent to the server as it is.
	 */
	var sceneImageIcon = ""
	/**
	 * -1 marks "not set"; saving requires both address and channel to be 0 or more.
	 */
	var address = -1
	var channel = -1

	override fun setLayout(savedInstanceState: Bundle?) {
		setContentView(R.layout.activity_scene_add)
		setNavTitle("添加场景", true)
		setNavRight("确定", listener)

		// The home stored under "home_info" is required here, and the !! throws if it is absent.
		home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)!!
		roomEntityDao = DbManager.getDaoSession(this).roomEntityDao
		sceneEntityDao = DbManager.getDaoSession(this).sceneEntityDao

		// An id of 0 or less means no room is preset; if the lookup finds nothing, room stays
		// uninitialized.
		val id = intent.getLongExtra("extra", 0L)
		if (id > 0L) {
			val entity = HomeDbUtils.getRoomByRoomId(roomEntityDao, id)
			if (entity != null) {
				room = RoomBean(entity)
				sceneRoom.text = entity.name
			}
		}
	}

	override fun addViewListener() {
		sceneIcon.setOnClickListener(listener)
		updateTimer.setOnClickListener(listener)
		updateDevice.setOnClickListener(listener)
		updateRoom.setOnClickListener(listener)
		updateAddr.setOnClickListener(listener)
		updateChannel.setOnClickListener(listener)
	}

	/**
	 * Request codes for the sub-screens, matched again in onActivityResult.
	 */
	val getSceneRoom = 0x1
	val getSceneIcon = 0x2
	val getSceneTimer = 0x3
	val getSceneDevice = 0x4
	/**
	 * One listener serves the nav button and every row, dispatching on the clicked view's id.
	 */
	private val listener = View.OnClickListener {
		when (it.id) {
			navRight.id -> { //保存场景
				if (TextUtils.isEmpty(sceneName.text)) {
					toast("请设置场景名称")
					return@OnClickListener
				}
				if (!::room.isInitialized) {
					toast("请选择所属房间")
					return@OnClickListener
				}
				if (address < 0 || channel < 0) {
					toast("请配置地址通道")
					return@OnClickListener
				}
				val bean = SceneInfo()
				bean.roomId = room.roomId
				bean.roomPath = room.name
				bean.homeId = home.homeId
				bean.sceneName = sceneName.text.toString()
				bean.sceneIcon = sceneImageIcon
				bean.timerData = timerData
				bean.deviceData = deviceData
				bean.addr = address
				bean.channel = channel
				// If no token is stored, nothing is sent and no loading indicator appears.
				val token = SPUtils.getInstance().getString("user_token")
				token?.let {
					showLoading()
					val call = RetrofitUtils.sceneApi.addScene(it, bean)
					// The tag "add" routes the server's reply to the matching branch of
					// onApiResponseSuccess.
					enqueueCall(call, "add")
				}
			}
			sceneIcon.id -> {  //场景图标
				startActivityForResult(
					Intent(this, IconsActivity::class.java)
						.putExtra("extra", "scene").putExtra("flag", true), getSceneIcon
				)
			}
			updateTimer.id -> { //定时配置
				// The current list is passed in so the editor starts from it; its result replaces
				// the list.
				startActivityForResult(
					Intent(this, TimerListActivity::class.java)
						.putExtra("extra", timerData), getSceneTimer
				)
			}
			updateDevice.id -> { //设备操作
				startActivityForResult(
					Intent(this, SceneDeviceListActivity::class.java)
						.putExtra("extra", deviceData), getSceneDevice
				)
			}
			updateRoom.id -> { //所属房间
				startActivityForResult(
					Intent(this@SceneAddActivity, SelectRoomActivity::class.java), getSceneRoom
				)
			}
			updateAddr.id -> { //场景地址
				// The dialog supplies both the number, which is stored, and its hex text, which is
				// shown.
				HexInputDialog(this@SceneAddActivity, "地址", object : HexPickListener {
					override fun onHexPick(number: Int, hex: String?) {
						sceneAddr.text = hex
						address = number
					}
				}).show()
			}
			updateChannel.id -> { //通道地址
				HexInputDialog(this@SceneAddActivity, "通道", object : HexPickListener {
					override fun onHexPick(number: Int, hex: String?) {
						sceneChannel.text = hex
						channel = number
					}
				}).show()
			}
		}
	}

	override fun showInitData() {
		val cacheRoom = intent.getParcelableExtra<RoomBean>("extra")
		cacheRoom?.let {
			room = cacheRoom
			sceneRoom.text = it.name
		}

		// Preset devices are appended to deviceData, and the row shows the count, e.g. "3个".
		val cacheDevice = intent.getParcelableArrayListExtra<SceneDevice>("devices")
		cacheDevice?.let {
			deviceData.addAll(it)
			sceneDevice.text = "${deviceData.size}个"
		}
	}

	override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
		when (tag) {
			"add" -> { //添加场景回调
				dismissLoading()
				data?.let {
					// The data is read as a JSON string that holds a map. Gson reads untyped
					// numbers as Double, hence the cast and rounding, e.g. 42.0 becomes 42.
					val str = it.asString
					str?.let {
						val type = object : TypeToken<HashMap<String, Any>>() {}.type
						val map = gson.fromJson<HashMap<String, Any>>(it, type)
						val sceneId = map["sceneId"] as Double
						// The scene id, the home id and the raw response string are kept in the
						// local scene table.
						sceneEntityDao.saveInTx(SceneEntity(sceneId.roundToLong(), home.homeId, 0, str))
					}
				}

				// The toast and finish run even when data is null, so the screen closes after any
				// successful reply.
				toast(msg)
				finish()
			}
		}
	}

	/**
	 * On error only the loading indicator is hidden; the form stays open with its input.
	 */
	override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
		dismissLoading()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Results that were cancelled are ignored, so the current values are kept.
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				getSceneIcon -> {
					val result: IconItem? = data?.getParcelableExtra("result")
					result?.let {
						this.sceneImageIcon = it.imageUrl
						// The icon's name fills the scene name only when it is empty, so typed
						// input is never overwritten.
						if (TextUtils.isEmpty(sceneName.text))
							sceneName.setText(it.name)
						selectIcon.visibility = View.GONE
						Glide.with(this).load(it.imageUrl).apply(GlideUtils.loadSceneOptions())
							.into(sceneIcon)
					}
				}
				getSceneTimer -> {
					val result: List<TimerItem>? = data?.getParcelableArrayListExtra("result")
					result?.let {
						// Clearing and refilling keeps the same list instance that is later sent
						// in SceneInfo.
						timerData.clear()
						timerData.addAll(it)
						sceneTimer.text = "${timerData.size}个"
					}
				}
				getSceneDevice -> {
					val result: List<SceneDevice>? = data?.getParcelableArrayListExtra("result")
					result?.let {
						deviceData.clear()
						deviceData.addAll(it)
						sceneDevice.text = "${deviceData.size}个"
					}
				}
				getSceneRoom -> {
					if (data != null) {
						// The returned room id is looked up again in the local room table; if
						// nothing is found, the room is left unchanged.
						val info = data.getLongExtra("result", 0L)
						val entity = HomeDbUtils.getRoomByRoomId(roomEntityDao, info)
						if (entity != null) {
							room = RoomBean(entity)
							sceneRoom.text = entity.name
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data)
	}
}
