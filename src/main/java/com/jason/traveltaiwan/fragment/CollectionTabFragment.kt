/*
 * Shows the user's saved food, attraction and hotel favorites in three tabs, each list stored as a
 * JSON string under its own key in the default SharedPreferences and parsed with Gson into the
 * collections field that the inner adapter reads. onCreate registers the preference listener and
 * builds the Glide request. onViewCreated then adds the tabs, loads the list for selectedTab, and
 * only afterwards attaches the adapter. Selecting a tab reloads collections and shows either the
 * rows or a per-tab empty hint, while a preference change reloads only the list of the tab
 * currently selected. A tapped row is passed, with its tab index, to the host activity when that
 * activity implements the delegate interface.
 */
package com.jason.traveltaiwan.fragment

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jason.traveltaiwan.Constant
import com.jason.traveltaiwan.R
import com.jason.traveltaiwan.activity.MainActivity
import com.jason.traveltaiwan.model.Collection
import com.jason.traveltaiwan.utility.animateTransitionUpFadeIn
import com.jason.traveltaiwan.utility.getViewModel

class CollectionTabFragment :
    Fragment(),
    TabLayout.OnTabSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Contract the host activity may implement to learn which saved item was tapped; a host that
     * does not implement it simply gets no callbacks.
     */
    interface CollectionTabFragmentDelegate {
        /**
         * sender is the tab position at click time: 0 food, 1 attraction, 2 hotel.
         */
        fun collectionTabDidSelectCollection(sender: Int, collection: Collection)
    }

    // ================================================================================
    // Private Properties
    // ================================================================================

    private var delegateTab: CollectionTabFragmentDelegate? = null
    /**
     * Set in onCreate, before any view or adapter exists, so onBindViewHolder can always use it;
     * every row's image load shares this cross-fade setup.
     */
    private lateinit var requestBuilder: RequestBuilder<Drawable>

    /**
     * Kept in the fragment instance rather than the view, so when the view is re-created
     * onViewCreated selects the tab that was chosen before; -1 marks a null tab.
     */
    private var selectedTab: Int = 0
    /**
     * Single data source for the adapter, replaced as a whole on each reload; the adapter must be
     * notified after each replacement because it reads this field directly.
     */
    private var collections: List<Collection> = emptyList()

    // ================================================================================
    // Lifecycle Methods
    //
    // MARK: - Fragment
    // ================================================================================

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // A safe cast, so a host without the interface leaves delegateTab null and row clicks do
        // nothing.
        delegateTab = context as? CollectionTabFragmentDelegate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener registered below stays active until onDestroy, even while the view is gone,
        // which is why the callback looks the view up with null checks.
        super.onCreate(savedInstanceState)

        // f. 註冊 Preference 更新監聽
        PreferenceManager.getDefaultSharedPreferences(context)
            .registerOnSharedPreferenceChangeListener(this)

        // a. 設置圖片自動加載, 淡入效果
        requestBuilder = Glide.with(this)
            .asDrawable()
            .transition(DrawableTransitionOptions.withCrossFade())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_collection_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 清空 Activity 標題
        activity?.getViewModel(MainActivity.ViewModel::class.java)?.let {
            // Clears the shared title so the activity shows none while this screen is visible.
            it.title?.value = null
        }

        // 1. 添加 tab
        this.addTab(R.string.tab_food_collection, R.drawable.tab_left)
        // The order of these calls fixes the tab positions that the when blocks map to keys: food
        // 0, attraction 1, hotel 2.
        this.addTab(R.string.tab_attraction_collection, R.drawable.tab_center)
        this.addTab(R.string.tab_hotel_collection, R.drawable.tab_right)

        // 2. 設置監聽器
        this.view!!.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)

        // 3. 設置 tab 標準選中
        this.view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(selectedTab)?.let {
            // ① 選中 tab
            it.select()

            // ② 若未有數據, 手動調用 UI 更新
            if (this@CollectionTabFragment.collections.isEmpty()) {
                // When no list is loaded yet, onTabSelected is called directly, so the data and
                // empty hint are set up even if select() reports no new selection.
                this.onTabSelected(it)
            }
        }

        // 4. setup recycler view
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView)?.let {
            // The adapter is attached only after the tab load, so the earlier notify calls found
            // no adapter and were skipped; the new adapter reads the already filled collections on
            // its first layout.
            it.adapter = CollectionAdapter()
        }
    }

    // Preferences 值變化回調
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // a. 獲取 key
        val preferenceKey: String? = when (selectedTab) {
            // The key mapping matches onTabSelected; the two must change together or a tab would
            // react to the wrong key.
            0 -> Constant.Preference.FAVORITE_FOOD
            1 -> Constant.Preference.FAVORITE_ATTRACTION
            2 -> Constant.Preference.FAVORITE_HOTEL
            else -> null
        }

        // b. 判斷匹配
        if (preferenceKey != null && key == preferenceKey) {
            // c. 更新數據源
            val data = sharedPreferences?.getString(preferenceKey, null)

            // Only the list for the currently selected tab is replaced; changes to the other two
            // keys are ignored until their tab is selected again. A shown list is told at once.
            this.collections = if (data != null) {
                // Parses a JSON array into List<Collection>; a malformed string makes Gson throw,
                // and nothing here catches it.
                Gson().fromJson(data, object : TypeToken<List<Collection>>() {}.type)
            } else {
                emptyList()
            }
            // Only the rows are refreshed here; the empty hint keeps whatever state the last tab
            // selection gave it.
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Unregisters the listener added in onCreate, so preference changes no longer reach this
        // fragment after it is destroyed.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    // ================================================================================
    // Helpers
    // ================================================================================

    private fun addTab(title: Int, resId: Int) {
        // a. 創建 tab
        val tab = view!!.findViewById<TabLayout>(R.id.tabLayout).newTab()

        // b. 設置自定義 layout
        tab.setCustomView(R.layout.tab_layout)

        // c. 設置 layout 屬性
        (tab.customView as? TextView)?.let {
            // ① 文字
            it.setText(title)

            // ② 背景圖片
            it.setBackgroundResource(resId)
        }

        // d. 將 tab 添加至 layout 中
        view!!.findViewById<TabLayout>(R.id.tabLayout).addTab(tab)
    }

    // ================================================================================
    // Tab View Selected / Unselected
    //
    // MARK: - OnTabSelectedListener
    // ================================================================================

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    /**
     * Also called directly from onViewCreated. A null tab gives -1, which maps to no key, so the
     * list and the views stay unchanged.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        // a. 保存選中位置
        this.selectedTab = tab?.position ?: -1

        // b. 獲取 key
        val preferenceKey: String? = when (selectedTab) {
            0 -> Constant.Preference.FAVORITE_FOOD
            1 -> Constant.Preference.FAVORITE_ATTRACTION
            2 -> Constant.Preference.FAVORITE_HOTEL
            else -> null
        }

        // c.獲取數據源
        if (preferenceKey != null) {
            // The list is read again from preferences on every selection, so switching tabs also
            // picks up changes that were ignored while another tab was shown.
            val data = PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, null)
            this.collections = if (data != null) {
                Gson().fromJson(data, object : TypeToken<List<Collection>>() {}.type)
            } else {
                emptyList()
            }

            // d. 更新顯示
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()

            // f. 顯示空白提示動畫
            if (collections.isEmpty()) {
                // ① 設置提示文字
                view!!.findViewById<TextView>(R.id.textViewEmpty).let {
                    // The else branch of 0 is never reached here, because a non-null preferenceKey
                    // means selectedTab is 0, 1 or 2.
                    it.setText(
                        when (selectedTab) {
                            0 -> R.string.collection_empty_food
                            1 -> R.string.collection_empty_attraction
                            2 -> R.string.collection_empty_hotel
                            else -> 0
                        }
                    )

                    // ② 開始動畫
                    it.visibility = View.VISIBLE
                    it.animateTransitionUpFadeIn()
                }
            } else {
                // a. 隱藏空白提示
                view!!.findViewById<TextView>(R.id.textViewEmpty).visibility = View.INVISIBLE

                // b. 顯示 RecyclerView
                view!!.findViewById<RecyclerView>(R.id.recyclerView).let {
                    // ① 開始動畫
                    it.animateTransitionUpFadeIn()
                }
            }
        }
    }

    /**
     * Nothing is cleared on unselect; the next onTabSelected replaces collections and the hint.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    // ================================================================================
    // Collection Adapter
    //
    // MARK: - RecyclerView.Adapter<CollectionAdapter.ViewHolder>
    // ================================================================================

    private inner class CollectionAdapter : RecyclerView.Adapter<CollectionAdapter.ViewHolder>() {
        private inner class ViewHolder(view: View) :
                RecyclerView.ViewHolder(view),
                RequestListener<Drawable>,
                View.OnClickListener {

            // ================================================================================
            // View Holder Properties
            // ================================================================================

            val progressBar: ProgressBar
            val thumbnail: ImageView
            val name: TextView
            val rating: TextView
            val reviewCount: TextView
            val address: TextView

            // ================================================================================
            // Constructor
            // ================================================================================

            init {
                // a. 初始化 view
                progressBar = itemView.findViewById(R.id.progressBar)
                thumbnail = itemView.findViewById(R.id.imageViewThumbnail)
                name = itemView.findViewById(R.id.textViewName)
                rating = itemView.findViewById(R.id.textViewRating)
                reviewCount = itemView.findViewById(R.id.textViewReviewCount)
                address = itemView.findViewById(R.id.textViewAddress)

                // b. 設置點擊事件
                view.setOnClickListener(this)
            }

            // ================================================================================
            // MARK: - OnClickListener
            // ================================================================================

            override fun onClick(v: View?) {
                // The tab index comes from the TabLayout at click time, and adapterPosition
                // indexes the list currently loaded for that tab.
                // A row with no position (a change not yet laid out) selects nothing.
                val collection = collections.getOrNull(adapterPosition) ?: return
                // The index comes from the TabLayout, not the selectedTab field; both agree once
                // onTabSelected has run for the current tab.
                this@CollectionTabFragment.delegateTab?.let { delegate ->
                    delegate.collectionTabDidSelectCollection(
                        this@CollectionTabFragment.view!!.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition,
                        collection
                    )
                }
            }

            // ================================================================================
            // MARK: - RequestListener<Drawable>
            // ================================================================================

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // 影藏 progressBar 結束動畫轉圈
                progressBar.visibility = View.INVISIBLE
                // Returning false lets Glide still put the drawable into the thumbnail; this
                // listener only hides the spinner.
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // 影藏 progressBar 結束動畫轉圈
                progressBar.visibility = View.INVISIBLE
                // Returning false leaves Glide to handle the failure on the target as usual, so
                // the spinner is hidden and the thumbnail gets no loaded image.
                return false
            }
        }

        // ================================================================================
        // MARK: - RecyclerView.Adapter<ViewHolder>
        // ================================================================================

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
            // 8. 創建 ViewHolder
            return ViewHolder(layoutInflater.inflate(R.layout.cell_collection_fragment, group, false))
        }

        /**
         * Counts the live field, so each replacement of collections must be followed by
         * notifyDataSetChanged for the row count to match.
         */
        override fun getItemCount(): Int {
            // 9. 返回數據數量
            return collections.count()
        }

        /**
         * Holders are reused, so the spinner is shown again on every bind and hidden by this
         * holder's Glide listener when the load ends either way.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // #a. 獲取數據
            val collection = collections[position]

            // #b. thumbnail
            viewHolder.progressBar.visibility = View.VISIBLE
            // Calling into() on a reused ImageView makes Glide drop that view's earlier request,
            // so a late image from a previous row does not land here.
            requestBuilder.load(collection.image).listener(viewHolder).into(viewHolder.thumbnail)

            // #c. name
            viewHolder.name.text = collection.name

            // #d. rating
            viewHolder.rating.text = collection.rating

            // #e. reviewCount
            viewHolder.reviewCount.text = getString(R.string.format_review_count, collection.reviewCount)

            // #f. address
            viewHolder.address.text = collection.address
        }
    }
}
