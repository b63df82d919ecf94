package com.ixrario.smart.dev.model

class RecognizerModel {
    /**
     * sn : 1
     * ls : true
     * bg : 0
     * ed : 0
     * ws : [{"bg":0,"cw":[{"sc":0,"w":"你好"}]}]
     */

    var sn: Int = 0
    /**
     * These defaults of 0, false and null remain for any key absent from the JSON.
     */
    var ls: Boolean = false
    var bg: Int = 0
    var ed: Int = 0
    var ws: MutableList<WsBean>? = null

    class WsBean {
        /**
         * bg : 0
         * cw : [{"sc":0,"w":"你好"}]
         */

        var bg: Int = 0
        var cw: MutableList<CwBean>? = null

        class CwBean {
            /**
             * sc : 0
             * w : 你好
             */

            var sc: Int = 0
            /**
             * Stays null when a cw entry carries no word.
             */
            var w: String? = null
        }
    }
}
