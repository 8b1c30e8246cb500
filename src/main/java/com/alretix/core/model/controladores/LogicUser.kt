package com.alretix.core.model.controladores

import com.alretix.core.model.UserModel

/**
 * Storage contract for the signed-in user's profile, session key, balance and passwords; getUser
 * returns null when no user is stored.
 */
interface LogicUser {
    var aesPassword: String

    /**
     * Save alreTix User Session Key.
     * @param sessionKey Session Key.
     */
    fun saveSessionKey(sessionKey: String)

    /**
     * Save user account balance.
     * @param balance String Account Balance.
     */
    fun saveBalance(balance: String)

    /**
     * Get user account balance.
     * @return balance String Account Balance.
     */
    fun getBalance(): String

    /**
     * Save alreTix User.
     *
     * @param user User to save.
     */
    fun saveUser(user: UserModel)

    /**
     * Get current User details.
     *
     * @return User.
     */
    fun getUser(): UserModel?

    var password: String

    /**
     * Delete User Details.
     */
    fun deleteUser()
}
