/*
 * Refreshes the local product catalog. Each non-null intent triggers one blocking Retrofit request
 * on the IntentService worker thread, and a successful response replaces the stored product types
 * and products. The DAOs are fetched in onCreate, which runs before any onHandleIntent. executeNow
 * turns Retrofit's callback style into a synchronous call, so the RetrofitCallBack handlers fire
 * before onHandleIntent returns.
 */
package com.ixrario.smart.dev.service

import android.app.IntentService
import android.content.Intent
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.entity.ProductEntity
import com.ixrario.smart.db.entity.ProductTypeEntity
import com.ixrario.smart.dev.api.ResponseCallBack
import com.ixrario.smart.dev.api.RetrofitCallBack
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.ProductData
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.Callback

class InitDataService : IntentService("InitDataService") {

    private var gson: Gson = Gson()
    private lateinit var productTypeEntityDao: ProductTypeEntityDao
    private lateinit var productEntityDao: ProductEntityDao

    override fun onCreate() {
        super.onCreate()
        productTypeEntityDao = DbManager.getDaoSession(this).productTypeEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // The request runs synchronously, so the saves below run on the worker thread before
        // onHandleIntent finishes.
        executeNow(RetrofitUtils.dataApi.getProductData(), RetrofitCallBack("types", object : ResponseCallBack {
            override fun onResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
                // A null data element yields null, in which case nothing is deleted or saved.
                val productData = gson.fromJson<ProductData>(data, ProductData::class.java)
                if (productData != null) {
                    saveProductTypes(productData.typeTree)
                    saveProduct(productData.products)
                }
            }

            override fun onResponseError(tag: String?, code: Int, msg: String?) {
                LogUtils.error(msg)
            }
        }))
    }

    /**
     * Runs the call on the current thread and passes the result to the same Callback methods
     * enqueue would use. The early return keeps onResponse from running after a failure. Catching
     * Exception sends any thrown error to onFailure, not only network errors.
     */
    private fun <T> executeNow(call: Call<T>, callBack: Callback<T>) {
        val response = try {
            call.execute()
        } catch (e: Exception) {
            callBack.onFailure(call, e)
            return
        }
        callBack.onResponse(call, response)
    }

    private fun saveProduct(products: ArrayList<ProductInfo>) {
        // Clearing first makes the table hold only this response's products, and an empty list
        // leaves it empty.
        productEntityDao.deleteAll()
        val productEntities = ArrayList<ProductEntity>()
        products.forEach {
            productEntities.add(it.toEntity())
        }
        productEntityDao.saveInTx(productEntities)
    }

    /**
     * Flattens only two levels: root A with children B and C is stored as A, B, C, and any
     * grandchildren are dropped.
     */
    private fun saveProductTypes(tree: ArrayList<ProductTypeNode>) {
        productTypeEntityDao.deleteAll()
        val typeEntities = ArrayList<ProductTypeEntity>()
        tree.forEach { node ->
            typeEntities.add(ProductTypeEntity(null, node.id, node.parentId, node.typeName, node.typeCode, node.typeSt, node.intro))
            // A node whose children is null contributes only itself.
            node.children?.forEach { childNode ->
                typeEntities.add(ProductTypeEntity(null, childNode.id, childNode.parentId, childNode.typeName, childNode.typeCode, childNode.typeSt, childNode.intro))
            }

        }
        productTypeEntityDao.saveInTx(typeEntities)
    }
}
