/*
 * Converts a cloud ISObject into a UserInfo and returns null when the record has no objectId;
 * every other field is read as a string.
 */
package com.ss.berris.account

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.saas.ISObject

/**
 * Maps a record of the "Users" table to a UserInfo.
 */
class UserInfoMapper {

    companion object Parser {

        fun parse(obj: ISObject): UserInfo? {
            val id = obj.getString("objectId") ?: return null
            val user = UserInfo(
                id, obj.getString("platformId"), obj.getString("email"), obj.getString("name"),
                obj.getString("profile"), flag(obj, "isVIP"), flag(obj, "isPremium"),
                obj.getString("language"), obj.getString("location"), obj.getString("phone")
            )
            user.invitationCode = obj.getString("invitationCode")
            user.points = obj.getString("points")
            // Follows the same rule as flag, but the result is kept as a Boolean.
            user.go_review = obj.getString("go_review") == "true"
            return user
        }

        /**
         * Only the exact string "true" gives 1; null, "false", "TRUE" or any other value gives 0.
         */
        private fun flag(obj: ISObject, key: String) = if (obj.getString(key) == "true") 1 else 0

    }

}
