/*
 * Lets the user choose a city and returns its coordinates as a LatLng under the result extra with
 * RESULT_OK. The full list comes from the city list API, is kept in cities and is shown through
 * cityPickAdapter. Typed search filters it into resultCities, shown in a separate ListView that
 * replaces the main list while searching. The AMap location fills locPoi, and tapping the located
 * city returns it only after a fix has arrived; every selection path builds a fresh Intent and
 * finishes the activity.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.model.LatLng
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.CityInfo
import com.ixrario.smart.dev.ui.adapter.CityPickAdapter
import com.ixrario.smart.dev.ui.adapter.CityResultAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.AMapLocationManager
import com.ixrario.smart.dev.utils.LogUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.utils.CommonUtils

class CityListActivity : BaseActivity() {
    /**
     * The full list from the API; it is refilled on every cities response and is the source for
     * each search.
     */
    private val cities = ArrayList<CityInfo>()
    /**
     * Search matches; positions in the result ListView index directly into this list.
     */
    private val resultCities = ArrayList<CityInfo>()
    private lateinit var cityPickAdapter: CityPickAdapter
    private lateinit var cityResultAdapter: CityResultAdapter

    /**
     * Set only after a successful fix; the recentCity click checks isInitialized before reading
     * it.
     */
    private lateinit var locPoi: LatLng

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_city_pick)
        setNavTitle("城市选择", true)
        val context = this
        cityPickAdapter = CityPickAdapter(context, cities)
        findViewById<RecyclerView>(R.id.cityList).setAdapter(cityPickAdapter)
        findViewById<RecyclerView>(R.id.cityList).setLayoutManager(
            LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false
            )
        )
        cityResultAdapter = CityResultAdapter(context, resultCities)
        findViewById<ListView>(R.id.cityResult).adapter = cityResultAdapter
        showLocation()
    }

    /**
     * Also called from reLocal; each call resets the label and starts a new request whose listener
     * writes into the same label and locPoi.
     */
    private fun showLocation() {
        findViewById<android.widget.TextView>(R.id.recentCity).text = "定位中"
        val instance = AMapLocationManager.getInstance(getApplicationContext())
        instance?.startLocation(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation?) {
                // An errorCode of 0 is treated as a fix; any other code keeps any earlier locPoi
                // and shows failure.
                if (location!!.errorCode == 0) {
                    locPoi = LatLng(location.latitude, location.longitude)
                    findViewById<android.widget.TextView>(R.id.recentCity).text = location.city
                } else {
                    findViewById<android.widget.TextView>(R.id.recentCity).text = "定位失败"
                    LogUtils.error("errorCode" + location.errorCode)
                    toast("定位失败")
                }
            }
        })
    }

    override fun showInitData() {
        val call = RetrofitUtils.httpService.getCityList()
        enqueueCall(call, "cities")
    }

    override fun addViewListener() {
        val listener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val id = v!!.id
                // The recentCity branch does nothing until a location has been found, so early
                // taps are ignored rather than returning an unset value.
                if (id == findViewById<android.widget.TextView>(R.id.reLocal).id) {
                    showLocation()
                } else if (id == findViewById<android.widget.TextView>(R.id.recentCity).id && this@CityListActivity::locPoi.isInitialized) {
                    val intent = Intent()
                    intent.putExtra("result", locPoi)
                    setResult(RESULT_OK, intent)
                    finish()
                } else if (id == findViewById<ImageView>(R.id.cancelSearch).id) {
                    CommonUtils.hideSoftInput(this@CityListActivity, findViewById<EditText>(R.id.searchInput))
                    findViewById<EditText>(R.id.searchInput).setText("")
                    resultCities.clear()
                    cityResultAdapter.notifyDataSetChanged()
                    findViewById<LinearLayout>(R.id.listView).visibility = View.VISIBLE
                    findViewById<ListView>(R.id.cityResult).visibility = View.GONE
                    findViewById<ImageView>(R.id.cancelSearch).visibility = View.GONE
                }
            }
        }
        findViewById<android.widget.TextView>(R.id.reLocal).setOnClickListener(listener)
        findViewById<android.widget.TextView>(R.id.recentCity).setOnClickListener(listener)
        findViewById<ImageView>(R.id.cancelSearch).setOnClickListener(listener)

        cityPickAdapter.recyclerViewItemListener = (object : RecyclerViewItemListener<CityInfo> {
            override fun onItemClick(position: Int, value: CityInfo) {
                val intent = Intent()
                intent.putExtra("result", LatLng(value.lat, value.lon))
                setResult(RESULT_OK, intent)
                finish()
            }

            override fun onItemMenuClick(tag: String, position: Int, value: CityInfo) {

            }
        })
        findViewById<EditText>(R.id.searchInput).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Action id 3 is EditorInfo.IME_ACTION_SEARCH; returning true for every action
                // means the editor's default handling never runs.
                if (actionId == 3) {
                    CommonUtils.hideSoftInput(this@CityListActivity, v as View)
                    val inputText = v.text.toString()
                    searchCities(inputText)
                }
                return true
            }
        })
        findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Searches on every keystroke, so the search key mostly hides the keyboard and repeats
            // the current filter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchCities(s.toString())
            }

        })
        findViewById<ListView>(R.id.cityResult).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val cityInfo = resultCities.get(position)
                val intent = Intent()
                intent.putExtra("result", LatLng(cityInfo.lat, cityInfo.lon))
                setResult(RESULT_OK, intent)
                finish()
            }

        }
    }

    /**
     * Matches by prefix: the city name is compared case-sensitively and pinyin ignoring case, so
     * the input "BEI" matches a pinyin starting "beijing". Empty input only shows the cancel
     * button and leaves earlier matches and visibility as they were, so deleting all text keeps
     * the last results on screen.
     */
    private fun searchCities(inputText: String) {
        findViewById<ImageView>(R.id.cancelSearch).visibility = View.VISIBLE
        if (!TextUtils.isEmpty(inputText)) {
            resultCities.clear()
            for (it in cities) {
                if (it.city.startsWith(inputText) || it.pinyin.startsWith(inputText, true)) {
                    resultCities.add(it)
                }
            }
            cityResultAdapter.notifyDataSetChanged()
            findViewById<ListView>(R.id.cityResult).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.listView).visibility = View.GONE
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "cities" -> {
                // Clearing first means a null parse leaves an empty list rather than stale
                // entries; the anonymous TypeToken subclass keeps the ArrayList<CityInfo> element
                // type that Gson needs at run time.
                cities.clear()
                val type = object : TypeToken<ArrayList<CityInfo>>() {

                }.type
                val remoteCities = gson.fromJson<ArrayList<CityInfo>>(data, type)
                if (null != remoteCities) {
                    cities.addAll(remoteCities!!)
                }
                cityPickAdapter.notifyDataSetChanged()
            }
        }
    }
}
