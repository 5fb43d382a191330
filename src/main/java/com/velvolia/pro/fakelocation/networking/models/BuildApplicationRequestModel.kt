/*
 * Request body holding one package name, null unless given.
 */
package com.velvolia.pro.fakelocation.networking.models

class BuildApplicationRequestModel(var packageName: String? = null)
