/*
 * Maps integer push-type codes to named constants. getByInt scans a cached copy of the constant
 * array for a matching code. Codes 7 to 9 belong to no constant.
 */
package com.alretix.core.model

enum class SealedPush(
    val default: Int
) {
    TYPE_NEW_MESSAGE(0),
    TYPE_IS_TYPING(1),
    TYPE_UPDATE_GROUP(2),
    TYPE_UPDATE_BROADCAST(3),
    TYPE_REMOVE_BROADCAST(4),
    TYPE_NEW_MESSAGE_BROADCAST(5),
    TYPE_MESSAGE_DELETED(6),
    TYPE_START_AUDIO_CALL(10),
    TYPE_LOGOUT(11),
    TYPE_USER_UPDATE_DATA(12),
    TYPE_MASSIVE_BROADCAST(13),
    TYPE_MARK_AS_READ(14);


    companion object {
        private val VALUES = values()

        /**
         * Returns the constant whose code equals value. For an unassigned code such as 8, nothing
         * matches and the result is null.
         */
        fun getByInt(value: Int): SealedPush?{
            var sealedPush: SealedPush? = null
            VALUES.forEach {
                if( it.default == value )
                {
                    sealedPush = it
                    return@forEach
                }
            }
            return sealedPush
        }
    }
}
