package com.ixrario.smart.dev.api.request

import com.ixrario.smart.dev.api.response.RoomBean

/**
 *      "homeId":"111",        长整形   家庭 ID

"rooms": [
        {
            "homeId": "1",
            "roomId": "1",
            "name": "aassaa",
            "roomPath": "sasad",
            "roomType": 29,
            "childData": ""
        }
    ]
 */

class UploadRoomData(var homeId:Long,var rooms:ArrayList<RoomBean>) {
}
