/*
 * Lets the user pick a product by first choosing a top-level product type and then browsing the
 * products under its child types, and returns the chosen product to the caller. showInitData loads
 * every stored product into productMap, grouped by type id. It then fills the left-hand group list
 * with the types whose parent id is 0. showProductList rebuilds the right-hand list for one group
 * from its child types and from productMap. A click in the right-hand list sends back a
 * ProductInfo under the "result" extra and closes the screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.ProductEntityDao
import com.ixrario.smart.db.dao.ProductTypeEntityDao
import com.ixrario.smart.db.entity.ProductEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.api.response.ProductTypeNode
import com.ixrario.smart.dev.model.ProductTypeModel
import com.ixrario.smart.dev.ui.adapter.ProductGroupAdapter
import com.ixrario.smart.dev.ui.adapter.ProductListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.LoadingView

class SelectProductActivity: BaseActivity() {
    private lateinit var productTypeEntityDao: ProductTypeEntityDao
    private lateinit var productEntityDao: ProductEntityDao
    private lateinit var productGroupAdapter: ProductGroupAdapter
    private lateinit var productListAdapter: ProductListAdapter
    private val productTypeData = ArrayList<ProductTypeNode>()
    /**
     * Groups products by their own typeId, so products are only shown when that id matches a child
     * type's typeId. For example, a product with typeId 12 appears under group 3 only if type 12
     * has parentId 3.
     */
    private val productMap = HashMap<Long, ArrayList<ProductEntity>>()
    /**
     * Backs productListAdapter; it is cleared and refilled in place so the adapter keeps the same
     * list reference.
     */
    private val productModels = ArrayList<ProductTypeModel>()
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_select_product)
        setNavTitle("选择产品", true)
        productTypeEntityDao = DbManager.getDaoSession(this).productTypeEntityDao
        productEntityDao = DbManager.getDaoSession(this).productEntityDao
        productGroupAdapter = ProductGroupAdapter(this, productTypeData)
        findViewById<ListView>(R.id.groupList).adapter = productGroupAdapter
        productListAdapter = ProductListAdapter(this, productModels)
        findViewById<ListView>(R.id.productList).adapter = productListAdapter

    }

    /**
     * Reads the DAOs and adapters set in setLayout, so it must run after that method.
     */
    override fun showInitData() {
        val products = productEntityDao.loadAll()
        // Builds the same grouping that getOrPut would give: the first product of a type creates
        // the list, and later ones append to it.
        products?.forEach {
            if (productMap.containsKey(it.typeId)){
                productMap[it.typeId]?.add(it)
            }else{
                productMap[it.typeId] = arrayListOf(it)
            }
        }
        // A parentId of 0 marks a top-level type; only these become entries in the group list.
        val rows = productTypeEntityDao.queryBuilder().where(ProductTypeEntityDao.Properties.ParentId.eq(0)).list()
        if (rows != null) {
            productTypeData.clear()
            rows.forEach {
                // The child list is passed as null because child types are loaded on demand in
                // showProductList.
                productTypeData.add(
                    ProductTypeNode(
                        it.typeId,
                        it.parentId,
                        it.typeName,
                        it.typeCode,
                        it.typeSt,
                        it.intro,
                        null
                    )
                )
            }
            productGroupAdapter.notifyDataSetChanged()
            // With no top-level types, the product view is hidden and the loading view is set to
            // state 2; otherwise it gets state 3.
            if (productTypeData.isEmpty()){
                findViewById<LinearLayout>(R.id.productView).visibility = View.GONE
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
            }else{
                findViewById<LinearLayout>(R.id.productView).visibility = View.VISIBLE
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
            }

            // Preselects the first group only when products were found, so an empty product table
            // leaves the right-hand list empty.
            if (productMap.isNotEmpty() && productTypeData.isNotEmpty()){
                showProductList(productTypeData[0])
            }

        }


    }

    override fun addViewListener() {
        productGroupAdapter.onItemListener = (object : ListItemListener<ProductTypeNode> {
            override fun onItemMenuClick(tag: String, position: Int, value: ProductTypeNode) {
                showProductList(value)
            }
        })
        productListAdapter.onItemListener = (object :ListItemListener<ProductEntity>{
            override fun onItemMenuClick(tag: String, position: Int, item: ProductEntity) {
                val intent = Intent()
                // Copies the entity's fields into a ProductInfo, which the caller reads back under
                // the "result" key.
                intent.putExtra("result", ProductInfo(item.productId,item.typeId,item.typeName,item.productBrand,item.productModel,item.productSt,item.brandId))
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    /**
     *显示产品列表
     */
    private fun showProductList(value: ProductTypeNode){
        // Clearing first means a group with no child types shows an empty list instead of the
        // previous group's items.
        productModels.clear()
        val rows = productTypeEntityDao.queryBuilder().where(ProductTypeEntityDao.Properties.ParentId.eq(value.id)).list()
        if (rows != null) {
            rows.forEach {
                productModels.add(
                    ProductTypeModel(
                        it.typeName,
                        it.typeCode,
                        productMap[it.typeId])
                )
            }
        }
        productListAdapter.notifyDataSetChanged()
    }
}
