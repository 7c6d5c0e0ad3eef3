package com.belmerex.core.flags

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belmerex.core.util.getCoreComponent
import io.realm.Realm
import rx.subscriptions.CompositeSubscription

/**
 * Implementation of the support [Fragment] used as the base for all fragments: injection on attach, a
 * layout inflated from [getLayoutId], a Realm instance held from onCreate to onDestroy and
 * subscriptions released with the view. The fragment counterpart of
 * [com.belmerex.core.activity.BaseActivity].
 *
 * It does not implement [com.belmerex.core.ui.BackPressHandler], so BaseActivity gives it normal back handling.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Set by BooleanFieldInjector from the injector.
     */
    @JvmField
    var isTablet: Boolean = false

    /**
     * Opened in onCreate and closed in onDestroy, so it is null before and after.
     */
    @JvmField
    protected var realm: Realm? = null

    private val viewSubscriptions = CompositeSubscription()

    /**
     * Cleared in onDestroyView and unsubscribed in onDestroy. By default the same container as
     * [fragmentSubscriptions].
     */
    protected open val subscriptions: CompositeSubscription
        get() = viewSubscriptions

    /**
     * Layout inflated by onCreateView; 0 means no view.
     */
    open fun getLayoutResId(): Int = 0

    open fun getLayoutId(): Int = getLayoutResId()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        injectDependencies()
    }

    open fun injectDependencies() {
        context!!.getCoreComponent().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        return if (layoutId != 0) inflater.inflate(layoutId, container, false) else super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        subscriptions.clear()
        viewSubscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
        viewSubscriptions.unsubscribe()
        realm?.close()
        realm = null
    }

    fun getRealm(): Realm? = realm

    /**
     * The Realm instance the cameras are read from.
     */
    fun cameras(): Realm? = realm

    /**
     * Subscriptions kept while the view exists.
     */
    fun fragmentSubscriptions(): CompositeSubscription = viewSubscriptions

    fun requireView(): View = view
            ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    val isFragmentAdded: Boolean
        get() = isAdded && activity != null

    /**
     * True while the fragment is added and not being removed, so UI work is safe.
     */
    open fun isReady(): Boolean = isFragmentAdded && !isRemoving

    fun isCameraReady(): Boolean = isReady() && view != null

    fun isReadyToPlay(): Boolean = isReady() && view != null

    fun getAttachedActivity(): Activity? = if (isFragmentAdded) activity else null
}
