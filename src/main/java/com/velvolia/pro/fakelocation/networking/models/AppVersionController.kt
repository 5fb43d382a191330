/*
 * Holds one required version number, read from the database; a node without it leaves 0.
 */
package com.velvolia.pro.fakelocation.networking.models

/**
 * The database's "appVersionController" node.
 */
class AppVersionController {
    var requiredVersion: Int = 0
}
