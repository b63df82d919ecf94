/*
 * Lets the user pick a product from the local database, with products grouped under their product
 * type. showInitData first groups every stored product by typeId into productMap. It then loads
 * the types whose parent id is 0 and sets the loading view from whether any were found. If
 * products exist, it builds the visible list from the child types of type 2. productModels is the
 * same list instance the adapter holds, so it is changed in place and the adapter is then
 * notified. Tapping a product returns it as a ProductInfo extra named "result" with RESULT_OK and
 * finishes the screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.entity.ProductEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.model.ProductTypeModel
import com.ixrario.smart.dev.ui.adapter.ProductListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.elvarel.frame.listener.ListItemListener

import kotlinx.android.synthetic.main.activity_product_type.*

class ProductTypeActivity : BaseActivity() {

    private lateinit var productTypeEntityDao: ProductTypeEntityDao
    private lateinit var productEntityDao: ProductEntityDao
    private var productTypeData = arrayListOf<ProductTypeNode>()
    // Maps a typeId to all products of that type. It is filled in showInitData and read in
    // showProductList.
    private var productMap = hashMapOf<Long, ArrayList<ProductEntity>>()
    private var productModels = arrayListOf<ProductTypeModel>()
    private lateinit var productListAdapter: ProductListAdapter

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_product_type)
        setNavTitle("选择品牌", true)
        productTypeEntityDao = DbManager.getDaoSession(this).productTypeEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao
        productListAdapter = ProductListAdapter(this,productModels)
        productList.adapter = productListAdapter
    }

    override fun showInitData() {
        productEntityDao.loadAll()?.apply {
            this.forEach {
                // Products with typeIds 5, 5 and 7 end up as {5: [a, b], 7: [c]}.
                if (productMap.containsKey(it.typeId)) {
                    productMap[it.typeId]?.add(it)
                } else {
                    productMap[it.typeId] = arrayListOf(it)
                }
            }
        }
        val queryBuilder = productTypeEntityDao.queryBuilder()
        // Only root types are read here, meaning those whose parentId is 0.
        queryBuilder.where(ProductTypeEntityDao.Properties.ParentId.eq(0))
        queryBuilder.list()?.apply {
            productTypeData.clear()
            forEach {
                productTypeData.add(ProductTypeNode(it.typeId, it.parentId, it.typeName, it.typeCode, it.typeSt, it.intro, null))
            }
            // The state is 2 when no root type was found and 3 otherwise.
            if (productTypeData.isEmpty()) {
                loadingView.setLoadingState(2)
            } else {
                loadingView.setLoadingState(3)
            }
            if (!productMap.isEmpty()) {
                // The list shows the children of the type with id 2, not the root types just
                // loaded. It is built only when the root query returned a list and at least one
                // product exists.
                showProductList(2)
            }
        }
    }

    override fun addViewListener() {
        productListAdapter.onItemListener = (object : ListItemListener<ProductEntity> {
            override fun onItemMenuClick(tag: String, position: Int, item: ProductEntity) {
                val intent = Intent().apply {
                    // The returned info is copied field by field from the tapped ProductEntity.
                    putExtra("result", ProductInfo(item.productId, item.typeId, item.typeName, item.productBrand, item.productModel, item.productSt, item.brandId))
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    private fun showProductList(node: Long) {
        // The list is cleared first so repeated calls do not add duplicate rows.
        productModels.clear()
        val queryBuilder = productTypeEntityDao.queryBuilder()
        queryBuilder.where(ProductTypeEntityDao.Properties.ParentId.eq(node))
        queryBuilder.list()?.apply {
            forEach { item ->
                productModels.add(ProductTypeModel(item.typeName, item.typeCode, productMap[item.typeId]))
            }
        }
        productListAdapter.notifyDataSetChanged()
    }

}
