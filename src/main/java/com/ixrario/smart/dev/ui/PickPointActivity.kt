/*
 * Lets the user pick a point on an AMap 2D map and returns it to the caller as an AddressInfo. At
 * startup the map is centered either on the HomeInfo passed under "extra" or on a fresh location
 * fix. After that, each finished camera move reverse-geocodes the map center, which writes lat/lon
 * into addressInfo and fills the city and address fields. Confirming copies the edited text into
 * addressInfo and returns it under "result".
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.HomeInfo
import com.ixrario.smart.dev.model.AddressInfo
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.AMapLocationManager
import com.ixrario.smart.dev.utils.LogUtils
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

class PickPointActivity : BaseActivity() {

    /**
     * Shared result: each reverse geocode overwrites lat/lon and city, while ads is set only on
     * confirm, so the coordinates returned are the last settled map center, not the typed text.
     */
    private var addressInfo = AddressInfo()

    private val requestCity = 4

    /**
     * One listener serves the confirm button, the locate button and the city label, matched by the
     * clicked view's id; the soft keyboard is hidden first on every click.
     */
    private val listener = View.OnClickListener  {
        CommonUtils.hideSoftInput(this, currentFocus)
        when (it.id) {
            findViewById<TextView>(R.id.navRight).id -> {
                // Whatever is in the text field when confirming becomes ads, even if it was edited
                // after geocoding.
                addressInfo.ads = findViewById<EditText>(R.id.pointText).text.toString()
                val intent = Intent()
                intent.putExtra("result",addressInfo)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
            findViewById<ImageButton>(R.id.location).id -> {
                showLocation()
            }
            findViewById<TextViewPlus>(R.id.pointCity).id -> {
                startActivityForResult(Intent(this, CityListActivity::class.java), requestCity)
            }
        }
    }

    /**
     * The MapView must receive the saved bundle in onCreate before use; onSaveInstanceState below
     * fills that same bundle.
     */
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_pick_point)
        setNavTitle("位置选择", true)
        setNavRight("确定", listener)
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).map.uiSettings.isZoomControlsEnabled = false
    }

    /**
     * With no HomeInfo extra the map starts from a location fix; otherwise the fields and
     * addressInfo are prefilled and the camera jumps there at zoom 16.
     */
    override fun showInitData() {
        val homeInfo: HomeInfo? = intent.getParcelableExtra<HomeInfo>("extra")
        if (homeInfo==null){
            showLocation()
        }else{
            findViewById<TextViewPlus>(R.id.pointCity).text = homeInfo.city
            findViewById<EditText>(R.id.pointText).setText(homeInfo.address)
            addressInfo.city = homeInfo.city
            addressInfo.lat = homeInfo.latitude
            addressInfo.lon = homeInfo.longitude
            findViewById<MapView>(R.id.mapView).map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(homeInfo.latitude, homeInfo.longitude), 16f))
        }
    }

    /**
     * Only recenters the map on a fix with errorCode 0; the address fields are left to the camera
     * listener. A failure logs the code and shows a toast.
     */
    private fun showLocation() {
        AMapLocationManager.getInstance(applicationContext)?.startLocation(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation) {
                if (location.errorCode == 0) {
                    val ll = LatLng(location.latitude, location.longitude)
                    findViewById<MapView>(R.id.mapView).map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 16F))
                } else {
                    LogUtils.error("errorCode" + location.errorCode)
                    toast("定位失败")
                }
            }
        })
    }

    override fun addViewListener() {
        findViewById<ImageButton>(R.id.location).setOnClickListener(listener)
        findViewById<TextViewPlus>(R.id.pointCity).setOnClickListener(listener)
        // onCameraChangeFinish fires once the map settles, so a drag geocodes only its final
        // center.
        findViewById<MapView>(R.id.mapView).map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition?) {

            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                searchGeocode(LatLonPoint(cameraPosition?.target?.latitude!!, cameraPosition?.target?.longitude!!))
            }

        })
    }

    /**
     * 响应逆地理编码
     */
    private fun searchGeocode(point: LatLonPoint) {
        // Coordinates are stored before the asynchronous lookup, so they stay current even when no
        // result comes back; city and address change only on a result.
        addressInfo.lat = point.latitude
        addressInfo.lon = point.longitude
        val geocoderSearch = GeocodeSearch(this)
        geocoderSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                result?.regeocodeAddress?.let {
                    findViewById<TextViewPlus>(R.id.pointCity).text = it.city
                    addressInfo.city = it.city
                    // Drops the part before the district: for "P City D Road 1" with district "D",
                    // indexD is 7 and the field shows "D Road 1". If the district is empty, not
                    // found (-1) or at index 0, the full address is kept.
                    var district = it.district
                    var address = it.formatAddress
                    if (!TextUtils.isEmpty(address)) {
                        if (!TextUtils.isEmpty(district)) {
                            val indexD = address.indexOf(district)
                            if (indexD > 0) {
                                address = address.substring(indexD)
                            }
                        }
                        findViewById<EditText>(R.id.pointText).setText(address)
                    }
                }
            }

            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
        })
        // Searches within 200 meters of the point; the answer arrives in onRegeocodeSearched.
        geocoderSearch.getFromLocationAsyn(RegeocodeQuery(point, 200f, "autonavi"))
    }

    /**
     * The city list returns a LatLng under "result" that only recenters the map.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode==Activity.RESULT_OK&&requestCode==requestCity){
            val latlon:LatLng? = data?.getParcelableExtra<LatLng>("result")
            if (latlon != null) {
                findViewById<MapView>(R.id.mapView).map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon,16f))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * MapView lifecycle calls follow the activity's so the map renders and releases resources in
     * step.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }
}
