package com.ixrario.smart.dev.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.elvarel.frame.ui.widget.LoadingView

/**
 * One tab of MessageActivity (0 联动消息, 1 安防报警, 2 设备日志). The app has no message source
 * (no API, cache or table for messages), so every tab shows the empty state.
 */
class MessageTabFragment : BaseFragment() {

    companion object {
        /**
         * The tab index is kept in the arguments, so it survives the fragment being recreated.
         */
        @JvmStatic
        fun newInstance(index: Int): MessageTabFragment {
            val fragment = MessageTabFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
    }
}
